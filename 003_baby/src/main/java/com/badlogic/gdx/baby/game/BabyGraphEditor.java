/*
 * Level editor mode of the graph game, built on BabyGraphGame and the shared game state reached
 * through getGame(). Buttons 42 to 46 choose a placement tool, and the next mouse release puts the
 * baby or a new goodie at the matching graph coordinates. With no tool chosen, pressing and
 * dragging selects and moves existing entities, whose coordinates can also be typed into the x and
 * y text fields. After each edit the level is rebuilt from its complete level string with
 * setLevel, and loadNewLevel samples the function against the entities to decide whether button 41
 * is shown. Pressing PLAY saves the function and a copy of the level for the next init; upload
 * runs on its own thread and shows a timed status box.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.entity.ApoBaby;
import com.badlogic.gdx.baby.entity.ApoEntity;
import com.badlogic.gdx.baby.entity.ApoNewTextfield;
import com.badlogic.gdx.baby.entity.GraphGoodie;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Rectangle;

/**
 * Most editor controls live in the shared getGame().getButtons() array, and the methods below
 * address them by fixed index, so index changes must stay consistent across all of them.
 */
public class BabyGraphEditor extends BabyGraphGame {

	public static final String QUIT = "menu";
	public static final String PLAY = "play";
	public static final String BABY = "baby";

	public static final String GOODIE_QUAD_ONE = "quadOne";
	public static final String GOODIE_QUAD_TWO = "quadTwo";
	public static final String GOODIE_ROUND_ONE = "roundOne";
	public static final String GOODIE_ROUND_TWO = "roundTwo";
	public static final String DELETE_ENTITY = "delete";
	public static final String ORDER_EXTRA = "A";
	public static final String TIME_EXTRA = "timeExtra";
	public static final String ADD_EXTRA = "addExtra";
	public static final String REM_EXTRA = "deleteExtra";
	public static final String UPLOAD = "upload";

	/**
	 * Editors for the selected entity's graph coordinates; render draws the "x = " and "y = "
	 * labels in the 30 pixel gaps to their left.
	 */
	private ApoNewTextfield xField = new ApoNewTextfield(30, 710, 157, 45, null);
	private ApoNewTextfield yField = new ApoNewTextfield(217, 710, 158, 45,
			null);

	private static final int NO_SELECTION = -1;
	private static final int SELECTION_BABY = 0;
	private static final int SELECTION_GOODIE_QUAD_ONE = 1;
	private static final int SELECTION_GOODIE_QUAD_TWO = 2;
	private static final int SELECTION_GOODIE_ROUND_ONE = 3;
	private static final int SELECTION_GOODIE_ROUND_TWO = 4;

	/**
	 * Placement tool from the SELECTION_ constants, or NO_SELECTION; each value plus 42 is the
	 * index of its button.
	 */
	private int curSelection = NO_SELECTION;

	/**
	 * Grab offset in graph units between the entity and the press point, so a drag keeps the
	 * entity at the same distance from the cursor.
	 */
	private float difX, difY;

	private ApoEntity currentEntity;

	/**
	 * Milliseconds left to show uploadString; think counts it down and render draws the box only
	 * while it is not negative.
	 */
	private int uploadTime = 0;
	private String uploadString = "";

	private BabyGraphSolutions editorSolution;

	/**
	 * Function text saved when PLAY is pressed, and used again by setFunctionToZero to rebuild the
	 * level.
	 */
	private String oldFunction = null;
	/**
	 * Level being edited, kept across mode switches so init can put it back into the game.
	 */
	private BabyGraphLevel editorLevel = null;

	/**
	 * Limit for coordinates typed into the fields, matching the clamp applied to dragged entities.
	 */
	private final float max = 104.99f;

	public BabyGraphEditor(BabyGraphPanel game) {
		super(game);
	}

	@Override
	public void init() {
		// On the first init the editor adopts the game's current level; later calls restore the
		// saved one, for example the copy stored when PLAY was pressed.
		if (editorLevel == null) {
			editorLevel = getGame().level;
		} else {
			getGame().level = editorLevel;
		}
		super.init();
		// Shifts buttons 8 to 37 and 59 to 61 up by 45 only while button 8 sits at its unshifted
		// height. After the shift that test fails, so repeated init calls move them only once.
		if (getGame().getButtons()[8].getY() == (755 - (4 * getGame()
				.getButtons()[8].getHeight()))) {
			for (int i = 8; i < 38; i++) {
				getGame().getButtons()[i].setY(getGame().getButtons()[i].getY() - 45);
			}
			for (int i = 59; i < 62; i++) {
				getGame().getButtons()[i].setY(getGame().getButtons()[i].getY() - 45);
			}
		}
		getGame().getButtons()[55].setBVisible(false);
		getGame().getButtons()[54].setBVisible(false);

		setTextFieldsVisible(false, null);

		curSelection = NO_SELECTION;
		setButtonSelection();

		difX = 0;
		difY = 0;

		for (int i = 5; i < 7; i++) {
			getGame().getButtons()[i].setBVisible(false);
		}

		// Gives oldFunction a value before it is first needed, so setFunctionToZero never rebuilds
		// with a null function.
		if (oldFunction == null) {
			oldFunction = "0";
		}

		// Clears the press latch so the first press in the editor can select an entity again.
		bPressed = false;

		checkPlayButtonVisible();
		setIsTVariableAndCalculate();
	}

	/**
	 * Rebuilds the level from oldFunction, copies the level's start function into the text field
	 * and into the game, and clears the cached samples before recomputing them. It then drops the
	 * selection and hides the position buttons.
	 */
	public void setFunctionToZero() {
		setLevel(getGame().level.getCompleteLevelString(oldFunction));

		getTextField().setCurString(getGame().level.getStartLevel());
		getGame().function = getGame().level.getStartLevel();

		getGame().emptyFunctionYValues();
		loadNewLevel(true);
		setSolved(false);

		currentEntity = null;
		setPositionButtonsAndMakeThemVisible();
	}

	/**
	 * Shows or hides both coordinate fields and makes entity the current one. With a non-null
	 * entity, both fields are filled with its position rounded to two decimals.
	 */
	private void setTextFieldsVisible(boolean bVisible, ApoEntity entity) {
		xField.setBVisible(bVisible);
		yField.setBVisible(bVisible);
		currentEntity = entity;

		setPositionButtonsAndMakeThemVisible();

		if (currentEntity != null) {
			xField.setCurString(BabyGraphPanel.round(currentEntity.getX(), 2));
			yField.setCurString(BabyGraphPanel.round(currentEntity.getY(), 2));
		}
	}

	/**
	 * Buttons 47 to 51 are shown only for a selected goodie; the baby and an empty selection hide
	 * all five of them.
	 */
	private void setPositionButtonsAndMakeThemVisible() {
		if (currentEntity == null || currentEntity instanceof ApoBaby) {
			for (int i = 47; i < 52; i++) {
				getGame().getButtons()[i].setBVisible(false);
			}
		} else {

			for (int i = 47; i < 52; i++) {
				getGame().getButtons()[i].setBVisible(true);
			}

			// Same forward mapping as the hit tests: addX and addY are pixels per graph unit, and
			// graph y is subtracted because screen y grows the other way. For example, with
			// curMinX -10 and curMaxX 10, addX is 24, so a goodie at x 2.5 with middleX 240 lands
			// at pixel 300.
			double middleY = 770 - getGame().getMiddleY();
			double middleX = getGame().getMiddleX();

			double addX = 480.0 / (getGame().curMaxX - getGame().curMinX);
			double addY = 770.0 / (getGame().curMaxY - getGame().curMinY);

			// screen position of the selected goodie
			int x = (int) (middleX + currentEntity.getX() * addX);
			int y = (int) (middleY - currentEntity.getY() * addY);

			// Button 47 is centred above the goodie, buttons 48 and 49 sit side by side below it,
			// and 50 and 51 go to its right and left.
			getGame().getButtons()[47].setX(x - getGame().getButtons()[47].getWidth() / 2);
			getGame().getButtons()[47].setY(y - currentEntity.getHeight() / 2
					- getGame().getButtons()[47].getHeight() - 2);

			getGame().getButtons()[48].setX(x - getGame().getButtons()[49].getWidth() - 2);
			getGame().getButtons()[48].setY(y + currentEntity.getHeight() / 2 + 2);

			getGame().getButtons()[49].setX(x + 2);
			getGame().getButtons()[49].setY(y + currentEntity.getHeight() / 2 + 2);

			BabyGraphLevel level = getGame().level;
			// Goodies are matched to currentEntity by exact float equality of their coordinates.
			for (int i = 0; i < level.getGoodies().size(); i++) {
				GraphGoodie graphGoodie = level.getGoodies().get(i);
				if ((graphGoodie.getX() == currentEntity.getX()) && (graphGoodie.getY() == currentEntity.getY())) {
					// A goodie with a negative value and no positive time, such as a fresh one
					// created with -1, -1, hides buttons 50 and 51.
					if (graphGoodie.getValue() < 0 && graphGoodie.getTime() <= 0)
					{
						getGame().getButtons()[50].setBVisible(false);
						getGame().getButtons()[51].setBVisible(false);
					} else {
						getGame().getButtons()[50].setX(x + currentEntity.getWidth() / 2 + 1);
						getGame().getButtons()[50].setY(y - getGame().getButtons()[50].getHeight() / 2);

						getGame().getButtons()[51].setX(x - currentEntity.getWidth() / 2
								- getGame().getButtons()[50].getWidth() - 1);
						getGame().getButtons()[51].setY(y - getGame().getButtons()[50].getHeight() / 2);
					}
				}
			}
		}
	}

	@Override
	public void keyPressed(int keycode, char character) {
		super.keyPressed(keycode, character);
	}

	/**
	 * Escape (27) or the platform back key leaves for the menu. Other keys go to the base class
	 * when its main text field is selected, and otherwise to the x or y field.
	 */
	@Override
	public void keyButtonReleased(int keycode, char character) {

		if (keycode == 27 || keycode == Keys.BACK) {
			if (getGame().getButtons()[69].isBSelect()) {
				AssetLoader.click.play();
			}
			getGame().setMenu();
		} else {
			if (getTextField().isBSelect()) {
				super.keyButtonReleased(keycode, character);
			} else {
				if (keycode > 0) {
					addEditorKeyToTextfield(keycode, character);
				}
			}
		}
	}

	/**
	 * Keypad buttons arrive as string keys and are turned into keycode and character pairs for the
	 * coordinate fields. "," becomes a decimal point, " " becomes backspace (8), and "left" and
	 * "right" become codes 37 and 39.
	 */
	@Override
	public void mouseButtonFunction(String key) {
		if (key.equals(QUIT)) {
			getGame().setMenu();
		} else {
			if (key.equals("0")) {
				addEditorKeyToTextfield(48, '0');
			} else if (key.equals("1")) {
				addEditorKeyToTextfield(49, '1');
			} else if (key.equals("2")) {
				addEditorKeyToTextfield(50, '2');
			} else if (key.equals("3")) {
				addEditorKeyToTextfield(51, '3');
			} else if (key.equals("4")) {
				addEditorKeyToTextfield(52, '4');
			} else if (key.equals("5")) {
				addEditorKeyToTextfield(53, '5');
			} else if (key.equals("6")) {
				addEditorKeyToTextfield(54, '6');
			} else if (key.equals("7")) {
				addEditorKeyToTextfield(55, '7');
			} else if (key.equals("8")) {
				addEditorKeyToTextfield(56, '8');
			} else if (key.equals("9")) {
				addEditorKeyToTextfield(57, '9');
			} else if (key.equals(",")) {
				addEditorKeyToTextfield(46, '.');
			} else if (key.equals(" ")) {
				addEditorKeyToTextfield(8, '\b');
			} else if (key.equals("left")) {
				addEditorKeyToTextfield(37, '%');
			} else if (key.equals("right")) {
				addEditorKeyToTextfield(39, '\'');
			} else {
				// Pressing a tool button that is already active turns it off again (see
				// setCurSeletion).
				if (key.equals(BABY)) {
					setCurSeletion(SELECTION_BABY);
				} else if (key.equals(GOODIE_QUAD_ONE)) {
					setCurSeletion(SELECTION_GOODIE_QUAD_ONE);
				} else if (key.equals(GOODIE_QUAD_TWO)) {
					setCurSeletion(SELECTION_GOODIE_QUAD_TWO);
				} else if (key.equals(GOODIE_ROUND_ONE)) {
					setCurSeletion(SELECTION_GOODIE_ROUND_ONE);
				} else if (key.equals(GOODIE_ROUND_TWO)) {
					setCurSeletion(SELECTION_GOODIE_ROUND_TWO);
				} else {
					// Stores the current function and a fresh level built from the complete level
					// string before switching the game to play it, so a later init comes back to
					// this state.
					if (key.equals(PLAY)) {
						oldFunction = getGame().function;
						editorLevel = new BabyGraphLevel(this, getGame().level.getCompleteLevelString(getGame().function));
						getGame().setGame(false, true, -1, getGame().level.getCompleteLevelString(getGame().function));

					} else if (key.equals(UPLOAD)) {
						upload();
					} else if (key.equals(DELETE_ENTITY)) {
						// Removes only the first goodie at currentEntity's position, rebuilds the
						// level, reloads it and hides the fields.
						BabyGraphLevel level = getGame().level;

						for (int i = 0; i < level.getGoodies().size(); i++) {
							GraphGoodie graphGoodie = level.getGoodies().get(i);
							if ((graphGoodie.getX() == currentEntity.getX())
									&& (graphGoodie.getY() == currentEntity
											.getY())) {
								level.getGoodies().remove(i);
								setLevel(getGame().level
										.getCompleteLevelString(getGame().function));
								setTextFieldsVisible(false, null);
								loadNewLevel(false);
								setSolved(false);
								checkPlayButtonVisible();
								break;
							}
						}

						setSolved(false);
					} else if (key.equals(ORDER_EXTRA)) {
						BabyGraphLevel level = getGame().level;

						for (int i = 0; i < level.getGoodies().size(); i++) {
							GraphGoodie graphGoodie = level.getGoodies().get(i);
							if ((graphGoodie.getX() == currentEntity.getX())
									&& (graphGoodie.getY() == currentEntity
											.getY())) {

								// Toggles the goodie's value between -1 and 0, then redisplays the
								// fields for the same entity so the buttons are placed again.
								if (graphGoodie.getValue() <= -1) {
									graphGoodie.setValue(0);
								} else {
									graphGoodie.setValue(-1);
								}
								setLevel(getGame().level.getCompleteLevelString(getGame().function));
								setTextFieldsVisible(false, currentEntity);
								break;
							}
						}

						setSolved(false);
					} else if (key.equals(TIME_EXTRA)) {
						BabyGraphLevel level = getGame().level;

						for (int i = 0; i < level.getGoodies().size(); i++) {
							GraphGoodie graphGoodie = level.getGoodies().get(i);
							if ((graphGoodie.getX() == currentEntity.getX())
									&& (graphGoodie.getY() == currentEntity
											.getY())) {
								// Toggles the time between -1 and 3000 ms.
								if (graphGoodie.getTime() == -1) {
									graphGoodie.setTime(3 * 1000);
								} else {
									graphGoodie.setTime(-1);
								}
								setLevel(getGame().level
										.getCompleteLevelString(getGame().function));
								setTextFieldsVisible(false, currentEntity);
								break;
							}
						}

						setSolved(false);
					} else if (key.equals(ADD_EXTRA)) {

						BabyGraphLevel level = getGame().level;

						for (int i = 0; i < level.getGoodies().size(); i++) {
							GraphGoodie graphGoodie = level.getGoodies().get(i);
							if ((graphGoodie.getX() == currentEntity.getX())
									&& (graphGoodie.getY() == currentEntity
											.getY())) {

								// Adds one second to a goodie with a positive time, otherwise adds
								// one to its value; for example, a time of 3000 becomes 4000.
								if (graphGoodie.getTime() > 0) {
									graphGoodie.setTime(graphGoodie.getTime() + 1 * 1000);
								} else {
									graphGoodie.setValue(graphGoodie.getValue() + 1);
								}
								setLevel(getGame().level.getCompleteLevelString(getGame().function));
								break;
							}
						}

						setSolved(false);
					} else if (key.equals(REM_EXTRA)) {
						BabyGraphLevel level = getGame().level;

						for (int i = 0; i < level.getGoodies().size(); i++) {
							GraphGoodie graphGoodie = level.getGoodies().get(i);
							if ((graphGoodie.getX() == currentEntity.getX())
									&& (graphGoodie.getY() == currentEntity
											.getY())) {
								// Time never drops below 1000 ms and value never below 0. For
								// example, 3000 goes to 2000, then 1000, and stays there.
								if (graphGoodie.getTime() > 0) {
									if (graphGoodie.getTime() > 1 * 1000) {
										graphGoodie.setTime(graphGoodie.getTime() - 1 * 1000);
									}
								} else {
									if (graphGoodie.getValue() > 0) {

										graphGoodie.setValue(graphGoodie.getValue() - 1);
									}
								}
								setLevel(getGame().level.getCompleteLevelString(getGame().function));
								break;
							}
						}

						setSolved(false);
					}
				}
			}
		}

		// When the main text field is selected, the key also reaches the base class, so keypad
		// input goes to that field as well.
		if (getTextField().isBSelect()) {
			super.mouseButtonFunction(key);
		}
	}

	/**
	 * Choosing the active tool again clears its button and resets curSelection to -1 instead of
	 * reselecting.
	 */
	private void setCurSeletion(int selection) {
		if (curSelection != selection) {
			curSelection = selection;
			setButtonSelection();
		} else {
			getGame().getButtons()[42 + selection].setBSelect(false);
			curSelection = -1;
		}
	}

	/**
	 * Keeps editorLevel pointing at whatever level setLevel has just loaded, so each edit is what
	 * init restores.
	 */
	@Override
	public void setLevel(String level) {
		super.setLevel(level);
		editorLevel = getGame().level;
	}

	/**
	 * Clears the selected state of buttons 42 to 51 and drops currentEntity, which also hides the
	 * position buttons. It then marks the active tool's button.
	 */
	private void setButtonSelection() {
		for (int i = 42; i < 52; i++) {
			getGame().getButtons()[i].setBSelect(false);
		}

		currentEntity = null;
		setPositionButtonsAndMakeThemVisible();

		if (curSelection >= 0) {
			getGame().getButtons()[42 + curSelection].setBSelect(true);
		}
	}

	/**
	 * A non-null solution shows button 53 and is remembered as editorSolution for upload; null
	 * only hides the button.
	 */
	public void setSolution(BabyGraphSolutions solution) {
		if (solution == null) {
			setSolved(false);
		} else {
			setSolved(true);
			editorSolution = solution;
		}
	}

	/**
	 * Shows the status for up to 5000 ms and hides button 53, then runs uploadString on a new
	 * thread so the wait does not block the render loop.
	 */
	private void upload() {
		uploadTime = 5000;
		uploadString = "uploading ...";
		setSolved(false);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				uploadString();
			}
		});
		t.start();
	}

	/**
	 * On success it records the achievement, reloads the user levels and adds the solution
	 * locally; either way the result message stays for 2000 ms.
	 */
	public void uploadString() {
		boolean bUpload = getGame().checkAndAddSolutionUserlevel(editorSolution);
		if (bUpload) {
			BabyGraphAchievementsHelp.solveLevel(getGame(), -1, "", true,
					false);
			uploadString = "upload successfully";
			getGame().loadUserlevels();
			uploadTime = 2000;
			getGame().checkAndAddSolution(editorSolution, false, false);
		} else {
			uploadString = "upload failed";
			uploadTime = 2000;
		}

	}

	/**
	 * Keys go to the x field if it is selected, otherwise to the y field if that one is selected,
	 * otherwise nowhere. The position buttons are then placed again to follow any new coordinates.
	 */
	public void addEditorKeyToTextfield(int keycode, char character) {
		if (xField.isBSelect()) {
			xField.addCharacter(keycode, character);
			setNewCurStringToTextField(xField, true);
		} else {
			if (yField.isBSelect()) {
				yField.addCharacter(keycode, character);
				setNewCurStringToTextField(yField, false);
			}
		}
		setPositionButtonsAndMakeThemVisible();
	}

	/**
	 * Button 41 is visible only when the level has at least one goodie and the main text field
	 * holds a correct string.
	 */
	private void checkPlayButtonVisible() {
		getGame().getButtons()[41].setBVisible(true);

		if (getGame().level.getGoodies().size() <= 0
				|| !getTextField().isCorrectString()) {
			getGame().getButtons()[41].setBVisible(false);
		}
	}

	/**
	 * Applies the field text to the selected entity as both its position and its start position.
	 * Text that does not parse marks the field incorrect and leaves the entity unchanged.
	 */
	private void setNewCurStringToTextField(ApoNewTextfield textField, boolean bX) {
		if (currentEntity != null) {
			try {
				float f = Float.valueOf(textField.getCurString());
				f = Float.valueOf(BabyGraphPanel.round(f,2));


				// Out-of-range input is clamped, so typing 200 gives 104.99.
				if (f < -max) {
					f = -max;
				} else if (f > max) {
					f = max;
				}

				if (bX) {
					currentEntity.setX(f);
					currentEntity.setStartX(f);
				} else {
					currentEntity.setY(f);
					currentEntity.setStartY(f);
				}

				textField.setCorrectString(true);

				loadNewLevel(false);

			} catch (NumberFormatException ex) {
				textField.setCorrectString(false);
			}
		}
	}

	/**
	 * Handles releases on the two coordinate fields first. It then either places with the active
	 * tool or rechecks whether the selected entity is still under the pointer.
	 */
	@Override
	public void mouseButtonReleased(int x, int y, boolean bLower) {
		super.mouseButtonReleased(x, y, bLower);
		bPressed = false;

		if (!getTextField().isBSelect()) {

			// The earlier selected state tells whether the release moved focus away from the x
			// field, which then hides the keypad buttons again.
			boolean bOldTextFieldRelease = xField.isBSelect();
			boolean bTextFieldRelease = xField.mouseReleased(x, y);

			if (bTextFieldRelease) {
				setSelectXFieldAndButtonVisible(true, xField);

				yField.setBSelect(false);
			} else {
				if (bOldTextFieldRelease) {
					setSelectXFieldAndButtonVisible(false, xField);
				}
			}

			bOldTextFieldRelease = yField.isBSelect();
			bTextFieldRelease = yField.mouseReleased(x, y);

			if (bTextFieldRelease) {
				setSelectXFieldAndButtonVisible(true, yField);

				xField.setBSelect(false);
			} else {
				// A release that leaves the y field hides the keypad only if the x field did not
				// just take focus, because both fields share those buttons.
				if (bOldTextFieldRelease) {
					if (!xField.isBSelect()) {
						setSelectXFieldAndButtonVisible(false, yField);
					}
				}
			}

			if (curSelection != NO_SELECTION) {
				double middleY = 770 - getGame().getMiddleY();
				double middleX = getGame().getMiddleX();

				double addX = 480.0 / (getGame().curMaxX - getGame().curMinX);
				double addY = 770.0 / (getGame().curMaxY - getGame().curMinY);

				// Inverse of the forward mapping, using the stored mouse position: with middleX
				// 240 and addX 24, pixel 300 becomes x 2.5.
				float newX = (float) ((getMouseX() - middleX) / addX);
				float newY = (float) ((-getMouseY() + middleY) / addY);

				if (curSelection == SELECTION_BABY) {
					getGame().level.getBaby().setX(newX);
					getGame().level.getBaby().setY(newY);
				} else if (curSelection == SELECTION_GOODIE_QUAD_ONE) {
					// New goodies get a type index from 0 to 3 and -1 for value and time, so no
					// extras are set. Both round kinds pass true as the last argument.
					getGame().level.addGoodie(
							new GraphGoodie(getGame().iGoodieQuadChocolate, 0,
									newX, newY, -1, -1, false));
				} else if (curSelection == SELECTION_GOODIE_QUAD_TWO) {
					getGame().level.addGoodie(new GraphGoodie(
							getGame().iGoodieQuadCookie, 1, newX, newY, -1, -1, false));
				} else if (curSelection == SELECTION_GOODIE_ROUND_ONE) {
					getGame().level.addGoodie(new GraphGoodie(
							getGame().iGoodieRoundCookie, 2, newX, newY, -1, -1, true));
				} else if (curSelection == SELECTION_GOODIE_ROUND_TWO) {
					getGame().level.addGoodie(new GraphGoodie(
							getGame().iGoodieRoundCookieTwo, 3, newX, newY, -1, -1, true));
				}

				// Every placement rebuilds and reloads the level and clears the tool, so each tool
				// click places exactly one entity.
				setLevel(getGame().level
						.getCompleteLevelString(getGame().function));
				loadNewLevel(false);

				curSelection = NO_SELECTION;
				setButtonSelection();
				checkPlayButtonVisible();
				setSolved(false);
			} else if (!xField.isBSelect() && !yField.isBSelect()) {
				difX = 0;
				difY = 0;

				double middleY = 770 - getGame().getMiddleY();
				double middleX = getGame().getMiddleX();

				double addX = 480.0 / (getGame().curMaxX - getGame().curMinX);
				double addY = 770.0 / (getGame().curMaxY - getGame().curMinY);

				boolean bSelected = false;

				ApoEntity entity = getGame().level.getBaby();

				int width = (int) entity.getWidth();
				int height = (int) entity.getHeight();
				int goodieX = (int) (middleX + entity.getX() * addX - width
						/ 2);
				int goodieY = (int) (middleY - entity.getY() * addY - height
						/ 2);

				// Hit rectangle centred on the entity's screen position and sized like the entity.
				Rectangle rec = new Rectangle(goodieX, goodieY, width, height);

				if (entity.isBSelect()) {
					if (!rec.contains(x,y)) {
						entity.setBSelect(false);
						setTextFieldsVisible(false, null);
					} else {
						bSelected = true;
						setTextFieldsVisible(true, entity);
					}
				}

				for (GraphGoodie goodie : getGame().level.getGoodies()) {
					if (goodie.isBSelect()) {
						width = (int) goodie.getWidth();
						height = (int) goodie.getHeight();
						goodieX = (int) (middleX + goodie.getX() * addX - width
								/ 2);
						goodieY = (int) (middleY - goodie.getY() * addY - height
								/ 2);

						rec = new Rectangle(goodieX, goodieY, width, height);

						if (!rec.contains(x,y)) {
							goodie.setBSelect(false);
							setTextFieldsVisible(false, null);
						} else {
							bSelected = true;
							setTextFieldsVisible(true, goodie);
						}
					}
				}

				// Nothing stayed selected, so the fields are hidden and the level is reloaded.
				if (!bSelected) {
					setTextFieldsVisible(false, null);
					loadNewLevel(false);
				}
			}
		} else {
			// While the main text field is selected, the coordinate fields lose focus.
			xField.setBSelect(false);
			yField.setBSelect(false);
		}

	}

	/**
	 * The entity parameter is the text field being focused. Buttons 8 to 23 follow its state,
	 * except 20 and 21, which always stay hidden.
	 */
	private void setSelectXFieldAndButtonVisible(boolean selected, ApoEntity entity) {
		entity.setBSelect(selected);
		for (int i = 8; i < 24; i++) {
			getGame().getButtons()[i].setBVisible(selected);
		}
		getGame().getButtons()[20].setBVisible(false);
		getGame().getButtons()[21].setBVisible(false);
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		super.mouseMoved(x, y);
		xField.getMove(x, y);
		yField.getMove(x, y);

		return false;
	}

	/**
	 * Dragging moves an entity only while a grab offset is nonzero. setEntitySelected sets the
	 * offset, and the release path clears it.
	 */
	@Override
	public boolean mouseDragged(int x, int y, boolean bLower) {
		if (difX != 0 || difY != 0) {
			pressedEntityCheck(x, y, false);
		}
		return false;
	}

	/**
	 * Set by the first pressedEntityCheck of a press and cleared on release and in init. It blocks
	 * a second selection pass during one press.
	 */
	private boolean bPressed = false;

	@Override
	public boolean mousePressed(int x, int y, boolean bLower) {
		super.mousePressed(x, y, bLower);

		xField.mousePressed(x, y);
		yField.mousePressed(x, y);

		// Entity picking on press runs only with no placement tool active and neither coordinate
		// field pressed.
		if (curSelection == -1 && !xField.isBPressed() && !yField.isBPressed()) {
			pressedEntityCheck(x, y, true);
		}

		return false;
	}

	/**
	 * A new press first deselects everything, and a repeated press call during the same press is
	 * ignored. For each entity in turn, a selected one follows the pointer, a hit one is selected
	 * if the press is new, and the rest are deselected.
	 */
	private void pressedEntityCheck(int x, int y, boolean bPressedMouse) {
		if (bPressedMouse && !bPressed) {
			resetPressedEntity();
		} else if (bPressedMouse && bPressed) {
			return;
		}

		double middleY = 770 - getGame().getMiddleY();
		double middleX = getGame().getMiddleX();

		double addX = 480.0 / (getGame().curMaxX - getGame().curMinX);
		double addY = 770.0 / (getGame().curMaxY - getGame().curMinY);

		// Pointer converted to graph coordinates with the inverse of the forward mapping.
		float newX = (float) ((x - middleX) / addX);
		float newY = (float) ((-y + middleY) / addY);

		ApoEntity entity = getGame().level.getBaby();
		int width = (int) entity.getWidth();
		int height = (int) entity.getHeight();
		int goodieX = (int) (middleX + entity.getX() * addX - width
				/ 2);
		int goodieY = (int) (middleY - entity.getY() * addY - height
				/ 2);
		Rectangle rec = new Rectangle(goodieX, goodieY, width, height);

		if (entity.isBSelect()) {
			moveSelectedEntity(newX, newY, entity);
		} else {
			if (rec.contains(x, y) && !bPressed) {
				if (!entity.isBSelect()) {
					setEntitySelected(newX, newY, entity);
				}
			} else {
				entity.setBSelect(false);
			}
		}

		for (GraphGoodie goodie : getGame().level.getGoodies()) {
			width = (int) goodie.getWidth();
			height = (int) goodie.getHeight();
			goodieX = (int) (middleX + goodie.getX() * addX - width
					/ 2);
			goodieY = (int) (middleY - goodie.getY() * addY - height
					/ 2);

			rec = new Rectangle(goodieX, goodieY, width, height);

			if (goodie.isBSelect()) {
				moveSelectedEntity(newX, newY, goodie);
			} else {
				if (rec.contains(x, y) && !bPressed) {
					if (!goodie.isBSelect()) {
						setEntitySelected(newX, newY, goodie);
					}
				} else {
					goodie.setBSelect(false);
				}
			}
		}

		// Latched after the first pass, so later drag calls only move the selected entity.
		bPressed = true;

	}

	/**
	 * Drops the selected state of the baby and every goodie.
	 */
	private void resetPressedEntity() {
		getGame().level.getBaby().setBSelect(false);

		for (GraphGoodie goodie : getGame().level.getGoodies()) {
			goodie.setBSelect(false);
		}
	}

	/**
	 * Button 53 is shown only while a solution is known; every edit hides it.
	 */
	public void setSolved(boolean bSolved) {
		getGame().getButtons()[53].setBVisible(bSolved);
	}

	/**
	 * Applies the grab offset, clamps the position to plus or minus 104.99, refreshes the fields
	 * and reloads the level. For example, grabbing at x 2.0 an entity at 2.5 gives an offset of
	 * 0.5, so dragging to 3.0 puts it at 3.5.
	 */
	private void moveSelectedEntity(float x, float y, ApoEntity entity) {
		float max = 104.99f;
		entity.setX(x + difX);
		entity.setStartX(x + difX);
		entity.setY(y + difY);
		entity.setStartY(y + difY);

		if (entity.getX() > max) {
			entity.setX(max);
		} else if (entity.getX() < -max) {
			entity.setX(-max);
		}

		if (entity.getY() > max) {
			entity.setY(max);
		} else if (entity.getY() < -max) {
			entity.setY(-max);
		}

		setTextFieldsVisible(true, entity);
		loadNewLevel(false);
		setSolved(false);
	}

	/**
	 * Stores the offset from the press point to the entity so the first drag does not snap the
	 * entity's centre to the cursor.
	 */
	private void setEntitySelected(float x, float y, ApoEntity entity) {
		entity.setBSelect(true);
		difX = entity.getX() - x;
		difY = entity.getY() - y;
		setTextFieldsVisible(true, entity);
	}

	/**
	 * Recomputes the function, then checks each sample against the entities. The first non-empty
	 * message becomes errorMessage, marks the main text field incorrect and hides button 41.
	 */
	private void loadNewLevel(boolean bNewFunctionY) {
		getGame().newFunction(bNewFunctionY, true, true);
		if (!getTextField().isCorrectString() && isFalseFunction) {

		} else {
			// Shown first and hidden again only if a sample fails.
			getGame().getButtons()[41].setBVisible(true);

			// sample the function from x = -105 to 105 and check it against the entities
			for (int i = -1050; i <= 1050; i++) {
				// functionYValues holds the 2101 samples of x = -105 .. 105 in steps of 0.1, so the one
				// for this x is at i + 1050
				double x = i / 10.0;
				double y = getGame().functionYValues.get(i + 1050);
				String message = getGame().level.isThatYOkForTheEntities((int) x, y);
				if (message.length() > 0) {

					errorMessage = message;
					getTextField().setCorrectString(false);
					getGame().getButtons()[41].setBVisible(false);
					return;
				}
			}
			getTextField().setCorrectString(true);
		}
	}

	/**
	 * The countdown stops once uploadTime goes negative, which also ends the status box in render.
	 */
	@Override
	public void think(int delta) {
		if (uploadTime >= 0) {
			uploadTime -= delta;
		}

		thinkTimePolygon(delta);
	}

	@Override
	public void render() {
		super.renderGame();

		// Field visibility is shared, so checking the x field decides whether both labels and both
		// fields are drawn.
		if (xField.isBVisible()) {
			renderYStart(0, "x = ");
			renderYStart(187, "y = ");
			xField.render(getGame());
			yField.render(getGame());
		}
		// Status box centred at x 240, sized to the measured text width plus 5 pixels of padding
		// on each side, drawn filled in white and then outlined in black.
		if (uploadTime >= 0) {
			String s = uploadString;
			glyphLayout.setText(GameScreen.fontVerySmall, s);
			float w = glyphLayout.width;

			getGame().getRenderer().begin(ShapeType.Filled);
			getGame().getRenderer().setColor(1, 1, 1, 1);
			getGame().getRenderer().rect(240 - w / 2 - 5,
					710, w + 10, 30);
			getGame().getRenderer().end();

			getGame().getRenderer().begin(ShapeType.Line);
			getGame().getRenderer().setColor(0, 0, 0, 1);
			getGame().getRenderer().rect(240 - w / 2 - 5,
					710, w + 10, 30);
			getGame().getRenderer().end();

			getGame().drawString(s, 240, 720, color, 1,
					GameScreen.fontVerySmall, true);
		}
	}

	/**
	 * Draws a white 30 by 45 label box at the fields' height of 710, with the label text inside
	 * it.
	 */
	private void renderYStart(int xStart, String string) {
		getGame().getRenderer().begin(ShapeType.Filled);
		getGame().getRenderer().setColor(1, 1, 1, 1);
		getGame().getRenderer().rect(xStart, 710, 30, 45);
		getGame().getRenderer().end();

		getGame().drawString(string, xStart + 1, 726, color, 1,
				GameScreen.fontVerySmall, false);
	}
}
