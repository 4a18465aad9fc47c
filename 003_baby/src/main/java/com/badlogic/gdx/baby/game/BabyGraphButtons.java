/*
 * Creates every ApoButton the screens use and puts each in a fixed slot of a 75-element array, so
 * the screen models can address buttons by index. It then hides them all and passes the array to
 * the panel. add builds one button with the statistics font and an optional icon, and the keypad
 * slots and places are computed from the KEYS table. The language, music and sound selections set
 * here are the defaults that BabyGraphIO.readLevel keeps when no saved value exists.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.entity.ApoButton;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Builds the 75 buttons of all screens at the indices the models use and hands them to the panel.
 * BabyGraphConstants.BUTTON_* say which are shown on which screen.
 */
public class BabyGraphButtons {

	/** function and label of the keypad buttons 8..37, then 59..61 */
	private static final String[][] KEYS = { { "1", "1" }, { "2", "2" }, { "3", "3" }, { "4", "4" }, { "5", "5" },
			{ "6", "6" }, { "7", "7" }, { "8", "8" }, { "9", "9" }, { "0", "0" }, { ",", "." }, { " ", "del" },
			{ "x", "x" }, { "t", "t" }, { "left", "<-" }, { "right", "->" }, { "%", "%" }, { "|", "|x|" },
			{ "+", "+" }, { "-", "-" }, { "*", "*" }, { "/", "/" }, { "(", "(" }, { ")", ")" }, { "pi", "pi" },
			{ "e^", "e^" }, { "^", "^" }, { "sin", "sin" }, { "cos", "cos" }, { "sqrt", "sqrt" }, { "pos1", "pos1" },
			{ "end", "end" }, { "del all", "del all" } };

	private final BabyGraphPanel panel;
	/**
	 * init fills every slot 0..74; the hiding loop at its end dereferences each element.
	 */
	private final ApoButton[] buttons = new ApoButton[75];

	public BabyGraphButtons(BabyGraphPanel panel) {
		this.panel = panel;
	}

	public void init() {
		// menu
		add(0, 435, 5, 40, 40, "X", "X", null);
		add(1, 90, 300, 300, 70, "Play", "Play", null);
		add(2, 90, 390, 300, 70, "Userlevels", "Userlevels", null);
		add(3, 90, 480, 300, 70, "Editor", "Editor", null);
		add(4, 5, 5, 40, 40, "C", "C", null);
		add(62, 90, 580, 145, 50, "options", "options", null);
		add(63, 245, 580, 145, 50, "achievements", "achievements", null);
		// game: start, reset, stop, level stepping, analysis
		add(5, 375, 755, 53, 45, ">", "", AssetLoader.iconPlay);
		add(6, 428, 755, 52, 45, "reset", "reset", null);
		// Stop spans the same place as start and reset together, x 375..480 at y 755.
		add(39, 375, 755, 105, 45, "stop", "stop", null);
		add(52, 5, 55, 40, 40, "goToMenu", "", AssetLoader.iconBack);
		add(54, 160, 3, 35, 25, "lLeft", "<", null);
		add(55, 285, 3, 35, 25, "lRight", ">", null);
		add(56, 90, 610, 95, 50, "playNext", "next", null);
		add(57, 192, 610, 96, 50, "playRestart", "restart", null);
		add(58, 295, 610, 95, 50, "playMenu", "", AssetLoader.iconMenu);
		// keypad: 4 rows of 9 keys right above the text field (y 755)
		for (int k = 0; k < KEYS.length; k++) {
			// The first 30 keys go to slots 8..37 and the last three to 59..61; for example, k 31
			// ("end") goes to slot 60.
			int index = k < 30 ? 8 + k : 59 + k - 30;
			int w = k < 30 ? 53 : 80;
			// Keys sit in rows of 9 that are 53 pixels wide. The three 80 px keys follow the first
			// three keys of the fourth row, from x 161. Row 0 starts 4*45 = 180 above y 755, at y
			// 575, and row 3 is at y 710. For example, k 12 ("x") is row 1, column 3: x = 2 + 3*53
			// = 161, y = 620.
			int x = k < 27 ? 2 + (k % 9) * 53 : (k < 30 ? 2 + (k - 27) * 53 : 161 + (k - 30) * 80);
			add(index, x, 755 - 4 * 45 + (k / 9) * 45, w, 45, KEYS[k][0], KEYS[k][1], null);
		}
		// the back buttons of credits, levelchooser, options, achievements and game mode
		add(7, 190, 745, 100, 45, "menu", "menu", null);
		// Separate back buttons share one place and the "menu" function, so each screen has its
		// own.
		add(38, 190, 745, 100, 45, "menu", "menu", null);
		add(64, 190, 745, 100, 45, "menu", "menu", null);
		add(65, 190, 745, 100, 45, "menu", "menu", null);
		add(72, 190, 745, 100, 45, "menu", "menu", null);
		// editor
		add(40, 5, 55, 45, 45, "menu", "", AssetLoader.iconMenu);
		add(41, 375, 755, 105, 45, "play", "", AssetLoader.iconPlay);
		add(42, 110, 55, 45, 45, "baby", "", AssetLoader.babyOne);
		add(43, 165, 55, 45, 45, "quadOne", "", AssetLoader.quadOne);
		add(44, 220, 55, 45, 45, "quadTwo", "", AssetLoader.quadTwo);
		add(45, 275, 55, 45, 45, "roundOne", "", AssetLoader.roundOne);
		add(46, 330, 55, 45, 45, "roundTwo", "", AssetLoader.roundTwo);
		add(47, 0, 0, 40, 20, "delete", "del", null);
		add(48, 0, 0, 30, 20, "A", "A", null);
		add(49, 0, 0, 30, 20, "timeExtra", "T", null);
		add(50, 0, 0, 20, 20, "addExtra", "+", null);
		add(51, 0, 0, 20, 20, "deleteExtra", "-", null);
		add(53, 375, 710, 105, 45, "upload", "upload", null);
		// options: language, music, sound (selected = on)
		add(66, 330, 200, 40, 40, "language_english", "", null);
		add(67, 330, 260, 40, 40, "language_german", "", null);
		add(68, 330, 340, 40, 40, "music", "", null);
		add(69, 330, 420, 40, 40, "sound", "", null);
		// "de" selects German; any other REGION, null included, selects English. Music and sound
		// start on.
		boolean german = "de".equals(BabyGraphConstants.REGION);
		buttons[66].setBSelect(!german);
		buttons[67].setBSelect(german);
		buttons[68].setBSelect(true);
		buttons[69].setBSelect(true);
		// paging of the user level and find-the-function choosers
		add(70, 50, 745, 60, 45, "left", "<", null);
		add(71, 370, 745, 60, 45, "right", ">", null);
		// game mode
		add(73, 95, 290, 290, 70, "Baby", "", null);
		add(74, 95, 640, 290, 70, "findthefunction", "", null);

		for (ApoButton button : buttons) {
			// Every button starts hidden, so none is drawn until its visibility is switched on.
			button.setBVisible(false);
		}
		panel.setButtons(buttons);
	}

	private void add(int index, int x, int y, int w, int h, String function, String text, TextureRegion image) {
		ApoButton button = new ApoButton(x, y, w, h, function, text);
		button.setFont(GameScreen.FONT_STATISTICS);
		// A null image is passed for the text-only buttons.
		button.setImage(image);
		buttons[index] = button;
	}
}
