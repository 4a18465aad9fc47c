/*
 * Runs one level of a function-graph puzzle. The player types f(x), which may use a time variable
 * t, and starting a run feeds the function's y values to the level until it reports solved,
 * something outside the border, or a wrong order. Keyboard keys and on-screen buttons both edit
 * one shared text field. Each edit is checked with the game's JEP parser in tryToSetNewFunction,
 * and tryToMakeNewFunction copies a changed valid function into the game and calls init to rebuild
 * everything. Level, function, time, run flag and the button array all live on the panel returned
 * by getGame(), so most methods read and write that shared state. think drives the run, stopGame
 * opens the analysis panel (saving results on a win outside the editor), and analysisCheck leaves
 * it.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.MyShapeRenderer;
import com.badlogic.gdx.baby.ScreenModel;
import com.badlogic.gdx.baby.entity.ApoEntity;
import com.badlogic.gdx.baby.entity.ApoNewTextfield;
import com.badlogic.gdx.baby.entity.Polygon;
import com.badlogic.gdx.baby.level.BabyLevel;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import java.util.ArrayList;

import org.nfunk.jep.Node;

public class BabyGraphGame extends ScreenModel {

	protected GlyphLayout glyphLayout = new GlyphLayout();

	/**
	 * Black RGBA used for the "f(x)=" label and the run timer text.
	 */
	protected final float[] color = { 0, 0, 0, 1 };

	/**
	 * RGBA colour of the dashed solution preview, given as 0..255 channels scaled to 0..1.
	 */
	protected final float[] colorDashedLine = { 3 / 255f, 50 / 255f, 94 / 255f, 1 };

	/**
	 * Number of sprites kept flying on the win screen; each one that leaves the screen is replaced
	 * at once, so the count stays at this value.
	 */
	private final int MAX_SOLVED_ENTITES = 50;
	
	/**
	 * Outcome codes stored in winInteger; the analysis texts and the restart-or-advance choice in
	 * analysisCheck both branch on them.
	 */
	protected final static int WIN_WIN = 0;
	
	private final static int WIN_OUTSIDE = 1;
	
	private final static int WIN_WRONG_ORDER = 2;

	/**
	 * Created lazily by initTextField, so both the constructor and init guard against null before
	 * using it.
	 */
	protected ApoNewTextfield textField;

	protected int levelCount = 0;

	/**
	 * Label of the last on-screen button press; cleared to null at the end of mouseButtonFunction
	 * and in init.
	 */
	private String buttonFunction;

	// if a new correct function should set to the level, it should be shown on
	// the panel
	private boolean bNewFunction = false;

	// analysis run
	private boolean bAnalysis = false;

	/**
	 * Text shown under "error: " when the text field is marked wrong; tryToSetNewFunction treats
	 * any non-empty value as invalid input.
	 */
	public String errorMessage = "";

	/**
	 * Set only when parsing throws; isCorrectFunction returns its negation, so level-rule messages
	 * alone do not make the return value false.
	 */
	public boolean isFalseFunction = false;

	// is the player outside the board, then he lost
	protected int winInteger = WIN_WIN;

	/**
	 * Achievement text returned by BabyGraphAchievementsHelp on a win; an empty string hides the
	 * achievement badge.
	 */
	private String achievementLevel = "";

	// which button was pressed
	public static final String QUIT = "goToMenu";

	/**
	 * Button labels that mouseButtonFunction compares against with equals, so each must match the
	 * label the panel sends exactly.
	 */
	public static final String START = ">";

	public static final String RESET = "reset";

	public static final String STOP = "stop";

	public static final String KEY_1 = "1";

	public static final String KEY_2 = "2";

	public static final String KEY_3 = "3";

	public static final String KEY_4 = "4";

	public static final String KEY_5 = "5";

	public static final String KEY_6 = "6";

	public static final String KEY_7 = "7";

	public static final String KEY_8 = "8";

	public static final String KEY_9 = "9";

	public static final String KEY_0 = "0";

	public static final String KEY_COMMA = ",";

	public static final String KEY_SPACE = " ";

	public static final String KEY_X = "x";

	public static final String KEY_T = "t";

	public static final String KEY_LEFT = "left";

	public static final String KEY_RIGHT = "right";

	public static final String KEY_MODULO = "%";

	public static final String KEY_ABS = "|";

	public static final String KEY_PLUS = "+";

	public static final String KEY_MINUS = "-";

	public static final String KEY_MAL = "*";

	public static final String KEY_DURCH = "/";

	public static final String KEY_BRACKET_LEFT = "(";

	public static final String KEY_BRACKET_RIGHT = ")";

	public static final String KEY_PI = "pi";

	public static final String KEY_E = "e^";

	public static final String KEY_HIGH = "^";

	public static final String KEY_SIN = "sin";

	public static final String KEY_COS = "cos";

	public static final String KEY_SQRT = "sqrt";

	public static final String KEY_POS1 = "pos1";

	public static final String KEY_END = "end";

	public static final String KEY_DEL_ALL = "del all";

	public static final String LEVEL_LEFT = "lLeft";

	public static final String LEVEL_RIGHT = "lRight";

	public static final String PLAY_NEXT = "playNext";

	public static final String PLAY_RESTART = "playRestart";

	public static final String PLAY_MENU = "playMenu";

	// infos
	private String shortestSolution = "";

	/**
	 * Overall best time for the current level in game-time units; -1 means none is recorded, and
	 * only values above 0 are displayed.
	 */
	private int minTime = -1;

	// own best time for the level
	private int yourMinTime = -1;

	/**
	 * Loaded from the game's stored results in setLevel; decides the colour of the level label.
	 */
	protected boolean isSolved = false;

	private int difficulty = 0;

	// the shortest solution-function, values and polygon
	protected ArrayList<Double> solutionFunctionYValues = new ArrayList<Double>();

	private Polygon solutionPolygon = new Polygon();

	// calculates the yValues and time function
	private ArrayList<Double> timeFunctionYValues = new ArrayList<Double>();

	private Polygon timePolygon = new Polygon();

	// current mouse X and Y
	private double mouseX, mouseY;

	// user defined level yes or no? then uses another constants
	private boolean bUserLevel, bEditor;

	// is t in the function and then calculates the polygon with the yValues?
	private boolean isTVariableInFunction;

	// which time should the t variable have?
	private int timeForTVariable = 0;

	// new besttime?
	private boolean bNewBesttime;

	/**
	 * Win-screen sprites, moved in think and drawn in renderSolvedEntites only while the analysis
	 * shows a win.
	 */
	private ArrayList<ApoEntity> solvedEntites = new ArrayList<ApoEntity>();

	/**
	 * Makes sure the text field exists from construction; init repeats the null check.
	 */
	public BabyGraphGame(BabyGraphPanel game) {
		super(game);
		if (textField == null) {
			initTextField();
		}
	}

	@Override
	public void init() {
		if (textField == null) {
			initTextField();
		}
		this.timeFunctionYValues.clear();
		this.timePolygon.reset();
		// Missing or empty function counts the same as a missing level, so a level is rebuilt from
		// its string and its start function restored.
		if (this.getGame().function == null || this.getGame().function.length() <= 0 || this.getGame().level == null) {
			String levelString = BabyLevel.getLevel(difficulty, this.levelCount);
			this.getGame().level = new BabyGraphLevel(this, levelString);
			this.getGame().function = this.getGame().level.getStartLevel();
		}

		bAnalysis = false;
		bNewBesttime = false;
		this.getGame().level.init();
		this.getGame().functionYValues.clear();
		this.getGame().newFunction(true, true, true);

		calcPoly();
		setIsTVariableAndCalculate();

		solvedEntites.clear();
		buttonFunction = null;

		textField.setCurString(this.getGame().function);
		// sets the textfield and the tutorial and buttons down
		if (this.getGame().getButtons()[8].getY() != 755 - 4 * this.getGame().getButtons()[8].getHeight()) {
			// textfield and buttons
			for (int i = 8; i < 38; i++) {
				this.getGame().getButtons()[i].setY(this.getGame().getButtons()[i].getY() + 45);
			}
			// tutorial-button
			for (int i = 59; i < 62; i++) {
				this.getGame().getButtons()[i].setY(this.getGame().getButtons()[i].getY() + 45);
			}
		}
		this.getGame().getButtons()[55].setBVisible(true);
		this.getGame().getButtons()[54].setBVisible(true);

	}

	protected void initTextField() {
		textField = new ApoNewTextfield(30, 755, 345, 45, null);
	}

	/**
	 * Decides whether the function uses t and, if it does, restarts the animated preview at t = 0;
	 * otherwise it empties the preview so nothing is drawn.
	 */
	public void setIsTVariableAndCalculate() {
		isTVariableInFunction = isTVariableIn(this.getGame().function);
		if (isTVariableInFunction) {
			timeForTVariable = 0;
			calculateAndFillPolygonTime(this.getGame().function);
		} else {
			this.timeFunctionYValues.clear();
			this.timePolygon.reset();
		}
	}

	/**
	 * Any "t" that is not directly followed by "a" counts as the variable. For example, "tan(x)"
	 * returns false because its only t starts "ta", while "x*t" returns true.
	 */
	public boolean isTVariableIn(String function) {
		for (int startT = function.indexOf("t"); startT >= 0; startT = function.indexOf("t", startT + 1)) {
			if (!function.startsWith("ta", startT)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the level string from the editor list for user levels or from the difficulty table
	 * otherwise, then loads it by string.
	 */
	public void setLevel(int levelCount) {
		this.levelCount = levelCount;
		String levelString = "";
		if (bUserLevel) {
			levelString = BabyLevel.LEVELS_EDITOR[this.levelCount];
		} else {
			levelString = BabyLevel.getLevel(difficulty, levelCount);
		}
		setLevel(levelString);
	}

	/**
	 * Creates the level and restores the stored results for it (solved flag, overall best time,
	 * shortest function, own best time). Clearing the solution samples here means calcPoly leaves
	 * the preview empty when it finds nothing to show.
	 */
	public void setLevel(String levelString) {
		errorMessage = "";
		textField.setCorrectString(true);
		this.getGame().level = new BabyGraphLevel(this, levelString);
		this.getGame().function = this.getGame().level.getStartLevel();
		this.minTime = -1;
		this.shortestSolution = "";
		this.isSolved = this.getGame().isSolved(levelString);
		this.minTime = this.getGame().getBestTime(levelString, false);
		this.shortestSolution = this.getGame().getBestFunction(levelString, false);
		this.yourMinTime = this.getGame().getBestSolutionTime(levelString);

		solutionFunctionYValues.clear();

	}

	public void setbUserLevel(boolean bUserLevel) {
		this.bUserLevel = bUserLevel;
	}

	/**
	 * Entering the editor hides buttons 54 and 55; init makes them visible again, and stopGame
	 * hides them as well.
	 */
	public void setbEditor(boolean bEditor) {
		this.bEditor = bEditor;
		if (this.bEditor) {
			this.getGame().getButtons()[54].setBVisible(false);
			this.getGame().getButtons()[55].setBVisible(false);
		}
	}

	public int getMouseX() {
		return (int) mouseX;
	}

	public int getMouseY() {
		return (int) mouseY;
	}

	public ApoNewTextfield getTextField() {
		return textField;
	}

	/**
	 * calculates the polygon of the solution function for the dashed lines
	 */
	private void calcPoly() {
		if (this.getGame().level.getSolution().length() > 0) {
			if (this.yourMinTime > 0) {
				calculateAndFillPolygon(this.getGame().getSolutionForLevelstring(this.getGame().level.getLevelString(),
						this.minTime));
			} else {
				calculateAndFillPolygon(this.getGame().level.getSolution());
			}
		} else if (this.yourMinTime > 0 || this.levelCount < 29) {
			calculateAndFillPolygon(this.getGame().getSolutionForLevelstring(this.getGame().level.getLevelString(),
					this.minTime));
		}
	}

	/**
	 * Samples the given function into solutionFunctionYValues, then has the game turn those
	 * samples into the screen polygon.
	 */
	private void calculateAndFillPolygon(String solution) {
		calculateYVariablesForFunction(solution, solutionFunctionYValues);
		this.getGame().fillPolygonWithValues(solutionPolygon, solutionFunctionYValues);
	}

	/**
	 * Samples using the current timeForTVariable through the game's own sampler, so the polygon
	 * shows the function at that moment.
	 */
	private void calculateAndFillPolygonTime(String function) {
		this.getGame().calculateYVariablesForFunction(function, timeFunctionYValues, timeForTVariable, false);
		this.getGame().fillPolygonWithValues(timePolygon, timeFunctionYValues);
	}

	/**
	 * updates the running game, the jumping entities of the analysis or the
	 * time polygon
	 */
	@Override
	public void think(int delta) {
		if (this.getGame().shouldLoadUserlevels()) {
			this.getGame().loadUserlevels();
			this.getGame().setShouldLoadUserlevels(false);
		}
		double addX = 480.0 / (this.getGame().curMaxX - this.getGame().curMinX);
		textField.think(delta);
		if (!this.getGame().level.isFindTheSolution() && this.getGame().bRun) {
			this.getGame().thinkGoalAndCurValues(delta);
			// running game
			boolean bSound = this.getGame().getButtons()[69].isBSelect();
			this.getGame().level.think(delta, bSound, this.getGame().functionYValues, addX);

			// The clock moves by a fixed 10 per tick whatever delta is, so stored times count
			// ticks rather than elapsed real time.
			this.getGame().setTime(this.getGame().getTime() + 10);

			this.getGame().newFunction(true, false, false);
			// level solved
			if (this.getGame().level.isLevelSolved()) {
				stopGame(WIN_WIN);
				if (bSound) {
					AssetLoader.win.play();
				}
			} // outside
			else if (this.getGame().level.isSomethingOutsideBorder()) {
				stopGame(WIN_OUTSIDE);
				if (bSound) {
					AssetLoader.lose.play();
				}
			} else if (this.getGame().level.isWrongOrder()) {
				stopGame(WIN_WRONG_ORDER);
				if (bSound) {
					AssetLoader.lose.play();
				}
			}
		} else if (bAnalysis) {
			// analysis-run
			if (winInteger == WIN_WIN) {
				// just for the win-run
				for (int i = solvedEntites.size() - 1; i >= 0; i--) {
					solvedEntites.get(i).setX(solvedEntites.get(i).getX() + solvedEntites.get(i).getVecX());
					solvedEntites.get(i).setY(solvedEntites.get(i).getY() + solvedEntites.get(i).getVecY());
					// Each tick adds 0.01 to the downward speed as gravity and damps horizontal
					// speed by 0.9995.
					solvedEntites.get(i).setVecY(solvedEntites.get(i).getVecY() + 0.01f);
					solvedEntites.get(i).setVecX(solvedEntites.get(i).getVecX() * 0.9995f);

					// A sprite is recycled once it passes y 800, passes x 480, or lies completely
					// left of x 0.
					if (solvedEntites.get(i).getY() > 800
							|| solvedEntites.get(i).getX() > 480
							|| solvedEntites.get(i).getX() + solvedEntites.get(i).getWidth() < 0) {
						solvedEntites.remove(i);
						addEntityToSolvedEntities();
					}
				}
			}
		} else {
			this.getGame().level.isFindTheSolution();
			thinkTimePolygon(delta);
		}
	}

	/**
	 * Only advances while the text field holds a valid function. t grows by delta and wraps to 0
	 * once it exceeds 3000, so the preview loops; for example, 2990 plus a delta of 16 gives 3006,
	 * which resets to 0.
	 */
	public void thinkTimePolygon(int delta) {
		if (isTVariableInFunction) {
			if (textField.isCorrectString()) {
				calculateAndFillPolygonTime(this.getGame().function);
				timeForTVariable += delta;
				if (timeForTVariable > 3000) {
					timeForTVariable = 0;
				}
			}
		}
	}

	/**
	 * adds "(" and ")" to the textfield and moves the cursor left
	 */
	private void addBrackets() {
		// The final call sends key code 37, the same code KEY_LEFT sends, which places the cursor
		// between the two brackets just typed.
		addKeyToTextfield(40, '(');
		addKeyToTextfield(41, ')');
		addKeyToTextfield(37, '%');
	}

	/**
	 * Every inserted key re-validates the text, so the error message and start buttons always
	 * reflect the current text field contents.
	 */
	public void addKeyToTextfield(int keyCode, char keyChar) {
		textField.addCharacter(keyCode, keyChar);
		tryToSetNewFunction();
	}

	/**
	 * Steps the level index with wrap-around in both directions. For example, going back from
	 * index 0 selects the last level, and going forward from the last level selects index 0. It
	 * then loads that level and resets.
	 */
	protected void loadNextLevel(int add) {
		levelCount += add;
		errorMessage = "";
		if (bUserLevel) {
			if (levelCount < 0) {
				levelCount = BabyLevel.LEVELS_EDITOR.length - 1;
			} else if (levelCount >= BabyLevel.LEVELS_EDITOR.length) {
				levelCount = 0;
			}
		} else {
			if (levelCount < 0) {
				levelCount = BabyLevel.getMaxLevelCount(difficulty) - 1;
			} else if (levelCount >= BabyLevel.getMaxLevelCount(difficulty)) {
				levelCount = 0;
			}
		}
		setLevel(levelCount);
		reset();
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	/**
	 * Order matters: the start button is shown and the input hidden first, then the run is stopped
	 * at time 0 before init rebuilds the view for the current function.
	 */
	protected void reset() {
		changeStartStopButtons(true);
		setSelectTextFieldAndButtonVisible(false);
		this.getGame().level.init();
		this.getGame().setTime(0);
		this.getGame().bRun = false;
		init();
	}

	/**
	 * stops the game and shows the analysis for the given result
	 */
	protected void stopGame(int winInteger) {
		this.getGame().bRun = false;
		this.winInteger = winInteger;

		bAnalysis = true;
		changeStartStopButtons(false);

		this.getGame().getButtons()[39].setBVisible(false);
		this.getGame().getButtons()[55].setBVisible(false);
		this.getGame().getButtons()[54].setBVisible(false);

		this.getGame().getButtons()[57].setBVisible(true);
		this.getGame().getButtons()[58].setBVisible(true);

		if (winInteger == WIN_WIN) {
			createSolvedEntites();

			this.getGame().getButtons()[56].setBVisible(true);
			if (!bEditor) {
				saveLevel();
			}
		}

	}

	/**
	 * saves the solution and checks for new best times and achievements
	 */
	protected void saveLevel() {
		BabyGraphSolutions curSolution = new BabyGraphSolutions(this.getGame().level.getLevelString(),
				this.getGame().function, this.getGame().getTime());
		// Hands the solution to the game's store first; the comparisons below then update the
		// shown times. For example, with minTime 5230 and a run of 4800, the run becomes the new
		// overall best and the banner appears.
		this.getGame().checkAndAddSolution(curSolution, bUserLevel, false);
		boolean bBestTime = false;
		if (this.minTime < 0 || this.getGame().getTime() < this.minTime) {
			bBestTime = true;
			this.minTime = this.getGame().getTime();
		}
		bNewBesttime = bBestTime;

		if (this.yourMinTime < 0 || this.yourMinTime > this.getGame().getTime()) {
			this.yourMinTime = this.getGame().getTime();
		}

		achievementLevel = "";
		// Achievements are checked only for built-in levels, never for user levels or the editor.
		if (!bUserLevel && !bEditor) {
			String solveLevel = BabyGraphAchievementsHelp.solveLevel(this.getGame(), this.levelCount,
					this.getGame().function, false, bBestTime);
			if (solveLevel.length() > 0) {
				achievementLevel = solveLevel;
				// play the achievement sound
				if (this.getGame().getButtons()[69].isBSelect()) {
					AssetLoader.achievement.play();
				}
			}
		}

	}

	private void createSolvedEntites() {
		solvedEntites.clear();
		for (int i = 0; i < MAX_SOLVED_ENTITES; i++) {
			addEntityToSolvedEntities();
		}
	}

	/**
	 * Spawns at (240, 400) with horizontal speed in [-1, 1) and upward speed in (-3, 0].
	 * Math.random() * 4 truncated gives 0 to 3, so exactly one of the four textures is chosen,
	 * each with equal chance, and entity is never left null.
	 */
	private void addEntityToSolvedEntities() {
		float x = 240;
		float y = 400;
		float vecX = (float) (Math.random() * 2 - 1);
		float vecY = (float) (-Math.random() * 3);
		int entityInt = (int) (Math.random() * 4);
		ApoEntity entity = null;

		if (entityInt == 0) {
			entity = new ApoEntity(AssetLoader.quadOne, x, y, AssetLoader.quadOne.getRegionWidth(),
					AssetLoader.quadOne.getRegionHeight());
		} else if (entityInt == 1) {
			entity = new ApoEntity(AssetLoader.quadTwo, x, y, AssetLoader.quadTwo.getRegionWidth(),
					AssetLoader.quadTwo.getRegionHeight());
		} else if (entityInt == 2) {
			entity = new ApoEntity(AssetLoader.roundOne, x, y, AssetLoader.roundOne.getRegionWidth(),
					AssetLoader.roundOne.getRegionHeight());
		} else if (entityInt == 3) {
			entity = new ApoEntity(AssetLoader.roundTwo, x, y, AssetLoader.roundTwo.getRegionWidth(),
					AssetLoader.roundTwo.getRegionHeight());
		}
		entity.setVecX(vecX);
		entity.setVecY(vecY);

		solvedEntites.add(entity);

	}

	private void setMenuButtonsInvisible() {

		this.getGame().getButtons()[56].setBVisible(false);
		this.getGame().getButtons()[57].setBVisible(false);
		this.getGame().getButtons()[58].setBVisible(false);
	}

	/**
	 * Acts as a toggle: while running it only pauses and shows the start button, without opening
	 * the analysis. Otherwise it applies the text field, resets, and starts from time 0.
	 */
	private void startGame() {
		if (this.getGame().bRun) {
			this.getGame().bRun = false;
			changeStartStopButtons(true);
		} else {
			tryToSetNewFunction();
			reset();
			this.getGame().setTime(0);
			this.getGame().bRun = true;
			changeStartStopButtons(false);
		}
	}

	/**
	 * setting the visibility of the play and stop-button
	 */
	private void changeStartStopButtons(boolean bStartVisible) {
		this.getGame().getButtons()[5].setBVisible(bStartVisible);
		this.getGame().getButtons()[6].setBVisible(bStartVisible);
		this.getGame().getButtons()[39].setBVisible(!bStartVisible);
	}

	@Override
	public void render() {
		renderGame();
		renderLevelInformation();
		String t = BabyGraphPanel.round(this.getGame().getTime() / 1000.0, 2);

		if (bAnalysis) {
			renderAnalysis(t);
		} else if (this.getGame().bRun) {
			renderRun(t);
		}

		if (!this.getGame().bRun && !bAnalysis) {
			renderTutorial();
		}
		
	}

	protected void renderGame() {
		// Screen y is taken as 770 minus the game's middle y, and addY maps the visible y range
		// onto 770 pixels, just as addX maps the x range onto 480.
		double middleY = 770.0 - this.getGame().getMiddleY();
		double middleX = this.getGame().getMiddleX();
		double addX = 480.0 / (this.getGame().curMaxX - this.getGame().curMinX);
		double addY = 770.0 / (this.getGame().curMaxY - this.getGame().curMinY);
		this.getGame().renderBackground(middleY, middleX, addX, addY);
		this.getGame().renderPolygon();

		renderTimePolygon();
		renderSolutionPolygon();

		// The white band from 770 to 800 is painted after the curves, so no graph shows behind the
		// "f(x)=" label and the text field drawn next; the level itself is drawn last, on top.
		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		this.getGame().getRenderer().setColor(1, 1, 1, 1);
		this.getGame().getRenderer().rect(0, 770, 480, 30);
		this.getGame().getRenderer().end();

		renderYStart();
		renderTextfield();

		this.getGame().level.render(this.getGame(), middleX, middleY, addX, addY, mouseX, mouseY);
	}

	private void renderTimePolygon() {
		// Shown only while idle and before the clock has moved, the same condition the solution
		// preview uses.
		if (!this.getGame().bRun && !bAnalysis && timeFunctionYValues.size() > 0 && this.getGame().getTime() == 0) {
			Gdx.gl20.glLineWidth(3);
			this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
			this.getGame().getRenderer().setColor(1, 0.5f, 0.5f, 1);
			this.getGame().getRenderer().polyline(timePolygon.getPolygon());
			this.getGame().getRenderer().end();
			Gdx.gl20.glLineWidth(1);
		}
	}

	private void renderSolutionPolygon() {
		if (!this.getGame().bRun && !bAnalysis && solutionFunctionYValues.size() > 0 && this.getGame().getTime() == 0) {
			drawDashedLine(colorDashedLine, this.getGame().getRenderer(), solutionPolygon, 15);
		}
	}

	/**
	 * Alternates drawn and skipped pieces of length width along the polyline, measuring length as
	 * |dx| + |dy|. Segments lying fully above 0 or below 800 are skipped and add nothing to the
	 * length. For example, with width 15, myWidth 10 and a segment of 20, the piece switches at
	 * (15 - 10) / 15 * 15 / 20 = 0.25 of the segment, i.e. after 5 units. It then emits whole
	 * dashes while more than 15 units remain.
	 */
	private void drawDashedLine(float[] color, MyShapeRenderer renderer, Polygon polygon, float width) {
		Gdx.gl20.glLineWidth(3);
		renderer.begin(ShapeRenderer.ShapeType.Line);

		renderer.setColor(color[0], color[1], color[2], 1);
		boolean bDraw = true;
		double myWidth = 0;
		for (int i = 0; i < polygon.getxValues().size() - 1; i++) {
			float curX = polygon.getxValues().get(i);
			float nextX = polygon.getxValues().get(i + 1);

			float curY = polygon.getyValues().get(i);
			float nextY = polygon.getyValues().get(i + 1);

			// skip segments completely above or below the screen
			if ((curY < 0 && nextY < 0) || (curY > 800 && nextY > 800)) {

			} else {
				double curWidth = Math.abs(nextX - curX) + Math.abs(curY - nextY);
				// The segment fits inside the current dash or gap, so its length is just added,
				// and it is drawn only during a dash.
				if (myWidth + curWidth < width) {
					myWidth += curWidth;
					if (bDraw) {
						renderer.line(curX, curY, nextX, nextY);
					}
				} else {
					double orgCurWidth = curWidth;
					double currentCurWidth = orgCurWidth;
					float myNextX = nextX;
					float myNextY = nextY;
					double myPercentage = (width - myWidth) / width;
					double percentage = width * myPercentage / orgCurWidth;
					if (percentage > 1) {
						percentage = 1;
					}
					myNextX = (float) (percentage * Math.abs(myNextX - curX) + curX);
					myNextY = (float) (percentage * (myNextY - curY) + curY);
					if (bDraw) {
						renderer.line(curX, curY, myNextX, myNextY);
					}

					currentCurWidth -= width - myWidth;
					myWidth = 0;
					bDraw = !bDraw;

					double curPercentage = percentage;
					percentage = width / orgCurWidth;
					// Each pass advances one full dash length along the same segment, flipping
					// between drawing and skipping.
					while (currentCurWidth > width) {
						float oldX = myNextX, oldY = myNextY;
						currentCurWidth -= width;
						curPercentage += percentage;
						myNextX = (float) (curPercentage * Math.abs(nextX - curX) + curX);
						myNextY = (float) (curPercentage * (nextY - curY) + curY);
						if (bDraw) {
							renderer.line(oldX, oldY, myNextX, myNextY);
						}
						bDraw = !bDraw;
						myWidth = 0;
					}
				}
			}
		}

		renderer.end();
		Gdx.gl20.glLineWidth(1);
	}

	private void renderTextfield() {
		textField.render(this.getGame());

		if (!textField.isCorrectString()) {
			String s = "error: " + errorMessage;
			glyphLayout.setText(GameScreen.font15, s);
			float w = glyphLayout.width;
			// When the field is focused, the error box sits 25 above button 8, which moves with
			// the input keys; otherwise it is fixed at 715. The box is centred on x 240 and is 10
			// wider than the text.
			int y = (int) (this.getGame().getButtons()[8].getY() - 25);
			if (!textField.isBSelect()) {
				y = 715;
			}
			this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
			this.getGame().getRenderer().setColor(1, 1, 1, 1);
			this.getGame().getRenderer().roundedRect(240 - w / 2 - 5, y, w + 10, 20, 5);
			this.getGame().getRenderer().end();
			this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
			this.getGame().getRenderer().setColor(0, 0, 0, 1);
			this.getGame().getRenderer().roundedRectLine(240 - w / 2 - 5, y, w + 10, 20, 5);
			this.getGame().getRenderer().end();
			this.getGame().drawString(s, 240 - w / 2, y + 4, BabyGraphConstants.COLOR_BLACK, 1, GameScreen.font15,
					false);
		}
	}

	/**
	 * Only for built-in easy levels that have tutorial text. The first pass groups consecutive
	 * non-empty lines, separated by empty strings, and draws one backing box per group as wide as
	 * its widest line. The second pass draws each line centred at x 240, 30 pixels apart.
	 */
	protected void renderTutorial() {
		if (difficulty == 0 && levelCount < BabyGraphConstants.TUTORIAL_EASY.length && !bEditor
				&& !bUserLevel) {
			boolean bStart = false;
			int minY = 75;
			float maxW = -1;
			for (int i = 0; i < BabyGraphConstants.TUTORIAL_EASY[levelCount].length; i++) {
				String s = BabyGraphConstants.TUTORIAL_EASY[levelCount][i];
				if (!bStart) {
					if (s.length() > 0) {
						bStart = true;
						// A group's box starts 53 + 30 * i for its first line. For example, the
						// lines "", "a", "b", "" give a box starting at 83, closed at i = 3 with
						// height 53 + 90 - 83 = 60, which covers two rows.
						minY = 53 + i * 30;
						glyphLayout.setText(GameScreen.fontSmall, s);

						maxW = glyphLayout.width;
						if (i == BabyGraphConstants.TUTORIAL_EASY[levelCount].length - 1) {
							bStart = drawTutorialRect(minY, maxW, i);
						}
					}
				} else {
					glyphLayout.setText(GameScreen.fontSmall, s);
					float curW = glyphLayout.width;
					if (maxW < curW) {
						maxW = curW;
					}
					if (s.length() == 0 || i == BabyGraphConstants.TUTORIAL_EASY[levelCount].length - 1) {
						bStart = drawTutorialRect(minY, maxW, i);
					}
				}
			}

			for (int i = 0; i < BabyGraphConstants.TUTORIAL_EASY[levelCount].length; i++) {
				String s = BabyGraphConstants.TUTORIAL_EASY[levelCount][i];
				int x = 240;
				int y = 75 + i * 30;
				if (s.length() > 0) {
					this.getGame().drawString(s, x, y - 15, BabyGraphConstants.COLOR_BLACK, 1, GameScreen.fontSmall,
							true);
				}
			}
		}
	}

	/**
	 * Closes a group's box at row i: it ends at i's row top, or one row further when i is the last
	 * line so that line is covered. It always returns false, which lets the caller start the next
	 * group.
	 */
	private boolean drawTutorialRect(int minY, float maxW, int i) {
		boolean bStart = false;
		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		this.getGame().getRenderer().setColor(1, 1, 1, 200f / 255);
		int height = 53 + (i + 0) * 30 - minY;
		if (i == BabyGraphConstants.TUTORIAL_EASY[levelCount].length - 1) {
			height = 53 + (i + 1) * 30 - minY;
		}
		this.getGame().getRenderer().rect(240 - maxW / 2 - 5, minY, maxW + 10, height);

		this.getGame().getRenderer().end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
		this.getGame().getRenderer().setColor(0, 0, 0, 1);
		this.getGame().getRenderer().rect(240 - maxW / 2 - 5, minY, maxW + 10, height);
		this.getGame().getRenderer().end();
		return bStart;
	}

	/**
	 * Each label is drawn twice, white offset by one pixel behind the coloured text as a shadow.
	 * Times are right-aligned at x 475 and shown in seconds with two decimals, only when greater
	 * than 0.
	 */
	private void renderLevelInformation() {
		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		this.getGame().getRenderer().setColor(1, 1, 1, 128f / 255);
		this.getGame().getRenderer().rect(0, 0, 480, 50);

		this.getGame().getRenderer().end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
		this.getGame().getRenderer().setColor(0, 0, 0, 1);
		this.getGame().getRenderer().rect(0, 0, 480, 50);
		this.getGame().getRenderer().end();

		String s = "level " + (levelCount + 1);
		if (bEditor) {
			s = "Editor";
		} else if (bUserLevel) {
			// User levels show their position out of the editor level count, for example "level
			// 3/12".
			s = "level " + (levelCount + 1) + "/" + BabyLevel.LEVELS_EDITOR.length;
		}

		if (isSolved) {
			this.getGame().drawString(s, 241, 6, BabyGraphConstants.COLOR_WHITE, 1, GameScreen.fontSmall, true);
			this.getGame().drawString(s, 240, 5, BabyGraphConstants.COLOR_SOLUTION_TEXT, 1, GameScreen.fontSmall, true);
		} else {
			this.getGame().drawString(s, 241, 6, BabyGraphConstants.COLOR_WHITE, 1, GameScreen.fontSmall, true);
			this.getGame().drawString(s, 240, 5, BabyGraphConstants.COLOR_BLACK, 1, GameScreen.fontSmall, true);
		}

		if (shortestSolution.length() > 0) {
			// shortest solution
			s = "shortest: " + shortestSolution.length() + " chars";
			this.getGame().drawString(s, 6, 6, BabyGraphConstants.COLOR_WHITE, 1, GameScreen.fontVerySmall, false);
			this.getGame().drawString(s, 5, 5, BabyGraphConstants.COLOR_BLACK, 1, GameScreen.fontVerySmall, false);
		}
		if (minTime > 0) {
			// overall best time
			s = "best time: " + BabyGraphPanel.round(minTime / 1000.0, 2) + " s";
			glyphLayout.setText(GameScreen.fontVerySmall, s);
			this.getGame().drawString(s, 476 - glyphLayout.width, 6, BabyGraphConstants.COLOR_WHITE, 1,
					GameScreen.fontVerySmall, false);
			this.getGame().drawString(s, 475 - glyphLayout.width, 5, BabyGraphConstants.COLOR_BLACK, 1,
					GameScreen.fontVerySmall, false);
		}
		if (yourMinTime > 0) {
			// your best time
			s = "your best time: " + BabyGraphPanel.round(yourMinTime / 1000.0, 2) + " s";
			glyphLayout.setText(GameScreen.fontVerySmall, s);
			this.getGame().drawString(s, 476 - glyphLayout.width, 26, BabyGraphConstants.COLOR_WHITE, 1,
					GameScreen.fontVerySmall, false);
			this.getGame().drawString(s, 475 - glyphLayout.width, 25, BabyGraphConstants.COLOR_BLACK, 1,
					GameScreen.fontVerySmall, false);
		}

	}

	private void renderYStart() {
		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		this.getGame().getRenderer().setColor(1, 1, 1, 1);
		this.getGame().getRenderer().rect(0, 755, 30, 45);
		this.getGame().getRenderer().end();

		String s = "f(x)=";
		glyphLayout.setText(GameScreen.fontVerySmall, s);
		this.getGame().drawString(s, 0, 783 - glyphLayout.height, color, 1, GameScreen.fontVerySmall, false);

	}

	/**
	 * Box width steps with the text width: up to 70 gives 80, above 70 gives 90, above 80 gives
	 * 100, above 90 gives 110. For example, a text width of 85 gives a box of 100, centred on x
	 * 240.
	 */
	private void renderRun(String t) {
		String s = "time: " + t;
		glyphLayout.setText(GameScreen.font15, s);
		float w = glyphLayout.width;
		int width = 80;
		if (w > 70) {
			width = 90;
			if (w > 80) {
				width = 100;
				if (w > 90) {
					width = 110;
				}
			}
		}
		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		this.getGame().getRenderer().setColor(1, 1, 1, 0.5f);
		this.getGame().getRenderer().rect(240 - width / 2, 720, width, 30);

		this.getGame().getRenderer().end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
		this.getGame().getRenderer().setColor(0, 0, 0, 1);
		this.getGame().getRenderer().rect(240 - width / 2, 720, width, 30);
		this.getGame().getRenderer().end();

		this.getGame().drawString(s, 240 - width / 2 + 5, 740 - glyphLayout.height, color, 1, GameScreen.font15, false);

	}

	private void renderAnalysis(String t) {

		// Sprites are drawn before the panel, so they fly behind the semi-transparent box.
		if (winInteger == WIN_WIN) {
			renderSolvedEntites();
		}

		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		this.getGame().getRenderer().setColor(1, 1, 1, 220f / 255);
		this.getGame().getRenderer().rect(90, 300, 300, 200);
		this.getGame().getRenderer().end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
		this.getGame().getRenderer().setColor(0, 0, 0, 1);
		this.getGame().getRenderer().rect(90, 300, 300, 200);
		this.getGame().getRenderer().end();

		renderAnalysisString(t);

		if (achievementLevel.length() > 0) {
			this.getGame().spriteBatch.begin();
			this.getGame().spriteBatch.enableBlending();
			this.getGame().spriteBatch.draw(AssetLoader.achievement_unlocked, 240
					- AssetLoader.achievement_unlocked.getRegionWidth() / 2, 190);

			this.getGame().spriteBatch.end();

			this.getGame().drawString(achievementLevel, 260, 218, BabyGraphConstants.COLOR_BLACK, 1, GameScreen.fontVerySmall, true);
		}

		if (bNewBesttime) {
			this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
			this.getGame().getRenderer().setColor(1, 1, 1, 1);
			this.getGame().getRenderer().rect(165, 550, 150, 40);
			this.getGame().getRenderer().end();
			this.getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
			this.getGame().getRenderer().setColor(0, 0, 0, 1);
			this.getGame().getRenderer().rect(165, 550, 150, 40);
			this.getGame().getRenderer().end();

			String s = BabyGraphConstants.BESTTIME;
			this.getGame()
					.drawString(s, 240, 560, BabyGraphConstants.COLOR_BLACK, 1, GameScreen.FONT_STATISTICS, true);
		}
	}

	/**
	 * rendering the correct string for the game
	 */
	protected void renderAnalysisString(String t) {

		// draws the title
		int add = 0;
		if (winInteger != WIN_WIN) {
			add = 2;
		}
		String s = BabyGraphConstants.TEXT_INFORMATION[add];
		glyphLayout.setText(GameScreen.FONT_STATISTICS, s);
		this.getGame().drawString(s, 240, 325 - glyphLayout.height, BabyGraphConstants.COLOR_BLACK, 1,
				GameScreen.FONT_STATISTICS, true);

		String[] drawInformation = BabyGraphConstants.TEXT_LOST_BORDER;
		if (winInteger == WIN_WIN) {
			drawInformation = BabyGraphConstants.TEXT_WIN;
		} else if (winInteger == WIN_WRONG_ORDER) {
			drawInformation = BabyGraphConstants.TEXT_LOST_ORDER;
		}

		for (int i = 0; i < drawInformation.length; i++) {
			s = drawInformation[i].replace("!t!", String.valueOf(t))
					.replace("!c!", String.valueOf(this.getGame().function.length()));
			this.getGame().drawString(s, 240, 370+i*25 - glyphLayout.height, BabyGraphConstants.COLOR_BLACK, 1,
					GameScreen.FONT_STATISTICS, true);
		}
	}

	private void renderSolvedEntites() {
		this.getGame().spriteBatch.begin();
		this.getGame().spriteBatch.enableBlending();
		for (int i = solvedEntites.size() - 1; i >= 0; i--) {
			this.getGame().spriteBatch.draw(solvedEntites.get(i).getIBackground(), solvedEntites.get(i).getX(),
					solvedEntites.get(i).getY());
		}
		this.getGame().spriteBatch.end();
	}

	/**
	 * Makes the text field's contents the game's function and rebuilds the whole view through
	 * init.
	 */
	protected void checkNewFunction() {
		this.getGame().function = textField.getCurString();
		init();
	}

	@Override
	public void keyPressed(int keyCode, char keyCharacter) {
	}

	/**
	 * when a key-character was pressed
	 * 
	 * @param keyCode
	 *            else keyChar to compare
	 * @param keyChar
	 */
	@Override
	public void keyButtonReleased(int keyCode, char keyChar) {
		if (keyCode == 27 || keyCode == Keys.BACK) {
			if (this.getGame().getButtons()[69].isBSelect()) {
				AssetLoader.click.play();
			}
			quitToLevelChooser();
		}

		if (!bAnalysis) {
			if (keyCode > 0) {
				textField.addCharacter(keyCode, keyChar);
			}
			// Enter with valid text first only leaves the text field; a second Enter, with the
			// field unfocused, starts or pauses the run.
			if (keyCode == 13 && textField.isCorrectString()) {
				if (textField.isBSelect()) {
					textField.setBSelect(false);
				} else {
					startGame();
				}
			} else if (keyChar == 'r' && !textField.isBSelect()) {
				reset();
			}
			// While the field is focused, every key re-validates and applies a changed valid
			// function at once.
			if (textField.isBSelect()) {
				tryToSetNewFunction();
				tryToMakeNewFunction();
			}
		}
	}

	protected void tryToMakeNewFunction() {
		if (bNewFunction) {
			checkNewFunction();
			bNewFunction = false;
		}
	}

	/**
	 * Stops any progress (level reset, time 0) and compares text field and function with spaces
	 * removed, so "x + 1" and "x+1" count as the same function. A changed valid function only sets
	 * bNewFunction; an unchanged one is still checked to refresh errorMessage. Start buttons show
	 * only when no error message remains.
	 */
	private void tryToSetNewFunction() {
		bNewFunction = false;
		this.getGame().level.init();
		this.getGame().setTime(0);

		String currentFunction = this.getGame().function.replace(" ", "");
		String currentTextField = textField.getCurString().replace(" ", "");

		if (!currentFunction.equals(currentTextField)) {
			if (isCorrectFunction(currentTextField)) {
				bNewFunction = true;
			}
		} else {
			isCorrectFunction(currentTextField);
		}
		if (errorMessage.length() > 0) {
			setCorrectString(false);
		} else {
			setCorrectString(true);
		}
	}

	/**
	 * Buttons 5 and 6 are the same start buttons changeStartStopButtons controls, so invalid text
	 * also blocks starting a run.
	 */
	private void setCorrectString(boolean bCorrectString) {
		textField.setCorrectString(bCorrectString);
		this.getGame().getButtons()[5].setBVisible(bCorrectString);
		this.getGame().getButtons()[6].setBVisible(bCorrectString);
	}

	/**
	 * check function, is a valid function?
	 * 
	 * @param currentTextField
	 */
	private boolean isCorrectFunction(String currentTextField) {
		errorMessage = "";
		if (currentTextField.length() == 0) {
			errorMessage = "function cant be empty";
			return false;
		}
		isFalseFunction = false;
		Node parse = null;

		try {
			this.getGame().jep.addVariable("x", 0);
			this.getGame().jep.addVariable("t", 0);
			this.getGame().jep.setImplicitMul(true);
			parse = this.getGame().jep.parse(currentTextField);
		} catch (Exception ex) {
			isFalseFunction = true;
			errorMessage = ex.getMessage();
			// Keeps only the part of the parser message before its position details.
			if (errorMessage.indexOf("at line") >= 0) {
				errorMessage = errorMessage.substring(0, errorMessage.indexOf("at line"));
			}
		}
		double y = 0;
		double t = 0;
		try {

			for (int i = -1050; i <= 1050; i += 10) {
				double x = i / 10.0;
				this.getGame().jep.addVariable("x", x);
				// A parse failure leaves parse null and sets errorMessage; the sampling loop still
				// runs with y at 0, and the method returns false.
				this.getGame().jep.addVariable("t", t);
				if (parse != null) {
					y = (Double) this.getGame().jep.evaluate(parse);
				}
				String message = this.getGame().level.isThatYOkForTheEntities((int) x, y);
				if (message.length() > 0) {
					this.errorMessage = message;
				}
			}
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
			if (errorMessage == null) {
				errorMessage = "error";
			} else {
				if (errorMessage.indexOf("at line") >= 0) {
					errorMessage = errorMessage.substring(0, errorMessage.indexOf("at line"));
				} else {
					if (errorMessage.indexOf("Pleas") >= 0) {
						errorMessage = errorMessage
								.substring(0, errorMessage.indexOf("Pleas"));

					}
				}
			}
			return false;
		}
		return !isFalseFunction;

	}

	/**
	 * Samples 2101 points, x from -105.0 to 105.0 in steps of 0.1, with t fixed at 0. Each y is
	 * clamped to [-1000, 1000], and a failed evaluation gives -1000, so the list always has 2101
	 * entries after a successful parse. The list is cleared first, so empty input or a parse
	 * failure leaves it empty and returns false.
	 */
	private boolean calculateYVariablesForFunction(String currentTextField, ArrayList<Double> functionYValues) {
		functionYValues.clear();
		if (currentTextField.length() == 0)
			return false;
		Node parse = null;
		double y = 0;
		double t = 0;
		try {
			this.getGame().jep.addVariable("x", 0);
			this.getGame().jep.addVariable("t", 0);
			this.getGame().jep.setImplicitMul(true);
			parse = this.getGame().jep.parse(currentTextField);
			for (int i = -1050; i <= 1050; i++) {
				double x = i / 10.0;
				try {
					this.getGame().jep.addVariable("x", x);
					this.getGame().jep.addVariable("t", t);
					if (parse != null) {
						y = (Double) this.getGame().jep.evaluate(parse);
					}
				} catch (Exception ex) {
					y = -1000;
				}
				if (y < -1000) {
					y = -1000;
				} else if (y > 1000) {
					y = 1000;
				}
				functionYValues.add(y);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}

	}

	/**
	 * tests if the textfield is pressed
	 */
	@Override
	public boolean mousePressed(int x, int y, boolean bRight) {
		textField.mousePressed(x, y);
		return false;
	}

	/**
	 * when the mouse button is released, changes the textfield focus and the
	 * visibility of the input buttons
	 */
	@Override
	public void mouseButtonReleased(int x, int y, boolean bRight) {
		if (!bAnalysis) {
			boolean bOldTextFieldRelease = textField.isBSelect();
			boolean bTextFieldRelease = textField.mouseReleased(x, y);
			if (this.getGame().bRun) {
				setSelectTextFieldAndButtonVisible(false);
			} else if (bTextFieldRelease) {
				setSelectTextFieldAndButtonVisible(true);
			} else if (bOldTextFieldRelease) {
				setSelectTextFieldAndButtonVisible(false);
			}
		}
	}

	/**
	 * leaves the analysis: after a win goes on with the next level or the
	 * editor, otherwise resets the level
	 */
	private void analysisCheck() {
		bAnalysis = false;
		setMenuButtonsInvisible();
		if (winInteger == WIN_WIN) {
			// in the editor the solution is handed back to the editor
			if (bEditor) {
				BabyGraphSolutions curSolution = new BabyGraphSolutions(this.getGame().level.getLevelString(),
						this.getGame().function, this.getGame().getTime());
				this.getGame().setEditor(curSolution);
			} else {
				loadNextLevel(1);
			}
		} else {
			reset();
		}

	}

	/**
	 * Focus and the visibility of the input buttons (8 to 37 and 59 to 61) always change together.
	 */
	protected void setSelectTextFieldAndButtonVisible(boolean bSelect) {
		textField.setBSelect(bSelect);
		for (int i = 8; i < 38; i++) {
			this.getGame().getButtons()[i].setBVisible(bSelect);
		}
		for (int i = 59; i < 62; i++) {
			this.getGame().getButtons()[i].setBVisible(bSelect);
		}
	}

	@Override
	public boolean mouseDragged(int x, int y, boolean bRight) {
		textField.mouseDragged(x, y);
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		// Text field hover is tracked only while idle; the stored position is handed to
		// level.render each frame.
		if (!this.getGame().bRun && !bAnalysis) {
			textField.getMove(x, y);
		}
		this.mouseX = x;
		this.mouseY = y;
		return false;
	}

	/**
	 * when a mouse-button-function was pressed, like start, stop, del etc. or
	 * when insert a function via the mouse
	 * 
	 * @param function
	 *            the function of the mousebutton-press
	 */
	@Override
	public void mouseButtonFunction(String function) {
		this.buttonFunction = function;
		if (buttonFunction != null) {
			if (buttonFunction.equals(START)) {
				textField.setBSelect(false);
				startGame();
			} else if (buttonFunction.equals(STOP)) {
				startGame();
			} else if (buttonFunction.equals(QUIT)) {
				quitToLevelChooser();
			} else if (buttonFunction.equals(RESET)) {
				reset();
			} else if (buttonFunction.equals(KEY_0)) {
				addKeyToTextfield(48, '0');
			} else if (buttonFunction.equals(KEY_1)) {
				addKeyToTextfield(49, '1');
			} else if (buttonFunction.equals(KEY_2)) {
				addKeyToTextfield(50, '2');
			} else if (buttonFunction.equals(KEY_3)) {
				addKeyToTextfield(51, '3');
			} else if (buttonFunction.equals(KEY_4)) {
				addKeyToTextfield(52, '4');
			} else if (buttonFunction.equals(KEY_5)) {
				addKeyToTextfield(53, '5');
			} else if (buttonFunction.equals(KEY_6)) {
				addKeyToTextfield(54, '6');
			} else if (buttonFunction.equals(KEY_7)) {
				addKeyToTextfield(55, '7');
			} else if (buttonFunction.equals(KEY_8)) {
				addKeyToTextfield(56, '8');
			} else if (buttonFunction.equals(KEY_9)) {
				addKeyToTextfield(57, '9');
			} else if (buttonFunction.equals(KEY_COMMA)) {
				addKeyToTextfield(46, '.');
			} else if (buttonFunction.equals(KEY_SPACE)) {
				addKeyToTextfield(8, (char) 8);
			} else if (buttonFunction.equals(KEY_PLUS)) {
				addKeyToTextfield(43, '+');
			} else if (buttonFunction.equals(KEY_MINUS)) {
				addKeyToTextfield(45, '-');
			} else if (buttonFunction.equals(KEY_MAL)) {
				addKeyToTextfield(42, '*');
			} else if (buttonFunction.equals(KEY_DURCH)) {
				addKeyToTextfield(47, '/');
			} else if (buttonFunction.equals(KEY_MODULO)) {
				addKeyToTextfield(15, '%');
			} else if (buttonFunction.equals(KEY_ABS)) {
				addKeyToTextfield(65, 'a');
				addKeyToTextfield(66, 'b');
				addKeyToTextfield(83, 's');
				addBrackets();
			} else if (buttonFunction.equals(KEY_X)) {
				addKeyToTextfield(88, 'x');
			} else if (buttonFunction.equals(KEY_T)) {
				addKeyToTextfield(84, 't');
			} else if (buttonFunction.equals(KEY_LEFT)) {
				addKeyToTextfield(37, '%');
			} else if (buttonFunction.equals(KEY_RIGHT)) {
				addKeyToTextfield(39, '\'');
			} else if (buttonFunction.equals(KEY_BRACKET_LEFT)) {
				addBrackets();
			} else if (buttonFunction.equals(KEY_BRACKET_RIGHT)) {
				addKeyToTextfield(41, ')');
			} else if (buttonFunction.equals(KEY_HIGH)) {
				addKeyToTextfield(94, '^');
			} else if (buttonFunction.equals(KEY_POS1)) {
				addKeyToTextfield(3, ' ');
			} else if (buttonFunction.equals(KEY_END)) {
				addKeyToTextfield(132, ' ');
			} else if (buttonFunction.equals(KEY_DEL_ALL)) {
				addKeyToTextfield(2, ' ');
			} else if (buttonFunction.equals(KEY_PI)) {
				addKeyToTextfield(80, 'p');
				addKeyToTextfield(73, 'i');
			} else if (buttonFunction.equals(KEY_SIN)) {
				addKeyToTextfield(83, 's');
				addKeyToTextfield(73, 'i');
				addKeyToTextfield(78, 'n');
				addBrackets();
			} else if (buttonFunction.equals(KEY_COS)) {
				addKeyToTextfield(67, 'c');
				addKeyToTextfield(79, 'o');
				addKeyToTextfield(83, 's');
				addBrackets();
			} else if (buttonFunction.equals(KEY_SQRT)) {
				addKeyToTextfield(115, 's');
				addKeyToTextfield(113, 'q');
				addKeyToTextfield(114, 'r');
				addKeyToTextfield(116, 't');
				addBrackets();
			} else if (buttonFunction.equals(KEY_E)) {
				addKeyToTextfield(69, 'e');
				addKeyToTextfield(94, '^');
				addBrackets();
			} else if (buttonFunction.equals(LEVEL_LEFT)) {
				loadNextLevel(-1);
			} else if (buttonFunction.equals(LEVEL_RIGHT)) {
				loadNextLevel(1);
			} else if (buttonFunction.equals(PLAY_MENU)) {
				quitToLevelChooser();
			} else if (buttonFunction.equals(PLAY_RESTART)) {
				// Forcing a loss code makes analysisCheck reset and replay the level even after a
				// win, instead of advancing.
				winInteger = WIN_OUTSIDE;
				analysisCheck();
			} else if (buttonFunction.equals(PLAY_NEXT)) {
				analysisCheck();
			}
			buttonFunction = null;
		}
		tryToMakeNewFunction();
	}

	protected void quitToLevelChooser() {
		// Goes through stopGame so the run ends and nothing is saved, then switches to the editor
		// (passing null), the user-level chooser, or the chooser for the current difficulty.
		stopGame(WIN_OUTSIDE);
		if (bEditor) {
			this.getGame().setEditor(null);
		} else {
			if (bUserLevel) {
				this.getGame().setLevelchooserUserlevels();
			} else {
				this.getGame().setLevelchooser(difficulty);
			}
		}
	}
}
