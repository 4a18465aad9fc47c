/*
 * Shows another player's profile in a popup built from layout styles. The profile is either
 * fetched from the account server by nick or passed in ready. requestProfile or show builds the
 * tree through open, and the host must then call update every frame: it polls the client for the
 * answer, fills the content once, gives up after six seconds, and afterwards keeps the Follow
 * button in step with the friend state. render draws the 3D character preview only in the menu
 * variant, and close or dispose release it. Button actions send account requests, most of them
 * after a confirm dialog built by showConfirm.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.GameSettings;
import com.bravobex.game.MainGame;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.LevelTable;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.ui.Language;
import com.bravobex.game.ui.StarRating;
import com.bravobex.game.ui.widget.Atlas;
import com.bravobex.game.ui.widget.BaseScreen;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.ui.widget.Widget;

/**
 * "User Info" popup: shows another player's profile, stats and weapon bags, with
 * follow, clan, report and (in a room) kick buttons.
 */
final class UserInfoPopup implements Disposable {
    /**
     * Services the popup needs from the screen that owns it: loading layout trees, handing a tree
     * to openPopup with an optional callback (close and the dialog buttons use this when they are
     * done with a tree), sounds, the stage, and the game with its account client.
     */
    interface UserInfoHost {
        Widget loadActor(String... paths);
        void openPopup(Widget root, Runnable onClosed);
        boolean isShowing(Widget root);
        UiContext getStage();
        MainGame getGame();
        void playSound(String id);
        /** Hook run after a clan invite is sent; no-op by default. */
        default void onPopupClosed() {}
    }

    /** In-game variant: uses the IG layouts and has no character preview. */
    private final boolean inGame;

    /**
     * Markup colors: green and red fill palette slots 1 and 2 of the stat values, and orange fills
     * slot 1 of the clan tag in the player name.
     */
    private static final String GREEN_HEX = "41ec1a";
    private static final String RED_HEX = "ed1a4c";
    private static final String ORANGE_HEX = "ff9000";

    /**
     * DIM_ALPHA is used for buttons without an action; MID_ALPHA and LOW_ALPHA shade the even and
     * odd rows of the stats table.
     */
    private static final float DIM_ALPHA = 0.47058824f;
    private static final float MID_ALPHA = 0.5882353f;
    private static final float LOW_ALPHA = 0.19607843f;

    private final UserInfoHost host;

    // Popup tree (first child is the backdrop)
    private Widget popup;
    /**
     * Child 1 of the loaded tree; it hosts the title, the close button, the content list and the
     * character canvas, and its bounds decide whether a backdrop click closes.
     */
    private Widget infoPanel;
    /**
     * Rebuilt from scratch in fillProfile and hidden until then, so only the wait icon shows while
     * waiting.
     */
    private Widget contentList;
    private Widget waitIcon;

    // Profile widgets
    private Widget characterCanvas;
    /**
     * Kept so fillWeapons can remove the previous bag before it builds the one for the newly
     * selected tab.
     */
    private Widget weaponBag;
    private Widget followButton;
    private Widget clanButton;
    private Widget reportButton;
    /**
     * Created lazily in fillProfile only when characterCanvas exists, so it stays null in the
     * in-game variant; close and dispose release it.
     */
    private WeaponSceneRenderer preview;

    /**
     * Also serves as the kick action: when it is non-null, setupButtons adds a kick button that
     * runs it after closing.
     */
    private Runnable onKick;
    /**
     * Nick the open popup is waiting for; update drops an arriving successful profile whose nick
     * differs, ignoring case.
     */
    private String pendingNick;
    /**
     * Null while waiting for the server; non-null means the content is filled, which switches
     * update from polling to refreshing.
     */
    private AccountNetwork.PlayerProfile profile;
    /**
     * Seconds left before the wait gives up; requestProfile sets it, and update counts it down
     * only while no matching answer is there.
     */
    private float timeoutLeft;
    /** 0 = Bag1, 1 = Bag2 */
    private int bagIndex;
    /** Follow button state currently applied (see refreshFollowButton) */
    private int friendState = Integer.MIN_VALUE;
    /**
     * Cleared by open; setupButtons reads it and builds the report button without an action when
     * it is set.
     */
    private boolean reported;

    /**
     * Nothing is loaded here; the tree is built only by requestProfile or show.
     */
    UserInfoPopup(UserInfoHost host, boolean inGame) {
        this.host = host;
        this.inGame = inGame;
    }

    boolean isOpen() {
        // True from open until close, including while the popup waits for the server.
        return popup != null;
    }

    boolean isShowing() {
        // Also asks the host whether the tree is on screen right now, which render needs before it
        // draws.
        return popup != null && host.isShowing(popup);
    }

    /** Opens the wait window and requests the player's full profile by nick. */
    void requestProfile(String nick, Runnable onKick) {
        MainGame game = host.getGame();
        // Without a logged-in account client nothing opens, and only a message box appears.
        if (game.accountClient == null || !game.accountClient.loggedIn()) {
            showMessage(Language.localize("Sem conexão com o servidor de contas.",
                    "No connection to the account server."));
            return;
        }
        // Opens before sending so the wait icon is up while the request is in flight; open also
        // clears any previous profile, so update starts polling.
        open(nick, onKick);
        AccountNetwork.GetProfile request = new AccountNetwork.GetProfile();
        request.nick = nick;
        game.accountClient.send(request);
        // Counted down with frame time in update.
        timeoutLeft = 6f;
    }

    /** Opens directly with a profile the caller already has. */
    void show(AccountNetwork.PlayerProfile data, Runnable onKick) {
        // The profile is filled right after open, so update never enters its waiting branch and no
        // timeout applies.
        open(data.nick, onKick);
        fillProfile(data);
    }

    void close() {
        if (popup == null) {
            return;
        }
        // popup is cleared before the host call, so isOpen turns false at once and a repeated
        // close returns early. Dropping the profile makes a later open start in the waiting state.
        Widget closing = popup;
        popup = null;
        profile = null;
        // The tree goes back to the host with no callback; onKick is not run here and is reached
        // only through the kick button.
        host.openPopup(closing, null);
        if (preview != null) {
            preview.dispose();
            preview = null;
        }
    }

    /** Call every frame while open */
    void update(float delta) {
        if (popup == null) {
            return;
        }
        MainGame game = host.getGame();
        // Waiting phase: takePlayerProfile is polled each frame until a usable answer arrives or
        // the timer runs out.
        if (profile == null) {
            // Still waiting for the server's answer.
            AccountNetwork.PlayerProfile arrived = game.accountClient == null
                    ? null : game.accountClient.takePlayerProfile();
            // A successful profile for another nick is taken from the client and dropped while the
            // timer keeps running. A failed answer ends the wait even when its nick differs, and a
            // null nick on either side is accepted.
            if (arrived == null || (pendingNick != null && arrived.nick != null
                    && !pendingNick.equalsIgnoreCase(arrived.nick) && arrived.ok)) {
                // Example: at 60 frames per second, delta is about 0.0167, so the 6 seconds set by
                // requestProfile run out after about 360 frames without a matching answer.
                if ((timeoutLeft -= delta) <= 0) {
                    close();
                    showMessage(Language.localize("O servidor não respondeu. Tente de novo.",
                            "The server did not answer. Try again."));
                    return;
                }
            } else if (!arrived.ok) {
                close();
                showMessage(Language.localize("Jogador não encontrado.", "Player not found."));
                return;
            } else {
                fillProfile(arrived);
            }
            if (waitIcon != null) {
                // One full turn per second of frame time.
                waitIcon.rotation -= delta * 360f;
            }
            return;
        }
        // The friend state can change while open.
        refreshFollowButton();
        // The preview only advances once the profile is filled.
        if (preview != null) {
            preview.update(delta);
        }
    }

    /** Draws the 3D character preview into the character canvas. */
    void render() {
        // Skips drawing in-game (no canvas), while the host is not showing the popup, and before
        // the canvas has a laid-out width.
        if (preview == null || characterCanvas == null || !isShowing()
                || characterCanvas.width <= 0) {
            return;
        }
        // Depth-only clear before drawing the preview.
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        // Uses the canvas's screen rectangle, so the preview lines up with wherever the layout
        // placed the canvas.
        preview.renderInRect(host.getStage(), characterCanvas.x, characterCanvas.y,
                characterCanvas.width, characterCanvas.height);
    }

    @Override
    public void dispose() {
        // Releases only the preview; unlike close, it leaves the popup tree and its state alone.
        if (preview != null) {
            preview.dispose();
        }
        preview = null;
    }

    private UiContext getStage() {
        return host.getStage();
    }

    private Widget addChild(String style, Widget parent) {
        // Each child is made from the stage config style of that name and appended, so the order
        // of calls sets the order of children in the parent.
        Widget w = new Widget(getStage().config.get(style));
        parent.addChild(w);
        return w;
    }

    private void open(String nick, Runnable onKick) {
        // Reopening closes the current popup first, which disposes its preview and hands the old
        // tree back to the host.
        if (popup != null) {
            close();
        }
        pendingNick = nick;
        this.onKick = onKick;
        profile = null;
        reported = false;
        bagIndex = 0;
        // MIN_VALUE means nothing has been painted yet, so the first refreshFollowButton always
        // paints, whatever the friend state is.
        friendState = Integer.MIN_VALUE;
        popup = host.loadActor(inGame ? "Userinfo/BGIG" : "Userinfo/BG",
                inGame ? "Userinfo/PopupIG" : "Userinfo/Popup");
        // The layout is expected to have the backdrop at index 0 and the panel at index 1.
        infoPanel = popup.children.get(1);
        infoPanel.setChildText("Title", Localizer.get("TXT_USER_INFOMATION"));
        waitIcon = infoPanel.child("WaitIcon");
        // Backdrop click closes; the panel swallows its own hits (no click-through).
        popup.children.get(0).onClick = () -> {
            // The mouse position is converted to design coordinates so it can be compared with the
            // panel's bounds.
            float mx = getStage().toDesignX(Gdx.input.getX());
            float my = getStage().toDesignY(Gdx.input.getY());
            if (!infoPanel.contains(mx, my)) {
                closeWithSound();
            }
        };
        infoPanel.onClick = () -> {};
        Widget close = addChild(inGame ? "Userinfo/CloseIG" : "Userinfo/Close", infoPanel);
        close.onClick = this::closeWithSound;
        contentList = addChild(inGame ? "Userinfo/ContentIG" : "Userinfo/Content", infoPanel);
        contentList.visible = false;
        characterCanvas = inGame ? null
                : addChild("Userinfo/CharacterCanvas", infoPanel);
        host.playSound("sfx_igm_pause");
    }

    private void closeWithSound() {
        host.playSound("sfx_menu_back_popup");
        close();
    }

    // ==================== profile content ====================

    private void fillProfile(AccountNetwork.PlayerProfile p) {
        // Runs once per opened profile, from show directly or from update when the answer arrives;
        // setting profile ends the waiting phase in update.
        profile = p;
        // Takes the nick the server returned, which may differ in letter case from the one
        // requested.
        pendingNick = p.nick;
        if (waitIcon != null) {
            waitIcon.visible = false;
        }
        contentList.visible = true;
        // Children are rebuilt in this order: player info, follow, clan, report, optional kick,
        // stats table, weapon bag.
        contentList.children.clear();
        infoPanel.setChildText("Title", Localizer.get("TXT_USER_INFOMATION") + " " + p.id);

        int level = LevelTable.levelFor(p.xp);

        Widget playerInfo = addChild("Userinfo/PlayerInfo", contentList);
        MenuScreen.addRankIcon(getStage(), playerInfo.child("Avatar"), level, 48f);
        Widget name = playerInfo.child("PlayerName");
        boolean hasClan = p.clanTag != null && !p.clanTag.isEmpty();
        // The label is measured as plain text, while name.text uses "<1>" and "<0>" to color the
        // tag with palette slot 1 and switch back. Example: tag "GDV" and nick "Ace" give "[GDV]
        // Ace" for measuring and "<1>[GDV]<0> Ace" for display.
        String clanLabel = hasClan ? "[" + p.clanTag + "] " + p.nick : p.nick;
        name.text = hasClan ? "<1>[" + p.clanTag + "]<0> " + p.nick : p.nick;
        if (hasClan) {
            name.colorTable = new Color[]{null, Color.valueOf(ORANGE_HEX)};
        }
        playerInfo.setChildText("Level", Localizer.format("TXT_LEVEL", level));
        Widget vip = playerInfo.child("VIP");
        if (vip != null) {
            vip.visible = p.vip;
            if (p.vip) {
                vip.frame = GameSettings.vipFrame(p.vipLevel);
                // Measure the plain label, without the color markup.
                GlyphLayout measure = new GlyphLayout(getStage().getFont(name.template.font), clanLabel);
                // Places the VIP icon 6 units right of where the name ends, measured with the
                // name's own font.
                vip.setPosition(name.template.paddingX + measure.width + 6f, 0);
            }
        }

        setupButtons(p, level);
        fillStats(p);
        fillWeapons(p);

        if (characterCanvas != null) {
            if (preview == null) {
                preview = new WeaponSceneRenderer();
            }
            // Unknown character ids fall back to character 1.
            CharacterDef def = CharacterDef.get(p.character);
            if (def == null) {
                def = CharacterDef.get(1);
            }
            preview.setEntity(def);
            refreshPreview();
        }
    }

    private boolean isSelf(AccountNetwork.PlayerProfile p) {
        MainGame game = host.getGame();
        AccountNetwork.Profile me = game.accountClient == null ? null : game.accountClient.profile;
        // Compares ids when the logged-in profile is known; otherwise it matches the stored player
        // nick, ignoring case.
        return me != null ? me.id == p.id : p.nick.equalsIgnoreCase(GameSettings.nick);
    }

    private void setupButtons(AccountNetwork.PlayerProfile p, int level) {
        boolean self = isSelf(p);

        followButton = addChild("Userinfo/FollowButton", contentList);
        // Paints right away, since open reset friendState to MIN_VALUE.
        refreshFollowButton();

        // Clan: with a clan it asks to join that clan; without one it invites the player
        // into our clan, only while we have a clan and the rights to invite.
        // Clan, report and kick are disabled on ourselves.
        clanButton = addChild("Userinfo/ClanButton", contentList);
        if (p.clanId != 0) {
            // A tag, when present, goes on a second line of the button title.
            String tag = p.clanTag == null || p.clanTag.isEmpty() ? "" : "\n[" + p.clanTag + "]";
            setTitle(clanButton, Localizer.get("TXT_CLAN") + tag);
            // Joining is offered only when we have no clan ourselves; otherwise, and on self, the
            // button stays dimmed.
            boolean canJoin = !self && GameSettings.clanId == 0;
            setAction(clanButton, canJoin ? () -> showConfirm(
                    Language.localize("Pedir para entrar no clã " + clanLabel(p) + "?",
                            "Ask to join the clan " + clanLabel(p) + "?"),
                    () -> sendClanJoin(p.clanId)) : null);
        } else {
            // Inviting needs our own clan and the master or officer rank.
            boolean canInvite = !self && GameSettings.clanId != 0
                    && (GameSettings.isClanLeader || GameSettings.isClanOfficer);
            setTitle(clanButton,
                    Localizer.get(canInvite ? "TXT_SEND_JOIN_CLAN" : "TXT_CLAN"));
            setAction(clanButton, canInvite ? () -> sendClanInvite(p.nick) : null);
        }

        reportButton = addChild("Userinfo/ReportButton", contentList);
        setTitle(reportButton, Localizer.get("TXT_REPORT"));
        // Disabled on self and after a report was sent during this open.
        setAction(reportButton, self || reported ? null : () -> showConfirm(
                Language.localize("Denunciar " + p.nick + "? A denúncia vai para a equipe do jogo.",
                        "Report " + p.nick + "? The report goes to the game staff."),
                () -> sendReport(p)));

        // Kick button only when the caller gave a kick action, not on self; asks first.
        if (onKick != null && !self) {
            Widget ban = addChild("Userinfo/BanButton", contentList);
            setTitle(ban, Language.localize("EXPULSAR", "KICK"));
            // The confirmed action closes the popup first, then runs the runnable captured here.
            Runnable kick = onKick;
            setAction(ban, () -> showConfirm(
                    Language.localize("Expulsar " + p.nick + " da sala? Ele não consegue entrar de novo nesta sala.",
                            "Kick " + p.nick + " from the room? They can't join this room again."),
                    () -> { close(); kick.run(); }));
        }
    }

    /** "[TAG] Name" for the clan request question, tag-less clans shown by name only. */
    private static String clanLabel(AccountNetwork.PlayerProfile p) {
        // Example: tag "GDV" and name "Valley" give "[GDV] Valley"; with no tag only the name
        // shows, and a null name leaves only the tag.
        String tag = p.clanTag == null || p.clanTag.isEmpty() ? "" : "[" + p.clanTag + "] ";
        return tag + (p.clanName == null ? "" : p.clanName);
    }

    /**
     * Paints the Follow button for the relation we keep with the shown player; only
     * repaints when that relation changed.
     */
    private void refreshFollowButton() {
        if (followButton == null || profile == null) {
            return;
        }
        AccountNetwork.PlayerProfile p = profile;
        MainGame game = host.getGame();
        // MAX_VALUE marks self and -1 marks a missing account client; any other value comes from
        // the client, and only 0, 1 and 2 have their own branch.
        int state = isSelf(p) ? Integer.MAX_VALUE
                : game.accountClient == null ? -1 : game.accountClient.friendState(p.nick);
        // Returning early keeps an unchanged state from rewriting the title and replacing the
        // click action every frame.
        if (state == friendState) {
            return;
        }
        friendState = state;
        if (state == Integer.MAX_VALUE) {
            setTitle(followButton, Localizer.get("TXT_FOLLOW"));
            // On self the Follow title shows, but the button is dimmed.
            setAction(followButton, null);
        } else if (state == 0) { // friends
            setTitle(followButton, Language.localize("DESFAZER\nAMIZADE", "UNFRIEND"));
            setAction(followButton, () -> showConfirm(
                    Language.localize("Desfazer a amizade com \"" + p.nick + "\"?",
                            "Unfriend \"" + p.nick + "\"?"),
                    () -> sendRemoveFriend(p.id)));
        } else if (state == 2) { // request sent, not answered
            setTitle(followButton, Localizer.get("TXT_CANCEL_REQUEST_"));
            // Cancelling a sent request uses the same remove message as unfriending, but asks for
            // no confirmation.
            setAction(followButton, () -> sendRemoveFriend(p.id));
        } else if (state == 1) { // they asked us
            setTitle(followButton, Localizer.get("TXT_CONFIRM"));
            setAction(followButton, () -> sendAnswerFriend(p.id));
        } else {
            setTitle(followButton, Localizer.get("TXT_FOLLOW"));
            // Also taken when there is no client (-1); a click then ends in the no-connection
            // message from checkConnected.
            setAction(followButton, () -> sendAddFriend(p.nick));
        }
    }

    /** Sets a button's "Title" label ("\n" in the text is a line break), sized to fit. */
    private static void setTitle(Widget button, String text) {
        Widget title = button.child("Title");
        if (title == null) {
            return;
        }
        // Turns a two-character backslash-n sequence into a real line break; text that already
        // holds real newlines passes through unchanged.
        title.text = text.replace("\\n", "\n");
        title.shrinkToFit = true;
    }

    /** Sets a button's click action; a button without one is drawn dimmed. */
    private static void setAction(Widget button, Runnable action) {
        button.onClick = action;
        float alpha = action == null ? DIM_ALPHA : 1f;
        // Alpha is applied to every child of the button, so all of its parts dim together.
        for (Widget part : button.children) {
            part.alpha = alpha;
        }
    }

    // ==================== stats ====================

    private void fillStats(AccountNetwork.PlayerProfile p) {
        Widget content = addChild("Userinfo/DataContent", contentList);
        // Rows are stacked by hand, and the left item style's height is used for both columns.
        float itemHeight = getStage().config.get("Userinfo/LeftItemInfo").height;
        // Values use "<N>" markup that indexes the colors array: 1 is green, 2 is red, and 0
        // returns to the default. Example: 5200 kills and 3100 deaths give "<1>5200<0>/<2>3100".
        String[][] left = {
                {Localizer.get("TXT_MATCH"), String.valueOf(p.matches)},
                {Localizer.get("TXT_KILLDEATH"), "<1>" + p.kills + "<0>/<2>" + p.deaths},
                {Localizer.get("TXT_WINLOSE_"), "<1>" + p.wins + "<0>/<2>" + p.losses + "<0>/<2>" + p.quits},
        };
        String[][] right = {
                {Localizer.get("TXT_RANK"), p.ranking > 0 ? String.valueOf(p.ranking) : "--"},
                {Localizer.get("TXT_MVP"), String.valueOf(p.mvp)},
                {Localizer.get("TXT_EQUIPMENT"), String.valueOf(p.equipment)},
        };
        Color[] colors = {
                null, Color.valueOf(GREEN_HEX), Color.valueOf(RED_HEX),
        };
        for (int side = 0; side < 2; side++) {
            String[][] rows = side == 0 ? left : right;
            for (int i = 0; i < rows.length; i++) {
                Widget item = addChild(side == 0 ? "Userinfo/LeftItemInfo" : "Userinfo/RightItemInfo",
                        content);
                // Example: with an item height of 30, rows 0, 1 and 2 sit at offsets 0, 30 and 60;
                // rows 0 and 2 get MID_ALPHA shading and row 1 gets LOW_ALPHA.
                item.offsetY = i * itemHeight;
                // Alternating row shading.
                Widget bg = item.child("BG");
                if (bg != null) {
                    bg.color = com.badlogic.gdx.graphics.Color.BLACK.cpy();
                    bg.opacity = (i % 2 == 0) ? MID_ALPHA : LOW_ALPHA;
                }
                Widget title = item.child("Title");
                if (title != null) {
                    title.text = rows[i][0];
                    // Title and value are white; the value's "<N>" markup picks green/red.
                    title.color = com.badlogic.gdx.graphics.Color.WHITE.cpy();
                    title.shrinkToFit = true;
                }
                Widget data = item.child("Data");
                if (data != null) {
                    data.text = rows[i][1];
                    data.color = com.badlogic.gdx.graphics.Color.WHITE.cpy();
                    // One palette array is shared by every value cell.
                    data.colorTable = colors;
                    data.shrinkToFit = true;
                }
            }
        }
    }

    // ==================== weapon bag ====================

    private static final String[] WEAPON_SLOT_PATHS = {
            "Userinfo/WeaponSlot1", "Userinfo/WeaponSlot2",
            "Userinfo/WeaponSlot3", "Userinfo/WeaponSlot4",
    };

    /** Weapon shown by slot when a bag slot is empty. */
    private static final String[] DEFAULT_WEAPONS = {
            "M4A1", null, "KNIFE AR7", null,
    };

    /** MenuUI atlas frames shown when a slot has no weapon art. */
    private static final String[] WEAPON_FRAMES = {
            "F_GUN_RIFFLE", "F_GUN_PISTOL", "F_MELEE", "F_GRENADE",
    };

    /**
     * selectBag calls this again on each tab switch. The bag is the last child of contentList, so
     * removing it and adding a new one keeps it at the end.
     */
    private void fillWeapons(AccountNetwork.PlayerProfile p) {
        if (weaponBag != null) {
            weaponBag.remove();
        }
        weaponBag = addChild("Userinfo/WeaponBag", contentList);
        // Picks the arrays of the selected bag; either one may be null or shorter than four
        // entries.
        String[] items = bagIndex == 1 ? p.bag2Items : p.bag1Items;
        int[] levels = bagIndex == 1 ? p.bag2Levels : p.bag1Levels;
        for (int i = 0; i < WEAPON_SLOT_PATHS.length; i++) {
            Widget slot = addChild(WEAPON_SLOT_PATHS[i], weaponBag);
            // A null, empty or missing entry falls back to the slot default, and slots 2 and 4
            // have none. Example: items {"AWM", "MP 412", "", ""} show AWM, MP 412, KNIFE AR7 and
            // the no-equip text.
            String id = items != null && i < items.length && items[i] != null
                    && !items[i].isEmpty() ? items[i] : DEFAULT_WEAPONS[i];
            Weapon weapon = id == null ? null : Weapon.byName(id);
            // Missing levels count as 0; the label shows rating + 1, so a stored 0 reads as level
            // 1.
            int rating = levels != null && i < levels.length ? levels[i] : 0;

            Widget gun = slot.child("Gun");
            if (gun != null) {
                gun.text = weapon == null
                        ? Localizer.get("TXT_NOEQUIP") : weapon.name;
                gun.shrinkToFit = true;
            }
            if (slot.child("LV") != null) {
                // The level appears only in the first two slots and only for weapons with star
                // ratings; otherwise the label is blanked.
                slot.setChildText("LV", weapon != null && i < 2
                        && StarRating.hasRatings(weapon)
                        ? Localizer.format("TXT_WEAPON_LEVEL_NO_CAP", rating + 1) : "");
            }

            // Real weapon art first; the MenuUI frame only when there is no art.
            Widget artHolder = slot.child("IMG") != null ? slot.child("IMG") : slot;
            // The art is fitted into the slot width minus 20 and a height of 38. A weapon that
            // Weapon.byName doesn't find, or whose atlas frame is missing, counts as not drawn.
            boolean drawn = weapon != null && addWeaponIcon(artHolder,
                    weapon.iconSheet, weapon.iconFrame,
                    slot.template.width - 20f, 38f) != null;
            if (!drawn) {
                // The fallback frame is fitted into a smaller box (slot width minus 60, height 30)
                // and drawn faint at 0.3 alpha.
                Widget frameIcon = addWeaponIcon(artHolder,
                        "MenuUI", WEAPON_FRAMES[i],
                        slot.template.width - 60f, 30f);
                if (frameIcon != null) {
                    frameIcon.alpha = 0.3f;
                }
            }

            // Only weapon slots 1-2 carry a star rating.
            if (i < 2 && weapon != null && StarRating.hasRatings(weapon)
                    && rating > 0) {
                // Stars are placed at x 20 in the first slot and at x 75 in the second, only for a
                // rating above 0.
                Widget stars = addChild("UpgradeStar/ListStar", slot);
                stars.setPosition(i == 0 ? 20f : 75f, 60f);
                StarRating.setSmallStars(stars, rating);
            }
        }
        addChild("Userinfo/WeaponSlotSplit", weaponBag);
        Widget bag1 = addChild("Userinfo/WeaponBag1", weaponBag);
        Widget bag2 = addChild("Userinfo/WeaponBag2", weaponBag);
        bag2.visible = p.bag2; // visible only when the player unlocked the second bag
        setBagTabs(bag1, bagIndex == 0);
        setBagTabs(bag2, bagIndex == 1);
        // selectBag ignores clicks on the second tab when the player has no second bag.
        bag1.onClick = () -> selectBag(0);
        bag2.onClick = () -> selectBag(1);
    }

    /** Swaps the tab art: BG1 for the selected bag, BG2 otherwise. */
    private static void setBagTabs(Widget bag, boolean selected) {
        if (bag.child("BG1") != null) {
            bag.child("BG1").visible = selected;
        }
        if (bag.child("BG2") != null) {
            bag.child("BG2").visible = !selected;
        }
    }

    private void selectBag(int index) {
        // Ignores clicks before a profile arrives, clicks on the tab already selected, and clicks
        // on the second bag when it is locked.
        if (profile == null || index == bagIndex || (index == 1 && !profile.bag2)) {
            return;
        }
        bagIndex = index;
        host.playSound("sfx_menu_select");
        fillWeapons(profile);
        // The weapon list is rebuilt first, then the preview is armed with the new bag's main
        // weapon.
        refreshPreview();
    }

    /** Arms the 3D character with the main weapon of the shown bag. */
    private void refreshPreview() {
        if (preview == null || profile == null) {
            return;
        }
        String[] items = bagIndex == 1 ? profile.bag2Items : profile.bag1Items;
        // Only entry 0 of the selected bag arms the preview. A missing or empty entry, or a name
        // Weapon.byName doesn't know, falls back to M4A1.
        Weapon weapon = items == null || items.length == 0 || items[0] == null
                || items[0].isEmpty() ? null : Weapon.byName(items[0]);
        if (weapon == null) {
            weapon = Weapon.byName("M4A1");
        }
        preview.setUnit(weapon);
    }

    /**
     * Scales an atlas frame to fit {@code width x height} keeping its aspect. Returns the
     * created icon, or null when the atlas or frame is missing.
     */
    private Widget addWeaponIcon(Widget parent, String atlasName, String frame, float width,
            float height) {
        // A missing atlas name, atlas, frame or parent all give null and no widget, which
        // fillWeapons treats as not drawn.
        Atlas atlas = atlasName == null || atlasName.isEmpty() ? null : getStage().getSprite(atlasName);
        Atlas.Entry region = atlas == null || frame == null ? null : atlas.find(frame);
        if (parent == null || region == null) {
            return null;
        }
        // Example: a 200 x 50 frame fitted into 140 x 38 gives scale min(0.7, 0.76) = 0.7, so the
        // icon is 140 x 35 and centered by its alignment.
        float scale = Math.min(width / region.width, height / region.height);
        return parent.addChild(new Widget(BaseScreen.spec("Icon", "type", "Sprite",
                "sprite", atlasName, "frame", frame,
                "width", String.valueOf(region.width * scale),
                "height", String.valueOf(region.height * scale),
                "alignX", "Center", "alignY", "Middle",
                "stretch", "true")));
    }

    // ==================== relationship actions (sent to the account server) ====================

    private boolean checkConnected() {
        MainGame game = host.getGame();
        // Same check as requestProfile; every send below runs it first, and when it fails nothing
        // more happens than the message.
        if (game.accountClient == null || !game.accountClient.loggedIn()) {
            showMessage(Language.localize("Sem conexão com o servidor de contas.",
                    "No connection to the account server."));
            return false;
        }
        return true;
    }

    private void sendAddFriend(String nick) {
        if (!checkConnected()) {
            return;
        }
        AccountNetwork.AddFriend request = new AccountNetwork.AddFriend();
        request.nick = nick;
        host.getGame().accountClient.send(request);
        host.playSound("sfx_menu_confirm");
    }

    /** Accepts a friend request from the shown player. */
    private void sendAnswerFriend(int friendId) {
        if (!checkConnected()) {
            return;
        }
        AccountNetwork.AnswerFriend answer = new AccountNetwork.AnswerFriend();
        answer.id = friendId;
        // Always accepts; this popup offers no way to decline.
        answer.accept = true;
        host.getGame().accountClient.send(answer);
        host.playSound("sfx_menu_confirm");
    }

    /** Unfriend or cancel a pending request. */
    private void sendRemoveFriend(int friendId) {
        if (!checkConnected()) {
            return;
        }
        AccountNetwork.RemoveFriend remove = new AccountNetwork.RemoveFriend();
        remove.id = friendId;
        host.getGame().accountClient.send(remove);
        host.playSound("sfx_menu_back_popup");
    }

    /** Invites a player without a clan into our clan. */
    private void sendClanInvite(String nick) {
        if (!checkConnected()) {
            return;
        }
        AccountNetwork.ClanAction invite = new AccountNetwork.ClanAction();
        invite.action = 4;
        invite.nick = nick;
        host.getGame().accountClient.send(invite);
        // The host hook runs right after the invite is sent. The clan button is then dimmed, so
        // the invite can't be sent again from this popup.
        host.onPopupClosed();
        host.playSound("sfx_menu_confirm");
        setAction(clanButton, null);
    }

    /** Sends the request to join the shown player's clan. */
    private void sendClanJoin(int clanId) {
        if (!checkConnected()) {
            return;
        }
        AccountNetwork.ClanAction join = new AccountNetwork.ClanAction();
        join.action = 0;
        join.clanId = clanId;
        host.getGame().accountClient.send(join);
        host.playSound("sfx_menu_confirm");
        // Dims the button as soon as the join request is sent; nothing here waits for the server's
        // reply.
        setAction(clanButton, null);
    }

    private void sendReport(AccountNetwork.PlayerProfile p) {
        if (!checkConnected()) {
            return;
        }
        AccountNetwork.ReportPlayer report = new AccountNetwork.ReportPlayer();
        report.id = p.id;
        report.nick = p.nick;
        host.getGame().accountClient.send(report);
        // The flag is set and the button dimmed only after a send with a logged-in client.
        reported = true;
        setAction(reportButton, null);
        showMessage(Language.localize("Denúncia enviada. Obrigado!", "Report sent. Thank you!"));
    }

    // ==================== plain message / confirm dialogs (MessageBox) ====================

    private void showMessage(String text) {
        // Builds a one-button box from the MessageBox layouts, with the panel at child index 1.
        // The Message label is set to auto-size before its text goes in.
        Widget root = host.loadActor("MessageBox/BG", "MessageBox/Popup");
        Widget panel = root.children.get(1);
        if (panel.child("Message") != null) {
            panel.child("Message").shrinkToFit = true;
        }
        panel.setChildText("Message", text);
        Widget ok = addChild("MessageBox/OK", panel);
        // OK hands the box back to the host with no callback.
        ok.onClick = () -> host.openPopup(root, null);
    }

    private void showConfirm(String text, Runnable yes) {
        Widget root = host.loadActor("MessageBox/BG", "MessageBox/Popup");
        Widget panel = root.children.get(1);
        if (panel.child("Message") != null) {
            panel.child("Message").shrinkToFit = true;
        }
        panel.setChildText("Message", text);
        Widget btnYes = addChild("MessageBox/YES", panel);
        // YES passes the confirmed action to openPopup as the callback, while NO passes null, so
        // only YES runs it.
        btnYes.onClick = () -> host.openPopup(root, yes);
        Widget no = addChild("MessageBox/NO", panel);
        no.onClick = () -> host.openPopup(root, null);
    }

    /**
     * Builds a complete profile with a clan, VIP and both bags, for passing to show without a
     * server. Two empty entries in bag 2 exercise the slot defaults.
     */
    static AccountNetwork.PlayerProfile sampleProfile() {
        AccountNetwork.PlayerProfile p = new AccountNetwork.PlayerProfile();
        p.ok = true;
        p.id = 4821;
        p.nick = "Matador99";
        p.xp = 250000;
        p.kills = 5200;
        p.deaths = 3100;
        p.headshots = 1733;
        p.matches = 640;
        p.wins = 300;
        p.losses = 290;
        p.quits = 50;
        p.mvp = 80;
        p.ranking = 1;
        p.vip = true;
        p.vipLevel = 3;
        p.online = true;
        p.createdAt = 1760000000000L;
        p.clanId = 7;
        p.clanTag = "GDV";
        p.clanName = "Gangue do Vale";
        p.character = 3;
        p.bag2 = true;
        p.bag1Items = new String[]{"AK47", "DESERT EAGLE", "KNIFE AR7", "FRAG GRENADE"};
        p.bag1Levels = new int[]{3, 1, 0, 0};
        p.bag2Items = new String[]{"AWM", "MP 412", "", ""};
        p.bag2Levels = new int[]{4, 0, 0, 0};
        p.equipment = 23;
        return p;
    }
}
