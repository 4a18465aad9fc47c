/*
 * Provides the shared base for menu screens: it draws a cropped 16:9 background under a spark
 * backdrop, manages message, yes/no and wait popups, and builds the inventory pane from
 * GameSettings (bags, per-category loadout, item cards, gear and consumable counters) as a
 * two-column card grid. Card and button clicks write to GameSettings, save it, then call the
 * onItemEquipped and refreshInventory hooks so a subclass can rebuild the pane. It also builds the
 * pointer-anchored player menu (friend, clan and profile options) and sends the matching
 * AccountNetwork messages when the account client is logged in. The UserInfoPopup profile card is
 * wired through an adapter onto this screen's popup helpers and is ticked from render and update.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.bravobex.game.GameSettings;
import com.bravobex.game.MainGame;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.net.AccountNetwork;
import com.bravobex.game.ui.Language;
import com.bravobex.game.ui.StarRating;
import com.bravobex.game.ui.widget.Atlas;
import com.bravobex.game.ui.widget.BaseScreen;
import com.bravobex.game.ui.widget.ListLayout;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.ui.widget.Widget;

import java.util.Arrays;

/** Common base for menu screens: background, popups, inventory pane and player menus. */
public abstract class MenuScreen extends BaseScreen {
	/**
	 * Owned by this screen and released in dispose; loaded with mipmaps so the minifying filter
	 * set below can sample them.
	 */
	private final Texture backgroundTexture;
	/**
	 * Covers the 960x540 area at the texture's origin, which draw scales as one 16:9 image.
	 */
	private final TextureRegion backgroundRegion;
	/**
	 * Particles are advanced in render and drawn over the background in draw.
	 */
	protected final FireSparkEffect backdrop = new FireSparkEffect();

	/**
	 * Non-null exactly while a wait popup is showing; showWaitPopup, hideWaitPopup and render all
	 * rely on this.
	 */
	private Widget waitPopup;

	/** Text size applied by scaleLabels (icons get half of it). */
	protected static final float LABEL_SCALE = 7f;

	/**
	 * The background texture is loaded once here. It is never reloaded, so each screen instance
	 * holds its own copy until dispose.
	 */
	protected MenuScreen(MainGame game) {
		super(game);
		backgroundTexture = new Texture(Gdx.files.internal("gwm/2D/Background/MenuNewBG_16_9.png"), true);
		backgroundTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		backgroundRegion = new TextureRegion(backgroundTexture, 0, 0, 960, 540);
	}

	/** Sets the text size of the Text, FindMatch and Icon children, when present. */
	protected static Widget scaleLabels(Widget root) {
		for (String name : new String[] { "Text", "FindMatch" }) {
			if (root.child(name) != null) root.child(name).textSize = LABEL_SCALE;
		}
		if (root.child("Icon") != null) root.child("Icon").textSize = LABEL_SCALE / 2;
		return root;
	}

	/** Adds the top and bottom bars. */
	protected void addBars () {
		// A width of -1 together with stretch lets the bar span the full width. The top bar is 70
		// high, and the bottom bar, aligned to the bottom, is 40.
		root.addChild(new Widget(spec("TopBar",
			"type", "Sprite", "sprite", "MenuUI", "frame", "F_TOP_BAR",
			"width", "-1", "height", "70", "stretch", "true")));
		root.addChild(new Widget(spec("BottomBar",
			"type", "Sprite", "sprite", "MenuUI", "frame", "F_BOTTOM_BAR",
			"width", "-1", "height", "40", "alignY", "Bottom", "stretch", "true")));
	}

	/** Modal popup that only closes when the user presses OK. */
	public void showMessage (String text) {
		// The popup's second child is the message box, as in the yes/no dialog and wait popup
		// below. A null callback means pressing OK only dismisses it.
		Widget popup = loadWidget("MessageBox/BG", "MessageBox/Popup");
		Widget box = popup.children.get(1);
		box.child("Message").wrapText = true;
		box.setChildText("Message", text);
		setAction(addChild("MessageBox/OK", box), () -> dismiss(popup, null));
	}

	/**
	 * Same dialog as createYesNoDialog with a null NO callback, so NO only closes it.
	 */
	protected Widget createConfirmDialog (String text, Runnable onOk) {
		return createYesNoDialog(text, onOk, null);
	}

	/**
	 * Each button hands its own callback, which may be null, to dismiss along with the popup. The
	 * popup is returned so the caller can keep a reference to it.
	 */
	protected Widget createYesNoDialog (String text, Runnable onYes, Runnable onNo) {
		Widget popup = loadWidget("MessageBox/BG", "MessageBox/Popup");
		Widget box = popup.children.get(1);
		box.child("Message").wrapText = true;
		box.setChildText("Message", text);
		setAction(addChild("MessageBox/YES", box), () -> dismiss(popup, onYes));
		setAction(addChild("MessageBox/NO", box), () -> dismiss(popup, onNo));
		return popup;
	}

	/** Shows a "please wait" popup; does nothing while one is already showing. */
	protected void showWaitPopup (String text) {
		// Guarding here keeps a second call from loading a second popup whose reference would be
		// lost.
		if (waitPopup != null) return;
		waitPopup = loadWidget("WaitServices/BG", "WaitServices/Popup");
		waitPopup.children.get(1).setChildText("Message", text);
	}

	/**
	 * Calling this when nothing is showing only leaves the field null, so callers need not check
	 * first.
	 */
	protected void hideWaitPopup () {
		if (waitPopup != null) dismiss(waitPopup, null);
		waitPopup = null;
	}

	protected boolean isWaitPopupShowing () {
		return waitPopup != null;
	}

	/**
	 * Delta is capped at 0.1 s so a long frame (for example after a pause) cannot make particles
	 * or the spinner jump. The WaitIcon turns at -360 degrees per second, one full turn every
	 * second. The profile controller is advanced before super.render so its state is current when
	 * the base class renders.
	 */
	@Override public void render (float delta) {
		float dt = Math.min(delta, 0.1f);
		backdrop.updateParticles(dt, ui.viewWidth, ui.viewHeight);
		if (waitPopup != null) waitPopup.children.get(1).child("WaitIcon").rotation -= dt * 360f;
		profilePopup.update(dt);
		super.render(delta);
	}

	/**
	 * Example for the cover math: a 1280x720 view gives scale max(1280, 1280) = 1280, an image of
	 * 1280x720 at (0,0). An 800x800 view gives max(800, 1422.2) = 1422.2, an image of 1422.2x800
	 * at x = -311.1, so both sides are cropped rather than letterboxed.
	 */
	@Override protected void draw (float delta) {
		ui.batch.setProjectionMatrix(ui.camera.combined);
		ui.batch.begin();
		// Cover the screen (centered, cropped) while preserving the background's 16:9 aspect.
		float scale = Math.max(ui.viewWidth, ui.viewHeight * 16f / 9f);
		float w = scale, h = scale * 9f / 16f;
		// The 0.8 gray tint darkens the background so the UI stands out.
		ui.batch.setColor(0.8f, 0.8f, 0.8f, 1f);
		ui.batch.draw(backgroundRegion, (ui.viewWidth - w) / 2f, (ui.viewHeight - h) / 2f, w, h);
		backdrop.render(ui.batch, ui.viewWidth, ui.viewHeight);
		ui.batch.end();
	}

	@Override public void show () {
		super.show();
		game.playMenuMusic();
	}

	/** Region of the first part of an atlas frame. Null when missing. */
	protected TextureRegion getRegion (String spriteName, String frame) {
		Atlas sprite = spriteName == null ? null : ui.getSprite(spriteName);
		Atlas.Entry atlasRegion = sprite == null || frame == null ? null : sprite.find(frame);
		if (atlasRegion == null || atlasRegion.frames.isEmpty()) return null;
		return atlasRegion.frames.first().region;
	}

	/**
	 * Shared by every screen and loaded lazily by addPlatformIcon. clearIconCache disposes it and
	 * drops the reference, so the next call loads the file again.
	 */
	private static Texture iconTexture;
	/**
	 * The icon sheet is a grid of 70x70 cells read row by row.
	 */
	private static final int ICON_SIZE = 70;
	private static final int PLATFORM_PRIMARY = 0, PLATFORM_SECONDARY = 1;

	public static void clearIconCache () {
		if (iconTexture != null) iconTexture.dispose();
		iconTexture = null;
	}

	/** Adds a platform badge cut from icons_gwm.png. Null for an unknown platform or a missing file. */
	public static Widget addPlatformIcon (Widget target, int platform, float size) {
		int frame = platform == PLATFORM_PRIMARY ? 0
			: platform == PLATFORM_SECONDARY ? 1 : -1;
		if (target == null || frame < 0) return null;
		if (iconTexture == null) {
			FileHandle file = Gdx.files.internal("gwm/2D/Sprite/icons_gwm.png");
			if (!file.exists()) return null;
			iconTexture = new Texture(file, true);
			iconTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		}
		int columns = iconTexture.getWidth() / ICON_SIZE;
		Widget icon = target.addChild(new Widget(spec("Platform",
			"type", "Image", "width", String.valueOf(size), "height", String.valueOf(size),
			"alignX", "Center", "alignY", "Middle")));
		icon.region = new TextureRegion(iconTexture, frame % columns * ICON_SIZE, frame / columns * ICON_SIZE,
			ICON_SIZE, ICON_SIZE);
		return icon;
	}

	/** Adds a rank emblem scaled to fit inside a square of the given size. */
	public static Widget addRankIcon (UiContext ui, Widget target, int rank, float size) {
		String frameName = String.format("RANK_%02d", Math.max(1, Math.min(rank, 40)));
		Atlas spriteSheet = ui.getSprite("RankIcon");
		Atlas.Entry frame = spriteSheet == null ? null : spriteSheet.find(frameName);
		if (target == null || frame == null) return null;
		float fit = Math.min(size / frame.width, size / frame.height);
		return target.addChild(new Widget(spec("Rank", "type", "Sprite", "sprite", "RankIcon", "frame", frameName,
			"width", String.valueOf(frame.width * fit), "height", String.valueOf(frame.height * fit),
			"alignX", "Center", "alignY", "Middle", "stretch", "true")));
	}

	/** Adds a small item icon (weapon sprite, consumable, category), scaled to fit the box. */
	protected Widget addIcon (Widget target, String spriteName, String frameName, float maxWidth, float maxHeight) {
		Atlas sprite = spriteName == null || spriteName.isEmpty() ? null : ui.getSprite(spriteName);
		Atlas.Entry region = sprite == null || frameName == null ? null : sprite.find(frameName);
		if (target == null || region == null) return null;
		float scale = Math.min(maxWidth / region.width, maxHeight / region.height);
		return target.addChild(new Widget(spec("Icon",
			"type", "Sprite", "sprite", spriteName, "frame", frameName,
			"width", String.valueOf(region.width * scale), "height", String.valueOf(region.height * scale),
			"alignX", "Center", "alignY", "Middle", "stretch", "true")));
	}

	/** One entry of the player menu. */
	protected static final class MenuOption {
		/**
		 * A null icon draws the row without an icon. A null action draws the label gray and makes
		 * the row unclickable (see showPlayerMenu).
		 */
		final String label, icon;
		final Runnable action;
		MenuOption (String label, String icon, Runnable action) {
			this.label = label;
			this.icon = icon;
			this.action = action;
		}
	}

	/**
	 * These two arrays are indexed together by category 0..3, matching the category column and the
	 * first four loadout slots of a bag.
	 */
	protected static final String[] SHOP_CATEGORY_KEYS = { "TXT_INVENTORY_GUN", "TXT_INVENTORY_PISTOL", "TXT_INVENTORY_KNIFE", "TXT_GRENADE" };
	protected static final String[] SHOP_CATEGORY_FRAMES = { "F_GUN_RIFFLE", "F_GUN_PISTOL", "F_MELEE", "F_GRENADE" };
	/**
	 * Tab indexes 0..4. buildInventory filters by these positions: 0 non-pistol guns, 1 pistols, 2
	 * melee, 3 grenade plus consumables, 4 gifts.
	 */
	protected static final String[] INVENTORY_TAB_KEYS = { "TXT_INVENTORY_GUN", "TXT_INVENTORY_PISTOL", "TXT_INVENTORY_KNIFE",
		"TXT_CONSUMER", "TXT_GIFT" };

	/** Active tab of the inventory browser. */
	protected int selectedTab;

	/** Green and red color strings for specs. */
	protected static final String COLOR_GREEN = "41ec1a", COLOR_RED = "ed1a4c";

	/**
	 * MENU_WIDTH is the player menu's width. BUTTON_HEIGHT is the nick header's height and also
	 * the y offset of the first option row. ROW_HEIGHT is the vertical step between option rows.
	 */
	private static final float MENU_WIDTH = 200, BUTTON_HEIGHT = 30, ROW_HEIGHT = 36;

	/** Set when the screen should refresh its lists (after a clan invite or when the profile card closes). */
	protected boolean refreshPending;

	/**
	 * Builds the inventory pane: bag buttons, category column with the equipped weapons,
	 * tab bar and the item cards of the active tab.
	 */
	protected ListLayout buildInventory (Widget content, float listWidth) {
		// Bag buttons: clicking one selects that bag.
		Widget left = addChild("Inventory/LeftContent", content);
		// Index 0 is bag 1 and index 1 is bag 2. The loop index is copied into a final local so
		// each lambda captures its own bag.
		for (int i = 0; i < 2; i++) {
			final int bag = i;
			Widget buttonWidget = setAction(addChild(i == 0 ? "ShopWeaponEquip/Bag1" : "ShopWeaponEquip/Bag2", left), () -> {
				// Bag 2 not owned yet: explain how to get it.
				if (bag == 1 && !GameSettings.bag2Owned) {
					showBagHint();
					return;
				}
				// Select, save, sound, hook, then rebuild: the rebuild reads the saved selection,
				// so it must come last.
				GameSettings.selectBag(bag);
				GameSettings.save();
				playSound("sfx_menu_weapon_equip");
				onItemEquipped();
				refreshInventory(false);
			});
			// The highlighted background and Text1 show only on the selected bag, and Text2 shows
			// on the other one.
			buttonWidget.child("BG1").visible = i == GameSettings.selectedBag;
			buttonWidget.child("Text1").visible = i == GameSettings.selectedBag;
			buttonWidget.child("Text2").visible = i != GameSettings.selectedBag;
			// An unowned bag 2 shows "+" in both label states, matching the click that opens the
			// bag hint.
			if (i == 1 && !GameSettings.bag2Owned) buttonWidget.setChildText("Text1", "+").setChildText("Text2", "+");
		}

		// Category column: the weapon equipped in each category of the selected bag.
		int activeCategory = Math.min(selectedTab, 3);
		// One card is placed per category at y = 45 + i*70 (45, 115, 185, 255). Tab 4 (gifts) has
		// no category, so activeCategory = min(4, 3) highlights category 3.
		for (int i = 0; i < 4; i++) {
			final int category = i;
			Widget item = setAction(addChild("ShopWeapon/CategoryItem", left), () -> {
				selectedTab = category;
				refreshInventory(true);
			});
			item.setPosition(0, 45 + i * 70f);
			item.child("Event").visible = false;
			item.child("New").visible = false;
			item.child("BG").scale = i == activeCategory ? 3.5f : 1;
			// The loadout is indexed [bag][category], so this reads the weapon id equipped in the
			// selected bag for this category. An unknown or empty id gives null and shows
			// TXT_NOEQUIP.
			Weapon equipped = Weapon.find(GameSettings.loadout[GameSettings.selectedBag][i]);
			item.setChildText("Text", Localizer.get(SHOP_CATEGORY_KEYS[i]) + "\n" + (equipped == null
				? Localizer.get("TXT_NOEQUIP") : equipped.name));
			item.child("Text").wrapText = true;
			if (i == activeCategory) item.child("Text").color = Color.valueOf("ff9000");
			Widget iconBox = item.addChild(new Widget(spec("Icon", "width", "150", "height", "65")));
			// The weapon icon is tried first. The category frame is used only when nothing is
			// equipped or addIcon returns null for the weapon's sheet or frame.
			if (equipped == null || addIcon(iconBox, equipped.iconSheet, equipped.iconFrame, 130, 30) == null) {
				// Nothing equipped or no icon for it: fall back to the category icon.
				Widget frame = addIcon(iconBox, "MenuUI", SHOP_CATEGORY_FRAMES[i], 110, 36);
				if (frame != null) frame.scale = 0.3f;
			}
		}

		// Item rail: tab buttons plus the items to show for the active tab.
		Widget right = addChild("Inventory/RightContent", content);
		Widget tabs = addChild("Inventory/ItemBar", right);
		// Tab buttons sit 110 apart. BG marks the active tab and BGD the inactive ones, so exactly
		// one button is highlighted for tabs 0..4.
		for (int i = 0; i < INVENTORY_TAB_KEYS.length; i++) {
			final int tab = i;
			Widget button = setAction(addChild("Inventory/Button", tabs), () -> {
				selectedTab = tab;
				refreshInventory(true);
			});
			button.setPosition(i * 110f, 0);
			button.setChildText("Text", Localizer.get(INVENTORY_TAB_KEYS[i]));
			button.child("BG").visible = i == selectedTab;
			button.child("BGD").visible = i != selectedTab;
		}
		addChild("Inventory/TabLine", tabs);

		Array<Weapon> shown = new Array();
		// Tabs 0 and 1 share the gun list. The equality keeps non-pistols on tab 0 and pistols on
		// tab 1. Tab 3 adds the grenade only when its id is owned, and tab 4 adds no weapons.
		if (selectedTab == 0 || selectedTab == 1) {
			for (Weapon weapon : Weapon.guns())
				if ("Pistol".equals(weapon.type) == (selectedTab == 1) && isAvailable(weapon)) shown.add(weapon);
		} else if (selectedTab == 2) {
			for (Weapon weapon : Weapon.melee())
				if (isAvailable(weapon)) shown.add(weapon);
		} else if (selectedTab == 3 && Weapon.grenadeWeapon() != null && GameSettings.owned.contains(Weapon.grenadeWeapon().id))
			shown.add(Weapon.grenadeWeapon());
		Widget itemsHost = addChild("Inventory/Items", right);
		ListLayout list = new ListLayout(itemsHost, listWidth);
		for (int i = 0; i < shown.size; i++) {
			final Weapon weapon = shown.get(i);
			// A weapon can pass isAvailable through the consumables list without being owned. It
			// is then drawn as expired, with a red header, no equip button, a smaller icon, and a
			// click that shows the expired message.
			boolean expired = !GameSettings.owned.contains(weapon.id);
			boolean equipped = !expired && isEquipped(weapon);
			Widget card = setAction(addChild("Inventory/Item", itemsHost), () -> {
				if (expired) showExpiredMessage(weapon);
				else onItemSelected(weapon);
			});
			// Cards form two columns 276 apart with rows every 134. Example: i = 3 goes to (276,
			// 134), the second column of the second row.
			list.add(card, (i % 2) * 276f, (i / 2) * 134f, 130);
			for (String state : new String[] { "Title", "BGTopGrey", "BGTopBlue", "ConsumerEquip", "InActive" })
				card.child(state).visible = false;
			card.child("BGTop").visible = !equipped && !expired;
			card.child("BGTopGreen").visible = equipped;
			card.child("BGTopRed").visible = expired;
			card.child("Expired").visible = expired;
			card.setChildText("TitleLong", weapon.name);
			shrinkCardLabels(card);
			card.child("LiveTime").visible = !expired;
			// Timed (VIP) items show "VIP  " plus the remaining time taken from expiryOf, in gold.
			// Other items use formatLiveTime. A negative expiry gives the FOREVER text in both
			// cases.
			boolean vip = GameSettings.isTimed(weapon.id);
			card.setChildText("LiveTime", (vip ? "VIP  " : "")
				+ (vip ? formatDuration(GameSettings.expiryOf(GameSettings.keyOf(weapon.id))) : formatLiveTime(GameSettings.keyOf(weapon.id))));
			if (vip) card.child("LiveTime").color = Color.valueOf("f7c600");
			card.child("Equip").visible = false;
			Widget iconBox = card.addChild(new Widget(spec("IconBox", "width", "272", "height", "70", "paddingY", "31")));
			Widget icon = addIcon(iconBox, weapon.iconSheet, weapon.iconFrame, 230, 64);
			if (icon != null && expired) icon.scale = 0.4f;
			// Equipped items get a green TXT_EQUIPPED button and others a blue TXT_EQUIP one. Both
			// call equipItem, so pressing it on an equipped item unequips it.
			if (!expired) addCardButton(card, 182, Localizer.get(equipped ? "TXT_EQUIPPED" : "TXT_EQUIP"), equipped ? "15a835" : "228eaa",
				() -> equipItem(weapon));
			// Upgrade stars and, where allowed, the upgrade button.
			int level = GameSettings.upgradeLevel(weapon.id);
			// The upgrade button starts at x 14. When stars are drawn at (14,108), it moves to x
			// 92 so it sits to the right of the stars instead of over them.
			float sideEdge = 14;
			if (StarRating.hasRatings(weapon) && level > 0) {
				Widget stars = addChild("UpgradeStar/ListStar", card);
				stars.setPosition(14, 108);
				StarRating.setSmallStars(stars, level);
				sideEdge = 92;
			}
			// Upgrade is offered only for rated, non-expired, non-VIP items, and only when the
			// subclass's canUpgrade returns true (the base returns false).
			if (StarRating.hasRatings(weapon) && !expired && !vip && canUpgrade())
				addCardButton(card, sideEdge, Localizer.get("TXT_UPGRADE"), null, () -> upgradeItem(weapon));
		}

		// Owned gear items are listed in the consumables tab, after the weapons.
		Array<GearItem> shownGear = new Array();
		// Gear is listed only on tab 3, and only items whose ids are in gearOwned.
		if (selectedTab == 3) for (GearItem gear : GearItem.all())
			if (GameSettings.gearOwned.contains(gear.id)) shownGear.add(gear);
		for (int i = 0; i < shownGear.size; i++) {
			final GearItem gear = shownGear.get(i);
			// Gear slots continue after the weapons. Example: with 3 weapons, the first gear card
			// takes slot 3, which is column 2, row 2.
			int slot = shown.size + i;
			boolean equipped = GameSettings.gearEquipped.contains(gear.id);
			Widget card = setAction(addChild("Inventory/Item", itemsHost), () -> {
				// Gear cards have no separate button; the whole card toggles equip state, saves,
				// and rebuilds the pane.
				GameSettings.toggleGear(gear.id);
				GameSettings.save();
				playSound("sfx_menu_weapon_equip");
				onItemEquipped();
				refreshInventory(false);
			});
			list.add(card, (slot % 2) * 276f, (slot / 2) * 134f, 130);
			for (String state : new String[] { "Title", "BGTopGrey", "BGTopBlue", "BGTopRed", "Expired", "ConsumerEquip" })
				card.child(state).visible = false;
			card.child("BGTop").visible = !equipped;
			card.child("BGTopGreen").visible = equipped;
			card.child("Equip").visible = equipped;
			card.child("InActive").visible = !equipped;
			card.setChildText("TitleLong", Localizer.get(gear.nameKey));
			card.setChildText("LiveTime", formatLiveTime(GameSettings.gearKey(gear.id)));
			shrinkCardLabels(card);
			Widget icon = addIcon(card, gear.iconSheet, gear.iconFrame, 115, 70);
			if (icon != null) icon.offsetY = -70;
			Widget stats = card.addChild(new Widget(spec("Stats",
				"type", "Text", "font", "Myriad", "color", COLOR_GREEN,
				"width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top")));
			stats.text = describePerks(gear);
			stats.wrapText = true;
			int lines = stats.text.split("\n").length;
			// Example: 5 lines give 3.4/5 + 0.05 = 0.73, and 6 lines give about 0.617.
			stats.textScale = lines > 4 ? 3.4f / lines + 0.05f : 0.85f; // more than 4 lines are scaled down
		}

		// Health regenerations: a counter card, used with H in the match.
		boolean showRegen = selectedTab == 3 && GameSettings.regenCount > 0;
		if (showRegen) {
			// Placed after all weapons and gear cards.
			int slot = shown.size + shownGear.size;
			Widget card = addChild("Inventory/Item", itemsHost);
			list.add(card, (slot % 2) * 276f, (slot / 2) * 134f, 130);
			for (String state : new String[] { "Title", "BGTopGrey", "BGTopBlue", "BGTopRed", "Expired",
				"ConsumerEquip", "Equip", "InActive", "BGTopGreen" })
				card.child(state).visible = false;
			card.setChildText("TitleLong", Localizer.get("TXT_HEALTH_REGENERATION"));
			card.setChildText("LiveTime", "x" + GameSettings.regenCount);
			shrinkCardLabels(card);
			Widget icon = addIcon(card, "Consumer01", "F_HEALTH_REGEN", 115, 70);
			if (icon != null) icon.offsetY = -70;
			Widget stats = card.addChild(new Widget(spec("Stats",
				"type", "Text", "font", "Myriad", "color", COLOR_GREEN,
				"width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top")));
			stats.text = Language.localize("Recupera " + GameSettings.regenHeal + " de vida\nNa partida: tecla H",
				"Regenerates " + GameSettings.regenHeal + " health\nIn the match: H key");
			stats.wrapText = true;
			stats.textScale = 0.85f;
		}

		// Rename cards: clicking explains where to use them.
		boolean showRename = selectedTab == 3 && GameSettings.renameCards > 0;
		if (showRename) {
			// Placed after the regen card when that card is present, so the two counter cards
			// never share a slot.
			int slot = shown.size + shownGear.size + (showRegen ? 1 : 0);
			Widget card = addChild("Inventory/Item", itemsHost);
			list.add(card, (slot % 2) * 276f, (slot / 2) * 134f, 130);
			for (String state : new String[] { "Title", "BGTopGrey", "BGTopBlue", "BGTopRed", "Expired",
				"ConsumerEquip", "Equip", "InActive", "BGTopGreen" })
				card.child(state).visible = false;
			card.setChildText("TitleLong", Localizer.get("TXT_RENAME_CARD"));
			card.setChildText("LiveTime", "x" + GameSettings.renameCards);
			shrinkCardLabels(card);
			Widget icon = addIcon(card, "Consumer01", "F_RENAME_CARD", 115, 70);
			if (icon != null) icon.offsetY = -70;
			Widget stats = card.addChild(new Widget(spec("Stats",
				"type", "Text", "font", "Myriad", "color", COLOR_GREEN,
				"width", "135", "height", "70", "paddingX", "130", "paddingY", "34", "textAlignX", "Left", "textAlignY", "Top")));
			stats.text = Language.localize("Troca o seu apelido\nClique para usar", "Changes your nickname\nClick to use");
			stats.wrapText = true;
			stats.textScale = 0.85f;
			setAction(card, this::showRenameHint);
		}

		// Placeholder text when the tab has nothing to show.
		boolean noGear = shownGear.isEmpty() && !showRegen && !showRename;
		boolean nothingToShow = shown.isEmpty() && noGear;
		// Tab 4 always shows the no-gifts text, because nothing in this method adds gift cards.
		if (selectedTab == 4) showEmptyMessage(itemsHost, Language.localize("Nenhum presente.", "No gifts."));
		else if (selectedTab == 3 && nothingToShow)
			showEmptyMessage(itemsHost, Language.localize("Voce nao tem consumiveis. Compre na aba CONSUMIVEL.",
				"You have no consumables. Buy them in the CONSUMER tab."));
		else if (nothingToShow)
			showEmptyMessage(itemsHost, Language.localize("Voce nao tem itens deste tipo. Compre na aba ARMAS.",
				"You have no items of this type. Buy them in the WEAPON tab."));

		Widget hint = content.addChild(new Widget(spec("EquipHint",
			"type", "Text", "font", "Myriad", "color", "9B9B9B", "width", "545", "height", "20",
			"alignX", "Right", "alignY", "Bottom", "textAlignX", "Left")));
		// With gear listed, the hint explains the click toggle. Otherwise it names the selected
		// bag, with index 0 shown as Bag 1. More than four cards append the drag-to-scroll note.
		hint.text = (shownGear.isEmpty()
			? Language.localize("EQUIPAR coloca a arma na Bolsa ", "EQUIP puts the weapon in Bag ") + (GameSettings.selectedBag + 1)
			: Language.localize("Clique para equipar / desequipar (um de cada tipo)", "Click to equip / unequip (one of each type)"))
			+ (shown.size + shownGear.size > 4
				? Language.localize("   (arraste para rolar)", "   (drag to scroll)") : "");
		// The returned layout holds every card added above.
		return list;
	}

	/** Small button on an item card; a null color uses the sprite background. */
	private Widget addCardButton (Widget item, float paddingX, String text, String color, Runnable action) {
		// paddingX places the button horizontally on the card, and all card buttons share y 102. A
		// null color uses the F_BUTTON sprite, dimmed to 50 on hover. Any other color draws a
		// plain rect, dimmed to 70.
		Widget button = setAction(item.addChild(new Widget(spec("CardButton",
			"width", "84", "height", "24", "paddingX", String.valueOf(paddingX), "paddingY", "102"))), action);
		button.addChild(new Widget(color == null
			? spec("BG", "type", "Sprite", "sprite", "MenuUI", "frame", "F_BUTTON",
			"width", "84", "height", "24", "stretch", "true", "opacityHover", "50")
			: spec("BG", "type", "Rect", "color", color, "width", "84", "height", "24", "opacityHover", "70")));
		Widget label = button.addChild(new Widget(spec("Text",
			"type", "Text", "font", "ArialBold", "color", "ffffff", "width", "84", "height", "24",
			"textAlignX", "Center", "textAlignY", "Middle")));
		label.text = text;
		label.textScale = 0.7f;
		return button;
	}

	/** A click on an owned weapon card toggles its equip state. */
	protected void onItemSelected (Weapon weapon) {
		// Subclasses may override this to open a detail view instead; by default a card click
		// toggles equip the same way as its button.
		equipItem(weapon);
	}

	/** Unequips the weapon when it is equipped in the selected bag, otherwise equips it in its slot. */
	private void equipItem (Weapon weapon) {
		// Both branches use the weapon's loadout slot in the selected bag. Equipping replaces
		// whatever is in that slot.
		if (isEquipped(weapon)) {
			// Returning early also skips the save, sound and refresh below.
			if (getSlot(weapon) == 2) return; // the slot 2 item cannot be unequipped
			GameSettings.unequip(getSlot(weapon));
		} else GameSettings.equip(getSlot(weapon), weapon.id);
		// Save happens before onItemEquipped and the rebuild so both see the persisted loadout.
		GameSettings.save();
		playSound("sfx_menu_weapon_equip");
		onItemEquipped();
		refreshInventory(false);
	}

	/** Rebuilds the inventory; subclasses override it. */
	protected void refreshInventory (boolean clickSound) {
	}

	protected void showRenameHint () {
		showMessage(Language.localize("Saia da sala para trocar o apelido (tela inicial > Inventario).",
			"Leave the room to change your nickname (home > Inventory)."));
	}

	/** Explains how to get bag 2. */
	protected void showBagHint () {
		showMessage(Language.localize("Compre a BOLSA 2 no menu (CASA ou LOJA > Consum\u00edveis).",
			"Buy BAG 2 in the menu (HOME or SHOP > Consumer)."));
	}

	/**
	 * Returning false hides every upgrade button; subclasses override this together with
	 * upgradeItem.
	 */
	protected boolean canUpgrade () {
		return false;
	}

	protected void upgradeItem (Weapon weapon) {
	}

	protected void showExpiredMessage (Weapon weapon) {
		showMessage(Language.localize("Este item venceu. Renove na LOJA do menu.", "This item expired. Renew it in the menu SHOP."));
	}

	/**
	 * Called after each equip change, before refreshInventory.
	 */
	protected void onItemEquipped () {
		// Hook for subclasses; nothing to do here.
	}

	/** Scales down the title and timer labels of a card. */
	protected static void shrinkCardLabels (Widget card) {
		// The values apply to the card's existing labels; every card type calls this after setting
		// their text.
		card.child("TitleLong").textScale = 0.8f;
		card.child("LiveTime").textScale = 0.75f;
	}

	/** Readable stat lines for a gear item's description panel. */
	protected static String describePerks (GearItem gear) {
		StringBuilder text = new StringBuilder();
		appendStat(text, gear.stat("Armor"), false, "Armadura +", "Armor +");
		appendStat(text, gear.stat("HeadArmor"), false, "Armadura cabeca +", "Head armor +");
		appendStat(text, gear.stat("ArmorRatio"), true, "Absorve ", "Absorbs ");
		appendStat(text, gear.stat("Speed"), true, "Velocidade +", "Speed +");
		appendStat(text, gear.stat("Accuracy"), true, "Precisao +", "Accuracy +");
		appendStat(text, gear.stat("Falling Damage"), true, "Dano de queda -", "Fall damage -");
		appendStat(text, gear.stat("HPBonus"), false, "Vida max +", "Max HP +");
		// HPRegen keeps its decimals, and the dot is swapped for the localized separator: 1.5
		// shows as "+1,5 vida/s" in Portuguese and "+1.5 HP/s" in English.
		if (gear.stat("HPRegen") > 0) {
			if (text.length() > 0) text.append('\n');
			text.append('+').append(String.valueOf(gear.stat("HPRegen")).replace(".", Language.localize(",", "."))).append(Language.localize(" vida/s", " HP/s"));
		}
		if (gear.stat("HealPerKill") > 0) appendLine(text, "+" + Math.round(gear.stat("HealPerKill")) + Language.localize(" vida/abate", " HP/kill"));
		if (gear.stat("CoinPerKill") > 0) appendLine(text, "+" + Math.round(gear.stat("CoinPerKill")) + Language.localize(" moedas/abate", " coins/kill"));
		appendStat(text, gear.stat("DamageBonus"), true, "Dano +", "Damage +");
		if (gear.stat("RespawnFaster") > 0) appendLine(text, Language.localize("Renasce ", "Respawn ") + Math.round(gear.stat("RespawnFaster")) + Language.localize(" s antes", " s sooner"));
		if (gear.stat("Speed") < 0) appendLine(text, Language.localize("Velocidade -", "Speed -") + Math.round(-gear.stat("Speed") * 100) + "%");
		return text.toString();
	}

	/**
	 * Starts a new line only when text already exists, so the result has no leading newline.
	 */
	private static void appendLine (StringBuilder text, String line) {
		if (text.length() > 0) text.append('\n');
		text.append(line);
	}

	/** One stat line: the localized label followed by the value; skipped unless the value is positive. */
	protected static void appendStat (StringBuilder text, float value, boolean percent, String ptLabel, String enLabel) {
		// Percent values are fractions: 0.15 shows as "15%". Plain values are rounded: 25.4 shows
		// as "25". Zero and negatives are skipped.
		if (value <= 0) return;
		if (text.length() > 0) text.append('\n');
		text.append(Language.localize(ptLabel, enLabel)).append(percent ? Math.round(value * 100) + "%" : String.valueOf(Math.round(value)));
	}

	/** Owned, or listed among the consumables with an upgrade level above zero. */
	protected static boolean isAvailable (Weapon weapon) {
		// Owned ids always qualify. A consumable id qualifies only with an upgrade level of at
		// least 1, and such items are then drawn as expired cards.
		return GameSettings.owned.contains(weapon.id) || (GameSettings.consumables.contains(weapon.id) && GameSettings.upgradeLevel(weapon.id) > 0);
	}

	/** Remaining time, or the FOREVER text for a negative value. */
	protected static String formatDuration (long remainingSeconds) {
		// Zero is still formatted as a time; only negative values mean no expiry.
		return remainingSeconds >= 0 ? GameSettings.formatTime(remainingSeconds) : Localizer.get("TXT_FOREVER");
	}

	/**
	 * Reads the expiry by key and formats it with formatTimeFor for that key; a negative expiry
	 * gives FOREVER, as in formatDuration.
	 */
	protected static String formatLiveTime (String key) {
		long time = GameSettings.expiryOf(key);
		return time >= 0 ? GameSettings.formatTimeFor(time, key) : Localizer.get("TXT_FOREVER");
	}

	protected static boolean isEquipped (Weapon weapon) {
		// Compares ids, not Weapon objects, against the selected bag's slot for this weapon.
		return weapon.id == GameSettings.loadout[GameSettings.selectedBag][getSlot(weapon)];
	}

	protected static int getSlot (Weapon weapon) {
		return GameSettings.slotOf(weapon);
	}

	/** Hides the Data label and replaces it with colored text spans, right-aligned in the parent. */
	protected void addColoredParts (Widget detail, String[] texts, String[] colors) {
		// The template is kept hidden and supplies the font, height and vertical padding for each
		// span.
		Widget template = detail.child("Data");
		template.visible = false;
		BitmapFont font = ui.getFont(template.template.font);
		GlyphLayout layout = new GlyphLayout();
		float[] widths = new float[texts.length];
		float textWidth = 0;
		for (int i = 0; i < texts.length; i++) {
			layout.setText(font, texts[i]);
			widths[i] = layout.width;
			textWidth += widths[i];
		}
		// Spans are right-aligned with a 12-pixel margin. Example: a detail 300 wide with spans of
		// 40 and 60 starts at x 200, and the second span at 240. Each span gets 4 pixels of slack
		// so its glyphs are not clipped.
		float x = detail.template.width - 12 - textWidth;
		for (int i = 0; i < texts.length; i++) {
			Widget span = detail.addChild(new Widget(spec("Part" + i,
				"type", "Text", "font", template.template.font, "color", colors[i],
				"width", String.valueOf(widths[i] + 4), "height", String.valueOf(template.template.height),
				"paddingX", String.valueOf(x), "paddingY", String.valueOf(template.template.paddingY),
				"textAlignY", "Middle")));
			span.text = texts[i];
			x += widths[i];
		}
	}

	/** Pop-up menu at the pointer with the player's nick and one row per option. */
	protected void showPlayerMenu (String owner, MenuOption... options) {
		Widget dimmer = loadWidget("AddFriend/BG"); // full-screen dimmer
		// Height is the 30-pixel nick header plus 36 per option; three options give 138.
		float height = 30 + options.length * ROW_HEIGHT;
		// Clamp so a selection made near the right/bottom edge never drops the panel off screen.
		float mouseX = ui.toDesignX(Gdx.input.getX()), mouseY = ui.toDesignY(Gdx.input.getY());
		// Only the right and bottom edges are clamped. Example: a 960-wide view caps x at 960 -
		// 200 - 8 = 752.
		float x = Math.min(mouseX, ui.viewWidth - MENU_WIDTH - 8);
		float y = Math.min(mouseY, ui.viewHeight - height - 8);
		Widget panel = dimmer.addChild(new Widget(spec("PlayerMenu",
			"type", "Rect", "color", "000000", "opacity", "92",
			"width", String.valueOf(MENU_WIDTH), "height", String.valueOf(height))));
		panel.setPosition(x, y);
		// Clicking outside the panel closes it, like a real pop-up menu.
		setAction(dimmer.children.get(0), () -> {
			if (!panel.contains(ui.toDesignX(Gdx.input.getX()), ui.toDesignY(Gdx.input.getY())))
				dismiss(dimmer, null);
		});
		Widget title = panel.addChild(new Widget(spec("Nick",
			"type", "Text", "font", "ArialBold", "color", "ff9000",
			"width", String.valueOf(MENU_WIDTH - 20), "height", String.valueOf(BUTTON_HEIGHT),
			"paddingX", "10", "textAlignY", "Middle")));
		title.text = owner;
		for (int i = 0; i < options.length; i++) {
			MenuOption option = options[i];
			Widget row = panel.addChild(new Widget(spec("Option" + i,
				"type", "Rect", "color", "2b2b2b", "opacity", "100", "opacityHover", "70",
				"width", String.valueOf(MENU_WIDTH - 4), "height", String.valueOf(ROW_HEIGHT - 2))));
			// Rows sit under the header at y 30, 66, 102..., inset 2 pixels on each side.
			row.setPosition(2, BUTTON_HEIGHT + i * ROW_HEIGHT);
			if (option.icon != null) addIcon(row.addChild(new Widget(spec("IconBox",
				"width", "34", "height", String.valueOf(ROW_HEIGHT - 2)))), "MenuUI", option.icon, 20, 18);
			Widget text = row.addChild(new Widget(spec("Label",
				"type", "Text", "font", "Arial", "color", option.action == null ? "9B9B9B" : "ffffff",
				"width", String.valueOf(MENU_WIDTH - 44), "height", String.valueOf(ROW_HEIGHT - 2), "paddingX", "38", "textAlignY", "Middle")));
			text.text = option.label;
			// The option's action is handed to dismiss with the menu, so the menu is closed as
			// part of running the action.
			if (option.action != null) setAction(row, () -> dismiss(dimmer, option.action));
		}
		playSound("sfx_menu_select");
	}

	/** Friendship option matching the current state: friends, request sent, request received, or none. */
	protected MenuOption createFriendOption (String owner) {
		// Without an account client the state is -1 and falls through to ADD FRIEND; that action
		// then shows the no-connection message through isConnected. States 0 (friends) and 2
		// (request sent) get no action and render grayed.
		int state = game.accountClient == null ? -1 : game.accountClient.friendState(owner);
		if (state == 0) return new MenuOption(Language.localize("J\u00c1 \u00c9 SEU AMIGO", "ALREADY FRIENDS"),
			"F_ICON_FRIEND_SMALL", null);
		if (state == 2) return new MenuOption(Language.localize("PEDIDO ENVIADO", "REQUEST SENT"),
			"F_ICON_ADD_FRIEND_SMALL", null);
		if (state == 1) return new MenuOption(Language.localize("ACEITAR AMIZADE", "ACCEPT FRIEND"),
			"F_ICON_ADD_FRIEND_SMALL", () -> answerFriendRequest(owner, true));
		return new MenuOption(Language.localize("ADICIONAR AMIGO", "ADD FRIEND"),
			"F_ICON_ADD_FRIEND_SMALL", () -> sendFriendRequest(owner));
	}

	/** Replaces a child with a copy of the given width, keeping its text and color. */
	protected static Widget resizeChild (Widget root, String name, float size) {
		Widget child = root.child(name);
		// Returns null when the child is missing, and returns the same child when the width
		// already matches.
		if (child == null || child.template.width == size) return child;
		// Only text, color and parent are carried to the copy; other runtime fields take the new
		// spec's defaults.
		Widget resized = new Widget(child.template.withWidth(size));
		resized.text = child.text;
		resized.color = child.color;
		resized.parent = root;
		// Identity search so the same slot is replaced even if another child compares equal,
		// keeping the child order.
		root.children.set(root.children.indexOf(child, true), resized);
		return resized;
	}

	/** Adds a "send clan invite" option to a player's menu when we can recruit and it is not our own nick. */
	protected MenuOption[] appendClanOption (String nick, MenuOption... options) {
		// The original array is returned unchanged when there is no clan, the player is neither
		// leader nor officer, or the nick is the player's own (compared ignoring case).
		if (GameSettings.clanId == 0 || !(GameSettings.isClanLeader || GameSettings.isClanOfficer)
			|| nick.equalsIgnoreCase(GameSettings.nick)) return options;
		// The copy is one slot longer, so the clan option is always last.
		MenuOption[] extended = Arrays.copyOf(options, options.length + 1);
		extended[options.length] = new MenuOption(Localizer.get("TXT_SEND_JOIN_CLAN"), "F_ICON_CLAN_SMALL",
			() -> sendClanInvite(nick));
		return extended;
	}

	protected void sendClanInvite (String nick) {
		// Unlike the friend actions, this returns silently when offline instead of showing a
		// message.
		if (game.accountClient == null || !game.accountClient.loggedIn()) return;
		// Set before sending so the screen refreshes its lists afterwards, as documented on
		// refreshPending.
		refreshPending = true;
		AccountNetwork.ClanAction action = new AccountNetwork.ClanAction();
		action.action = 4;
		action.nick = nick;
		game.accountClient.send(action);
		playSound("sfx_menu_confirm");
	}

	/** Menu entry that opens the shared profile card for one player. */
	protected MenuOption createProfileOption (String nick) {
		return new MenuOption(Language.localize("VER PERFIL", "VIEW PROFILE"),
			"F_BUTTON_INFO", () -> showProfile(nick, null));
	}

	/** Shared profile card; subclasses may add remote presents or room-specific actions. */
	protected void showProfile (String nick, Runnable onKick) {
		// The optional Runnable is passed through to the controller unchanged.
		profilePopup.requestProfile(nick, onKick);
	}

	/**
	 * Instance initializers run after super(game) and before the constructor body, so this adapter
	 * exists before render, update or handleBackKey can use it. Each callback forwards to this
	 * screen's ui, game and popup helpers, and closing the card sets refreshPending.
	 */
	protected final UserInfoPopup profilePopup = new UserInfoPopup(new UserInfoPopup.UserInfoHost() {
		@Override public UiContext getStage () { return ui; }
		@Override public MainGame getGame () { return game; }
		@Override public Widget loadActor (String... path) { return loadWidget(path); }
		@Override public void openPopup (Widget popup, Runnable data) { dismiss(popup, data); }
		@Override public boolean isShowing (Widget popup) { return MenuScreen.this.isShowing(popup); }
		@Override public void playSound (String sound) { MenuScreen.this.playSound(sound); }
		@Override public void onPopupClosed () { refreshPending = true; }
	}, false);

	/** Call from a screen key override. Escape closes the profile card while it is showing. */
	protected boolean handleBackKey (int keycode) {
		// Returns true only when it consumed Escape, so the caller handles every other key itself.
		if (keycode != com.badlogic.gdx.Input.Keys.ESCAPE || !profilePopup.isShowing()) return false;
		profilePopup.close();
		return true;
	}

	@Override protected void update (float delta) {
		super.update(delta);
		// The profile controller is rendered after the base update on every frame.
		profilePopup.render();
	}

	/** Sends an add-friend request. */
	protected void sendFriendRequest (String nick) {
		// When offline, isConnected shows the connection message and nothing is sent.
		if (!isConnected()) return;
		AccountNetwork.AddFriend request = new AccountNetwork.AddFriend();
		request.nick = nick;
		game.accountClient.send(request);
		playSound("sfx_menu_confirm");
	}

	protected void answerFriendRequest (String nick, boolean accept) {
		if (!isConnected()) return;
		// Only the first friend whose nick matches, ignoring case, is answered. With no match
		// nothing is sent and no sound plays.
		for (AccountNetwork.Friend candidate : game.accountClient.friends) {
			if (!candidate.nick.equalsIgnoreCase(nick)) continue;
			AccountNetwork.AnswerFriend answer = new AccountNetwork.AnswerFriend();
			answer.id = candidate.id;
			answer.accept = accept;
			game.accountClient.send(answer);
			// Accepting plays the confirm sound and declining plays the back sound.
			playSound(accept ? "sfx_menu_confirm" : "sfx_menu_back_popup");
			return;
		}
	}

	/**
	 * Besides returning the status, this shows a message popup whenever it returns false.
	 */
	protected boolean isConnected () {
		if (game.accountClient != null && game.accountClient.loggedIn()) return true;
		showMessage(Language.localize("Sem conex\u00e3o com o servidor de contas.\nAmigos precisam da conta conectada.",
			"No connection to the account server.\nFriends need your account online."));
		return false;
	}

	/** Simple centered placeholder text for empty pages. */
	protected void showEmptyMessage (Widget parent, String text) {
		// A width of -1 lets the text span the parent, vertically centered in a 120-high band.
		Widget empty = parent.addChild(new Widget(spec("Empty",
			"type", "Text", "width", "-1", "height", "120", "alignY", "Middle", "textAlignX", "Center", "textAlignY", "Middle",
			"font", "Arial", "color", "9B9B9B")));
		empty.wrapText = true;
		empty.text = text;
	}

	/**
	 * Shared by all instances and reused for each measurement to avoid allocating a layout per
	 * button.
	 */
	protected static final GlyphLayout textLayout = new GlyphLayout();

	/** Small pill button inside a row. */
	protected void addActionButton (Widget row, String sprite, String text, float offsetY, Runnable action) {
		Widget button = row.addChild(new Widget(spec("Button" + sprite,
			"type", "Sprite", "sprite", "MenuUI", "frame", sprite,
			"width", "74", "height", "30", "opacityHover", "70", "stretch", "true", "alignY", "Middle")));
		// The offset is applied after middle alignment, so rows can stack buttons vertically.
		button.offsetY = offsetY;
		Widget label = button.addChild(new Widget(spec("Text",
			"type", "Text", "font", "Arial", "color", "ffffff", "width", "74", "height", "28",
			"textAlignX", "Center", "textAlignY", "Middle")));
		textLayout.setText(ui.getFont("Arial"), text);
		// Example: a label measuring 110 gives min(0.85, 66/110) = 0.6. The max(1, ...) guard
		// keeps an empty label from dividing by zero.
		label.textScale = Math.min(0.85f, 66 / Math.max(1, textLayout.width)); // keep the label inside the pill
		label.text = text;
		setAction(button, action);
	}

	/** Shows a friend's state: in a match, otherwise online/offline. */
	protected static void setFriendStatus (Widget status, AccountNetwork.Friend friend) {
		// Playing counts only while online; an offline friend flagged as playing still shows as
		// offline.
		if (friend.online && friend.playing) {
			status.text = Language.localize("Em partida", "In a match");
			status.color = Color.valueOf("ff3b3b");
		} else {
			status.text = Localizer.get(friend.online ? "TXT_STATUS_ONLINE" : "TXT_STATUS_OFFLINE");
			status.color = Color.valueOf(friend.online ? "8dc63f" : "9B9B9B");
		}
	}

	protected static com.bravobex.game.net.AccountNetwork.Friend[] createSampleFriends () {
		// Each row is nick, xp, state, online, vip, in that order; the casts below must match
		// these types.
		Object[][] data = {
			{"Andarilho7", 40000, 1, false, false}, {"Bala_Perdida", 900, 1, false, false},
			{"Matador99", 250000, 0, true, true}, {"Zezinho", 12000, 0, true, false},
			{"Carla-BR", 5000, 0, false, false}, {"Sniper_Mae", 80000, 0, false, true},
			{"NovatoX", 0, 2, false, false}
		};
		com.bravobex.game.net.AccountNetwork.Friend[] result = new com.bravobex.game.net.AccountNetwork.Friend[data.length];
		for (int i = 0; i < data.length; i++) {
			com.bravobex.game.net.AccountNetwork.Friend friend = new com.bravobex.game.net.AccountNetwork.Friend();
			// Ids run from 1 to 7 in row order.
			friend.id = i + 1;
			friend.nick = (String)data[i][0];
			friend.xp = (Integer)data[i][1];
			friend.state = (Integer)data[i][2];
			friend.online = (Boolean)data[i][3];
			friend.vip = (Boolean)data[i][4];
			// i % 4 cycles the levels 0, 1, 2, 3, 0, 1, 2.
			friend.vipLevel = i % 4; // vary the VIP level across samples
			// Exactly one named sample is marked as playing, and it is also online, so
			// setFriendStatus shows it as in a match.
			friend.playing = "Matador99".equals(friend.nick); // one sample shows as in a match
			result[i] = friend;
		}
		return result;
	}

	@Override public void dispose () {
		// Releases the screen's own background, particles and profile controller.
		backgroundTexture.dispose();
		backdrop.dispose();
		profilePopup.dispose();
	}
}
