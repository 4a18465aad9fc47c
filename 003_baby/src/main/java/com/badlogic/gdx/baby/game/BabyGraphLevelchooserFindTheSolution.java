/*
 * Level chooser for the find-the-solution levels that pages through
 * BabyLevel.LEVELS_FINDTHESOLUTION, up to 77 at a time, instead of switching by difficulty. curMin
 * holds the absolute index of the first level on the current page. The left and right commands
 * move curMin by 77, refresh the buttons and show or hide global buttons 70 and 71. A click opens
 * setFindTheSolution with the absolute level index, and quitting returns to the menu.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.entity.ApoButton;
import com.badlogic.gdx.baby.level.BabyLevel;

public class BabyGraphLevelchooserFindTheSolution extends BabyGraphLevelchooser {

	public BabyGraphLevelchooserFindTheSolution(BabyGraphPanel panel) {
		super(panel);
	}
	
	public final static String LEVELCHOOSER_LEFT = "left";
	public final static String LEVELCHOOSER_RIGHT = "right";
	
	private final int MAX = 77;
	
	private int curMin = 0;
	private int curMax = MAX;
	
	@Override
	protected void createLevelEntity() {
		int max = BabyLevel.LEVELS_FINDTHESOLUTION.length;
		if (max > MAX) {
			max = MAX;
		}
		
		curMax = max;
		
		levelEntity = new ApoButton[max];
		int x = 52;
		int y = 110;
		int width = 45;
		for (int i = 0; i < levelEntity.length; i++) {
			levelEntity[i] = new ApoButton(x, y, width, width, "", "");
			levelEntity[i].setBVisible(false);
			
			if (i == 6) {
				x = 52;
				y += 100;
			} else if (i == 10) {
				x = 52;
				y += 100;
			} else if (i == 13) {
				x = 52;
				y += 100;
			} else {
				x += 55;
				// Past index 13 a row ends whenever i - 13 is a multiple of 7, so indices 14 to 20
				// fill the row at y 410 and index 21 starts at y 465.
				if ((i - 13) % 7 == 0) {
					y += 55;
					x = 52;
				}
			}
		}
		
		curMin = 0;
	}
	
	@Override
	public void setCurDifficulty(int curDifficulty) {
		// The argument is ignored. Slot i - curMin shows level i only while i is a real level.
		// Example with 100 levels: on the second page curMin is 77, so slots 0 to 22 show levels
		// 77 to 99 and the rest are hidden.
		for (int i = curMin; i < curMin + levelEntity.length && i < curMin + curMax; i++) {
			levelEntity[i - curMin].setBVisible(false);
			if (i < BabyLevel.LEVELS_FINDTHESOLUTION.length) {
				levelEntity[i - curMin].setBVisible(true);
				levelEntity[i - curMin].setbSolved(false);
				if (getGame().isSolved(BabyLevel.LEVELS_FINDTHESOLUTION[i])) {
					levelEntity[i - curMin].setbSolved(true);
				}
			}
		}
		
		setButtonVisible();
	}

	private void setButtonVisible() {
		getGame().getButtons()[70].setBVisible(false);
		// Left is shown only after the first page, and right only while levels remain beyond the
		// current page.
		if (curMin > 0) {
			getGame().getButtons()[70].setBVisible(true);
		}
		
		getGame().getButtons()[71].setBVisible(false);
		if (curMin + curMax < BabyLevel.LEVELS_FINDTHESOLUTION.length) {
			getGame().getButtons()[71].setBVisible(true);
		}
	}
	
	@Override
	public void quitLevelchooser() {
		getGame().setMenu();
	}
	
	@Override
	protected void clickOnEntity(int i) {
		getGame().setFindTheSolution(i + curMin, "");
	}
	
	@Override
	public void mouseButtonFunction(String string) {
		// The base class handles the quit command; the page commands below shift curMin by a full
		// page and refresh the buttons.
		super.mouseButtonFunction(string);
		
		if (string.equals(LEVELCHOOSER_LEFT)) {
			curMin -= MAX;
			setCurDifficulty(0);
		} else if (string.equals(LEVELCHOOSER_RIGHT)) {
			curMin += MAX;
			setCurDifficulty(0);
		}
	}
	
	@Override
	public String getHeading() {
		return "=== FindTheSolution ===";
	}
 
	@Override
	protected void renderLevelEntitesInformation() {
		String s = "f(x) = Easy functions";
		getGame().drawString(s, 55, 75, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
		s = "f(x) = sinus functions";
		getGame().drawString(s, 55, 175, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
		s = "f(x) = abs functions or modulo";
		getGame().drawString(s, 55, 275, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
		s = "f(x) = hard to find functions";
		getGame().drawString(s, 55, 375, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
	}
	
	@Override
	public String getLevelEntityString(int i) {
		return String.valueOf(i+1+curMin);
	}
	
	@Override
	public int getHeightForRect() {
		// The panel reaches 15 px below the last button and is measured from the panel top at 60;
		// a last button at y 465 gives 465 + 45 + 15 - 60 = 465.
		return (int) (levelEntity[levelEntity.length-1].getY()+levelEntity[levelEntity.length-1].getHeight()+15-60);
	}
}
