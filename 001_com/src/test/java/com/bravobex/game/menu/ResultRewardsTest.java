package com.bravobex.game.menu;

import com.badlogic.gdx.Preferences;
import com.bravobex.game.GameSettings;
import com.bravobex.game.MainGame;
import com.bravobex.game.core.Prefs;
import com.bravobex.game.data.LevelTable;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.world.Headless;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The result screen credits a guest's match rewards once, with the cash of the levels reached. */
class ResultRewardsTest {

    @Test
    void guestGetsRewardsAndLevelCashOnce() {
        Headless.start();
        MainGame game = new MainGame();
        game.stage = new UiContext();
        Network.JoinResponse join = new Network.JoinResponse();
        join.yourId = 1;
        join.map = "Warehouse";
        join.mode = Network.MODE_TEAM_DEATHMATCH;
        join.players = new Network.PlayerInfo[]{HudFeedTest.player(1, "Ana", 1)};
        Session session = new Session(new GameClient(), join);
        // Three kills and a win, as the server reports them at the match end.
        Network.MatchEnd end = new Network.MatchEnd();
        end.winner = 1;
        Network.PlayerReward reward = new Network.PlayerReward();
        reward.playerId = 1;
        reward.result = 1;
        reward.count = new int[]{3, 0, 0, 0, 0, 0, 0, 0, 1};
        reward.xp = new int[]{600, 0, 0, 0, 0, 0, 0, 0, 500};
        reward.coin = new int[]{30, 0, 0, 0, 0, 0, 0, 0, 50};
        end.rewards = new Network.PlayerReward[]{reward};
        session.result = end;
        session.rewards.set(reward);
        GameSettings.exp = 0;
        GameSettings.cash = 10;
        // The result card saves the settings; the stored ones are put back afterwards.
        Preferences prefs = Prefs.get();
        String stored = prefs.getString("settings", null);
        try {
            credit(game, session);
        } finally {
            if (stored == null) prefs.remove("settings");
            else prefs.putString("settings", stored);
            prefs.flush();
        }
    }

    private static void credit(MainGame game, Session session) {
        new ResultScreen(game, session);
        assertEquals(1100, GameSettings.exp);
        int level = LevelTable.levelFor(1100);
        assertTrue(level > 1);
        int levelCash = 0;
        for (int l = 2; l <= level; l++) levelCash += LevelTable.levelReward(l);
        assertEquals(10 + 80 + levelCash, GameSettings.cash);
        assertTrue(session.rewards.granted);

        // A second result screen of the same match credits nothing more.
        new ResultScreen(game, session);
        assertEquals(1100, GameSettings.exp);
        assertEquals(10 + 80 + levelCash, GameSettings.cash);
    }
}
