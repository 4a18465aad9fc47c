package com.badlogic.gdx.baby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.baby.entity.ApoButton;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.PolygonRegion;
import com.badlogic.gdx.graphics.g2d.PolygonSprite;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.GridPoint2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.util.ArrayList;

import sec.ExpressionCompiler;

public class GameScreen extends com.badlogic.gdx.InputAdapter implements Screen {
	private OrthographicCamera			cam;
	private MyShapeRenderer				renderer;
	private PolygonSprite				poly;
	private PolygonSpriteBatch			polyBatch;

	private Texture						textureSolid;
	private FitViewport					viewport;

	protected ScreenModel			model;
	
	private int							lastViewPortResizeWidth = 640;
	private int							lastViewPortResizeHeight = 480;

	// Fonts used to show text on screen
	public static BitmapFont			font40				= new BitmapFont(Gdx.files.internal("fonts/frutiger40.fnt"),
																	Gdx.files.internal("fonts/frutiger40.png"), true);
	public static BitmapFont			font15				= new BitmapFont(Gdx.files.internal("fonts/frutiger15.fnt"),
																	Gdx.files.internal("fonts/frutiger15.png"), true);
	public static BitmapFont			FONT_FPS				= new BitmapFont(Gdx.files.internal("fonts/frutiger10.fnt"),
																	Gdx.files.internal("fonts/frutiger10.png"), true);
	public static BitmapFont			FONT_STATISTICS	= new BitmapFont(Gdx.files.internal("fonts/frutiger20.fnt"),
																	Gdx.files.internal("fonts/frutiger20.png"), true);
	public static BitmapFont			FONT_LEVELCHOOSER	= new BitmapFont(Gdx.files.internal("fonts/frutiger30.fnt"),
																	Gdx.files.internal("fonts/frutiger30.png"), true);
	public static BitmapFont			FONT_LEVELCHOOSER_DIFFICULTY= new BitmapFont(Gdx.files.internal("fonts/frutiger25.fnt"),
																	Gdx.files.internal("fonts/frutiger25.png"), true);
	public static BitmapFont			fontBig				= new BitmapFont(Gdx.files.internal("fonts/frutiger33.fnt"),
																	Gdx.files.internal("fonts/frutiger33.png"), true);
	public static BitmapFont			fontSmall			= new BitmapFont(Gdx.files.internal("fonts/frutiger17.fnt"),
	                                                                Gdx.files.internal("fonts/frutiger17.png"), true);
	public static BitmapFont			fontVerySmall			= new BitmapFont(Gdx.files.internal("fonts/frutiger14.fnt"),
	                                                             Gdx.files.internal("fonts/frutiger14.png"), true);

	public SpriteBatch					spriteBatch			= new SpriteBatch();

	private static GlyphLayout			glyphLayout			= new GlyphLayout();

	private ApoButton[]						buttons;

	private String						buttonFunction		= null;

	private ArrayList<GridPoint2>		clickReleasedArray	= new ArrayList<GridPoint2>();
	private ArrayList<GridPoint2>		clickDraggedArray	= new ArrayList<GridPoint2>();
	private ArrayList<GridPoint2>		clickPressedArray	= new ArrayList<GridPoint2>();
	private ArrayList<Integer>			keyPressedArray	= new ArrayList<Integer>();
	private ArrayList<Integer>			keyReleasedArray	= new ArrayList<Integer>();

	public ExpressionCompiler			ec;

	public GameScreen() {
		cam = new OrthographicCamera();
		resetSize(BabyGraphConstants.GAME_WIDTH, BabyGraphConstants.GAME_HEIGHT);
		viewport.update(lastViewPortResizeWidth, lastViewPortResizeHeight);
		Gdx.input.setInputProcessor(this);
		Gdx.input.setCatchKey(com.badlogic.gdx.Input.Keys.BACK, true);
	}

	public void init() {}

	public ApoButton[] getButtons() {
		return buttons;
	}

	public void setButtons(ApoButton[] buttons) {
		this.buttons = buttons;
	}

	private void resetSize(int w, int h) {
		cam.setToOrtho(true, w, h);
		viewport = new FitViewport(w, h, cam);
		if (renderer == null)
			renderer = new MyShapeRenderer();
		renderer.setProjectionMatrix(cam.combined);
		if (polyBatch == null)
			polyBatch = new PolygonSpriteBatch();
		polyBatch.setProjectionMatrix(cam.combined);
		spriteBatch.setProjectionMatrix(cam.combined);
	}

	public MyShapeRenderer getRenderer() {
		return renderer;
	}

	public void buttonClickSound() {
		if (getButtons()[69].isBSelect())
			AssetLoader.click.play();		// click sound only while button 69 is selected
	}

	public void think(int delta) {

		if (buttonFunction != null) {
			if (buttonFunction.length() > 0) {
				model.mouseButtonFunction(buttonFunction);
				buttonFunction = "";
				buttonClickSound();
			}
		}

		if (clickReleasedArray.size() > 0) {
			int start = clickReleasedArray.size();
			for (int i = 0; i < start; i++)
				model.mouseButtonReleased(clickReleasedArray.get(i).x, clickReleasedArray.get(i).y, false);
			for (int i = start - 1; i >= 0; i--)
				clickReleasedArray.remove(i);
		}

		if (clickDraggedArray.size() > 0) {
			int start = clickDraggedArray.size();
			for (int i = 0; i < start; i++)
				model.mouseDragged(clickDraggedArray.get(i).x, clickDraggedArray.get(i).y, false);
			for (int i = start - 1; i >= 0; i--)
				clickDraggedArray.remove(i);
		}

		if (clickPressedArray.size() > 0) {
			int start = clickPressedArray.size();
			for (int i = 0; i < start; i++)
				model.mousePressed(clickPressedArray.get(i).x, clickPressedArray.get(i).y, false);
			for (int i = start - 1; i >= 0; i--)
				clickPressedArray.remove(i);
		}

		if (keyPressedArray.size() > 0) {
			int start = keyPressedArray.size();
			for (int i = 0; i < start; i++) {
				int keycode = keyPressedArray.get(i);
				model.keyPressed(keycode, (char) keycode);
			}
			for (int i = start - 1; i >= 0; i--)
				keyPressedArray.remove(i);
		}

		if (keyReleasedArray.size() > 0) {
			int start = keyReleasedArray.size();
			for (int i = 0; i < start; i++) {
				int keycode = keyReleasedArray.get(i);
				// back, left, right, home and 132 are mapped to the codes the model expects
				if (keycode == Keys.BACK)
					model.keyButtonReleased(4, '\u0004');
				else if (keycode == Keys.LEFT)
					model.keyButtonReleased(37, '%');
				else if (keycode == Keys.RIGHT)
					model.keyButtonReleased(39, '\'');
				else if (keycode == Keys.HOME)
					model.keyButtonReleased(3, '\u0003');
				else if (keycode == 132)
					model.keyButtonReleased(132, '\u0084');
				else if ((keycode == 59) || (keycode == 60))
					;
				else if (keycode == '|') {
					model.keyButtonReleased('a', 'a');
					model.keyButtonReleased('b', 'b');
					model.keyButtonReleased('s', 's');
					model.keyButtonReleased('(', '(');
					model.keyButtonReleased(')', ')');
					model.keyButtonReleased('%', '%');
				}
				else
					model.keyButtonReleased(keycode, (char) keycode);
			}
			for (int i = start - 1; i >= 0; i--)
				keyReleasedArray.remove(i);
		}
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}

	public void renderButtons() {
		for (ApoButton b : buttons) {
			b.render(this);
		}
	}

	public void fillPolygon(float[] poly, float[] color) {
		// fill the area below the polyline with vertical rectangles down to the bottom of the canvas
		renderer.begin(ShapeRenderer.ShapeType.Filled);
		renderer.setColor(color[0], color[1], color[2], color[3]);
		for (int i = 0; i < poly.length - 2; i += 2) {
			float gnd = poly[i + 1];
			if (gnd < 0f)
				gnd = 0f;
			renderer.rect(poly[i], gnd, poly[i + 2] - poly[i], 800f - gnd);
		}
		renderer.end();

	}

	public void fillPolygonOld(float[] poly, float[] color) {
		Pixmap pix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pix.setColor(color[0], color[1], color[2], color[3]);
		pix.fill();
		if (textureSolid != null)
			textureSolid.dispose();
		textureSolid = new Texture(pix); // creating solid color texture
		pix.dispose();
		EarClippingTriangulator ear = new EarClippingTriangulator();
		PolygonRegion polyReg = new PolygonRegion(new TextureRegion(textureSolid), poly, ear.computeTriangles(poly).items); // PolygonRegion
		this.poly = new PolygonSprite(polyReg); // Creating polygon
		polyBatch.begin();
		this.poly.draw(polyBatch);
		polyBatch.end();
	}

	public void drawString(String s, int x, int y, float[] color, float fontScale) {
		drawString(s, x, y, color, fontScale, font15, true);
	}

	public void drawString(String s, float x, float y, float[] color, float fontScale, BitmapFont font, boolean bWidth) {
		spriteBatch.begin();
		font.setColor(color[0], color[1], color[2], color[3]);
		if (bWidth) {
			glyphLayout.setText(font, s);
			font.draw(spriteBatch, s, x - glyphLayout.width / 2, y);
		}
		else
			font.draw(spriteBatch, s, x, y);
		spriteBatch.end();
	}

	@Override
	public void resize(int width, int height) {
		Gdx.app.log("GameScreen", "resizing " + width + " " + height);
		viewport.update(width, height);
		lastViewPortResizeWidth = width;
		lastViewPortResizeHeight = height;
	}

	@Override
	public void show() {}

	@Override
	public void hide() {}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	@Override
	public void dispose() {
		if (model != null)
			model.close();

		spriteBatch.dispose();
		renderer.dispose();		
		polyBatch.dispose();
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		Vector3 touched = new Vector3(x, y, 0);
		viewport.unproject(touched);
		x = (int) touched.x;
		y = (int) touched.y;
		boolean bCheck = true;

		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].getReleased(x, y)) {
					buttonFunction = buttons[i].getFunction();
					bCheck = false;
					break;
				}
			}
		}

		if ((model != null) && bCheck) {
			clickReleasedArray.add(new GridPoint2(x, y));
		}

		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		Vector3 touched = new Vector3(x, y, 0);
		viewport.unproject(touched);
		x = (int) touched.x;
		y = (int) touched.y;

		if (model != null) {
			clickDraggedArray.add(new GridPoint2(x, y));
		}

		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		Vector3 touched = new Vector3(x, y, 0);
		viewport.unproject(touched);
		x = (int) touched.x;
		y = (int) touched.y;
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].getPressed(x, y))
					return false;
			}
		}

		if (model != null) {
			clickPressedArray.add(new GridPoint2(x, y));
		}

		return false;
	}

	@Override
	public boolean keyDown(int keycode) {

		if (model != null) {
			keyPressedArray.add(keycode);
		}

		return false;
	}

	@Override
	public boolean keyUp(int keycode) {

		if (model != null) {
			if ((keycode == Keys.BACK) || (keycode == Keys.LEFT) || (keycode == Keys.RIGHT) || (keycode == Keys.HOME)) {
				keyReleasedArray.add(keycode);
			}
			else if (keycode == com.badlogic.gdx.Input.Keys.ESCAPE)	// the desktop types no char for Esc
				keyReleasedArray.add(27);
			else if (keycode == com.badlogic.gdx.Input.Keys.END)	// the model's End is 132, libGDX's old code of End
				keyReleasedArray.add(132);
		}

		return false;
	}

	@Override
	public boolean keyTyped(char character) {

		if (model != null) {
			if (character != 0)
				keyReleasedArray.add(character == '\n' ? 13 : (int) character);	// the desktop sends Enter as '\n'
		}

		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y) {
		Vector3 touched = new Vector3(x, y, 0);
		viewport.unproject(touched);
		x = (int) touched.x;
		y = (int) touched.y;
		if (model != null) {
			model.mouseMoved(x, y);
		}

		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i].getMove(x, y))
					return false;
			}
		}

		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) { int amount = (int) amountY;
		if (model != null) {
			model.mouseWheelChanged(amount);
		}
		return false;
	}

}
