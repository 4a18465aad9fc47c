/*
 * Builds a scene2d overlay for an IK demo: a table with one row per bone (root, extra, parent,
 * child) whose cells are buttons that edit length, position, scale and rotation by dragging, plus
 * a mix slider, a bend-direction checkbox, Reset All and test buttons. Every value button carries
 * a DragButtonListener subclass, which turns pointer motion into a signed delta and turns a
 * ChangeEvent into a zero-delta call. render() toggles each value button every frame so that
 * zero-delta call rewrites its label from the bone. resetAll() toggles the Reset buttons to run
 * each bone's reset the same way.
 */
package ik;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public class UI {
	IKTest app;
	Stage stage;
	Skin skin;
	Table rootTable, boneTable, testTable;
	
	public UI (IKTest app) {
		this.app = app;
		
		stage = new Stage(new ScreenViewport());
		skin = new Skin(Gdx.files.internal("skin.json"));
		
		rootTable = new Table(skin);
		rootTable.setFillParent(true);
		stage.addActor(rootTable);

		final TextButton resetAllButton = new TextButton("Reset All", skin);
		resetAllButton.addListener(new ChangeListener() {
			public void changed (ChangeEvent event, Actor actor) {
				resetAll();
			}
		});

		final CheckBox bendDirCheckbox = new CheckBox("Positive bend", skin);
		bendDirCheckbox.addListener(new ChangeListener() {
			public void changed (ChangeEvent event, Actor actor) {
				app.bendDir = bendDirCheckbox.isChecked() ? 1 : -1;
			}
		});

		// The listener is added after setValue(1), so that first value does not write app.mix.
		final Slider mixSlider = new Slider(0, 1, 0.0001f, false, skin);
		mixSlider.setValue(1);
		mixSlider.addListener(new ChangeListener() {
			public void changed (ChangeEvent event, Actor actor) {
				app.mix = mixSlider.getValue();
			}
		});

		boneTable = new Table(skin);
		boneTable.defaults().space(5);

		// The negative bottom padding pulls the header row closer to the first bone row.
		boneTable.row().padBottom(-5);
		boneTable.add();
		boneTable.add("L");
		boneTable.add("X", "default", Color.GREEN);
		boneTable.add("Y", "default", Color.RED);
		boneTable.add("SX");
		boneTable.add("SY");
		boneTable.add("R");

		// Column indices match the header cells; column 0 holds the bone names.
		boneTable.columnDefaults(1).minWidth(34).fillX();
		boneTable.columnDefaults(2).minWidth(34).fillX();
		boneTable.columnDefaults(3).minWidth(34).fillX();
		boneTable.columnDefaults(4).minWidth(37).fillX();
		boneTable.columnDefaults(5).minWidth(37).fillX();
		boneTable.columnDefaults(6).minWidth(34).fillX();

		// Rows are added in this order, which is also the order in which resetAll() resets the
		// bones.
		add(app.root);
		add(app.extra);
		add(app.parent);
		add(app.child);

		testTable = new Table(skin);
		testTable.defaults().space(4).fillX();
		testTable.add("Tests:").row();
		testTable.setTouchable(Touchable.enabled);
		testTable.addListener(new InputListener() {
			public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
				return true; // Stop touch down from going to the UI and moving the target bones.
			}
		});

		Table buttonTable = new Table(skin);
		buttonTable.defaults().space(5);
		buttonTable.add(mixSlider).growX();
		buttonTable.add(bendDirCheckbox).space(10);
		buttonTable.add(resetAllButton);

		rootTable.top().left().padLeft(5).defaults().space(5).left();
		rootTable.add(boneTable).row();
		rootTable.add(buttonTable).fillX().row();
		rootTable.add(testTable).row();
	}
	
	void test (String name, final Runnable runnable) {
		final TextButton button = new TextButton(name, skin);
		button.addListener(new ChangeListener() {
			public void changed (ChangeEvent event, Actor actor) {
				// Each test starts from the reset pose before its runnable changes anything.
				resetAll();
				runnable.run();
			}
		});
		testTable.add(button).row();
	}

	private void add (final Bone bone) {
		final TextButton lengthButton = new TextButton("", skin);
		final TextButton xPositionButton = new TextButton("", skin);
		final TextButton yPositionButton = new TextButton("", skin);
		final TextButton xScaleButton = new TextButton("", skin);
		final TextButton yScaleButton = new TextButton("", skin);
		// Shows bone.rotation while the button is dragged or pressed, and rotationIK otherwise.
		final TextButton rotationButton = new TextButton("", skin) {
			public void draw (Batch batch, float parentAlpha) {
				// Index 1 is the DragButtonListener, added after the listener the Button
				// constructor installs itself.
				setText(
					round(((DragButtonListener)getListeners().get(1)).isDragging() || isPressed() ? bone.rotation : bone.rotationIK, 0));
				super.draw(batch, parentAlpha);
			}
		};
		if (bone == app.parent || bone == app.child) rotationButton.setDisabled(true);
		final TextButton resetButton = new TextButton("Reset", skin);

		lengthButton.getLabel().setColor(bone.color);
		xPositionButton.getLabel().setColor(bone.color);
		yPositionButton.getLabel().setColor(bone.color);
		xScaleButton.getLabel().setColor(bone.color);
		yScaleButton.getLabel().setColor(bone.color);
		rotationButton.getLabel().setColor(bone.color);
		resetButton.getLabel().setColor(bone.color);

		boneTable.row();
		boneTable.add(bone.name, "default", bone.color).right();
		boneTable.add(lengthButton);
		boneTable.add(xPositionButton);
		boneTable.add(yPositionButton);
		boneTable.add(xScaleButton);
		boneTable.add(yScaleButton);
		boneTable.add(rotationButton);
		boneTable.add(resetButton);

		lengthButton.addListener(new DragButtonListener() {
			void drag (float delta, int button) {
				// The length never goes below 0; the X position below is clamped the same way.
				bone.length = Math.max(0, bone.length + delta);
				lengthButton.setText(round(bone.length, 0));
			}
		});
		xPositionButton.addListener(new DragButtonListener() {
			void drag (float delta, int button) {
				bone.local.x += delta;
				bone.local.x = Math.max(0, bone.local.x);
				xPositionButton.setText(round(bone.local.x, 0));
			}
		});
		yPositionButton.addListener(new DragButtonListener() {
			void drag (float delta, int button) {
				bone.local.y += delta;
				yPositionButton.setText(round(bone.local.y, 0));
			}
		});
		xScaleButton.addListener(new DragButtonListener() {
			void drag (float delta, int button) {
				// A 5-pixel drag changes the scale by 0.05.
				bone.scaleX += delta / 100;
				xScaleButton.setText(round(bone.scaleX, 2));
				// Any button other than the primary one also drags the other scale by the same
				// amount, keeping the two scales locked together.
				if (button != 0) {
					bone.scaleY += delta / 100;
					yScaleButton.setText(round(bone.scaleY, 2));
				}
			}
		});
		yScaleButton.addListener(new DragButtonListener() {
			void drag (float delta, int button) {
				bone.scaleY += delta / 100;
				yScaleButton.setText(round(bone.scaleY, 2));
				if (button != 0) {
					bone.scaleX += delta / 100;
					xScaleButton.setText(round(bone.scaleX, 2));
				}
			}
		});
		rotationButton.addListener(new DragButtonListener() {
			void drag (float delta, int button) {
				bone.rotation += delta;
				// Java's % keeps the sign, so the rotation stays in (-360, 360): for example, -370
				// becomes -10.
				bone.rotation = bone.rotation % 360;
				bone.rotationIK = bone.rotation;
			}
		});
		// The reset runs on every call to drag: on construction, on touch down, on a ChangeEvent
		// from toggle(), and while the button is dragged.
		resetButton.addListener(new DragButtonListener() {
			void drag (float delta, int button) {
				// Resetting the parent bone reattaches it to extra and rebuilds the bone list in
				// root-to-child order.
				if (bone == app.parent) {
					bone.parent = app.extra;
					app.bones = Array.with(app.root, app.extra, app.parent, app.child);
				}
				bone.length = bone.parent == null ? 0 : 100;
				// Reads the parent's current length, so a parent whose row comes earlier has
				// already been reset by resetAll().
				bone.local.x = bone.parent == null ? 0 : bone.parent.length;
				bone.local.y = 0;
				bone.scaleX = 1;
				bone.scaleY = 1;
				bone.rotation = 0;
				bone.rotationIK = 0;
			}
		});
	}

	public void render () {
		for (Actor a : boneTable.getChildren()) {
			// The exact-class test skips the anonymous rotation button, whose label is set in its
			// own draw().
			if (a.getClass() != TextButton.class) continue;
			TextButton b = (TextButton)a;
			String text = b.getText().toString();
			// toggle() fires a ChangeEvent, which makes DragButtonListener call drag(0, 0), so
			// each label is rewritten from the bone every frame.
			if (!text.contains("Reset"))
				b.toggle();
		}
		stage.act();
		stage.draw();
	}

	void resetAll () {
		for (Actor a : boneTable.getChildren()) {
			if (!(a instanceof TextButton)) continue;
			TextButton b = (TextButton)a;
			String text = b.getText().toString();
			// Toggling a Reset button runs that bone's reset listener through its ChangeEvent.
			if (text.equals("Reset"))
				b.toggle();
		}
	}

	String round (float f, int decimals) {
		float pow = (float)Math.pow(10, decimals);
		// Example: round(1.2345f, 2) gives 123 / 100f = "1.23"; round(100f, 0) gives "100.0",
		// which is trimmed to "100".
		String s = Math.round(f * pow) / pow + "";
		if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
		return s;
	}
	
	/**
	 * Calls drag(delta, button) with a signed pixel delta while dragging, and with a zero delta
	 * whenever the label only needs refreshing.
	 */
	abstract class DragButtonListener extends DragListener {
		final Vector2 last = new Vector2();
		int dragButton = -1;

		public DragButtonListener () {
			// -1 lets the DragListener react to any mouse button, not just the primary one.
			setButton(-1);
			// Calling drag with a zero delta at construction fills in the label, or for the Reset
			// button resets the bone once.
			drag(0, 0);
		}

		public boolean handle (Event e) {
			if (e instanceof ChangeListener.ChangeEvent) {
				drag(0, 0);
			}
			return super.handle(e);
		}

		public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
			// The button is recorded here because DragListener's drag callbacks do not pass it.
			dragButton = button;
			drag(0, button);
			return super.touchDown(event, x, y, pointer, button);
		}

		public void dragStart (InputEvent event, float x, float y, int pointer) {
			last.set(x, y);
		}

		public void drag (InputEvent event, float x, float y, int pointer) {
			// last becomes current minus previous. For example, (10,10) to (13,14) gives (3,4),
			// with length 5. The sign comes from the larger component: y = 4, so the delta is +5.
			// A move of (-3,-1) gives about -3.16.
			last.sub(x, y);
			last.scl(-1, -1);
			drag(last.len() * Math.signum((Math.abs(last.x) > Math.abs(last.y) ? last.x : last.y)), dragButton);
			last.set(x, y);
		}

		abstract void drag (float delta, int button);
	}
}
