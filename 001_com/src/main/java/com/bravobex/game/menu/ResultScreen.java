/*
 * Builds the post-match result card and then animates it frame by frame. The constructor works out
 * the starting EXP and credits the round's rewards once, setting rewards.granted so a rebuilt
 * screen does not credit them again. It then lays out the title, the reward rows, the streak icons
 * and the two buttons, and draws the first bar state. updateScreen reveals one non-empty kill streak at
 * a time, eases displayExp toward targetExp and redraws the bar; it also picks up a box that
 * arrives late and drains session messages. Continue (button, Enter or Space) first shows the
 * LEVEL UP card when the round's total EXP crosses a level, then opens the next match's loading
 * screen or the lobby.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.GameSettings;
import com.bravobex.game.MainGame;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.LevelTable;
import com.bravobex.game.data.MapInfo;
import com.bravobex.game.data.Rarity;
import com.bravobex.game.data.Rewards;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.net.GameClient;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import com.bravobex.game.ui.Language;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.Widget;

/**
 * Tela de resultado pos-partida.
 *
 * <p>Mostra os kill streaks da rodada um a um: cada streak soma a recompensa,
 * empurra a barra de EXP e toca o som {@code sfx_mp_xp_gain}.
 * Ao subir de nivel aparece o cartao LEVEL UP com o cash dos niveis alcancados,
 * tocando {@code sfx_level_up}. O botao SCORE abre o placar. Sem conta logada,
 * a recompensa e creditada aqui no GameSettings.
 */
public class ResultScreen extends MenuScreen {

    /**
     * Seconds each streak's EXP takes to flow into the bar; the lerp fraction lerpTime / LERP_TIME
     * is capped at FULL_BAR.
     */
    private static final float LERP_TIME = 0.8f;
    /**
     * Also the slider value used when the current level span is empty, so a zero-width span never
     * divides by zero.
     */
    private static final float FULL_BAR = 1.0f;

    private static final float ZERO_VALUE = 0f;

    private final Session session;
    private final Rewards rewards;

    // widgets
    private final Widget stateUi;       // conteudo do FinishedMatch/LevelUp
    private final Widget infoPanel;     // FinishedMatch/Info
    private final Widget expPanel;      // FinishedMatch/Exp
    private final Widget rewardPanel;   // FinishedMatch/RewardMoney
    private final Widget killStreakPanel;
    private final Widget killStreakScoreLabel;
    private final Widget killStreakMultiplier;
    private Widget levelBar;

    /**
     * Nine slots: eight streak tiers from Rewards.streakIcons plus index 8, the win/lose outcome
     * slot; an entry stays null when addIcon returned null, and every use checks for that.
     */
    private final Widget[] killStreakIcons = new Widget[9];
    /**
     * Rank icons cached per level, one map for the current-level holder and one for the next-level
     * holder; a stored null records a failed icon so it is not created again.
     */
    private final IntMap<Widget> fromRankIcons = new IntMap<>();
    private final IntMap<Widget> toRankIcons = new IntMap<>();

    // estado da animacao
    private final int startExp, startLevel;
    /**
     * displayExp is the animated value drawn, fromExp is where the running lerp started, and
     * lerpTime is the seconds spent in that lerp.
     */
    private float displayExp, fromExp, lerpTime;
    /**
     * Starts at startExp and grows by each shown streak's xpRewards, so once all streaks are shown
     * it equals startExp plus the streaks' EXP.
     */
    private int targetExp;
    /**
     * -1 makes the first updateExpBar fill the level texts and icons, and since it is not above 0
     * no level-up sound plays on that first fill.
     */
    private int shownLevel = -1;
    /**
     * Index of the last streak shown; advanceStreak pre-increments it, so -1 makes the scan begin
     * at streak 0.
     */
    private int streakIndex = -1;
    private int totalReward;
    /**
     * Delay before the first streak; after each one, updateScreen sets it to 1 second, or to
     * Float.MAX_VALUE once no streak is left.
     */
    private float streakTimer = 0.6f;
    private float elapsed;
    private boolean levelUpShown;
    private boolean boxShown;

    /** Y do cartao de caixa. */
    private static final float BOX_OFFSET_Y = 184f;

    /**
     * Order matters: startExp and startLevel must be fixed before the rewards are credited and
     * before rewards.granted is set, because both depend on whether the credit already happened.
     */
    public ResultScreen(MainGame game, Session session) {
        super(game);
        this.session = session;
        this.rewards = session.rewards;

        addBars();
        Network.MatchEnd me = session.result;
        // A missing MatchEnd counts as winner 0, which selects the abandon title below.
        int winner = me == null ? 0 : me.winner;
        boolean win = GameScreen.isWinner(session, winner);

        boolean loggedIn = game.accountClient != null && game.accountClient.loggedIn();
        // Conta logada: a EXP inicial vem da sessao. Visitante: se a recompensa ja foi concedida,
        // o GameSettings ja a contem e a EXP inicial e GameSettings.exp - totalExp.
        startExp = loggedIn ? session.startXp
                : rewards.granted ? GameSettings.exp - rewards.totalExp() : GameSettings.exp;
        // Example: guest, rewards already granted, GameSettings.exp 1500 and totalExp 300 give
        // startExp 1200, and startLevel is the LevelTable level for 1200.
        startLevel = LevelTable.levelFor(startExp);

        // Visitante: a recompensa (EXP/cash/level-ups) e creditada direto no GameSettings.
        // Se o nivel mudou, o servidor e avisado.
        if (!rewards.granted && !MainGame.hasPendingState()) {
            // Level after all the round's EXP; for example, going from level 4 to level 6 makes
            // the loop below add levelReward(5) and levelReward(6) to the cash.
            int finalLevel = LevelTable.levelFor(startExp + rewards.totalExp());
            if (!loggedIn) {
                GameSettings.exp += rewards.totalExp();
                GameSettings.cash += rewards.coins();
                for (int level = startLevel + 1; level <= finalLevel; level++) {
                    GameSettings.cash += LevelTable.levelReward(level);
                }
                GameSettings.save();
            }
            // Runs for logged-in accounts as well, but only on the first pass, since granted is
            // set right after this block.
            if (finalLevel != startLevel) {
                Network.SetLevel s = new Network.SetLevel();
                s.level = finalLevel;
                session.send(s);
            }
        }
        // marca na sessao: nunca credita duas vezes
        rewards.granted = true;
        // The bar starts at startExp; each streak then raises targetExp and updateScreen animates
        // displayExp toward it.
        displayExp = targetExp = startExp;

        // ---- topo: titulo e mapa/modo ----
        scaleLabels(find("BaseMenu/TopBarButton")).setChildText("Text", Localizer.get("TXT_RESULT").toUpperCase());
        Widget location = root.addChild(new Widget(
                ui.config.get("BaseMenu/Notifications").with("x", String.valueOf(ui.viewWidth - 140f))));
        location.setChildText("Text",
                Localizer.get(MapInfo.of(session.lobby.map).nameKey) + "  -  "
                        + Localizer.get(MapInfo.modeName(session.lobby.mode)));

        // ---- o estado ----
        stateUi = addChild("BaseMenu/StateUI", find("BaseMenu/StateCanvas"));
        Widget container = addChild("FinishedMatch/Container", stateUi);

        Widget title = addChild("FinishedMatch/Title", container);
        // Winner 0 or 3 selects F_ABANDON even when win is true.
        boolean abandon = winner == 0 || winner == Network.WINNER_DRAW;
        String resultIcon = abandon ? "F_ABANDON" : (win ? "F_WIN" : "F_LOSE");
        // The text fallback has only win and lose, so an abandoned match that is not a win shows
        // the lose text.
        if (addIcon(title, "MenuUI", resultIcon, 200f, 70f) == null) {
            // icone ausente: texto colorido
            title.addChild(new Widget(spec("Text", new String[]{
                    "type", "Text", "font", "Roboto", "width", "-1", "height", "-1",
                    "textAlignX", "Center", "textAlignY", "Middle",
                    "color", win ? "ff6600" : "ed1a4c"}))).text = Localizer.get(win ? "TXT_WIN" : "TXT_LOSE");
        }

        addChild("FinishedMatch/Line", container);
        infoPanel = addChild("FinishedMatch/Info", container);

        // ---- exp ----
        expPanel = addChild("FinishedMatch/Exp", infoPanel);
        levelBar = addChild("FinishedMatch/LevelBar", infoPanel);
        // ---- recompensa ----
        rewardPanel = addChild("FinishedMatch/RewardMoney", infoPanel);
        // Bonus de cla, do personagem e VIP: a linha so aparece se algum deles vale.
        boolean isTraining = game.server != null && game.server.training;
        // The bonus row appears when any one of clan, character or VIP applies.
        boolean hasClan = GameSettings.clanId != 0;
        CharacterDef mainChar = CharacterDef.get(GameSettings.character);
        // The character bonus counts only for the selected character, and only when it is owned,
        // has a nonzero EXP or money bonus and an account is logged in.
        boolean hasCharBonus = mainChar != null && GameSettings.ownedCharacters.contains(mainChar.id)
                && (mainChar.expBonus > 0 || mainChar.moneyBonus > 0)
                && game.accountClient != null && game.accountClient.loggedIn();
        // VIP is zero in training, without an account client, or when not logged in.
        int vipBonusPct = (isTraining || game.accountClient == null || !game.accountClient.loggedIn())
                ? 0 : GameSettings.vipBonus;
        boolean hasClanOrChar = hasClan || hasCharBonus || vipBonusPct > 0;
        rewardPanel.child("ClanScore").visible = hasClanOrChar;
        rewardPanel.child("Value4").visible = hasClanOrChar;
        if (hasClanOrChar) {
            // Example: clan EXP 0.1 gives 10, plus character expBonus 5 gives 15; clan money 0.1
            // gives 10, plus VIP 20 gives 30; Value4 then reads "+15% EXP  +30%", and the EXP part
            // is left out when expPct is 0.
            int expPct = (hasClan ? Math.round(GameSettings.clanExpBonus() * 100f) : 0)
                    + (hasCharBonus ? mainChar.expBonus : 0);
            // o VIP soma so no bonus de dinheiro
            int moneyPct = (hasClan ? Math.round(GameSettings.clanMoneyBonus() * 100f) : 0)
                    + (hasCharBonus ? mainChar.moneyBonus : 0)
                    + vipBonusPct;
            // The label joins the clan name and the character name when both apply, uses just one
            // when only one applies, and falls back to a plain localized BONUS when only VIP
            // applies.
            String label = hasClan && hasCharBonus
                    ? GameSettings.clanName(GameSettings.clanId) + " + " + mainChar.name
                    : hasClan
                    ? GameSettings.clanName(GameSettings.clanId)
                    : hasCharBonus
                    ? mainChar.name
                    : Language.localize("BÔNUS", "BONUS");
            if ((hasClan || hasCharBonus) && vipBonusPct > 0) {
                label = label + Language.localize(" + BÔNUS", " + BONUS");
            }
            rewardPanel.setChildText("ClanScore", label)
                    .setChildText("Value4",
                            (expPct > 0 ? "+" + expPct + "% EXP  " : "") + "+" + moneyPct + "%");
        }
        // valores comecam em "+0"
        rewardPanel.setChildText("Value1", "+0");
        // Value1 grows as streaks appear; when a medal icon is set, Value3 is overwritten every
        // frame in updateScreen.
        rewardPanel.setChildText("Value3", "+0");
        // The cash row is always hidden on this card.
        for (String ic : new String[]{"CashIcon", "Cash", "Value2"}) {
            rewardPanel.child(ic).visible = false;
        }
        // sem a linha do CASH, MEDAL e bonus sobem uma linha
        for (String ic : new String[]{"MedalIcon", "Medal", "Value3", "ClanScore", "Value4"}) {
            rewardPanel.child(ic).offsetY = -40f;
        }
        // The whole medal row is hidden when no medal icon is set, and the Medal text shows the
        // medalIcon string itself.
        boolean rankBool = GameSettings.medalIcon != null;
        rewardPanel.child("MedalIcon").visible = rankBool;
        rewardPanel.child("Medal").visible = rankBool;
        rewardPanel.child("Value3").visible = rankBool;
        if (rankBool) {
            rewardPanel.setChildText("Medal", GameSettings.medalIcon);
        }

        // icones dos streaks; o ultimo mostra vitoria ou derrota
        killStreakPanel = addChild("FinishedMatch/KillStreak", infoPanel);
        killStreakPanel.child("Icon").visible = false;
        // Slot 8 loads its icon from the GameUI group, while the streak slots use
        // Rewards.slotName(i); all slots start hidden.
        for (int i = 0; i < 9; i++) {
            String icon = i == 8
                    ? (rewards.result == 1 ? "F_WIN" : "F_LOSE")
                    : Rewards.streakIcons[i];
            Widget slot = addIcon(killStreakPanel, i == 8 ? "GameUI" : Rewards.slotName(i), icon, 90f, 90f);
            if (slot != null) slot.visible = false;
            killStreakIcons[i] = slot;
        }
        killStreakScoreLabel = addChild("FinishedMatch/KillStreakScore", infoPanel);
        killStreakScoreLabel.visible = false;
        killStreakMultiplier = addChild("FinishedMatch/KillStreakScoreX", infoPanel);
        killStreakMultiplier.visible = false;

        // The first Continue copy keeps its layout and runs onContinue.
        setAction(addChild("FinishedMatch/Continue", infoPanel), this::onContinue);
        // A second copy of the same element becomes the SCORE button, moved left, re-textured and
        // relabeled.
        Widget score = setAction(addChild("FinishedMatch/Continue", infoPanel), this::openScore);
        score.offsetX = -182f;
        score.child("BG").frame = "F_BUTTON_ORANGE";
        score.setChildText("Text", Localizer.get("TXT_SCORE"));

        // ---- estado inicial ----
        updateExpBar();
        // The box may already be in the session; otherwise updateScreen polls for it.
        showBoxReward();
    }

    /** Mostra o cartao da caixa ganha pelo jogador local, se houver. */
    private void showBoxReward() {
        AccountNetwork.MatchBoxes mb = session.boxes;
        Network.PlayerInfo me = session.me();
        // boxShown keeps the card from being added twice, since both the constructor and updateScreen
        // call this method.
        if (boxShown || mb == null || mb.nicks == null || mb.boxes == null || me == null) return;
        int box = -1;
        // Nicks are matched without regard to case, only up to the shorter array, and a later
        // match overwrites an earlier one.
        for (int i = 0, n = Math.min(mb.nicks.length, mb.boxes.length); i < n; i++) {
            if (me.name.equalsIgnoreCase(mb.nicks[i])) box = mb.boxes[i];
        }
        // A negative box means the local player got none, and boxShown stays false so later polls
        // can still show one.
        if (box < 0) return;
        boxShown = true;
        Widget reward = infoPanel.addChild(new Widget(spec("MyBox", new String[]{
                "type", "Rect", "color", "000000", "opacity", "55", "width", "420", "height", "62"})));
        reward.setPosition(0f, BOX_OFFSET_Y);
        addIcon(reward.addChild(new Widget(spec("Icon",
                new String[]{"width", "80", "height", "62"}))),
                Rarity.iconName(box), Rarity.iconFrame(box), 70f, 54f);
        reward.addChild(new Widget(spec("Title", new String[]{"type", "Text", "font", "ArialBold",
                "color", "ff9000", "width", "320", "height", "30", "paddingX", "86", "paddingY", "3",
                "textAlignX", "Left", "textAlignY", "Middle"}))).text =
                Language.localize("VOCÊ GANHOU ", "YOU GOT ") + GameScreen.boxName(box) + "!";
        reward.addChild(new Widget(spec("Hint", new String[]{"type", "Text", "font", "Arial",
                "color", "ffffff", "width", "320", "height", "28", "paddingX", "86", "paddingY", "31",
                "textAlignX", "Left", "textAlignY", "Middle"}))).text =
                Language.localize("Abra em INVENTÁRIO > CAIXAS", "Open it in INVENTORY > BOXES");
        playSound("sfx_menu_cash_reward");
    }

    /** Atualiza a barra de nivel, os textos de nivel e os icones de rank. */
    private void updateExpBar() {
        int exp = (int) displayExp;
        int level = LevelTable.levelFor(exp);
        // Capped at the max level, so at the cap both labels show the same level.
        int nextLevel = Math.min(level + 1, LevelTable.maxLevel());
        int from = LevelTable.expFor(level);
        // Example: level span 1000..2000 with exp 1500 gives "1500/2000" and slider 0.5; at the
        // cap, from equals to unless exp is higher, in which case to becomes exp and the fraction
        // is 1.
        int to = Math.max(LevelTable.expFor(nextLevel), exp);
        if (level != shownLevel) {
            // subiu de nivel: toca sfx_level_up na troca
            if (shownLevel > 0 && level > shownLevel) playSound("sfx_level_up");
            shownLevel = level;
            expPanel.setChildText("LvFrom", Localizer.format("TXT_LEVEL", level));
            expPanel.setChildText("LvTo", Localizer.format("TXT_LEVEL", nextLevel));
            showRankIcon(fromRankIcons, expPanel.child("LvFromIcon"), level);
            showRankIcon(toRankIcons, expPanel.child("LvToIcon"), nextLevel);
        }
        expPanel.setChildText("Exp", exp + "/" + to);
        levelBar.child("Slider").value =
                to > from ? MathUtils.clamp((float) (exp - from) / (to - from), 0f, 1f) : FULL_BAR;
    }

    /**
     * Mostra o icone RANK_xx do nivel e esconde os demais; cada icone e
     * criado na primeira vez que e preciso.
     */
    private void showRankIcon(IntMap<Widget> icons, Widget holder, int level) {
        // Hides every icon in this map, so only the requested level's icon shows afterward.
        for (Widget icon : icons.values()) if (icon != null) icon.visible = false;
        Widget icon = icons.get(level);
        // containsKey tells a cached null (a failed icon) apart from a level that was never tried.
        if (icon == null && !icons.containsKey(level)) {
            // The texture index is capped at 40, so higher levels reuse RANK_40 but each still
            // gets its own cached widget.
            icon = addIcon(holder, "RankIcon", String.format("RANK_%02d", Math.min(level, 40)), 30f, 30f);
            icons.put(level, icon);
        }
        if (icon != null) icon.visible = true;
    }

    /**
     * Pula os streaks sem kills e mostra o proximo; {@code false} quando
     * nao ha mais streaks.
     */
    private boolean advanceStreak() {
        // Streaks with zero kills are skipped without delay; once the index passes 8 the method
        // returns false.
        while (++streakIndex < 9) {
            if (rewards.kills[streakIndex] > 0) {
                showStreak(streakIndex);
                return true;
            }
        }
        return false;
    }

    /** Mostra um streak e soma sua recompensa. */
    private void showStreak(int index) {
        // so o icone do streak atual fica visivel
        for (Widget icon : killStreakIcons) if (icon != null) icon.visible = false;
        if (killStreakIcons[index] != null) killStreakIcons[index].visible = true;
        // o ultimo streak recebe WIN ou LOSE conforme o resultado
        String textKey = index == 8
                ? (rewards.result == 1 ? "TXT_WIN" : "TXT_LOSE") : Rewards.streakTexts[index];
        killStreakScoreLabel.visible = true;
        killStreakScoreLabel.setChildText("Text", Localizer.get(textKey));
        // The multiplier shows only for 2 or more kills, though its text is always updated.
        killStreakMultiplier.visible = rewards.kills[index] >= 2;
        killStreakMultiplier.setChildText("Text", "x" + rewards.kills[index]);
        // The sum of coinRewards across shown streaks goes to Value1; xpRewards feeds the bar
        // separately.
        totalReward += rewards.coinRewards[index];
        rewardPanel.setChildText("Value1", "+" + totalReward);
        // Each new lerp restarts from the value currently drawn, so an unfinished lerp carries on
        // from there; for example, 1200 plus 100 EXP runs 1200 to 1300 over 0.8 s.
        fromExp = displayExp;
        targetExp += rewards.xpRewards[index];
        lerpTime = 0f;
        playSound("sfx_mp_xp_gain");
    }

    /** Avanca o cartao — botao/Enter mostram o LEVEL UP se a partida subiu de nivel. */
    private void onContinue() {
        playSound("sfx_menu_return");
        // The check uses the round's total EXP, not the animated bar, so the card can open before
        // all streaks have played; the card's own Continue then calls this again and, with
        // levelUpShown set, goes on.
        if (!levelUpShown && LevelTable.levelFor(startExp + rewards.totalExp()) > startLevel) {
            showLevelUp();
        } else {
            goNext();
        }
    }

    /** Cartao de LEVEL UP com o cash somado dos niveis alcancados. */
    private void showLevelUp() {
        levelUpShown = true;
        int from = startLevel;
        int to = LevelTable.levelFor(startExp + rewards.totalExp());
        int reward = 0;
        // The same level-reward sum the constructor credits; for example, level 4 to 6 adds the
        // rewards of levels 5 and 6.
        for (int level = from + 1; level <= to; level++) reward += LevelTable.levelReward(level);

        // Drops the result card, so stateUi's first child afterward is the new LevelUp container.
        stateUi.children.clear();
        addChild("LevelUp/Container", stateUi);
        Widget info = addChild("LevelUp/Info", stateUi.children.first());

        addChild("LevelUp/Level", info).setChildText("Text", Localizer.format("TXT_LEVEL", to));
        Widget badge = addChild("LevelUp/LevelIcon", info).child("Icon");
        if (badge != null)
            badge.frame = String.format("RANK_%02d", Math.min(to, 40));

        Widget rewardBox = addChild("LevelUp/RewardMoney", addChild("LevelUp/Reward", info))
                .setChildText("Value1", "+" + reward);
        for (String ic : new String[]{"CashIcon", "Cash", "Value2"})
            rewardBox.child(ic).visible = false;
        for (String ic : new String[]{"CoinIcon", "Coin", "Value1"})
            rewardBox.child(ic).offsetY = 20f; // CASH sumiu, a moeda desce para o lugar dele
        setAction(addChild("LevelUp/Continue", info), this::onContinue);
        playSound("sfx_level_up");
    }

    private void openScore() {
        // The second child is used as the panel, following the order of the two element names
        // passed in.
        Widget scoreUi = loadWidget(new String[]{"ScoreUI/BG", "ScoreUI/Dialog"});
        Widget panel = scoreUi.children.get(1);
        GameScreen.fillScoreboard(ui, panel, session, null, true);
        setAction(addChild("ScoreUI/Close", panel), () -> closeWithSound(scoreUi, null));
    }

    /** Vai para a proxima partida da sala ou volta ao lobby. */
    private void goNext() {
        playSound("sfx_menu_confirm");
        // Lobby state 1 builds the next match from session.match with the lobby time limit; any
        // other state returns to the lobby.
        if (session.lobby.state == 1) {
            game.setScreen(new MatchLoadingScreen(game, session, session.match(session.lobby.timeLimit)));
        } else {
            game.setScreen(new LobbyScreen(game, session));
        }
        // Disposed after setScreen has already switched screens.
        dispose();
    }

    @Override
    protected void updateScreen(float delta) {
        // a caixa pode chegar depois que a tela do resultado abriu
        if (!boxShown && game.accountClient != null) {
            // Checked each frame until a box for this player has been shown.
            AccountNetwork.MatchBoxes mb = game.accountClient.takeMatchBoxes();
            if (mb != null) {
                session.boxes = mb;
                showBoxReward();
            }
        }
        if (GameSettings.medalIcon != null) {
            rewardPanel.setChildText("Value3", "+" + GameSettings.medalBonus);
        }
        elapsed += delta;
        // Once the LEVEL UP card is up, the streaks and the bar stop updating, because their
        // widgets were cleared.
        if (!levelUpShown) {
            // 0.6s antes do primeiro streak, 1s entre os demais
            streakTimer -= delta;
            if (streakTimer <= 0f) {
                // advanceStreak false leaves the timer at Float.MAX_VALUE, so no further streak
                // scan runs.
                streakTimer = advanceStreak() ? 1f : Float.MAX_VALUE;
            }
            // a EXP flui ate o alvo em LERP_TIME segundos
            if (displayExp < targetExp) {
                lerpTime += delta;
                // Example: fromExp 1200, targetExp 1300, lerpTime 0.4 gives a fraction of 0.5 and
                // a displayExp of 1250.
                displayExp = MathUtils.lerp(fromExp, targetExp, Math.min(FULL_BAR, lerpTime / LERP_TIME));
            }
            updateExpBar();
        }
        Object msg;
        // Drains every queued message; kick, room close, disconnect and match start each end this
        // frame's handling.
        while ((msg = session.poll()) != null) {
            if (msg instanceof Network.Kicked) {
                game.returnToMenu(((Network.Kicked) msg).reason);
                return;
            }
            if (msg instanceof Network.RoomClosed) {
                game.returnToMenu(Language.localize("O dono fechou a sala.", "The room owner closed the room."));
                return;
            }
            if (msg == GameClient.DISCONNECTED) {
                game.returnToMenu(Localizer.get("TXT_LOBBY_DISCONNECTED"));
                return;
            }
            // a proxima partida da sala comecou
            if (msg instanceof Network.MatchStart) {
                game.setScreen(new MatchLoadingScreen(game, session, (Network.MatchStart) msg));
                dispose();
                return;
            }
        }
    }

    @Override
    protected boolean onKeyDown(int keycode) {
        // Returning false for other keys leaves them unhandled here.
        if (keycode != Input.Keys.ENTER && keycode != Input.Keys.SPACE) return false;
        if (hasPopup()) return false;
        // Enter and Space follow the same path as the Continue button.
        onContinue();
        return true;
    }

    @Override
    protected boolean isFinished() {
        // True only when MainGame.loginUser equals "result" and more than 1.2 s have passed.
        return "result".equals(MainGame.loginUser) && elapsed > 1.2f;
    }
}
