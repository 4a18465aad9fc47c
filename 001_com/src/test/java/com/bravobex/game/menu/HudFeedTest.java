/*
 * Builds a headless two-player team deathmatch session and an in-game HUD on a 960x540 root
 * widget, then feeds the HUD one server-reported headshot kill. onPlayerKilled must add exactly
 * one line to the "Log" feed that names the killer, the victim, weapon 3 as M4A1 and the headshot.
 * onLocalKill must then show the "InGameUI/KillStreak" panel, leave the kill voice queued, and
 * raise the session's best streak to 1.
 */
package com.bravobex.game.menu;

import com.bravobex.game.data.SoundPlayer;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import com.bravobex.game.ui.widget.BaseScreen;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.ui.widget.Widget;
import com.bravobex.game.world.Headless;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A kill the server reports reaches the HUD's feed, and the local killer's streak panel. */
class HudFeedTest {

    /**
     * Builds a roster entry with character fixed at 1; ResultRewardsTest also calls it, so it
     * stays static and package-visible.
     */
    static Network.PlayerInfo player(int id, String name, int team) {
        Network.PlayerInfo p = new Network.PlayerInfo();
        p.id = id;
        p.name = name;
        p.team = team;
        p.character = 1;
        return p;
    }

    @Test
    void killGoesToTheFeedAndTheStreakPanel() {
        Headless.start();
        // English is loaded because the feed text is matched against English words such as
        // "HEADSHOT".
        Localizer.load(Localizer.ENGLISH);
        Network.JoinResponse join = new Network.JoinResponse();
        // yourId 1 makes Ana the local player, the same id as the killer of the kill fed below.
        join.yourId = 1;
        join.map = "Warehouse";
        join.mode = Network.MODE_TEAM_DEATHMATCH;
        join.players = new Network.PlayerInfo[]{player(1, "Ana", 1), player(2, "Bob", 2)};
        Session session = new Session(new GameClient(), join);
        Network.MatchStart start = new Network.MatchStart();
        start.map = "Warehouse";
        start.mode = Network.MODE_TEAM_DEATHMATCH;
        start.timeLimit = 600;
        Widget root = new Widget(BaseScreen.spec("Root", "width", "960", "height", "540"));
        InGameHud hud = new InGameHud(new UiContext(), root, session, start);

        Network.PlayerKilled kill = new Network.PlayerKilled();
        kill.killerId = 1;
        kill.victimId = 2;
        kill.weapon = 3;
        kill.headshot = true;
        SoundPlayer sound = new SoundPlayer();
        hud.onPlayerKilled(kill, sound);
        Widget feed = root.child("Log");
        assertEquals(1, feed.children.size);
        // peek takes the last child, which is the only line in the feed here.
        String line = feed.children.peek().child("Text").text;
        assertTrue(line.contains("Ana") && line.contains("Bob") && line.contains("M4A1") && line.contains("HEADSHOT"), line);

        // The local-kill path is a separate call made after the feed call, and both use the same
        // kill.
        hud.onLocalKill(kill, sound);
        assertTrue(root.child("InGameUI/KillStreak").visible);
        assertTrue(hud.isAnnouncing(), "the kill voice waits in the queue");
        assertEquals(1, session.bestStreak);
    }
}
