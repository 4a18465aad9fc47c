/*
 * Base of the game's screens. It owns the widget tree (root, sized to the design world every frame)
 * and turns input into design units: a press and release on the same spot clicks the topmost
 * visible, enabled widget with an onClick under the pointer, searching only the topmost popup
 * layer while one is open. Typed keys go to the focused TextField. The open crosshair editor sees
 * touches first. render runs clear → update → draw (the screen's own background or world) → the
 * widget tree → renderHud. Subclasses override the protected hooks.
 */
package com.bravobex.game.ui.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.bravobex.game.MainGame;

/** Base das telas: árvore de widgets, popups, cliques, foco de texto e sons. */
public abstract class BaseScreen implements Screen {
	protected final MainGame game;
	protected final UiContext ui;
	protected final Widget root;

	/** Open popup layers, the topmost last. */
	private final Array<Widget> popups = new Array<>();
	/** Layers fading out: drawn, never clicked. */
	private final Array<Widget> closing = new Array<>();
	private final Array<TextField> textFields = new Array<>();
	private TextField focus;
	private CrosshairPopup crosshairEditor;
	/** The widget under the last press, clicked if the release lands on it. */
	private Widget pressed;
	private float pressX, pressY;
	private float pointerX = -1, pointerY = -1;

	private final InputAdapter input = new InputAdapter() {
		@Override public boolean touchDown (int screenX, int screenY, int pointer, int button) {
			float x = ui.toDesignX(screenX), y = ui.toDesignY(screenY);
			pointerX = x;
			pointerY = y;
			if (crosshairEditor != null && crosshairEditor.onTouchDown(x, y)) return true;
			if (onInput(x, y)) return true;
			pressed = hit(x, y);
			pressX = x;
			pressY = y;
			BaseScreen.this.touchDown(x, y);
			return true;
		}

		@Override public boolean touchDragged (int screenX, int screenY, int pointer) {
			float x = ui.toDesignX(screenX), y = ui.toDesignY(screenY);
			pointerX = x;
			pointerY = y;
			if (crosshairEditor != null && crosshairEditor.onDrag(x)) return true;
			return BaseScreen.this.touchDragged(x, y);
		}

		@Override public boolean touchUp (int screenX, int screenY, int pointer, int button) {
			float x = ui.toDesignX(screenX), y = ui.toDesignY(screenY);
			if (crosshairEditor != null && crosshairEditor.onTouchUp()) return true;
			Widget target = pressed;
			pressed = null;
			boolean handled = BaseScreen.this.touchUp(x, y);
			// A drag of more than 12 units is a scroll, not a click.
			if (target != null && Math.abs(x - pressX) < 12 && Math.abs(y - pressY) < 12) {
				click(target, x, y);
				return true;
			}
			return handled;
		}

		@Override public boolean mouseMoved (int screenX, int screenY) {
			pointerX = ui.toDesignX(screenX);
			pointerY = ui.toDesignY(screenY);
			return false;
		}

		@Override public boolean scrolled (float amountX, float amountY) {
			return onScroll(amountY);
		}

		@Override public boolean keyDown (int keycode) {
			return onKeyDown(keycode);
		}

		@Override public boolean keyTyped (char character) {
			if (focus == null) return false;
			focus.handleKey(character);
			return true;
		}
	};

	protected BaseScreen (MainGame game) {
		this.game = game;
		this.ui = game.stage;
		root = new Widget(spec("Root"));
		root.width = ui.viewWidth;
		root.height = ui.viewHeight;
	}

	// --- Templates and widgets ---

	/** Template built in code from key/value pairs (the UI.xml attribute names). */
	public static Template spec (String name, String... keyValues) {
		return new Template(name).with(keyValues);
	}

	/** Template of the UI config; an unknown path gives an empty container named after it. */
	public Template template (String path) {
		Template template = ui.config.get(path);
		if (template == null) {
			Gdx.app.error("UI", "template ausente: " + path);
			return spec(path);
		}
		return template;
	}

	/** Instantiates a config template under a parent. */
	public Widget addChild (String path, Widget parent) {
		return parent.addChild(new Widget(template(path)));
	}

	/** Instantiates a config template on the root. */
	public Widget find (String path) {
		return addChild(path, root);
	}

	/**
	 * Opens a modal layer over the screen holding one instance of each path, in order (children[0]
	 * is usually the backdrop, [1] the panel), and returns the layer.
	 */
	public Widget loadWidget (String... paths) {
		Widget layer = root.addChild(new Widget(spec("Layer")));
		for (String path : paths) addChild(path, layer);
		layer.show();
		popups.add(layer);
		return layer;
	}

	/** Closes a layer with a fade, removes it, then runs after (may be null). */
	public void dismiss (Widget layer, Runnable after) {
		if (layer == null) return;
		popups.removeValue(layer, true);
		if (closing.contains(layer, true)) return;
		closing.add(layer);
		layer.fadeOut(() -> {
			closing.removeValue(layer, true);
			layer.remove();
			if (after != null) after.run();
		});
	}

	/** The back sound and dismiss. */
	public void closeWithSound (Widget layer, Runnable after) {
		playSound("sfx_menu_back_popup");
		dismiss(layer, after);
	}

	public boolean isShowing (Widget layer) {
		return layer != null && popups.contains(layer, true) && layer.visible;
	}

	public boolean hasPopup () {
		return popups.notEmpty() || crosshairEditor != null;
	}

	public Widget setAction (Widget widget, Runnable action) {
		if (widget != null) widget.onClick = action;
		return widget;
	}

	public void playSound (String id) {
		if (game.soundPlayer != null) game.soundPlayer.playSound(id);
	}

	// --- Text fields ---

	/** Makes a widget an editable field; a click on the widget focuses it. */
	public TextField addTextField (Widget widget, String initialText) {
		TextField field = new TextField(widget, initialText);
		textFields.add(field);
		widget.onClick = () -> setFocus(field);
		return field;
	}

	public void setFocus (TextField field) {
		if (focus != null) focus.focused = false;
		focus = field;
		if (field != null) field.focused = true;
		if (MainGame.isMobile()) Gdx.input.setOnscreenKeyboardVisible(field != null);
	}

	public void removeTextField (TextField field) {
		textFields.removeValue(field, true);
		if (focus == field) setFocus(null);
	}

	// --- Crosshair editor ---

	public void openCrosshairEditor () {
		if (crosshairEditor == null) crosshairEditor = new CrosshairPopup(this);
	}

	void dismiss (CrosshairPopup editor) {
		if (crosshairEditor == editor) crosshairEditor = null;
	}

	/** Forgets a press in progress and the text focus. */
	public void clearInputState () {
		pressed = null;
		setFocus(null);
	}

	// --- Hit test and click ---

	/** Topmost clickable widget at the point; only the top popup while one is open. */
	Widget hit (float x, float y) {
		if (popups.notEmpty()) return popups.peek().hit(x, y);
		for (int i = root.children.size - 1; i >= 0; i--) {
			Widget child = root.children.get(i);
			Widget found = closing.contains(child, true) ? null : child.hit(x, y);
			if (found != null) return found;
		}
		return null;
	}

	/** A click moves the text focus away, unless it lands on a field (whose onClick focuses it). */
	private void click (Widget target, float x, float y) {
		setFocus(null);
		if (target.contains(x, y)) target.onClick.run();
	}

	// --- Hooks ---

	/** Per-frame logic; the base calls updateScreen. */
	protected void update (float delta) {
		updateScreen(delta);
	}

	protected void updateScreen (float delta) {
	}

	/** Drawn before the widgets (background, world). */
	protected void draw (float delta) {
	}

	/** Drawn after the widgets. */
	protected void renderHud (float delta) {
	}

	/** Any press; true consumes it. */
	protected boolean onInput (float x, float y) {
		return false;
	}

	protected void touchDown (float x, float y) {
	}

	protected boolean touchDragged (float x, float y) {
		return false;
	}

	protected boolean touchUp (float x, float y) {
		return false;
	}

	protected boolean onScroll (float amount) {
		return false;
	}

	protected boolean onKeyDown (int keycode) {
		return false;
	}

	/** True once the screen has done its part (the demo runs finish on it). */
	protected boolean isFinished () {
		return false;
	}

	/** An extra input processor that sees events before the screen. */
	protected InputProcessor getInputProcessor () {
		return null;
	}

	// --- Screen ---

	@Override
	public void show () {
		InputProcessor extra = getInputProcessor();
		Gdx.input.setInputProcessor(extra != null ? new InputMultiplexer(extra, input) : input);
	}

	@Override
	public void render (float delta) {
		ScreenUtils.clear(0, 0, 0, 1);
		update(delta);
		// An update that moved to another screen may have disposed this one: it draws no more.
		if (game.getScreen() != this) return;
		draw(delta);
		drawWidgets(delta);
		renderHud(delta);
		if (MainGame.screenshotPath != null && isFinished()) saveScreenshot();
	}

	/** Demo runs: writes the finished screen to MainGame.screenshotPath and closes the game. */
	private void saveScreenshot () {
		Pixmap shot = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
		PixmapIO.writePNG(Gdx.files.absolute(MainGame.screenshotPath), shot, -1, true);
		shot.dispose();
		MainGame.screenshotPath = null;
		Gdx.app.exit();
	}

	/** Lays out and draws the widget tree (and the text fields and crosshair editor). */
	protected void drawWidgets (float delta) {
		root.x = 0;
		root.y = 0;
		root.width = ui.viewWidth;
		root.height = ui.viewHeight;
		root.act(delta);
		if (crosshairEditor != null) crosshairEditor.advanceTime(delta);
		for (int i = 0; i < textFields.size; i++) textFields.get(i).draw(ui, delta);
		root.layout();
		ui.batch.setProjectionMatrix(ui.getCombinedMatrix());
		ui.batch.begin();
		root.draw(ui, 1, pointerX, pointerY);
		ui.batch.end();
	}

	@Override
	public void resize (int width, int height) {
		ui.resize(width, height);
	}

	@Override
	public void pause () {
	}

	@Override
	public void resume () {
	}

	@Override
	public void hide () {
	}

	@Override
	public void dispose () {
	}
}
