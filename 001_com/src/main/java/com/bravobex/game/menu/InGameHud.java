/*
 * Builds the in-match HUD as a widget tree and keeps it in step with the game. The constructor
 * creates every panel from UI templates under the given root. Each frame the owner calls update,
 * then updateMinimap before renderMinimap, then render and renderBlood, which draw the crosshair,
 * hit indicator and blood overlay through the shared SpriteBatch. Network events arrive through
 * onScoreUpdate, onPlayerKilled, onLocalKill, the chat methods and showDeathLog; these only change
 * widget state and start timers, which update later counts down to fade or remove what has
 * expired. Kill feedback is serialized: icons wait in a five-slot queue and show for three seconds
 * each, and voice lines wait in a four-slot delayed queue that update drains.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntFloatMap;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.GameSettings;
import com.bravobex.game.KeyBindings;
import com.bravobex.game.data.SoundPlayer;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.Rarity;
import com.bravobex.game.data.TextureLoader;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.entity.Player;
import com.bravobex.game.entity.PlayerEntity;
import com.bravobex.game.world.World;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import com.bravobex.game.ui.CrosshairRenderer;
import com.bravobex.game.ui.TouchControls;
import com.bravobex.game.ui.Language;
import com.bravobex.game.ui.StarRating;
import com.bravobex.game.ui.TextFormatter;
import com.bravobex.game.ui.widget.Atlas;
import com.bravobex.game.ui.widget.BaseScreen;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.Template;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.ui.widget.Widget;
import com.bravobex.game.weapon.AmmoTracker;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * Gameplay HUD: health and armor panel, weapon panel with clip/reserve,
 * match timer and scores, minimap and floating player names, kill feed,
 * chat, kill-streak feedback, death log, match result card and crosshair.
 */
public class InGameHud implements Disposable {
    static final Color YELLOW = Color.valueOf("ff9000");
    private static final Color RED = Color.valueOf("ed1a4c");
    private static final Color GREEN = Color.valueOf("41ec1a");
    final IntMap<Vector3> playerPos = new IntMap<>();
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final Vector3 tmp = new Vector3(), tmp2 = new Vector3();
    private final Widget root;
    private final UiContext ui;
    private final Session session;
    private final Network.MatchStart match;
    private final Widget matchResult, healthInfo, hpBar, acBar, switchWeapon, switchWeaponElement, gunImage, newWaveBar, infoText, hpRegenText, namesRoot,  minimap;
    public final Widget hpRegen;
    private final Array<Widget> nameTexts = new Array<>();
    private final Widget logRoot, pickGunRoot, listStarRoot;
    public final Widget pauseRoot, scoreRoot, chatPanel;
    private final Widget chatRoot;
    // Mid-screen combat callouts
    private final Widget killStreakPanel, midText, rampageBanner, matchTextTop, warningText;
    private final MiniMapRenderer minimapRenderer;
    /**
     * Starts at -1. In updateMinimap, the floating name of the player whose id matches this value
     * gets a " [C4]" suffix.
     */
    int bombCarrierId = -1;
    /**
     * Reusable marker objects. Each frame updateMinimap fills the first markerCount of them and
     * adds a new one only when the pool runs short, so markers are not reallocated every frame.
     */
    private final Array<MiniMapRenderer.MapMarker> markerPool = new Array<>();
    private int markerCount;
    private final Widget chatBg;
    private int team1Score, team2Score;
    private float timeLeft;
    private Weapon pickedGun;
    private String lastGunName;
    private boolean chatOpen;
    private Widget deathLogRoot, resultIcon, resultBg;
    private float crosshairKick;
    /**
     * Timers in seconds that update counts down. update also recomputes the indicator angle every
     * frame while the blood target is still in the players map.
     */
    private float bloodIndicatorTimer, bloodIndicatorAngle, deathLineRemaining;
    private boolean bloodIndicatorVisible;
    private static final float BLOOD_DURATION = 3.0F;
    private Texture bloodTex;
    /**
     * Set on the first load attempt, so a missing overlay file is looked for only once.
     */
    private boolean bloodTriedLoad;
    private int health = 100;
    private float bloodFlash;
    private float bloodPulse;
    private Player bloodTarget;
    /**
     * The last values written into text widgets. The clock and fps strings are rebuilt only when
     * one of these changes; -1 forces the first write.
     */
    private int lastSec = -1, lastFps = -1, lastPing = -1;
    private static final float LOW_HEALTH = 30.0F;
    /**
     * Maximum health used to scale the local player's HP bar. A spectated player's bar uses that
     * player's computed maximum instead.
     */
    public int baseHealth = 100;
    /**
     * Player whose HUD readouts are shown instead of the local player's
     * while the local player is dead and this player is alive.
     */
    public Player spectateTarget;
    /**
     * Receives 0 or 1 when the first or second weapon-bag button is clicked. It is read only when
     * refreshWeaponBag builds the bag, so assigning it later takes effect at the next rebuild.
     */
    public IntConsumer onWeaponSlot;
    /**
     * Becomes the pick-gun prompt's click handler only when setPickedGun switches to a new
     * non-null weapon.
     */
    public Runnable onPickGun;
    /**
     * Passed straight to CrosshairRenderer.drawReticleDefault when the plain reticle is drawn.
     */
    public boolean reticleColor;
    /**
     * When true and the local player is alive, render draws the full-screen scope mask instead of
     * any reticle.
     */
    public boolean scopeEnabled;

    public static boolean isMobileBuild() {
        return TouchControls.mobileBuild;
    }

    public InGameHud(UiContext ui, Widget root, Session session, Network.MatchStart match) {
        this.ui = ui;
        this.root = root;
        this.session = session;
        this.match = match;
        // A positive remaining time in the start message wins; otherwise the clock starts at the
        // full limit. For example, timeLeft 0 with timeLimit 600 starts the clock at 600 seconds.
        timeLeft = match.timeLeft > 0 ? match.timeLeft : match.timeLimit;
        // Container for the floating player-name labels
        namesRoot = root.addChild(new Widget(BaseScreen.spec("Names")));

        minimap = addElem("InGameUI/Minimap", root);
        minimapRenderer = new MiniMapRenderer(match.map);
        // A map the minimap renderer could not load leaves the panel hidden; renderMinimap also
        // returns early in that case.
        minimap.visible = minimapRenderer.isLoaded();

        // ---- MatchResult: top-center scoreline --------------------------
        matchResult = addElem("InGameUI/MatchResult", root);
        // hide the round flags by default
        for (String s : new String[]{"Flag11", "Flag12", "Flag13", "Flag21", "Flag22", "Flag23"}) {
            matchResult.child(s).visible = false;
        }
        // The team labels stay empty until refreshScores fills them at the end of the constructor.
        matchResult.setChildText("Text1", "").setChildText("Text2", "");

        // ---- HealthInfo: HP bar, AC bar + regen indicator --------------
        healthInfo = addElem("InGameUI/HealthInfo", root);
        hpBar = addElem("InGameUI/HPBar", healthInfo);
        acBar = addElem("InGameUI/ACBar", healthInfo);
        // hide the icon and label inside the AC bar
        for (String n : new String[]{"IMG", "Text"}) {
            // The null check lets a template that lacks these children load without failing.
            if (acBar.child(n) != null) acBar.child(n).visible = false;
        }
        // HPRegen badge shows the number of health kits, with the key hint below
        hpRegen = addElem("InGameUI/HPRegen", root);
        hpRegenText = hpRegen.addChild(new Widget(BaseScreen.spec("Key",
                "type", "Text", "font", "Arial", "color", "ffffff",
                "width", "60", "height", "16",
                "alignY", "Bottom", "paddingY", "-14",
                "textAlignX", "Center", "textAlignY", "Middle")));
        // The key name is read once here, so the hint shows the binding as it was when the HUD was
        // created.
        hpRegenText.text = "[" + KeyBindings.keyName(KeyBindings.KeyAction.HEALTH_KIT) + "]";
        hpRegenText.scale = 0.8f;
        hpRegenText.visible = !TouchControls.mobileBuild;
        // Stays hidden until update finds at least one health kit and a living local player.
        hpRegen.visible = false;

        // ---- SwitchWeapon: weapon panel ---------------------------------
        switchWeapon = addElem("InGameUI/SwitchWeapon", root);
        switchWeaponElement = addElem("InGameUI/SwitchWeaponElement", switchWeapon);
        switchWeaponElement.offsetX = 25; switchWeaponElement.offsetY = 0;
        // update clears and refills this container's children whenever the shown weapon's name
        // changes.
        gunImage = switchWeaponElement.child("GunIMG");

        // ---- NewWaveBar: progress bar, hidden until needed --------------
        newWaveBar = addElem("InGameUI/NewWaveBar", root);
        newWaveBar.offsetY = 110;
        newWaveBar.visible = false;
        // ---- Log stack --------------------------------------------------
        logRoot = root.addChild(new Widget(BaseScreen.spec("Log")));
        // ---- Chat overlay -----------------------------------------------
        if (isMobileBuild()) {
            chatRoot = root.addChild(new Widget(BaseScreen.spec("Chat")));
            chatBg = null;
        } else {
            // The desktop chat box is anchored bottom-left: 430 wide, 158 high, and raised
            // CHAT_PAD (66) above the bottom edge.
            chatRoot = root.addChild(new Widget(BaseScreen.spec("Chat",
                "width", String.valueOf(CHAT_WIDTH),
                "height", String.valueOf(158),
                "alignX", "Left", "alignY", "Bottom", "paddingX", "15", "paddingY", String.valueOf(CHAT_PAD)
                )));
            chatBg = chatRoot.addChild(new Widget(BaseScreen.spec("BG",
                "type", "Rect", "width", "-1", "height", "-1",
                "color", "000000", "opacity", "45"
                )));
            // layoutChat sets this every frame, so the background shows only while chat input is
            // open.
            chatBg.visible = false;
        }

        // ---- Killstreak / kill feedback panel ---------------------------
        killStreakPanel = addElem("InGameUI/KillStreak", root);
        killStreakPanel.visible = false;

        // ---- Mid-screen match text (HEADSHOT, DOUBLE KILL, ...) ---------
        midText = addElem("InGameUI/MatchTextMedium", root);
        midText.visible = false;

        // ---- Rampage banner (X5…X9) -------------------------------------
        rampageBanner = addElem("InGameUI/Rampage", root);
        rampageBanner.visible = false;
        // Lets colour codes in the banner text pick colours from the palette, so the killer label
        // inserted by startRampage keeps its team colour.
        rampageBanner.child("Text").colorTable = RAMPAGE_COLORS;

        // ---- Top match text ---------------------------------------------
        matchTextTop = addElem("InGameUI/MatchTextTop", root);
        matchTextTop.visible = false;

        // ---- Out-of-ammo / reload warning text --------------------------
        warningText = addElem("InGameUI/WarningText", root);
        warningText.visible = false;

        // ---- Pause overlay shell, scoreboard root, chat panel ----------
        pauseRoot = addElem("InGameUI/Pause", root);
        scoreRoot = addElem("InGameUI/Score", root);
        chatPanel = addElem("InGameUI/Chat", root);
        // The desktop label appends the chat key in brackets; mobile shows only the word.
        chatPanel.setChildText("Text", TouchControls.mobileBuild
            ? Localizer.get("TXT_CHAT")
            : Localizer.get("TXT_CHAT") + " [" + KeyBindings.keyName(KeyBindings.KeyAction.CHAT) + "]");

        // ---- Pick-gun prompt --------------------------------------------
        pickGunRoot = addElem("InGameUI/PickGun", root);
        pickGunRoot.visible = false;
        // Weapon level stars on the pick-gun card
        listStarRoot = addElem("UpgradeStar/ListStar", pickGunRoot);
        // Places the stars inside the pick-gun card; setPickedGun decides whether they show.
        listStarRoot.offsetX = 20; listStarRoot.offsetY = 50;

        // ---- fps / ping readout -----------------------------------------
        infoText = root.addChild(new Widget(BaseScreen.spec("Info",
            "type", "Text", "font", "Myriad",
            "color", "9B9B9B", "width", "300", "height", "20",
            "paddingX", "16", "paddingY", "10", "alignY", "Bottom"
            )));

        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Fills the score bar so it is correct before the first score update arrives.
        refreshScores();
    }

    private static String shorten(String name) {
        // Names longer than ten characters keep their first nine plus a dot. For example,
        // "Commander01" (11 characters) becomes "Commander.".
        return name.length() > 10 ? name.substring(0, 9) + "." : name;
    }

    private Widget addElem(String settingsPath, Widget parent) {
        // Every panel in this class is built this way: a widget from the named template in the UI
        // config, appended as the parent's last child.
        Widget w = new Widget(ui.config.get(settingsPath));
        parent.addChild(w);
        return w;
    }

    public void onScoreUpdate(Network.ScoreUpdate u) {
        team1Score = u.team1;
        team2Score = u.team2;
        // The server's time replaces the clock that update counts down locally, correcting any
        // drift.
        timeLeft = u.timeLeft;
        refreshScores();
    }

    private void refreshScores() {
        // Team modes show team scores and short team names; free-for-all compares kills instead.
        boolean teams = Network.teams(match.mode);
        Network.PlayerInfo me = session.me();
        if (teams) {
            matchResult.setChildText("Score1", String.valueOf(team1Score))
                .setChildText("Score2", String.valueOf(team2Score))
                .setChildText("Text1", session.teamShort(1))
                .setChildText("Text2", session.teamShort(2));
            // Both labels get the same clan-war flag from the session.
            matchResult.child("Text1").clanWarFlag = session.clanWar();
            matchResult.child("Text2").clanWarFlag = session.clanWar();
        } else {
            // Free-for-all: my kills against the highest-scoring opponent
            Network.PlayerInfo best = null;
            for (Network.PlayerInfo p : session.players.values()) {
                if (p.id == session.myId) continue;
                // The strict greater-than keeps the first of several tied opponents in iteration
                // order.
                if (best == null || p.kills > best.kills) best = p;
            }
            // With no local player info the left score reads 0; with no opponent the right score
            // reads 0 and its name is empty.
            matchResult.setChildText("Score1", String.valueOf(me == null ? 0 : me.kills))
                .setChildText("Score2", String.valueOf(best == null ? 0 : best.kills))
                .setChildText("Text1", Language.localize("VOCÊ", "YOU"))
                .setChildText("Text2", best == null ? "" : shorten(Network.displayName(best)));
        }
        // The Round field always shows the match score limit, whatever the mode.
        matchResult.setChildText("Round", String.valueOf(match.scoreLimit));
    }

    /**
     * Kill-feed text.  Colour codes:
     * `<0>` default, `<1>` blue, `<2>` red, `<3>` yellow, `<4>` highlight.
     */
    public void addLogLine(String text, Color color) {
        Widget w = addElem("InGameUI/LogText", logRoot);
        w.setChildText("Text", text);
        w.child("Text").color = color;
        w.child("Text").colorTable = RAMPAGE_COLORS;
        // Each row lives six seconds; updateTimedList fades it over its last second and stacks
        // rows 20 px apart.
        logEntries.add(new TimedEntry(w, 6f));
        // A seventh row immediately removes the oldest, so at most six rows are on screen.
        if (logEntries.size > 6) {
            TimedEntry old = logEntries.removeIndex(0);
            old.element.remove();
        }
    }

    /**
     * Resolve a player name with the right colour prefix:
     * self or teammate → `<1>`, anyone else → `<2>`.
     */
    private String playerLabel(int id) {
        Network.PlayerInfo me = session.me();
        Network.PlayerInfo p = session.players.get(id);
        // The local player is always friendly, even in free-for-all. Others are friendly only in
        // team modes and only when both player records exist and share a team.
        boolean friendly = id == session.myId
            || (Network.teams(match.mode) && me != null && p != null && p.team == me.team);
        if (p == null) {
            int colorCode = friendly ? 1 : 2;  // <1> blue (friendly) <2> red (enemy)
            // Angle brackets in the fallback name become parentheses, so a name cannot start a
            // colour code.
            return "<" + colorCode + ">" + session.name(id).replace('<', '(').replace('>', ')');
        }
        return TextFormatter.formatPlayerWithColor(p, friendly ? 1 : 2);
    }

    /**
     * Kill-feed line for any kill, plus streak announcements.
     */
    public void onPlayerKilled(Network.PlayerKilled ev, SoundPlayer sound) {
        // A self-kill with a known weapon other than 20001 falls through to the normal kill line.
        if (ev.weapon == Network.FALL_WEAPON || (ev.killerId == ev.victimId && Weapon.byId(ev.weapon) == null)) {
            // fall, or self-kill without a known weapon
            addLogLine(playerLabel(ev.victimId) + "<0>"
                + Language.localize(" caiu", " fell"), Color.WHITE);
        } else if (ev.weapon == 20001 && ev.killerId == ev.victimId) {
            // killed by own C4 bomb
            addLogLine(playerLabel(ev.victimId) + "<0>"
                + Language.localize(" morreu na explosão da ", " died in the ") + "<3>BOMB C4",
                Color.WHITE);
        } else {
            Weapon w = Weapon.byId(ev.weapon);
            // The placeholders get the killer label, the victim label and the weapon name ("?" if
            // unknown). The last replace puts a space in front of a red-coded bracketed part.
            String tpl = Localizer.getEnglish(ev.headshot ? "TXT_KILL_ENEMY_BY_HEADSHOT" : "TXT_KILL_ENEMY_BY")
                .replace("{0}", playerLabel(ev.killerId))
                .replace("{1}", playerLabel(ev.victimId))
                .replace("{2}", w == null ? "?" : w.displayName)
                .replace("<2>[", " <2>[");
            addLogLine(tpl, Color.WHITE);
        }
        // Per-player streaks: the victim's resets, the killer's grows
        killCounts.remove(ev.victimId, 0);
        // Falls and self-kills reset the victim's count but never extend anyone's streak.
        if (ev.killerId != ev.victimId && ev.weapon != Network.FALL_WEAPON) {
            // getAndIncrement returns the count before the increment, so adding 1 gives the new
            // total. For example, a third kill returns 2 and n becomes 3.
            int n = killCounts.getAndIncrement(ev.killerId, 0, 1) + 1;
            if (n >= 2) {
                // Streak text keys stop at 9: a twelve-kill streak uses TXT_KILL_X9.
                String sx = Localizer.getEnglish("TXT_KILL_X" + Math.min(n, 9));
                addLogLine(Localizer.getEnglish("TXT_KILLSTREAK_LOG")
                        .replace("{0}", playerLabel(ev.killerId))
                        .replace("{1}", sx)
                        .replace("<0>got", "<0> got"),
                    Color.WHITE);
            }
            if (n >= 5) {
                // KILL_SOUNDS is zero-based, so n = 6 plays index 5, "sfx_x6_unstoppable"; streaks
                // above nine replay index 8.
                if (sound != null) sound.playSound(KILL_SOUNDS[Math.min(n, 9) - 1]);
                startRampage(ev.killerId, n);
            }
        }
        refreshScores();
    }

    /**
     * Indexed by streak minus one. queueKillVoice also reuses each name from its eighth character
     * on, for example "killingspree".
     */
    private static final String[] KILL_SOUNDS = {
            "sfx_x1_perfect", "sfx_x2_doublekill", "sfx_x3_killingspree", "sfx_x4_multikill", "sfx_x5_dominating", "sfx_x6_unstoppable", "sfx_x7_holyshit", "sfx_x8_monsterkill", "sfx_x9_godlike",};

    /**
     * Rampage banner for a streak of five or more kills.
     */
    void startRampage(int killerId, int kills) {
        rampageBanner.visible = true;
        rampageBanner.alpha = 1f;
        // The banner stays fully opaque for four seconds. After that, update fades it at 2.5 alpha
        // per second, which takes about 0.4 s.
        rampageTimer = 4f;
        // Picks which of the five streak frames to show. For example, 7 kills gives index 2,
        // StreakX7; every other frame is hidden.
        int frameIndex = Math.min(kills, 9) - 5;
        for (int i = 0; i < RAMPAGE_FRAMES.length; i++) {
            Widget icon = rampageBanner.child(RAMPAGE_FRAMES[i]);
            icon.visible = i == frameIndex;
            icon.autoFit = true;
        }
        // Replaces the placeholder and its colour code with the killer label, which carries its
        // own code.
        rampageBanner.child("Text").text = Localizer.getEnglish("TXT_RAMPAGE")
            .replace("<1>{0}", playerLabel(killerId));
    }

    /**
     * Reset the local and per-player kill streaks.
     */
    public void resetKillStreak() {
        // Clears both the local streak that registerKill counts and the per-player counts that
        // onPlayerKilled uses for kill-feed streaks.
        killStreak = 0;
        killCounts.clear();
    }

    public int getKillStreak() {
        return killStreak;
    }

    public void onKillAward(boolean headshot, SoundPlayer sound) {
        // An award counts as a plain kill, or a headshot; it never takes the knife or grenade
        // icon.
        registerKill(headshot, false, false, sound);
    }

    // --- Local-player kill feedback ---------------------------------------

    /**
     * Kill or assist icons for the local player.
     */
    public void onLocalKill(Network.PlayerKilled ev, SoundPlayer sound) {
        boolean selfKill = ev.killerId == ev.victimId || ev.weapon == Network.FALL_WEAPON;
        if (selfKill) return; // suicide/fall never counts for the killer
        // Keeps the sound source so that icons shown later and delayed voice lines can still play
        // from update.
        killSound = sound;
        if (ev.killerId == session.myId) {
            Weapon w = Weapon.byId(ev.weapon);
            boolean knife = w.isMelee, nade = w.isGrenade;
            registerKill(ev.headshot, knife, nade, sound);
            // The revenge icon is queued after the kill icon, so it appears once that icon's three
            // seconds are over.
            if (ev.revenge) queueKillIcon(null, "F_INGAME_KILL_REVENGE");
        } else if (ev.assists != null) {
            // An assist icon is queued each time the local id appears in the assist list.
            for (int a : ev.assists) {
                if (a == session.myId) {
                    queueKillIcon(null, "F_INGAME_KILL_ASSIST");
                }
            }
        }
    }

    private void queueKillIcon(String streakFrame, String mainFrame) {
        // Icons beyond five waiting are dropped, not delayed.
        if (killIconQueue.size >= KILL_QUEUE_LIMIT) return;
        killIconQueue.add(new String[]{streakFrame, mainFrame});
        // A timer at or below zero means no icon is on screen, so the new one shows at once
        // instead of waiting.
        if (killIconTimer <= 0f) showNextKillIcon();
    }

    private void showNextKillIcon() {
        // An empty queue ends the sequence; the panel fades out only if it was showing.
        if (killIconQueue.isEmpty()) {
            killIconTimer = 0f;
            if (killIconVisible) killStreakPanel.fadeOut(null);
            killIconVisible = false;
            return;
        }
        String[] e = killIconQueue.removeIndex(0);
        boolean wasHidden = !killIconVisible;
        // show() runs only when the panel goes from hidden to visible, so consecutive icons swap
        // in place without replaying the entrance.
        if (wasHidden) killStreakPanel.show();
        killIconVisible = true;
        killStreakPanel.visible = true;
        killStreakPanel.alpha = 1f;
        Widget streakIcon = killStreakPanel.child("IconX");
        Widget glow = killStreakPanel.child("IconXEffect");
        Widget icon = killStreakPanel.child("Icon");
        // The streak counter frame and its glow appear only for entries that have one; revenge and
        // assist icons pass null for it.
        streakIcon.visible = glow.visible = e[0] != null;
        if (e[0] != null) {
            streakIcon.frame = e[0];
            glow.frame = e[0] + "_GLOW";
        }
        glow.alpha = 1f;
        // The glow is held at full alpha for 0.6 s, then updateKillIcon decays it.
        glowTimer = 0.6f;
        icon.frame = e[1];
        icon.visible = true;
        icon.autoFit = true;
        killStreakPanel.child("IconExtend").visible = false;
        // Each icon stays three seconds before the next one is taken from the queue.
        killIconTimer = 3f;
        if (killSound != null) killSound.playSound("sfx_mp_xp_gain");
    }

    private void updateKillIcon(float dt) {
        if (killIconTimer > 0f) {
            killIconTimer -= dt;
            // When the timer reaches zero the queue advances; showNextKillIcon sets the timer back
            // to 3, or to 0 when the queue is empty.
            if (killIconTimer <= 0f) showNextKillIcon();
        }
        // Hold the glow briefly, then fade it out
        Widget glow = killStreakPanel.child("IconXEffect");
        if (glowTimer > 0f) glowTimer -= dt;
        else glow.alpha = Math.max(0f, glow.alpha - glow.alpha * dt * 6f);
    }

    /**
     * Count a local kill and queue its icon, mid-screen text and voice lines.
     */
    public void registerKill(boolean headshot, boolean knife, boolean grenade, SoundPlayer sound) {
        killStreak++;
        // The session keeps the highest local streak reached during the match.
        session.bestStreak = Math.max(session.bestStreak, killStreak);
        // Counter frames stop at X6, so every kill past the sixth shows F_KILLSTREAK_X6.
        int cap = Math.min(killStreak, 6);
        killSound = sound;
        String streakFrame = "F_KILLSTREAK_X" + cap;
        String mainFrame = knife ? "F_INGAME_KILL_KNIFE" : grenade ? "F_INGAME_KILL_GRENADE" : headshot ? "F_INGAME_KILL_HEADSHOOT" : "F_INGAME_KILL";
        queueKillIcon(streakFrame, mainFrame);
        // Kills 2, 3 and 4 show DOUBLE KILL, KILLING SPREE and MULTI KILL. A first kill shows
        // HEADSHOT only if it was one. Any other case gives null, which hides the mid text.
        String text = killStreak >= 2 && killStreak < 5 ? STREAK_TEXTS[killStreak - 2] : killStreak == 1 && headshot ? "HEADSHOT" : null;
        midText.visible = text != null;
        if (text != null) {
            midText.alpha = 1f;
            midText.setChildText("Text", text);
            midText.child("Text").color = STREAK_COLOR;
        }
        // The voice streak is capped at 9 so the KILL_SOUNDS index stays inside its nine entries.
        queueKillVoice(headshot, knife, Math.min(killStreak, 9));
    }

    /**
     * Queue the streak announcer and the kill callout; the knife callout
     * exists only for the male voice.
     */
    private void queueKillVoice(boolean headshot, boolean knife, int streak) {
        String voice = femaleVoice
            ? "female"
            : "male";
        boolean knifeCallout = knife && !femaleVoice;
        if (streak >= 2) {
            // The announcer name is built from the streak, the voice and the suffix. For example,
            // streak 3 with the male voice gives "sfx_x3_male_killingspree", played 0.1 s later.
            queueSound("sfx_x" + streak + "_" + voice + "_" + KILL_SOUNDS[streak - 1].substring("sfx_x2_".length()), 0.1f);
        }
        if (knifeCallout) {
            // The callout waits 0.5 s on a first kill and 2 s when the streak announcer plays
            // first, so the two lines do not overlap.
            queueSound("sfx_male_spycho_show", streak < 2 ? 0.5f : 2f);
        } else if (headshot) {
            // The male voice picks one of two headshot lines at random.
            queueSound(femaleVoice ? "sfx_female_headshot" : (MathUtils.randomBoolean() ? "sfx_male_headshot" : "sfx_male_sudden_death"), streak < 2 ? 0.5f : 2f);
        } else if (streak < 2) {
            // A plain kill on a streak of two or more queues only the announcer; a first plain
            // kill gets a target-down line.
            queueSound(femaleVoice ? "sfx_female_target_down" : (MathUtils.randomBoolean() ? "sfx_male_target_down" : "sfx_male_scratch_one"), 0.5f);
        }
    }

    /**
     * Play a voice line after a delay; at most four can be pending.
     */
    private void queueSound(String name, float delay) {
        // Lines beyond four pending are discarded.
        if (pendingSoundNames.size >= 4) return;
        pendingSoundNames.add(name);
        // Names and remaining delays live in two parallel arrays and must always be added and
        // removed at the same index.
        pendingSoundTimes.add(delay);
    }

    /**
     * Drain deferred voice lines.
     */
    private void updateSounds(float dt) {
        // Walking backward keeps removeIndex from shifting entries that have not been visited yet.
        for (int i = pendingSoundNames.size - 1; i >= 0; i--) {
            float t = pendingSoundTimes.get(i) - dt;
            pendingSoundTimes.set(i, t);
            if (t > 0f) continue;
            // A due line plays through the last stored sound source; with no source it is still
            // removed, silently.
            if (killSound != null) killSound.playSound(pendingSoundNames.get(i));
            pendingSoundNames.removeIndex(i);
            pendingSoundTimes.removeIndex(i);
        }
    }

    public void flashCrosshair() {
        // render draws the red focus cross while this is positive. update lowers it every frame,
        // so the cross lasts 0.15 s.
        crosshairKick = 0.15f;
    }

    public void setBloodTarget(Player p) {
        // Every hit restarts the full-screen flash. The indicator target changes only after the
        // previous indicator has expired, so a second hit within three seconds keeps pointing at
        // the first target.
        bloodFlash = BLOOD_DURATION;
        if (p != null && bloodIndicatorTimer <= 0f) {
            bloodTarget = p;
            bloodIndicatorTimer = BLOOD_DURATION;
        }
        // Reveal this player on the minimap for a while
        if (p != null) damageFlash.put(p.info.id, HIT_FLASH);
    }

    // --- Multi-line chat --------------------------------------------------

    private static final GlyphLayout layout = new GlyphLayout();

    public void addChatFromPlayer(int senderId, String text) {
        // The coloured label is what gets drawn; the plain name is measured for the first row's
        // width.
        addChatMessage(playerLabel(senderId), session.name(senderId), text);
    }

    public void addSystemChat(String text) {
        // System messages use colour code 3 (yellow) for their prefix.
        addChatMessage("<3>SYSTEM", "SYSTEM", text);
    }

    /**
     * Wrap chat entries so every rendered row is one measured label.
     */
    private void addChatMessage(String prefix, String name, String body) {
        BitmapFont font = ui.getFont("Myriad");
        // Strip newlines and markup brackets from user text
        String text = body.replace('\n', ' ').replace('<', '(').replace('>', ')').trim();
        boolean first = true;
        if (isMobileBuild()) {
            // Mobile rows are at most 245 wide; only the first row carries the name, followed by a
            // colon.
            while (!text.isEmpty()) {
                int lineEnd = measureWrapIndex(font, text, CHAT_WRAP_MOBILE);
                addChatPair(first ? prefix + "<0>:" : "", text.substring(0, lineEnd).trim());
                text = text.substring(lineEnd).trim();
                first = false;
            }
            return;
        }
        String firstPrefix = prefix + "<0>: ";
        // Matches the 418-wide line widget that addChatLine creates.
        float fullWidth = 418f;
        // The first row reserves the measured name so continuation rows use
        // the full width
        layout.setText(font, name + ": ");
        // The first row loses the measured name width. For example, a name plus ": " measuring 80
        // leaves 338 for the message.
        float available = fullWidth - layout.width;
        while (!text.isEmpty()) {
            int lineEnd = measureWrapIndex(font, text, first ? available : fullWidth);
            String line = text.substring(0, lineEnd).trim();
            text = text.substring(lineEnd).trim();
            // Continuation rows start with the default colour code so they do not inherit the
            // name's colour.
            addChatLine(first ? firstPrefix + line : "<0>" + line);
            first = false;
        }
    }

    // Index at which to break the text so it fits the width, preferring the
    // last space when it is past the middle
    private static int measureWrapIndex(BitmapFont font, String text, float width) {
        int end = text.length();
        layout.setText(font, text);
        // Text that already fits is returned whole, without the per-character search.
        if (layout.width <= width) return end;
        // Drops one character at a time and remeasures the whole prefix, down to a single
        // character.
        while (end > 1) {
            layout.setText(font, text.substring(0, end));
            if (layout.width <= width) break;
            end--;
        }
        int after = text.lastIndexOf(' ', end);
        // Breaks after the last space only if it lies past the middle. For example, with 20
        // characters fitting, a space at 14 gives a break at 15, while a space at 6 breaks at 20,
        // mid-word.
        return after > end / 2 ? after + 1 : Math.max(1, end);
    }

    private void addChatLine(String content) {
        // Each wrapped row is its own 418 by 19 text widget, anchored bottom-left; layoutChat sets
        // its vertical offset.
        Widget w = chatRoot.addChild(new Widget(BaseScreen.spec("Line",
            "type", "Text", "width", String.valueOf(418), "height", String.valueOf(CHAT_LINE_HEIGHT), "alignX", "Left", "alignY", "Bottom", "paddingX",
            "6", "textAlignX", "Left", "textAlignY", "Top", "font", "Myriad", "color", "ffffff",
            "textShadow", "true", "shadowOffsetX", "-1", "shadowOffsetY", "1"
            )));
        w.text = content;
        w.colorTable = RAMPAGE_COLORS;
        // Rows live CHAT_LIFETIME (12 s) for the closed view. Past 40 rows the oldest widget is
        // removed.
        chatEntries.add(new TimedEntry(w, CHAT_LIFETIME));
        if (chatEntries.size > CHAT_MAX_ENTRIES) {
            TimedEntry old = chatEntries.removeIndex(0);
            old.element.remove();
        }
    }

    // Mobile chat row: name and message in separate text fields
    private void addChatPair(String name, String body) {
        // Mobile rows use the ChatText template, with the name and the body in separate fields.
        Widget w = addElem("InGameUI/ChatText", chatRoot);
        Widget t1 = w.child("Text1");
        t1.text = name;
        t1.colorTable = RAMPAGE_COLORS;
        w.child("Text2").text = body;
        chatEntries.add(new TimedEntry(w, CHAT_LIFETIME));
        if (chatEntries.size > CHAT_MAX_ENTRIES) {
            TimedEntry old = chatEntries.removeIndex(0);
            old.element.remove();
        }
    }

    /**
     * Show the "pick gun" prompt only when standing on something pickable.
     */
    public void setPickedGun(Weapon w) {
        // Visibility is updated on every call, even when the weapon has not changed.
        pickGunRoot.visible = w != null;
        // The same weapon, including a repeated null, skips the rebuild below.
        if (w == pickedGun) return;
        pickedGun = w;
        if (w == null) return;
        Widget icon = pickGunRoot.child("IMG");
        // The old icon is removed first so that icons do not stack up in the slot.
        icon.children.clear();
        createIconSprite(icon, w.iconSheet, w.iconFrame, 150, 42);
        pickGunRoot.setChildText("Text", w.displayName);
        // Stars show only for weapons that have ratings and a star level above zero.
        listStarRoot.visible = StarRating.hasRatings(w) && w.starLevel > 0;
        StarRating.setSmallStars(listStarRoot, w.starLevel);
        pickGunRoot.setChildText("Level", KeyBindings.keyPrompt(KeyBindings.KeyAction.PICKUP)
            + Localizer.get("TXT_ACTION_PICK_GUN"));
        // The handler is assigned but never cleared, so it stays set once given.
        if (onPickGun != null) pickGunRoot.onClick = onPickGun;
    }

    /**
     * Bounds of the switch-weapon panel, or an empty rectangle when it is hidden.
     */
    public void getPickupBounds(Rectangle out) {
        // A hidden panel gives a zero-size rectangle, so hit tests against it fail.
        if (switchWeapon.visible) out.set(switchWeapon.x, switchWeapon.y, switchWeapon.width, switchWeapon.height);
        else out.set(0, 0, 0, 0);
    }

    public void setChatOpen(boolean open) {
        chatOpen = open;
    }

    // --- Chat overlay slides up while the weapon bag is open --------------

    public float getChatSlide() {
        return chatSlide;
    }

    private void layoutChat(float dt) {
        boolean desktop = chatBg != null;
        if (desktop) {
            chatBg.visible = chatOpen;
            // The chat slides up 151 px while the weapon bag exists and back to 0 otherwise.
            float target = weaponBag != null ? CHAT_SLIDE_MAX : 0f;
            // Eases toward the target. For example, at 60 fps the factor is 0.2, so a 151 px gap
            // shrinks to about 121 px after one frame.
            chatSlide = MathUtils.lerp(chatSlide, target, Math.min(1f, dt * 12f));
            // Snaps once within half a pixel so the ease ends instead of creeping forever.
            if (Math.abs(chatSlide - target) < 0.5f) chatSlide = target;
            chatRoot.offsetY = -chatSlide;
        }
        // Mobile shows 5 rows; desktop shows 8 while typing and 6 otherwise.
        int maxRows = !desktop ? 5
            : chatOpen ? CHAT_MAX_LINES_OPEN : CHAT_MAX_LINES_CLOSED;
        int row = 0;
        // Newest entries first; expired ones stay hidden unless the chat is open
        for (int i = chatEntries.size - 1; i >= 0; i--) {
            TimedEntry e = chatEntries.get(i);
            e.timeLeft -= dt;
            // Expired rows stay in the list, hidden, and reappear when chat is opened, until the
            // 40-row cap evicts them.
            boolean show = (chatOpen || e.timeLeft > 0f) && row < maxRows;
            e.element.visible = show;
            if (!show) continue;
            // With chat closed, rows fade over their last second.
            e.element.alpha = chatOpen ? 1f : Math.min(1f, e.timeLeft);
            // Desktop rows go downward 19 px each (row 0 at -4, row 2 at -42). Mobile slots count
            // up from 0 for row 4 to 80 for row 0.
            e.element.offsetY = !desktop ? (float) ((4 - row) * CHAT_SLOT) : -(row * CHAT_LINE_HEIGHT + 4);
            row++;
        }
    }

    // --- Death log --------------------------------------------------------

    /**
     * Show the death panel: killer name, killer health/armor and the weapon used.
     */
    public void showDeathLog(int killerId, int weaponId, int killerHp, int killerArmor, int killerArmorMax) {
        // Dying ends the local kill streak.
        killStreak = 0;
        // The respawn countdown starts at 8 s in round modes and at 5 s otherwise.
        deathLineRemaining = Network.rounds(match.mode) ? GameServer.BOMB_RESPAWN_DELAY : GameServer.RESPAWN_DELAY;
        if (deathLogRoot != null) deathLogRoot.remove();
        // The killer's stats are skipped for falls and self-kills.
        boolean killerStats = weaponId != Network.FALL_WEAPON && killerId != session.myId;
        boolean showArmor = killerArmorMax > 0;
        // The frame grows 60 px to fit HP and armor bars, 34 px for HP only, and not at all
        // without killer stats.
        float growth = killerStats ? (showArmor ? 60f : 34f) : 0f;
        Template tpl = ui.config.get("InGameUI/DeathLog");
        deathLogRoot = root.addChild(new Widget(growth > 0f ? tpl.sized(tpl.width, tpl.height + growth) : tpl));
        Widget name = addElem("InGameUI/DeathLogName", deathLogRoot);
        name.setChildText("PlayerName", killerId == session.myId ? Language.localize("Você mesmo", "Yourself") : session.name(killerId));
        if (killerStats) {
            // Killer health/armor panel inside the grown frame
            Widget kh = deathLogRoot.addChild(new Widget(BaseScreen.spec("KillerHealth", "width", "260", "height", String.valueOf(growth))));
            // The killer panel sits 60 px down inside the grown frame.
            kh.offsetX = 0; kh.offsetY = 60f;
            kh.addChild(new Widget(BaseScreen.spec("BG", "type", "Rect", "width", "260", "height", String.valueOf(growth), "color", "000000", "opacity", "60")));
            Widget info = addElem("InGameUI/HealthInfo", kh);
            Widget hp = addElem("InGameUI/HPBar", info);
            // Negative health is shown as 0.
            int shownHp = Math.max(0, killerHp);
            info.setChildText("TextHP", String.valueOf(shownHp));
            info.child("TextHP").color = shownHp <= LOW_HEALTH ? RED : null;
            // The fill uses a fixed scale of 100. For example, 45 HP fills 0.45.
            hp.child("Slider").value = shownHp / 100f;
            hp.child("Slider").color = shownHp < LOW_HEALTH ? RED : null;
            Widget ac = info.child("AC");
            info.child("TextAC").visible = showArmor;
            ac.visible = showArmor;
            if (showArmor) {
                Widget ab = addElem("InGameUI/ACBar", info);
                // Armor fill is clamped to the 0–1 range. For example, 35 of 50 gives 0.7; a value
                // over the maximum gives 1.
                float f = Math.min(1f, (float) Math.max(0, killerArmor) / killerArmorMax);
                info.setChildText("TextAC", String.valueOf(Math.max(0, killerArmor)));
                ab.child("Slider").value = f;
                ab.child("Slider").color = f < 0.3f ? RED : null;
            }
        }
        Widget gun = addElem("InGameUI/DeathLogGun", deathLogRoot);
        // Lower DeathLogGun by the enlarged frame so it stays below the panel
        if (growth > 0f) { gun.offsetX = 0; gun.offsetY = 60f + growth; }

        if (weaponId == Network.FALL_WEAPON) {
            name.setChildText("PlayerName", Language.localize("Queda", "Fall"));
            gun.setChildText("Name", "");
        } else {
            Weapon w = Weapon.byId(weaponId);
            // The weapon's display name and a 220 by 100 icon fill the gun row.
            gun.setChildText("Name", w.displayName);
            Widget iconWidget = gun.child("IMG");
            createIconSprite(iconWidget, w.iconSheet, w.iconFrame, 220, 100);
        }
        // Round modes get no respawn countdown row.
        if (!Network.rounds(match.mode)) {
            Widget time = addElem("InGameUI/DeathLogTime", deathLogRoot);
            // keep the countdown row below the enlarged frame
            if (growth > 0f) { time.offsetX = 0; time.offsetY = 200 + growth; }
        }
        deathLogRoot.show();
        if (weaponBag != null) weaponBag.remove();
        weaponBag = null;
        // A fresh bag is built after removing any current one, so it plays its entrance animation.
        refreshWeaponBag();
    }

    /**
     * Fade out and remove the death panel.
     */
    void hideDeathLog() {
        if (deathLogRoot == null) return;
        final Widget d = deathLogRoot;
        // The field is cleared before the fade starts, so a death log created during the fade is
        // never the one removed.
        deathLogRoot = null;
        d.fadeOut(d::remove);
    }

    /**
     * Fade out and remove the death panel and the weapon bag.
     */
    public void clearTransientPanels() {
        if (deathLogRoot != null) {
            final Widget d = deathLogRoot;
            deathLogRoot = null;
            d.fadeOut(d::remove);
        }
        if (weaponBag != null) {
            final Widget w = weaponBag;
            weaponBag = null;
            w.fadeOut(w::remove);
        }
    }

    /**
     * Populate the weapon-bag card from the selected loadout.
     */
    public void refreshWeaponBag() {
        // The entrance animation plays only when no bag existed before this call.
        boolean fresh = weaponBag == null;
        if (weaponBag != null) weaponBag.remove();
        weaponBag = addElem("InGameUI/WeaponBag", root);
        addElem("InGameUI/WeaponSlotSplit", weaponBag);
        // Slots are filled from the selected bag's weapon ids; an empty slot (0) stays empty.
        int[] loadout = GameSettings.loadout[GameSettings.selectedBag];
        for (int i = 0; i < SLOT_ELEMENTS.length; i++) {
            Widget slot = addElem(SLOT_ELEMENTS[i], weaponBag);
            Weapon w = i < loadout.length && loadout[i] != 0 ? Weapon.byId(loadout[i]) : null;
            if (w == null) continue;
            slot.setChildText("Gun", w.displayName);
            // Even-index slots are wider; the icon keeps 20 px of margin inside the slot.
            float iw = i % 2 == 0 ? 242 : 160;
            createIconSprite(slot.child("IMG"), w.iconSheet, w.iconFrame, iw - 20, 40);
            // Level stars appear only in the first two slots.
            if (i < 2 && StarRating.hasRatings(w) && GameSettings.upgradeLevel(w.root().id) > 0) {
                Widget t = addElem("UpgradeStar/ListStar", slot);
                t.offsetX = i == 0 ? 20 : 75; t.offsetY = 62;
                StarRating.setSmallStars(t, GameSettings.upgradeLevel(w.root().id));
            }
        }
        Widget icon1 = addElem("InGameUI/WeaponBag1", weaponBag);
        Widget icon2 = addElem("InGameUI/WeaponBag2", weaponBag);
        // The selected bag's button is fully opaque; the other is dimmed to 25%.
        icon1.child("BG1").alpha = GameSettings.selectedBag == 0 ? 1f : 0.25f;
        icon2.child("BG1").alpha = GameSettings.selectedBag == 1 ? 1f : 0.25f;
        // The second button reads "2" when the second bag is active, otherwise "+".
        icon2.setChildText("Text", GameSettings.bag2Owned ? "2" : "+");
        if (onWeaponSlot != null) {
            icon1.onClick = () -> onWeaponSlot.accept(0);
            icon2.onClick = () -> onWeaponSlot.accept(1);
        }
        if (fresh) weaponBag.show();
    }

    /**
     * Show the end-of-match win/lose card.
     */
    public void showMatchResult(int winnerTeamId) {
        Network.PlayerInfo me = session.me();
        // 3 = no winner; > 0 = winning team; otherwise minus the winning player's id
        boolean won = winnerTeamId == 3 ? false :
            winnerTeamId > 0 ? me != null && me.team == winnerTeamId : -winnerTeamId == session.myId;
        resultBg = addElem("MatchResultUI/BG", root);
        resultBg.show();
        // Hides the round icon and the large text so they do not overlap the result card.
        if (roundIcon != null) roundIcon.visible = false;
        if (largeText != null) largeText.visible = false;
        resultIcon = createIconElement("ResultIcon", RESULT_ICON_WIDTH, RESULT_ICON_HEIGHT);
        Atlas a = ui.getSprite("GameUI");
        Atlas.Entry fp = a == null ? null : a.find(won ? "F_WIN" : "F_LOSE");
        // The first frame of the win or lose region becomes the icon image.
        if (fp != null) resultIcon.child("Icon").region = (fp.frames.first().region);
        resultIcon.visible = true;
        // hide the death panel behind the result
        if (deathLogRoot != null) deathLogRoot.visible = false;
    }

    public void hideMatchResult() {
        // The background fades but is not removed from the tree.
        if (resultBg != null) resultBg.fadeOut(null);
        if (resultIcon != null) resultIcon.visible = false;
        if (congratsText != null) congratsText.fadeOut(null);
        for (Widget r : rewardSlots) r.visible = false;
        // Marks every tile as revealed so that updateRewards stops showing them.
        rewardReveal = rewardSlots.size;
    }

    // --- MatchResultUI rewards --------------------------------------------

    private final Array<Widget> rewardSlots = new Array<>();
    private Widget congratsText;
    private float rewardTimer;
    private int rewardReveal;
    private SoundPlayer rewardSound;
    private static final int MAX_REWARDS = 6;

    /**
     * Build up to six reward tiles, revealed one by one every 0.5 s after a
     * 1 s delay; returns the total reveal time, or 0 when nothing is shown.
     */
    public float showRewards(String[] names, int[] rarities, SoundPlayer sound) {
        // No more than MAX_REWARDS (6) tiles, and no more than the shorter of the two arrays.
        int count = names == null || rarities == null ? 0 : Math.min(MAX_REWARDS, Math.min(names.length, rarities.length));
        // Once the congratulation text exists, later calls return 0 without adding tiles.
        if (count == 0 || congratsText != null) return 0f;
        rewardSound = sound;
        congratsText = addElem("MatchResultUI/CongratText", root);
        congratsText.setChildText("Text", Language.localize("PARABÉNS AOS JOGADORES QUE GANHARAM CAIXA", "CONGRATULATED THE PLAYERS GOT REWARDED"));
        congratsText.show();
        for (int i = 0; i < count; i++) {
            Widget r = addElem("MatchResultUI/Reward", root);
            // Centres the row at 140 px spacing. For example, 3 tiles sit at -140, 0 and 140.
            r.offsetX = (i - (count - 1) / 2f) * 140f;
            int rarity = rarities[i];
            // A negative rarity leaves the tile without an icon.
            Atlas ra = rarity < 0 ? null : ui.getSprite(Rarity.atlasName(rarity));
            Atlas.Entry rf = ra == null ? null : ra.find(Rarity.frameName(rarity));
            if (rf != null) r.child("Icon").region = (rf.frames.first().region);
            r.child("Icon").offsetX = 0; r.child("Icon").offsetY = 0;
            r.child("Text").text = names[i];
            r.visible = false;
            rewardSlots.add(r);
        }
        rewardReveal = 0;
        // The first tile appears after one second.
        rewardTimer = 1f;
        // total display time
        return rewardTimer + 0.5f * (count - 1);
    }

    private void updateRewards(float dt) {
        // Returns immediately once every tile is shown.
        if (rewardReveal >= rewardSlots.size) return;
        rewardTimer -= dt;
        if (rewardTimer > 0f) return;
        // Shows one tile per expiry and waits 0.5 s before the next.
        rewardSlots.get(rewardReveal++).visible = true;
        rewardTimer = 0.5f;
        if (rewardSound != null) rewardSound.playSound("sfx_menu_cash_reward");
    }

    // --- Update -------------------------------------------------------------

    private float matchTimeOverride = -1f;
    private boolean suddenDeath;
    private boolean keepDerived;

    /**
     * Replace the match clock with a fixed countdown.
     *
     * @param seconds     seconds shown by the clock
     * @param suddenDeath tints the clock red
     * @param keepDerived when true the countdown runs down every frame
     */
    void setMatchTimer(float seconds, boolean suddenDeath, boolean keepDerived) {
        // Clamping to zero means any call turns the override on.
        matchTimeOverride = Math.max(0f, seconds);
        this.suddenDeath = suddenDeath;
        this.keepDerived = keepDerived;
    }

    /**
     * Per-frame HUD update: clock, team flags, health/armor, weapon panel,
     * warnings, fps/ping, timers and fades.
     */
    public void update(float dt, PlayerEntity local, AmmoTracker ammo, IntMap<Player> players, int ping) {
        timeLeft = Math.max(0f, timeLeft - dt);
        // Without keepDerived the override holds still instead of counting down.
        if (matchTimeOverride >= 0f && keepDerived) {
            matchTimeOverride = Math.max(0f, matchTimeOverride - dt);
        }
        float shownTime = matchTimeOverride < 0f ? timeLeft : matchTimeOverride;
        // Rounds up so a partial second still shows. For example, 125.3 s gives 126, shown as
        // "02:06".
        int sec = MathUtils.ceil(shownTime);
        if (sec != lastSec) {
            lastSec = sec;
            matchResult.setChildText("MatchTime", String.format("%02d:%02d", sec / 60, sec % 60));
        }
        // The clock turns red under 30 seconds, or whenever a sudden-death override is active.
        matchResult.child("MatchTime").color = shownTime < 30f || (matchTimeOverride >= 0f && suddenDeath) ? RED : null;
        updateTeamFlags(local, players);
        // While dead, follow the spectated player's readouts
        Player spectated = spectateTarget != null && !local.alive && spectateTarget.alive ? spectateTarget : null;
        int hp = Math.max(0, spectated != null ? spectated.health : local.health);
        // The kit badge needs the local player alive, even while spectating.
        hpRegen.visible = GameSettings.regenCount > 0 && local.alive;
        hpRegen.setChildText("Num", String.valueOf(GameSettings.regenCount));
        // Dimmed to 45% while regenReady is false.
        hpRegen.child("BG").alpha = regenReady ? 1f : 0.45f;
        healthInfo.setChildText("TextHP", String.valueOf(hp));
        healthInfo.child("TextHP").color = hp <= LOW_HEALTH ? RED : null;
        // The spectated maximum comes from character and back gear; otherwise baseHealth is used.
        int maxHp = spectated != null ? GameServer.maxHealth(spectated.info.character, GearItem.find(spectated.info.back)) : baseHealth;
        // Clamped so overheal fills the bar exactly. For example, 150 of 100 gives 1.
        hpBar.child("Slider").value = Math.min(1f, (float) hp / maxHp);
        int armor = Math.max(0, spectated != null ? spectated.armor : local.armor);
        int maxArmor = spectated != null ? spectated.maxArmor : local.maxArmor;
        // For example, 40 of 100 armor fills 0.4; 25 of 100 fills 0.25, under 0.3, so the bar
        // turns red. A maximum of 0 gives an empty bar that is never red.
        float armorFill = maxArmor > 0 ? Math.min(1f, (float) armor / maxArmor) : 0f;
        healthInfo.setChildText("TextAC", String.valueOf(armor));
        acBar.child("Slider").value = armorFill;
        acBar.child("Slider").color = maxArmor > 0 && armorFill < 0.3f ? RED : null;
        hpBar.child("Slider").color = hp < LOW_HEALTH ? RED : null;
        Weapon shownWeapon = spectated != null ? Weapon.byId(spectated.info.weapon) : ammo.weapon;
        // The icon is rebuilt only when the shown weapon's name changes.
        if (!shownWeapon.displayName.equals(lastGunName)) {
            lastGunName = shownWeapon.displayName;
            gunImage.children.clear();
            createIconSprite(gunImage, shownWeapon.iconSheet, shownWeapon.iconFrame, 80, 34);
        }
        // Ammo counts are hidden while spectating, because the tracker describes the local
        // player's weapon.
        boolean noAmmoCount = ammo.weapon.isMelee || ammo.weapon.isGrenade || ammo.weapon.usesNoAmmo || spectated != null;
        // Grenades still show their clip in Text1 but no reserve.
        switchWeaponElement.setChildText("Text1", !ammo.weapon.isMelee && !ammo.weapon.usesNoAmmo && spectated == null ? String.valueOf(ammo.magAmmo) : "")
            .setChildText("Text2", noAmmoCount ? "" : "/ " + ammo.reserveAmmo);
        switchWeaponElement.child("Text1").color = ammo.magAmmo == 0 ? RED : null;
        newWaveBar.visible = ammo.isReloading() && local.alive;
        newWaveBar.child("Slider").value = ammo.reloadProgress();
        // With the clip and reserve both empty the warning reads OUT OF AMMO; with only the clip
        // empty and no reload running it reads RELOAD [R].
        boolean outOfAmmo = !noAmmoCount && local.alive && ammo.magAmmo == 0 && ammo.reserveAmmo == 0;
        warningText.visible = !noAmmoCount && (outOfAmmo || local.alive && ammo.magAmmo == 0 && !ammo.isReloading());
        warningText.setChildText("Text", outOfAmmo
            ? Language.localize("SEM MUNIÇÃO", "OUT OF AMMO")
            : Language.localize("RECARREGUE [R]", "RELOAD [R]"));
        int fps = Gdx.graphics.getFramesPerSecond();
        if (fps != lastFps || ping != lastPing) {
            lastFps = fps;
            lastPing = ping;
            infoText.text = fps + " fps   ping " + ping + " ms";
        }
        // The countdown keeps running while the death panel exists.
        if (deathLogRoot != null) {
            deathLineRemaining = Math.max(0f, deathLineRemaining - dt);
            Widget time = deathLogRoot.child("InGameUI/DeathLogTime");
            // The time row is found by its template name; it exists only outside round modes.
            if (time != null) time.setChildText("Text", String.valueOf(MathUtils.ceil(deathLineRemaining)));
        }
        updateKillIcon(dt);
        updateSounds(dt);
        // fadeTimed returns the updated timer, which must be stored back for the next frame.
        headlineTimer = fadeTimed(headlineText, headlineTimer, dt);
        largeTimer = fadeTimed(largeText, largeTimer, dt);
        roundIconTimer = fadeTimed(roundIcon, roundIconTimer, dt);
        updateRewards(dt);
        // Mid text fades at 0.5 alpha per second, about two seconds from full.
        fadeWidget(midText, dt, 0.5f);
        if (rampageTimer > 0f) {
            rampageTimer -= dt;
        } else {
            fadeWidget(rampageBanner, dt, 2.5f);
        }
        // Kill-feed rows are stacked 20 px apart.
        updateTimedList(logEntries, dt, 20f, 175f);
        layoutChat(dt);
        crosshairKick -= dt;
        bloodFlash = Math.max(0f, bloodFlash - dt);
        bloodIndicatorTimer = Math.max(0f, bloodIndicatorTimer - dt);
        // The pulse phase wraps at 2π for renderBlood's sine.
        bloodPulse = (bloodPulse + dt) % MathUtils.PI2;
        // Local health drives the low-health overlay, even while spectating.
        health = local.health;
        // The indicator is drawn only while the target is still in the players map.
        bloodIndicatorVisible = bloodTarget != null && players.containsKey(bloodTarget.info.id);
        if (bloodIndicatorVisible) {
            Vector3 dir = new Vector3(bloodTarget.getPosition()).sub(local.camera.position);
            // Turns the camera-to-target direction into a yaw in degrees, relative to the local
            // yaw, used to rotate the indicator.
            bloodIndicatorAngle = MathUtils.atan2(-dir.x, -dir.z) * MathUtils.radiansToDegrees - local.yaw;
        }
    }

    // Fade a visible widget out at the given speed, hiding it at zero alpha
    private static void fadeWidget(Widget w, float dt, float speed) {
        if (!w.visible) return;
        w.alpha -= dt * speed;
        // A widget reaching zero alpha is hidden; its alpha is not restored here.
        if (w.alpha <= 0f) w.visible = false;
    }

    // Age timed entries, drop expired ones and restack the rest
    private static void updateTimedList(Array<TimedEntry> list, float dt, float spacing, float unusedHeight) {
        // Walking backward lets expired rows be removed without skipping any.
        for (int i = list.size - 1; i >= 0; i--) {
            TimedEntry e = list.get(i);
            e.timeLeft -= dt;
            // Rows fade over their last second.
            e.element.alpha = Math.min(1f, e.timeLeft);
            if (e.timeLeft <= 0f) {
                e.element.remove();
                list.removeIndex(i);
            }
        }
        for (int i = 0; i < list.size; i++) {
            // With a positive spacing the oldest row sits at 0. For example, 20 px spacing puts
            // three rows at 0, 20 and 40.
            list.get(i).element.offsetY = spacing > 0f ? i * spacing : (list.size - 1 - i) * spacing;
        }
    }

    // Team alive/dead flags in the score bar, five per team
    private void updateTeamFlags(PlayerEntity local, IntMap<Player> players) {
        boolean teams = Network.teams(match.mode);
        Network.PlayerInfo me = session.me();
        int[] counts = {0, 0};
        for (int t = 1; t <= 2; t++) {
            for (int s = 1; s <= 5; s++) {
                // All ten flags are reset every frame, then refilled.
                matchResult.child("Team" + t + s).visible = false;
            }
        }
        if (!teams) return;
        for (Network.PlayerInfo p : session.players.values()) {
            // Players outside teams 1 and 2 are ignored, as is a sixth player on either team.
            if (p.team >= 1 && p.team <= 2 && counts[p.team - 1] < 5) {
                // The local player's state comes from the entity; others count as alive only if
                // they are in the players map and alive.
                boolean alive = p.id == session.myId ? local.alive : players.get(p.id) != null && players.get(p.id).alive;
                // The pre-increment assigns flags 1 to 5 in iteration order.
                Widget flag = matchResult.child("Team" + p.team + ++counts[p.team - 1]);
                flag.visible = true;
                flag.frame = !alive ? "F_TEAM_DEAD" : me != null && p.team == me.team ? "F_TEAM_GREEN" : "F_TEAM_RED";
            }
        }
    }

    public void renderBlood(Camera camera, float dt) {
        // At low health the overlay pulses between 0.1 and 0.5 alpha.
        float a = health < LOW_HEALTH ? 0.3f + MathUtils.sin(bloodPulse) * 0.2f : 0f;
        // A hit flash replaces the pulse. For example, 1.5 s left gives 0.5 alpha.
        if (bloodFlash > 0f) a = bloodFlash / BLOOD_DURATION;
        if (a <= 0f) return;
        // Lazy-load the blood overlay texture and its alpha mask
        if (!bloodTriedLoad) {
            bloodTriedLoad = true;
            FileHandle dir = Gdx.files.internal("gwm/Textures/Blood");
            // Without the file, bloodTex stays null and the overlay is never drawn.
            if (dir.child("BloodOverlay.png").exists()) {
                bloodTex = TextureLoader.loadWithAlpha(dir.child("BloodOverlay.png"), dir.child("BloodOverlayAlpha.png"), false);
                bloodTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            }
        }
        if (bloodTex == null) return;
        SpriteBatch sb = ui.batch;
        // Drawn in UI view coordinates, stretched across the whole view.
        sb.setProjectionMatrix(ui.camera.combined);
        sb.begin();
        sb.setColor(1, 1, 1, Math.min(1f, a));
        sb.draw(bloodTex, 0, 0, ui.viewWidth, ui.viewHeight);
        // Resets the batch colour so later users of the batch draw untinted.
        sb.setColor(Color.WHITE);
        sb.end();
    }

    /**
     * Minimap markers and floating name labels for the other players.
     */
    public void updateMinimap(float dt, Camera camera, World world, PlayerEntity local, IntMap<Player> players) {
        // Tick down the minimap reveal timers
        IntFloatMap.Entries entries = damageFlash.entries();
        while (entries.hasNext()) {
            IntFloatMap.Entry e = entries.next();
            // Entries whose remaining time is no more than this frame's dt are dropped.
            if (e.value <= dt) {
                entries.remove();
            } else {
                // Writing to an existing key during iteration only updates its value.
                damageFlash.put(e.key, e.value - dt);
            }
        }

        Network.PlayerInfo me = session.me();
        // Team checks need the local player info; without it everyone counts as an enemy.
        boolean teams = Network.teams(match.mode) && me != null;
        int nameLabels = 0;
        markerCount = 0;
        // Converts window pixels into UI view units for label offsets.
        float sx = ui.viewWidth / Gdx.graphics.getWidth(), sy = ui.viewHeight / Gdx.graphics.getHeight();
        for (Player p : players.values()) {
            if (!p.isAlive()) continue;
            boolean enemy = !(teams && p.info.team == me.team);
            // Living enemies that are not visible are skipped entirely
            if (enemy && p.alive && !p.isVisible()) continue;
            // Line-of-sight is tested against a point at 90% of the player's height.
            tmp.set(p.getPosition()).add(0, p.getHeight() * 0.9f, 0);
            float dist = tmp2.set(tmp).sub(camera.position).len();
            // Enemies need to be in view and not blocked by the world
            boolean labelSeen = !(enemy && !(dist < 0.01f) && (!camera.frustum.pointInFrustum(tmp) || !(world.raycast(camera.position, tmp2.scl(1f / dist), dist, null) >= dist - 0.3f)));
            // Allies, seen enemies and recently hit enemies get a minimap marker.
            if (!enemy || labelSeen || damageFlash.containsKey(p.info.id)) {
                // The pool grows only when this frame needs more markers than before.
                if (markerCount == markerPool.size) markerPool.add(new MiniMapRenderer.MapMarker());
                MiniMapRenderer.MapMarker mark = markerPool.get(markerCount++);
                mark.position.set(p.getPosition());
                mark.icon = enemy ? (p.alive ? "F_MINIMAP_ENEMY" : "F_MINIMAP_ENEMY_DEAD") : (p.alive ? "F_MINIMAP_ALLIES" : "F_MINIMAP_ALLIES_DEAD");
            }
            // Labels are drawn only for living, seen players, and at most MAX_MINIMAP_ENEMIES (10)
            // per frame.
            if (!p.alive || !labelSeen || nameLabels >= MAX_MINIMAP_ENEMIES) continue;
            // Label anchor above the head, raised a little with distance
            tmp.set(p.getPosition()).add(0, 1.8f + 0.7f * Math.min(1f, dist / 300f), 0);
            // Points behind the camera are skipped, since projecting them would place the label
            // wrongly on screen.
            if (camera.direction.dot(tmp2.set(tmp).sub(camera.position)) <= 0) continue;
            // Gives window coordinates with the origin at the bottom-left.
            camera.project(tmp);
            // centre the label on the projected point
            Widget ne = nameLabels < nameTexts.size ? nameTexts.get(nameLabels) : createNameText();
            nameLabels++;
            ne.visible = true;
            // Flips y to the top-down layout and centres the label on the point.
            ne.offsetX = tmp.x * sx - ne.template.width / 2f; ne.offsetY = (Gdx.graphics.getHeight() - tmp.y) * sy - ne.template.height / 2f;
            String label = TextFormatter.formatPlayer(p.info);
            ne.setChildText("Text", p.info.id == bombCarrierId ? label + " [C4]" : label);
            ne.child("Text").color = enemy ? ENEMY_NAME : ALLY_NAME;
            ne.child("Text").colorTable = TextFormatter.COLOR_TABLE;
        }
        // Labels left over from a busier frame are hidden.
        for (int i = nameLabels; i < nameTexts.size; i++) nameTexts.get(i).visible = false;
    }

    private static final float HIT_FLASH = 3.0F;
    private final IntFloatMap damageFlash = new IntFloatMap();
    private static final int MAX_MINIMAP_ENEMIES = 10;

    private Widget createNameText() {
        Widget w = addElem("InGameUI/PlayerName", namesRoot);
        nameTexts.add(w);
        return w;
    }

    // --- Minimap ------------------------------------------------------------

    /**
     * Draw the minimap with the static and player markers.
     */
    public void renderMinimap(PlayerEntity local) {
        if (!minimapRenderer.isLoaded()) return;
        // Static markers and this frame's player markers are combined into one list.
        drawMarkers.clear();
        drawMarkers.addAll(staticMarkers);
        for (int i = 0; i < markerCount; i++) drawMarkers.add(markerPool.get(i));
        minimapRenderer.drawMarkers(ui, minimap, local.getPosition(), local.yaw, drawMarkers);
    }

    /**
     * Static markers are added here and stay for the rest of the HUD's life.
     */
    void addStaticMarker(Vector3 position, String icon) {
        MiniMapRenderer.MapMarker mark = new MiniMapRenderer.MapMarker();
        mark.position.set(position);
        mark.icon = icon;
        staticMarkers.add(mark);
    }

    // --- Match texts and round icon -----------------------------------------

    void showHeadline(String text) {
        // Created lazily, 40 px below the default position.
        if (headlineText == null) {
            headlineText = addElem("InGameUI/MatchTextMedium", root);
            headlineText.offsetY = 40;
        }
        headlineText.setChildText("Text", text);
        headlineText.child("Text").color = Color.WHITE;
        headlineText.visible = true;
        headlineText.alpha = 1f;
        // Shown for four seconds; fadeTimed fades it over the last half second.
        headlineTimer = 4f;
    }

    void showLargeText(String text, Color color, float duration) {
        if (largeText == null) {
            // Creates the round icon, hidden, alongside the large text.
            if (roundIcon == null) {
                roundIcon = createRoundIcon();
                roundIcon.visible = false;
            }
            largeText = addElem("InGameUI/MatchTextLarge", root);
            largeText.offsetY = 11;
            largeText.child("Text").scale = 0.8f;
        }
        largeText.setChildText("Text", text);
        largeText.child("Text").color = color;
        largeText.visible = true;
        largeText.alpha = 1f;
        largeTimer = duration;
    }

    void showRoundIcon(boolean won, float duration) {
        if (roundIcon == null) roundIcon = createRoundIcon();
        // The round icon hides the headline text.
        if (headlineText != null) headlineText.visible = false;
        Atlas a = ui.getSprite("GameUI");
        Atlas.Entry fp = a == null ? null : a.find(won ? "F_WIN" : "F_LOSE");
        // Takes the first frame of the win or lose region.
        if (fp != null) roundIcon.child("Icon").region = fp.frames.first().region;
        roundIcon.visible = true;
        roundIcon.alpha = 1f;
        roundIconTimer = duration;
    }

    private Widget createRoundIcon() {
        return createIconElement("RoundIcon", ROUND_ICON_WIDTH, ROUND_ICON_HEIGHT);
    }

    // --- Rendering -----------------------------------------------------------

    public void loadScope() {
        // Loads at most once; scopeMissing stops retries once the image is found missing.
        if (scopeTex == null && !scopeMissing) {
            FileHandle dir = Gdx.files.internal("gwm/Textures/ScopeAim");
            FileHandle image = dir.child("ScopeAimH.png");
            if (!image.exists()) {
                scopeMissing = true;
                return;
            }
            scopeTex = TextureLoader.loadWithAlpha(image, dir.child("ScopeAimAlphaH.png"), false);
            scopeTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // A 1920 by 1080 region that drawScope stretches across the whole view.
            scopeFull = new TextureRegion(scopeTex, 0, 0, 1920, 1080);
        }
    }

    private void drawScope(SpriteBatch sb) {
        if (scopeTex == null) loadScope();
        if (scopeTex == null) return;
        sb.setColor(Color.WHITE);
        sb.draw(scopeFull, 0, 0, ui.viewWidth, ui.viewHeight);
    }

    public void render(PlayerEntity local, AmmoTracker ammo) {
        Atlas atlas = ui.getSprite("GameUI");
        // Nothing is drawn while the GameUI atlas is unavailable.
        if (atlas == null) return;
        SpriteBatch sb = ui.batch;
        sb.setProjectionMatrix(ui.camera.combined);
        sb.begin();
        float cx = ui.viewWidth / 2f, cy = ui.viewHeight / 2f;
        float s = atlas.scale;
        if (local.alive && scopeEnabled) {
            // Full-screen aim mask, then the red focus cross over it
            drawScope(sb);
            if (crosshairKick > 0f) {
                sb.setColor(1f, 0.15f, 0.15f, 1f);
                drawCrosshairFrames(sb, atlas, "F_INGAME_FOCUS_CROSS", cx, cy, s * CROSSHAIR_SCALE, 0f);
            }
        } else if (local.alive && ammo.weapon.hasScope()) {
            // Scoped weapon: no reticle, only the red focus cross after a hit
            if (crosshairKick > 0f) {
                sb.setColor(1f, 0.15f, 0.15f, 1f);
                drawCrosshairFrames(sb, atlas, "F_INGAME_FOCUS_CROSS", cx, cy, s * CROSSHAIR_SCALE, 0f);
            }
        } else if (local.alive) {
            // Reticle gap follows the current spread with the dynamic crosshair
            // option, else the weapon's fixed crosshair size
            float pad = (GameSettings.crosshairEffects ? ammo.currentAimSpread() : ammo.weapon.crosshairSize) * CROSSHAIR_SCALE * scopeZoom;
            float zoom = s * CROSSHAIR_SCALE;
            CrosshairRenderer.drawReticleDefault(sb, atlas, ui.whiteRegion, cx, cy, zoom, pad, reticleColor);
            // red focus cross after a hit
            if (crosshairKick > 0f) {
                sb.setColor(1f, 0.15f, 0.15f, 1f);
                drawCrosshairFrames(sb, atlas, "F_INGAME_FOCUS_CROSS", cx, cy, zoom, 0f);
            }
        }
        // Indicator pointing toward the blood target
        if (bloodIndicatorTimer > 0 && bloodIndicatorVisible) {
            // The indicator fades out over three seconds.
            sb.setColor(1, 1, 1, bloodIndicatorTimer / BLOOD_DURATION);
            // Rotated by bloodIndicatorAngle and drawn at 0.55 of the atlas scale.
            drawCrosshairFrames(sb, atlas, "F_INGAME_BLOOD_INDICATOR", cx, cy, s * 0.55f, bloodIndicatorAngle);
        }
        sb.setColor(Color.WHITE);
        sb.end();
    }

    /**
     * Draw every frame of an atlas element around the screen center.
     *
     * @param scale  scale applied to each frame
     * @param rotation rotation in degrees
     */
    private static void drawCrosshairFrames(SpriteBatch sb, Atlas a, String element, float cx, float cy, float scale, float rotation) {
        Atlas.Entry ar = a.find(element);
        if (ar == null) return;
        for (Atlas.SpriteFrame f : ar.frames) {
            float rw = f.region.getRegionWidth(), rh = f.region.getRegionHeight();
            float ox = f.offsetX, oy = -(f.offsetY + rh);
            // The draw position is the centre plus the scaled frame offset, and the origin is that
            // offset negated, so the rotation pivots around (cx, cy).
            sb.draw(f.region, cx + ox * scale, cy + oy * scale, -ox * scale, -oy * scale, rw * scale, rh * scale, 1f, 1f, rotation);
        }
    }

    /**
     * Build a top-centered square icon element.
     *
     * @param size width and height of the icon in px
     * @param top  distance from the top in px
     */
    private Widget createIconElement(String name, float size, float top) {
        // Sizes are truncated to whole pixels.
        String w = String.valueOf((int) size);
        Widget r = root.addChild(new Widget(BaseScreen.spec(name, "width", w, "height", w, "alignX", "Center", "alignY", "Top", "paddingX", "0", "paddingY", String.valueOf((int) top))));
        r.addChild(new Widget(BaseScreen.spec("Icon", "type", "Image", "width", w, "height", w, "alignX", "Left", "alignY", "Top", "paddingX", "0", "paddingY", "0")));
        return r;
    }

    boolean isWeaponBagShowing() {
        return weaponBag != null && weaponBag.visible;
    }

    // Count a timer down and fade the widget over its last half second
    private static float fadeTimed(Widget w, float timer, float dt) {
        if (w != null && w.visible) {
            float t = timer - dt;
            // Alpha tracks the last half second. For example, 0.25 s left gives 0.5 alpha.
            w.alpha = MathUtils.clamp(t / 0.5f, 0f, 1f);
            if (t <= 0f) w.visible = false;
            return t;
        }
        return timer;
    }

    /**
     * Add a Sprite child scaled to fit maxW x maxH.
     *
     * @return the icon element, or null when the parent, sprite or frame is missing
     */
    Widget createIconSprite(Widget parent, String path, String frame, float maxW, float maxH) {
        Atlas a = path != null && !path.isEmpty() ? ui.getSprite(path) : null;
        Atlas.Entry fp = a != null && frame != null ? a.find(frame) : null;
        if (parent == null || fp == null) return null;
        // Fits inside the box and keeps the aspect ratio. For example, a 200 by 50 frame in an 80
        // by 34 box scales by 0.4, giving 80 by 20.
        float ratio = Math.min(maxW / fp.width, maxH / fp.height);
        return parent.addChild(new Widget(BaseScreen.spec("Icon", "type", "Sprite", "sprite", path, "frame", frame, "width", String.valueOf(fp.width * ratio), "height", String.valueOf(fp.height * ratio), "alignX", "Center", "alignY", "Middle", "stretch", "true")));
    }

    public void resize(int w, int h) {
    }

    @Override
    public void dispose() {
        // Frees the renderer, shape renderer and lazily loaded textures that this HUD owns.
        minimapRenderer.dispose();
        shapes.dispose();
        if (scopeTex != null) scopeTex.dispose();
        if (bloodTex != null) bloodTex.dispose();
    }

    /**
     * A widget paired with its remaining lifetime in seconds, used by both the kill feed and chat.
     */
    private static class TimedEntry {
        final Widget element;
        float timeLeft;

        TimedEntry(Widget w, float t) {
            element = w;
            timeLeft = t;
        }
    }

    /** Name label colours: red for enemies, green for allies. */
    private static final Color ENEMY_NAME = new Color(1f, 0, 0, 1);

    private static final Color ALLY_NAME = new Color(0, 230f / 255, 48f / 255, 1);

    /** Queued kill icons (each shown for 3 s, at most five waiting). */
    private final Array<String[]> killIconQueue = new Array<>();

    private float killIconTimer;

    private float glowTimer;

    private boolean killIconVisible;

    private SoundPlayer killSound;

    public boolean femaleVoice;

    /**
     * Indexed by streak minus two, for streaks 2 to 4.
     */
    private static final String[] STREAK_TEXTS = {"DOUBLE KILL", "KILLING SPREE", "MULTI KILL"};

    private static final Color STREAK_COLOR = Color.valueOf("ed1a4c");

    private static final String[] RAMPAGE_FRAMES = {"StreakX5", "StreakX6", "StreakX7", "StreakX8", "StreakX9"};

    /**
     * Palette positions match the colour codes: 0 is the default, then blue, red, yellow and
     * highlight.
     */
    private static final Color[] RAMPAGE_COLORS = {null, Color.valueOf("39d1e8"), Color.valueOf("d23725"), Color.valueOf("faff48"), TextFormatter.PLAYER_COLOR};

    private final Array<TimedEntry> logEntries = new Array<>();

    private final Array<TimedEntry> chatEntries = new Array<>();

    private float rampageTimer;

    /**
     * Per-player kill counts for kill-feed streaks, separate from the local killStreak.
     */
    private final IntIntMap killCounts = new IntIntMap();

    private int killStreak;

    private final Array<String> pendingSoundNames = new Array<>();

    private final FloatArray pendingSoundTimes = new FloatArray();

    public static final int CHAT_WIDTH = 430;

    public static final int CHAT_LINE_HEIGHT = 19;

    public static final int CHAT_PAD = 66;

    private static final int CHAT_MAX_LINES_CLOSED = 6, CHAT_MAX_LINES_OPEN = 8;

    private static final int CHAT_MAX_ENTRIES = 40;

    private static final float CHAT_LIFETIME = 12.0F;

    private static final int KILL_QUEUE_LIMIT = 5;

    private static final int CHAT_SLOT = 20;

    /**
     * Maximum row width for mobile chat wrapping.
     */
    private static final float CHAT_WRAP_MOBILE = 245.0F;

    private static final float CHAT_SLIDE_MAX = 151f;

    /**
     * Set by the owner; false dims the health-kit badge.
     */
    public boolean regenReady;

    private float chatSlide;

    private Widget weaponBag;

    private static final String[] SLOT_ELEMENTS = {"InGameUI/WeaponSlot1", "InGameUI/WeaponSlot2", "InGameUI/WeaponSlot3",
            "InGameUI/WeaponSlot4"};

    private final Array<MiniMapRenderer.MapMarker> drawMarkers = new Array<>();

    private final Array<MiniMapRenderer.MapMarker> staticMarkers = new Array<>();

    private Widget headlineText, largeText, roundIcon;

    private float headlineTimer, largeTimer, roundIconTimer;

    /**
     * Passed to createIconElement as icon size and top padding.
     */
    private static final float ROUND_ICON_WIDTH = 150.0F, ROUND_ICON_HEIGHT = 40.0F;

    private static final float RESULT_ICON_WIDTH = 150.0F, RESULT_ICON_HEIGHT = 40.0F;

    public static final float CROSSHAIR_SCALE = 0.8F;

    /**
     * Multiplies the reticle gap in render.
     */
    public float scopeZoom = 1f;

    private Texture scopeTex;

    private TextureRegion scopeFull;

    private boolean scopeMissing;


    // --- Members the match screen sets and calls ---

    /** Medal stars lying on the map by drop id; the match screen fills it and MedalDecalRenderer draws it. */
    public final IntMap<Vector3> stars = new IntMap<>();
    /** The match screen's aim assist has an enemy under the crosshair (auto-shoot fires then). */
    public boolean targetInSight;
    /** Touch builds: whether the pickup control is held. */
    public BooleanSupplier pickupPressed;
    /** Touch builds: Continue on the results panel. */
    public Runnable onContinue;
    /** A weapon with a scope is in the loadout, so touch builds show the scope control. */
    public boolean scopeButton;
    private int buttonLayout;

    public void enableScopeButton() {
        scopeButton = true;
    }

    /** A line in the feed, in the colour given. */
    public void showMessage(String text, Color color) {
        addLogLine(text, color);
    }

    public void showNotice(String text) {
        showHeadline(text);
    }

    /** True while kill voice lines still wait to play. */
    public boolean isAnnouncing() {
        return pendingSoundNames.notEmpty();
    }

    /** After the win or lose card: the card and boxes go, and touch builds get a Continue button. */
    public void showResults() {
        hideMatchResult();
        if (onContinue == null) return;
        Widget next = addElem("ScoreUI/Continue", root);
        next.onClick = onContinue;
    }

    /** The spectated player changed: the weapon panel is rebuilt for the new one. */
    public void onSpectateChanged() {
        lastGunName = null;
    }

    /** Touch builds: a new control layout moves the panels. */
    public void applyButtonLayout(int layout) {
        if (layout == buttonLayout) return;
        buttonLayout = layout;
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    /** Shows the kill banner as a kill would (debug), with or without a headshot. */
    public void previewKillBanner(boolean headshot, SoundPlayer sound) {
        registerKill(headshot, false, false, sound);
    }
}
