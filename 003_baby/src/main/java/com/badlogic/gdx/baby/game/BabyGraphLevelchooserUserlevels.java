/*
 * Level chooser for editor-made levels in BabyLevel.LEVELS_EDITOR. It shows 77 levels per page and
 * uses the same curMin paging, left and right commands and global buttons 70 and 71 as the
 * find-the-solution chooser. A click starts the level at its absolute index through setGame with
 * its first flag true, and quitting returns to the menu. No row labels are drawn.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.baby.entity.ApoButton;
import com.badlogic.gdx.baby.level.BabyLevel;

public class BabyGraphLevelchooserUserlevels extends BabyGraphLevelchooser {

	public BabyGraphLevelchooserUserlevels(BabyGraphPanel panel) {
		super(panel);
	}
	
	public final static String LEVELCHOOSER_LEFT = "left";
	public final static String LEVELCHOOSER_RIGHT = "right";
	
	private final int MAX = 77;
	
	private int curMin = 0;
	
	@Override
	protected void createLevelEntity() {
		// Always 77 buttons, 7 per row spaced 55 px, with rows 50 px apart from y 70. Index 6 ends
		// the first row because (6 + 1) % 7 == 0, so index 7 starts at (52, 120).
		levelEntity = new ApoButton[MAX];
		int x = 52;
		int y = 70;
		int width = 45;
		for (int i = 0; i < levelEntity.length; i++) {
			levelEntity[i] = new ApoButton(x, y, width, width, "", "");
			levelEntity[i].setBVisible(false);
			
			if ((i + 1) % 7 == 0) {
				x = 52;
				y += 50;
			} else {
				x += 55;
			}
		}
		
		curMin = 0;
	}
	
	@Override
	public void setCurDifficulty(int curDifficulty) {
		// The argument is ignored. levelEntity.length equals MAX, so both bounds agree, and slots
		// past the last editor level are hidden.
		for (int i = curMin; i < curMin + levelEntity.length && i < curMin + MAX; i++) {
			levelEntity[i - curMin].setBVisible(false);
			if (i < BabyLevel.LEVELS_EDITOR.length) {
				levelEntity[i - curMin].setBVisible(true);
				levelEntity[i - curMin].setbSolved(false);
				if (getGame().isSolved(BabyLevel.LEVELS_EDITOR[i])) {
					levelEntity[i - curMin].setbSolved(true);
				}
			}
		}
		
		setButtonVisible();
	}

	private void setButtonVisible() {
		getGame().getButtons()[70].setBVisible(false);
		if (curMin > 0) {
			getGame().getButtons()[70].setBVisible(true);
		}
		
		getGame().getButtons()[71].setBVisible(false);
		// Right is shown only while editor levels exist past curMin + 77.
		if (curMin + MAX < BabyLevel.LEVELS_EDITOR.length) {
			getGame().getButtons()[71].setBVisible(true);
		}
	}
	
	@Override
	public void quitLevelchooser() {
		getGame().setMenu();
	}
	
	@Override
	protected void clickOnEntity(int i) {
		getGame().setGame(true, false, i + curMin, "");
	}
	
	@Override
	public void mouseButtonFunction(String string) {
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
		return "=== Userlevels ===";
	}
 
	@Override
	protected void renderLevelEntitesInformation() {
	}
	
	@Override
	public String getLevelEntityString(int i) {
		// The number is absolute: slot 0 on the second page reads 78.
		return String.valueOf(i+1+curMin);
	}
}
