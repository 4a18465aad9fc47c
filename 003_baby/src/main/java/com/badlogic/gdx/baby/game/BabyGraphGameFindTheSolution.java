/*
 * Runs the find-the-solution variant of the graph game, taking its levels from
 * BabyLevel.LEVELS_FINDTHESOLUTION. A level counts as solved once every y-value of the stored
 * solution is matched by the player's function within 0.01. After each new function is checked, a
 * solved level hides the input, stops the game and may play the win sound; leaving goes to the
 * find-the-solution level chooser.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.entity.ApoNewTextfield;
import com.badlogic.gdx.baby.level.BabyLevel;

public class BabyGraphGameFindTheSolution extends BabyGraphGame{

	public BabyGraphGameFindTheSolution(BabyGraphPanel game) {
		super(game);
		// The field is built here only when the superclass has left it null.
		if(textField == null)initTextField();
	}
	
	@Override
	public void init() {
		super.init();
		// Runs after super.init so that buttons 5 and 6 stay hidden whatever the base init set.
		getGame().getButtons()[5].setBVisible(false);
		getGame().getButtons()[6].setBVisible(false);
	}
	
	@Override
	protected void initTextField() {
		textField = new ApoNewTextfield(30, 755, 450, 45, null);
	}

	@Override
	public void setLevel(int levelCount) {
		this.levelCount = levelCount;
		// levelCount must be a valid index into the level array; loadNextLevel keeps it in range
		// before calling this.
		String levelString = BabyLevel.LEVELS_FINDTHESOLUTION[this.levelCount];
		setLevel(levelString);
		System.out.println(isSolved);
	}
	
	@Override
	protected void loadNextLevel(int add) {
		levelCount = levelCount + add;
		errorMessage = "";
		// Out-of-range counts snap to the other end: with 10 levels, 9 plus 1 gives 0, and 0 minus
		// 1 gives 9.
		if (levelCount < 0) {
			levelCount = BabyLevel.LEVELS_FINDTHESOLUTION.length - 1;
		} else if (levelCount >= BabyLevel.LEVELS_FINDTHESOLUTION.length) {
			levelCount = 0;
		}
		setLevel(levelCount);
		reset();
	}
	
	@Override
	protected void checkNewFunction() {
		super.checkNewFunction();
		if (isLevelSolved()) {
			setSelectTextFieldAndButtonVisible(false);
			stopGame(0);
			if(getGame().getButtons()[69].isBSelect())AssetLoader.win.play();
		} 
		
	}

	@Override
	protected void saveLevel() {
		BabyGraphSolutions curSolution = new BabyGraphSolutions(getGame().level.getLevelString(), getGame().function,
				getGame().getTime());
		getGame().checkAndAddSolution(curSolution, false,true);
	}

	protected boolean isLevelSolved() {
		for (int i = 0; i < solutionFunctionYValues.size(); i++) {
			// Compares index by index, so functionYValues needs at least as many entries as the
			// solution list; 1.005 against 1.0 passes, 1.02 fails, and an empty solution list
			// counts as solved.
			if (Math.abs(solutionFunctionYValues.get(i).doubleValue() - getGame().functionYValues.get(i).doubleValue()) > 0.01) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void quitToLevelChooser() {
		getGame().setLevelchooserFindTheSolutions();
	}
	
	@Override
	protected void renderTutorial() {}
	
	@Override
	protected void renderAnalysisString(String t) {
		String s = BabyGraphConstants.TEXT_INFORMATION[0];
		glyphLayout.setText(GameScreen.FONT_STATISTICS, s);
		// The height measured here for the first line also offsets every win line below, because
		// glyphLayout is not measured again.
		getGame().drawString(s, 240, 325 - glyphLayout.height, BabyGraphConstants.COLOR_BLACK, 1, GameScreen.FONT_STATISTICS, true);
	 
		String[] drawInformation = BabyGraphConstants.TEXT_WIN_FIND;
		for (int i = 0; i < drawInformation.length; i++) {
			 s = drawInformation[i];
			 getGame().drawString(s, 240, 370+i*25 - glyphLayout.height, BabyGraphConstants.COLOR_BLACK, 1,GameScreen.FONT_STATISTICS, true);
		}

	}

}
