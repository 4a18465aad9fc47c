/*
 * Shows a grid of level buttons over the function background and turns a click on one into a call
 * that starts that level on the game object. Construction builds the buttons once and marks them
 * for difficulty 0. setCurDifficulty then decides which buttons are visible and which are drawn as
 * solved. Mouse press, move and release go to each visible button, and a release that the button
 * accepts calls clickOnEntity with its index. Escape, the back key or the "menu" command leave
 * through quitLevelchooser. Subclasses override the layout, labels, heading and click action.
 */
package com.badlogic.gdx.baby.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.baby.AssetLoader;
import com.badlogic.gdx.baby.BabyGraphConstants;
import com.badlogic.gdx.baby.GameScreen;
import com.badlogic.gdx.baby.ScreenModel;
import com.badlogic.gdx.baby.entity.ApoButton;
import com.badlogic.gdx.baby.level.BabyLevel;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

public class BabyGraphLevelchooser extends ScreenModel {
	
	/**
	 * Black RGBA colour shared by all text this screen and its subclasses draw.
	 */
	protected final float[] color = { 0.0f, 0.0f, 0.0f, 1.0f };
	
	public final static String QUIT = "menu";
	
	/**
	 * Difficulty the buttons currently stand for; it is passed to BabyLevel to count and look up
	 * levels.
	 */
	private int curDifficulty = 0;
	
	/**
	 * One button per level slot. The array is built once and reused; later only its visibility and
	 * solved flags change.
	 */
	protected ApoButton[] levelEntity;
	
	public BabyGraphLevelchooser(BabyGraphPanel panel) {
		super(panel);
		createEntities();
	}
	
	@Override
	public void init() {
		// Restarts the background level and regenerates its function each time the screen is
		// shown; createEntities does nothing here once the buttons exist.
		getGame().level.init();
		getGame().functionYValues.clear();
		getGame().newFunction(true, true, true);
		createEntities();
	}
	private void createEntities() {
		// The null check means buttons are created, and difficulty 0 applied, only on the first
		// call, which the constructor makes.
		if (levelEntity == null) {
			createLevelEntity();
			setCurDifficulty(0);
		}
	}
	
	protected void createLevelEntity() {
		// Lays out 50 buttons of 45 px, 55 px apart horizontally. Rows hold 3, 7, 7, 5, 7, 7 and 7
		// buttons, 90 px apart from y 100, and a last row of 7 sits only 50 px lower. Example:
		// index 2 ends the first row, so index 3 sits at (52, 190).
		levelEntity = new ApoButton[50];
		int x = 52;
		int y = 100;
		int width = 45;
		for (int i = 0; i < levelEntity.length; i++) {
			levelEntity[i] = new ApoButton(x, y, width, width, "", "");
			levelEntity[i].setBVisible(false);
			
			// Each branch ends a row after that index, so the next button starts again at x 52.
			if (i == 2) {
				x = 52;
				y += 90;
			} else if (i == 9) {
				x = 52;
				y += 90;
			} else if (i == 16) {
				x = 52;
				y += 90;
			} else if (i == 21) {
				x = 52;
				y += 90;
			} else if (i == 28) {
				x = 52;
				y += 90;
			} else if (i == 35) {
				x = 52;
				y += 90;
			} else if (i == 42) {
				x = 52;
				y += 50;
			} else {
				x += 55;
			}
		}
	}
	
	public ApoButton[] getLevelEntity() {
		return levelEntity;
	}
	
	public int getCurDifficulty() {
		return curDifficulty;
	}
	
	public void setCurDifficulty(int curDifficulty) {
		this.curDifficulty = curDifficulty;
		// Only buttons whose index is below the level count for this difficulty are shown. The
		// solved flag is refreshed for every button, hidden or not, by asking the game about the
		// level at that slot.
		int max = BabyLevel.getMaxLevelCount(curDifficulty);
		for (int i = 0; i < levelEntity.length; i++) {
			levelEntity[i].setBVisible(false);
			if (i < max) {
				levelEntity[i].setBVisible(true);
			}
			
			levelEntity[i].setbSolved(false);
			if (getGame().isSolved(BabyLevel.getLevel(curDifficulty, i))) {
				levelEntity[i].setbSolved(true);
			}
		}
	}
	
	@Override
	public void keyPressed(int keyCode, char keyCharacter) {
	}
	
	@Override
	public void keyButtonReleased(int button, char character) {
		// 27 = escape, 4 = Android back key
		if (button == 27 || button == Keys.BACK) {
			// The click sound plays only while global button 69 reports selected.
			if (getGame().getButtons()[69].isBSelect()) {
				AssetLoader.click.play();
			}
			quitLevelchooser();
		}
	}
	
	@Override
	public void mouseButtonFunction(String string) {
		if (string.equals(QUIT)) {
			quitLevelchooser();
		}
	}
	
	public void quitLevelchooser() {
		getGame().setGameMode();
	}
	
	@Override
	public void mouseButtonReleased(int x, int y, boolean bRight) {
		for (int i = 0; i < levelEntity.length; i++) {
			if (levelEntity[i].isBVisible()) {
				// getReleased decides whether the release counts as a click on this button; hidden
				// slots are skipped so they cannot start a level.
				if (levelEntity[i].getReleased(x, y)) {
					clickOnEntity(i);
					if (getGame().getButtons()[69].isBSelect()) {
						AssetLoader.click.play();
					}
				}
			}
		}
	}
	
	protected void clickOnEntity(int i) {
		// Starts the level at grid index i; here the index is passed unchanged, and the paging
		// subclasses add their page offset.
		getGame().setGame(false, false, i, "");
	}
	
	@Override
	public boolean mouseMoved(int iX, int iY) {
		for (int i = 0; i < levelEntity.length; i++) {
			if (levelEntity[i].isBVisible()) {
				levelEntity[i].getMove(iX, iY);
			}
		}
		return false;
	}
	
	@Override
	public boolean mousePressed(int x, int y, boolean bRight) {
		for (int i = 0; i < levelEntity.length; i++) {
			if (levelEntity[i].isBVisible()) {
				levelEntity[i].getPressed(x, y);
			}
		}
		return false;
	}
	
	@Override
	public void think(int elapsedTime) {
	}
	
	@Override
	public void render() {
		// Drawing order: background, a white bar from y 769 to 800, heading, translucent panel,
		// row labels, then the buttons on top.
		getGame().renderBackgroundWithFunction();
		
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		getGame().getRenderer().setColor(1.0f, 1.0f, 1.0f, 1.0f);
		getGame().getRenderer().rect(0.0f, 769, 480.0f, 31);
		getGame().getRenderer().end();
		
		String s = getHeading();
		getGame().drawString(s, 240, 10, color, 1.0f, GameScreen.FONT_LEVELCHOOSER, true);
		
		int height = getHeightForRect();
		
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
		// Blending is on only for the half-transparent panel fill and is switched off again before
		// the black outline.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		getGame().getRenderer().setColor(1, 1, 1, 0.5f);
		getGame().getRenderer().rect(45, 60, 390, height);
		getGame().getRenderer().end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
		getGame().getRenderer().setColor(0.0f, 0.0f, 0.0f, 1.0f);
		getGame().getRenderer().rect(45, 60, 390, height);
		getGame().getRenderer().end();
		
		renderLevelEntitesInformation();
		
		renderLevelEntities();
	}
	
	public int getHeightForRect() {
		// 680 makes the panel span y 60 to 740, just past the last row, which ends at 735 (690 +
		// 45).
		return 680;
	}
	
	public String getHeading() {
		return "=== Levels ===";
	}
	
	/**
	 * nicht so eine gute Lösung => besser: Eigenschaft in Button
	 */
	protected void renderLevelEntitesInformation() {
		// Each label is drawn 30 px above the first button of its row (row at 100, label at 70);
		// the last row has no label.
		String s = "Tutorial";
		getGame().drawString(s, 55, 70, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
		s = "f(x) = m*x+n";
		getGame().drawString(s, 55, 160, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
		s = "f(x) = x^2";
		getGame().drawString(s, 55, 250, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
		s = "f(x) = sin(x)";
		getGame().drawString(s, 55, 340, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
		s = "f(x) = t+x";
		getGame().drawString(s, 55, 430, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
		s = "f(x) = sin(t/2)*x%9-9+t";
		getGame().drawString(s, 55, 520, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
		s = "f(x) = ??? OMG ???";
		getGame().drawString(s, 55, 610, color, 1.0f, GameScreen.FONT_LEVELCHOOSER_DIFFICULTY, false);
	}
	
	private void renderLevelEntities() {
		for (int i = 0; i < levelEntity.length; i++) {
			if (levelEntity[i].isBVisible()) {
				int x = (int) levelEntity[i].getX();
				int y = (int) levelEntity[i].getY();
				int width = (int) levelEntity[i].getWidth();
				// Each button opens and closes its own filled and line passes because its fill
				// colour, outline colour and line width differ per button.
				getGame().getRenderer().begin(ShapeRenderer.ShapeType.Filled);
				getGame().getRenderer().setColor(1.0f, 1.0f, 1.0f, 1.0f);
				if (levelEntity[i].isbSolved()) {
					getGame().getRenderer().setColor(	BabyGraphConstants.COLOR_SOLUTION[0],
														BabyGraphConstants.COLOR_SOLUTION[1],
														BabyGraphConstants.COLOR_SOLUTION[2],
														1.0f);
				}
				// A pressed button is drawn one pixel lower so it looks pushed in.
				int add = 0;
				if (levelEntity[i].isBPressed()) {
					add = 1;
				}
				getGame().getRenderer().roundedRect(x, y + add, width, width, 5.0f);
				getGame().getRenderer().end();
				getGame().getRenderer().begin(ShapeRenderer.ShapeType.Line);
				getGame().getRenderer().setColor(0.0f, 0.0f, 0.0f, 1.0f);
				Gdx.gl20.glLineWidth(3.0f);
				// The outline is black normally, yellow while hovered and red while pressed; the
				// pressed check runs last, so it wins over hover.
				if (levelEntity[i].isBOver()) {
					getGame().getRenderer().setColor(1.0f, 1.0f, 0.0f, 1.0f);
				}
				if (levelEntity[i].isBPressed()) {
					getGame().getRenderer().setColor(1.0f, 0.0f, 0.0f, 1.0f);
				}
				getGame().getRenderer().roundedRectLine(x, y + add, width, width, 5.0f);
				getGame().getRenderer().end();
				// The line width is reset to 1 so later line drawing is not thickened.
				Gdx.gl20.glLineWidth(1.0f);
				String s = getLevelEntityString(i);
				// The text is centred horizontally on the button and placed 10 px above its
				// vertical middle.
				getGame().drawString(	s,
										x + (width / 2),
										y + add + width / 2 - 10,
										color,
										1.0f,
										GameScreen.FONT_LEVELCHOOSER,
										true);
			}
		}
	}
	
	public String getLevelEntityString(int i) {
		// Numbers shown are 1-based: index 0 reads "1".
		return String.valueOf(i + 1);
	}
}
