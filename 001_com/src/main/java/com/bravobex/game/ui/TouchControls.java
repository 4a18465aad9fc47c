/*
 * The touch-control layer of the match. The menus only need to know whether the game runs with touch
 * controls, which MainGame sets on phones and tablets. In the match, the left pad moves, a drag on the
 * right half turns the view, and round buttons on the right stand for the actions; KeyBindings reads
 * the buttons held as if their keys were down. On the desktop (isTouch false) it takes no input and
 * draws nothing.
 */
package com.bravobex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectSet;
import com.bravobex.game.GameSettings;
import com.bravobex.game.KeyBindings.KeyAction;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.ui.widget.Widget;

import java.util.function.IntConsumer;

/** Controles de toque. */
public class TouchControls extends InputAdapter {
	/** True on phones and tablets: the match shows touch controls. */
	public static boolean isTouch;
	/** The phone build: the HUD leaves out key hints and uses the chat popup. */
	public static boolean mobileBuild;
	/** Touch controls are on in the match running now. */
	public static boolean touchControls;
	/** Taps do not switch the spectated player. */
	public static boolean disableSwitch;

	private static final ObjectSet<KeyAction> held = new ObjectSet<>(), pressedNow = new ObjectSet<>();
	private static boolean looking;

	/** Turns the view by a drag, in screen pixels. */
	public interface LookListener {
		void look (float dx, float dy);
	}

	private static final class Button {
		final KeyAction action;
		final String label;
		float x, y;
		boolean visible = true;

		Button (KeyAction action, String label, float x, float y) {
			this.action = action;
			this.label = label;
			this.x = x;
			this.y = y;
		}
	}

	public Runnable onSwap, onScopeRelease, onAutoShootToggle;
	/** Runs when a tap away from every button ends the layout editing. */
	public Runnable onEditDone;
	private Button grabbed;
	public IntConsumer onCycle;
	public boolean autoAim, scoped, editing;
	/** 0 the standard places of the buttons, 1 the large pads. */
	public int buttonLayout;

	private final UiContext ui;
	private final LookListener look;
	private final Array<Button> buttons = new Array<>();
	/** Pointer ids on the move pad, on a button (index), or dragging the view (-2). */
	private final int[] pointerTarget = new int[10];
	private final Vector2[] last = new Vector2[10];
	private float radius, padRadius;
	private final Vector2 padCenter = new Vector2(), padKnob = new Vector2();
	private ShapeRenderer shapes;

	public TouchControls (UiContext ui, LookListener look) {
		this.ui = ui;
		this.look = look;
		touchControls = isTouch;
		for (int i = 0; i < last.length; i++) {
			last[i] = new Vector2();
			pointerTarget[i] = -1;
		}
		relayout();
	}

	/** Places the pad and buttons in design units for the current sizes. */
	public void relayout () {
		buttonLayout = GameSettings.dpadLarge || GameSettings.shootpadLarge ? 1 : 0;
		padRadius = GameSettings.dpadLarge ? 110 : 80;
		radius = GameSettings.shootpadLarge ? 48 : 36;
		padCenter.set(padRadius + 40, padRadius + 40);
		float w = ui.viewWidth, r = radius * 2.4f;
		buttons.clear();
		buttons.add(new Button(KeyAction.FIRE, "FIRE", w - r, r * 1.2f));
		buttons.add(new Button(KeyAction.AIM, "AIM", w - r * 2.2f, r * 0.8f));
		buttons.add(new Button(KeyAction.JUMP, "JUMP", w - r, r * 2.4f));
		buttons.add(new Button(KeyAction.CROUCH, "DUCK", w - r * 2.2f, r * 2.0f));
		buttons.add(new Button(KeyAction.RELOAD, "R", w - r * 3.3f, r * 0.8f));
		buttons.add(new Button(KeyAction.GRENADE, "G", w - r, r * 3.6f));
		buttons.add(new Button(KeyAction.SWAP_WEAPON, "SWAP", w - r * 2.2f, r * 3.2f));
		buttons.add(new Button(KeyAction.PICKUP, "USE", w - r * 3.3f, r * 2.0f));
	}

	/** Shows the buttons that can act now; with no controls every button is let go. */
	public void update (boolean controls, boolean alive, boolean melee, boolean grenade) {
		for (Button b : buttons) {
			b.visible = controls && alive && (b.action != KeyAction.AIM || !melee && scoped)
				&& (b.action != KeyAction.RELOAD || !melee) && (b.action != KeyAction.GRENADE || grenade);
			if (!b.visible) held.remove(b.action);
		}
		if (!controls) {
			held.clear();
			padKnob.setZero();
		}
		// The pad's knob, as a share of the pad, holds the move keys.
		setHeld(KeyAction.FORWARD, padKnob.y > 0.3f);
		setHeld(KeyAction.BACK, padKnob.y < -0.3f);
		setHeld(KeyAction.RIGHT, padKnob.x > 0.3f);
		setHeld(KeyAction.LEFT, padKnob.x < -0.3f);
		setHeld(KeyAction.SPRINT, padKnob.y > 0.95f);
	}

	private static void setHeld (KeyAction action, boolean on) {
		if (on) held.add(action);
		else held.remove(action);
	}

	public void draw () {
		if (isTouch) drawControls();
	}

	/** The pad and the buttons, also while the layout is edited. */
	public void drawControls () {
		if (shapes == null) shapes = new ShapeRenderer();
		shapes.setProjectionMatrix(ui.getCombinedMatrix());
		shapes.begin(ShapeRenderer.ShapeType.Line);
		shapes.setColor(Color.WHITE);
		shapes.circle(padCenter.x, padCenter.y, padRadius);
		shapes.circle(padCenter.x + padKnob.x * padRadius, padCenter.y + padKnob.y * padRadius, padRadius * 0.35f);
		for (Button b : buttons) {
			if (!b.visible) continue;
			shapes.setColor(held.contains(b.action) ? Color.ORANGE : Color.WHITE);
			shapes.circle(b.x, b.y, radius);
		}
		shapes.end();
	}

	public boolean isTouching (Widget widget) {
		for (int p = 0; p < last.length; p++)
			if (pointerTarget[p] != -1 && widget.hit(last[p].x, last[p].y) != null) return true;
		return false;
	}

	public boolean isPressed (Widget widget) {
		return isTouching(widget);
	}

	/** Turns the view as a drag of this many pixels would. */
	public void simulateDrag (float dx, float dy) {
		look.look(dx, dy);
		looking = true;
	}

	/** A finger turned the view this frame. */
	public static boolean isLooking () {
		return looking;
	}

	/** A touch button or the pad holds this action. */
	public static boolean isPressed (KeyAction action) {
		return held.contains(action);
	}

	/** A touch button went down this frame. */
	public static boolean isJustPressed (KeyAction action) {
		return pressedNow.contains(action);
	}

	public static void endFrame () {
		looking = false;
		pressedNow.clear();
	}

	@Override
	public boolean touchDown (int screenX, int screenY, int pointer, int button) {
		if (editing) return grab(ui.toDesignX(screenX), ui.viewHeight - ui.toDesignY(screenY));
		if (!isTouch || pointer >= last.length) return false;
		// Widgets count y from the top, the pad and buttons from the bottom.
		float x = ui.toDesignX(screenX), top = ui.toDesignY(screenY), y = ui.viewHeight - top;
		last[pointer].set(x, top);
		for (int i = 0; i < buttons.size; i++) {
			Button b = buttons.get(i);
			if (b.visible && Vector2.dst(x, y, b.x, b.y) <= radius) {
				pointerTarget[pointer] = i;
				held.add(b.action);
				pressedNow.add(b.action);
				if (b.action == KeyAction.SWAP_WEAPON && onSwap != null) onSwap.run();
				return true;
			}
		}
		boolean onPad = padCenter.dst(x, y) <= padRadius * 1.3f;
		pointerTarget[pointer] = onPad ? buttons.size : -2;
		if (onPad) movePad(x, y);
		return true;
	}

	@Override
	public boolean touchDragged (int screenX, int screenY, int pointer) {
		if (editing && grabbed != null) {
			grabbed.x = ui.toDesignX(screenX);
			grabbed.y = ui.viewHeight - ui.toDesignY(screenY);
			return true;
		}
		if (!isTouch || pointer >= last.length || pointerTarget[pointer] == -1) return false;
		float x = ui.toDesignX(screenX), top = ui.toDesignY(screenY);
		if (pointerTarget[pointer] == buttons.size) movePad(x, ui.viewHeight - top);
		else if (pointerTarget[pointer] == -2) simulateDrag(x - last[pointer].x, top - last[pointer].y);
		last[pointer].set(x, top);
		return true;
	}

	@Override
	public boolean touchUp (int screenX, int screenY, int pointer, int button) {
		if (editing) {
			grabbed = null;
			return true;
		}
		if (pointer >= last.length || pointerTarget[pointer] == -1) return false;
		int target = pointerTarget[pointer];
		pointerTarget[pointer] = -1;
		if (target == buttons.size) padKnob.setZero();
		else if (target >= 0) {
			KeyAction action = buttons.get(target).action;
			held.remove(action);
			if (action == KeyAction.AIM && onScopeRelease != null) onScopeRelease.run();
		}
		return true;
	}

	/** Layout editing: a finger on a button takes it along; one away from every button ends the editing. */
	private boolean grab (float x, float y) {
		grabbed = null;
		for (Button b : buttons) if (Vector2.dst(x, y, b.x, b.y) <= radius) grabbed = b;
		if (grabbed == null) {
			editing = false;
			if (onEditDone != null) onEditDone.run();
		}
		return true;
	}

	private void movePad (float x, float y) {
		padKnob.set(x - padCenter.x, y - padCenter.y).scl(1f / padRadius).limit(1f);
	}
}
