/*
 * Keeps a local copy of the server's bomb snapshot and turns it into HUD output, sounds and the
 * bomb model in the world. applyState copies each snapshot, plays the cues that its transition
 * from the previous state implies and repositions the model. update runs every frame: it picks the
 * local action prompt, sends hold and drop commands only when input changes, and paces the alarm
 * beep. render draws the site and bomb billboards. update and render read the shared bombState and
 * do nothing until the first applyState. setEffects must run before a snapshot reaches state 5,
 * because playGrenadeBlast uses the effects field directly.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.KeyBindings;
import com.bravobex.game.data.SoundPlayer;
import com.bravobex.game.data.MapData;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.entity.PlayerEntity;
import com.bravobex.game.entity.Player;
import com.bravobex.game.world.Effects;
import com.bravobex.game.world.World;
import com.bravobex.game.net.GameServer;
import com.bravobex.game.net.Network;
import com.bravobex.game.net.Session;
import com.bravobex.game.ui.TouchControls;
import com.bravobex.game.ui.Language;
import com.bravobex.game.ui.widget.Localizer;
import com.bravobex.game.ui.widget.UiContext;
import com.bravobex.game.ui.widget.Widget;

import net.melraro.gltf.scene3d.scene.Scene;

/** Bomb mode HUD: action prompts, progress bar, objective billboards and
 *  the bomb model in the world, all driven by the server's bomb state. */
final class BombHud implements Disposable {

	/**
	 * World-space width given to drawBillboard for the site billboards; UNIT_SCALE is the width
	 * used for the bomb billboard.
	 */
	private static final float BILLBOARD_SCALE = 1.5f;
	private static final float UNIT_SCALE = 1.0f;

	private final UiContext context;
	private final World world;
	private final Session session;
	private final SoundPlayer sound;
	private final InGameHud hud;

	// Latest authoritative bomb/round snapshot from the server.
	private final Network.BombState bombState = new Network.BombState();
	/**
	 * False until the first applyState; while false, applyState treats the previous state as -1
	 * and update, render and isCarrier do nothing.
	 */
	private boolean hasState;
	/**
	 * Set when the state moves to 1 from 0 or 2 within one round, and cleared on a round change;
	 * the carrier cue in applyState plays only while it is set.
	 */
	private boolean dropped;
	/**
	 * Reset from every snapshot and decremented in update between snapshots, so beep pacing keeps
	 * advancing when no snapshots arrive.
	 */
	private float timeLeft;
	/**
	 * Seconds until the next alarm beep; applyState zeroes it when state 4 begins, so the first
	 * beep plays on the next update.
	 */
	private float beepCooldown;
	/**
	 * Bomb position snapped to the ground; the model, the beep origin and the bomb billboard all
	 * use it.
	 */
	private final Vector3 bombPosition = new Vector3();
	/**
	 * Stays null unless fullUi is set and the bomb weapon's model file exists; sceneAdded keeps it
	 * from being added to or removed from world.scenes twice.
	 */
	private Scene bombScene;
	private boolean sceneAdded;

	private Texture minimapTextureA;
	private Texture minimapTextureB;
	private Texture bombBillboardTexture;

	final Widget actionWidget;
	private final Widget bombBar;
	private final Widget bombPercent;
	private final Widget bombIcon;
	/**
	 * 0 is no prompt, 1 is the carrier beside a plant spot, 2 is near the bomb in state 4 or 3,
	 * and 3 is the carrier in a drop zone.
	 */
	private int actionType;
	/**
	 * Last holding value sent; a BombUse goes out only when this changes.
	 */
	private boolean lastHolding;
	/**
	 * Touch press from the previous frame, used to detect the first frame of a touch drop.
	 */
	private boolean lastActionReady;

	private final boolean fullUi;

	private Effects effects;

	/** Set from outside: the player stands in a drop zone / activation is held regardless of input. */
	boolean inDropZone, forcePlant;
	/** Set from outside: the bomb is the weapon in hand. */
	boolean bombInHand;

	private final MapData mapData;

	BombHud(UiContext context, Widget root, World world, Session session,
			SoundPlayer sound, InGameHud hud, boolean fullUi) {
		this.fullUi = fullUi;
		this.context = context;
		this.world = world;
		this.session = session;
		this.sound = sound;
		this.hud = hud;
		this.mapData = world.mapData;

		actionWidget = new Widget(context.config.get("InGameUI/Action"));
		root.addChild(actionWidget);
		actionWidget.visible = false;
		hud.createIconSprite(actionWidget.child("IMG"), "Weapon01", "C4", 90f, 40f);
		bombBar = new Widget(context.config.get("InGameUI/BombProgressBar"));
		root.addChild(bombBar);
		bombPercent = new Widget(context.config.get("InGameUI/BombProgressPercent"));
		bombBar.addChild(bombPercent);
		bombBar.visible = false;
		bombIcon = new Widget(context.config.get("InGameUI/Bomb"));
		root.addChild(bombIcon);
		bombIcon.visible = false;

		// Round-end victory/defeat cues are preloaded in every mode.
		for (String p : new String[]{"male", "female"})
			for (String s : new String[]{"_victory", "_defeat"})
				sound.preload("sfx_" + p + s);
		// Without fullUi only the widgets and round-end cues exist, so render returns at once and
		// updateBombPosition has no model to place.
		if (!fullUi) return;
		minimapTextureA = loadBillboard("TextABillboard.png");
		minimapTextureB = loadBillboard("TextBBillboard.png");
		bombBillboardTexture = loadBillboard("TextBombBillboard.png");
		if (mapData.siteA != null) {
			hud.addStaticMarker(mapData.siteA, "F_MINIMAP_A");
		}
		if (mapData.siteB != null) {
			hud.addStaticMarker(mapData.siteB, "F_MINIMAP_B");
		}
		for (String p : new String[]{"male", "female"}) {
			for (String s : new String[]{"we_have_bomb", "enemy_have_bomb",
					"deployed", "drop"}) {
				sound.preload("sfx_" + p + "_bomb_" + s);
			}
			for (String s : new String[]{"_victory", "_defeat"}) {
				sound.preload("sfx_" + p + s);
			}
		}
		for (String id : new String[]{"sfx_alarm_beep", "sfx_grenade",
				"sfx_dazzle"}) {
			sound.preload(id);
		}

		// Model shown for the bomb lying in the world.
		Weapon c4 = Weapon.bomb();
		if (c4 != null && c4.modelPath != null
				&& Gdx.files.internal(c4.modelPath).exists()) {
			bombScene = new Scene(world.loadAsset(c4.modelPath).scene);
		}
	}

	/**
	 * Returns null when the file is missing, and drawBillboard skips null textures. Mipmaps with
	 * trilinear minification suit billboards drawn anywhere from 28 to 150 pixels.
	 */
	private static Texture loadBillboard(String name) {
		FileHandle file = Gdx.files.internal("gwm/Textures/Billboard/" + name);
		if (!file.exists()) return null;
		Texture texture = new Texture(file, true);
		texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
		return texture;
	}

	private int myTeam() {
		Network.PlayerInfo me = session.me();
		// 0 when the session has no local player info, so neither the team 1 nor the team 2 checks
		// match.
		return me == null ? 0 : me.team;
	}

	private String sfxKey(String event) {
		return "sfx_" + (hud.femaleVoice ? "female" : "male") + "_bomb_" + event;
	}

	/** Applies a bomb state snapshot and plays the cues its state
	 *  transition implies. */
	void applyState(Network.BombState s, Vector3 listener) {
		// Previous values are read before they are overwritten. The -1 for the first snapshot
		// keeps the state-5 blast from playing on join.
		int prevState = hasState ? bombState.state : -1;
		int prevCarrier = bombState.carrierId;
		int prevRound = bombState.round;
		// Starts at 0 on the first snapshot, so a snapshot that already carries a winner still
		// shows the round result.
		int prevRoundWinner = hasState ? bombState.roundWinner : 0;
		hasState = true;
		bombState.state = s.state;
		bombState.carrierId = s.carrierId;
		bombState.actorId = s.actorId;
		bombState.x = s.x;
		bombState.y = s.y;
		bombState.z = s.z;
		bombState.progress = s.progress;
		bombState.timeLeft = s.timeLeft;
		bombState.round = s.round;
		bombState.roundWinner = s.roundWinner;
		bombState.roundLeft = s.roundLeft;
		timeLeft = s.timeLeft;

		// The timer shows the bomb countdown while it runs, the round time otherwise.
		boolean countdownShown = s.state == Network.BOMB_PLANTED || s.state == Network.BOMB_DEFUSING;
		hud.setMatchTimer(countdownShown ? s.timeLeft : s.roundLeft,
				countdownShown, s.roundWinner == 0);
		// Carrier id is passed on only in states 0 and 2; in every other state it is -1.
		hud.bombCarrierId = s.state != Network.BOMB_CARRIED && s.state != Network.BOMB_PLANTING ? -1 : s.carrierId;

		int team = myTeam();
		// This reset runs before the drop check. That check also needs an unchanged round, so a
		// state-1 snapshot that starts a new round never sets dropped.
		if (s.round != prevRound) {
			dropped = false;
			hud.resetKillStreak();
		}
		// Example: previous state 1 with dropped set, then a state-0 snapshot with a new carrier
		// id 7; team 2 hears we_have_bomb and everyone else hears enemy_have_bomb.
		if (s.state == Network.BOMB_CARRIED && s.carrierId >= 0
				&& s.carrierId != prevCarrier
				&& prevState == Network.BOMB_DROPPED && dropped) {
			sound.play(sfxKey(team == 2 ? "we_have_bomb" : "enemy_have_bomb"));
		}
		if (s.state == Network.BOMB_PLANTED
				&& (prevState == Network.BOMB_PLANTING || prevState == Network.BOMB_CARRIED)) {
			hud.showHeadline(Localizer.get("TXT_WARNING_BOMB_ACTIVATED"));
			sound.play(sfxKey("deployed"));
			beepCooldown = 0;
		}
		if (s.state == Network.BOMB_DEFUSED && prevState != Network.BOMB_DEFUSED) {
			hud.showHeadline(Localizer.get("TXT_WARNING_BOMB_DEACTIVATED"));
		}
		if (s.state == Network.BOMB_DROPPED
				&& (prevState == Network.BOMB_CARRIED || prevState == Network.BOMB_PLANTING)
				&& s.round == prevRound) {
			dropped = true;
			if (team == 2) hud.showHeadline(Localizer.get("TXT_WARNING_BOMB_DROP"));
			sound.play(sfxKey("drop"));
		}
		if (s.state == Network.BOMB_EXPLODED && prevState != Network.BOMB_EXPLODED
				&& prevState != -1) {
			playGrenadeBlast(listener);
		}
		// Winner 3 shows a draw. Any other nonzero winner is compared with the local team. Both
		// fire only on the first snapshot after the winner leaves 0.
		if (s.roundWinner == Network.WINNER_DRAW && prevRoundWinner == 0) {
			hud.showLargeText(Language.localize("ROUND EMPATADO", "ROUND DRAW"), Color.WHITE, 5f);
		} else if (s.roundWinner != 0 && prevRoundWinner == 0) {
			boolean win = team == s.roundWinner;
			hud.showLargeText(session.teamWinText(s.roundWinner),
					win ? InGameHud.YELLOW : Color.WHITE, 5f);
			hud.showRoundIcon(win, 5f);
			sound.play("sfx_" + (hud.femaleVoice ? "female" : "male")
					+ (win ? "_victory" : "_defeat"));
		}
		// Runs on every snapshot, so the model follows position and state changes.
		updateBombPosition();
	}

	/** Explosion effect at the bomb position; the sounds fade with the
	 *  listener's distance. */
	private void playGrenadeBlast(Vector3 listener) {
		Vector3 at = new Vector3(bombState.x, bombState.y + 0.3f, bombState.z);
		effects.spawn("BombEx", at);
		float dist = listener.dst(at);
		// Grenade volume is 1.2 - dist/150 clamped to 0.15..1: 1.0 at 30 units, 0.6 at 90, and the
		// floor beyond 157.5. Dazzle falls from 1 at 0 to 0 at 30, so 0.5 at 15.
		sound.play("sfx_grenade", MathUtils.clamp(1.2f - dist / 150f, 0.15f, 1.0f), 0f);
		if (dist < 30f) {
			sound.play("sfx_dazzle", 1.0f - dist / 30f, 0f);
		}
	}

	/** Stores the effects and preloads the explosion in full UI mode. */
	void setEffects(Effects effects) {
		this.effects = effects;
		if (!fullUi) return;
		effects.preload("BombEx");
	}

	/** Snaps the bomb model to the floor below the bomb position. */
	private void updateBombPosition() {
		// The model appears only in states 1, 4 and 3, and is removed from the scene otherwise.
		boolean visible = bombState.state == Network.BOMB_DROPPED
				|| bombState.state == Network.BOMB_PLANTED
				|| bombState.state == Network.BOMB_DEFUSING;
		if (!visible) {
			if (sceneAdded) world.scenes.removeScene(bombScene);
			sceneAdded = false;
			return;
		}
		Vector3 probe = new Vector3(bombState.x, bombState.y + 1f, bombState.z);
		float down = world.rayCast(probe, new Vector3(0, -1, 0), 11f, null);
		// Casts down from 1 unit above the bomb for up to 11 units, and a result of 11 or more
		// counts as no hit. Example: bomb y 5, probe y 6, hit at 3.5 gives groundY 2.5.
		float groundY = down < 11f ? probe.y - down : bombState.y;
		bombPosition.set(bombState.x, groundY, bombState.z);
		// bombPosition is set before this return, so the beep and billboard still have a position
		// when there is no model.
		if (bombScene == null) return;
		bombScene.modelInstance.transform.setToTranslation(bombPosition);
		BoundingBox bounds = bombScene.modelInstance.calculateBoundingBox(new BoundingBox())
				.mul(bombScene.modelInstance.transform);
		// Lifts the model by groundY minus its transformed lowest point, so its bottom rests on
		// the ground wherever the model's origin lies.
		bombScene.modelInstance.transform.trn(0f, groundY - bounds.min.y, 0f);
		if (!sceneAdded) world.scenes.addScene(bombScene);
		sceneAdded = true;
	}

	/** Drives local bomb interaction while sending relevant client commands. */
	void update(float delta, PlayerEntity player, boolean gameplayInput,
			TouchControls config, IntMap<Player> peers) {
		if (!hasState) return;
		int team = myTeam();
		Vector3 pos = player.position();
		// True while the local player is the actor in state 2 or 3; it locks player input and
		// shows the progress bar.
		boolean remoteActing = player.alive && bombState.actorId == session.myId
				&& (bombState.state == Network.BOMB_PLANTING
				|| bombState.state == Network.BOMB_DEFUSING);
		actionType = 0;
		boolean carrier = player.alive && isCarrier();
		// Prompts appear only while the round is undecided; prompt 3 is chosen only when neither 1
		// nor 2 applies.
		if (player.alive && bombState.roundWinner == 0) {
			if (team == 2 && carrier && isNearPlantSite(pos)) actionType = 1;
			if (team == 1 && (bombState.state == Network.BOMB_PLANTED
					|| remoteActing && bombState.state == Network.BOMB_DEFUSING) && isNearBomb(pos)) actionType = 2;
			if (actionType == 0 && carrier && inDropZone && bombState.state == Network.BOMB_CARRIED) actionType = 3;
		}
		actionWidget.visible = actionType != 0;
		if (actionType != 0) {
			String text = actionType == 3 ? Language.localize("SOLTAR BOMBA", "DROP BOMB")
					: Localizer.get(actionType == 1 ? "TXT_ACTION_ACTIVE_BOMB" : "TXT_ACTION_DEACTIVE_BOMB");
			if (!TouchControls.touchControls) text += " [" + KeyBindings.keyName(actionType == 3 ? KeyBindings.KeyAction.DROP_BOMB : KeyBindings.KeyAction.PICKUP) + "]";
			actionWidget.setChildText("Text", text);
		}
		// With touch controls, holding and dropping come from pressing the action widget itself
		// rather than key bindings.
		boolean actionPressed = TouchControls.touchControls && config.isPressed(actionWidget);
		boolean holding = gameplayInput && (actionType == 1 || actionType == 2)
				&& ((TouchControls.touchControls ? actionPressed : KeyBindings.isDown(KeyBindings.KeyAction.PICKUP)) || actionType == 1 && forcePlant);
		// When the prompt disappears while held, holding turns false and a release is sent once.
		if (holding != lastHolding) {
			lastHolding = holding;
			Network.BombUse use = new Network.BombUse();
			use.holding = holding;
			session.send(use);
		}
		// A touch drop needs prompt 3 and a rising press (pressed now, not last frame); on
		// keyboard, a just-pressed DROP_BOMB works in a drop zone or outside one.
		boolean drop = gameplayInput && carrier && bombState.state == Network.BOMB_CARRIED
				&& bombState.roundWinner == 0 && (KeyBindings.isJustPressed(KeyBindings.KeyAction.DROP_BOMB) || actionType == 3 && actionPressed && !lastActionReady);
		// Updated every frame, even without prompt 3, so a press that began earlier never counts
		// as new.
		lastActionReady = actionPressed;
		if (drop) session.send(new Network.BombDrop());
		player.interacting = remoteActing;
		player.inputLocked = remoteActing;
		bombBar.visible = remoteActing;
		if (remoteActing) {
			bombBar.child("Slider").value = MathUtils.clamp(bombState.progress, 0f, 1f);
			// Example: progress 0.456 fills the slider to 0.456 and reads 46%.
			bombPercent.setChildText("Text", MathUtils.round(MathUtils.clamp(bombState.progress, 0f, 1f) * 100f) + "%");
		}
		bombIcon.visible = player.alive && bombState.carrierId == session.myId
				&& (bombState.state == Network.BOMB_CARRIED || bombState.state == Network.BOMB_PLANTING);
		// Alarm beeps get faster as the countdown runs out.
		if (bombState.state == Network.BOMB_PLANTED || bombState.state == Network.BOMB_DEFUSING) {
			timeLeft = Math.max(0f, timeLeft - delta);
			beepCooldown -= delta;
			if (beepCooldown <= 0f) {
				sound.playAt("sfx_alarm_beep", bombPosition, player.listener, 1f);
				// Interval 0.2 + 3.8 × clamp((t-5)/55, 0, 1): 4 s at 60 s or more, 2.1 s at 32.5
				// s, 0.2 s at 5 s or less.
				beepCooldown = 0.2f + 3.8f * MathUtils.clamp((timeLeft - 5f) / 55f, 0f, 1f);
			}
		}
	}

	boolean isCarrier() {
		return hasState && bombState.carrierId == session.myId
				&& (bombState.state == Network.BOMB_CARRIED
				|| bombState.state == Network.BOMB_PLANTING);
	}

	boolean isActing() {
		return hasState && bombState.actorId == session.myId
				&& bombState.state == Network.BOMB_PLANTING;
	}

	/**
	 * Unlike isActing, which needs state 2, this is true for the actor in state 2 or 3.
	 */
	boolean canAct() {
		return bombState.actorId == session.myId
				&& (bombState.state == Network.BOMB_PLANTING
				|| bombState.state == Network.BOMB_DEFUSING);
	}

	boolean isActionActive() {
		return actionType == 1 || actionType == 2;
	}

	/** The pickup key plants or defuses while a bomb prompt shows. */
	boolean blocksPickup() {
		return isActionActive();
	}

	/** No weapon use while this player plants or defuses. */
	boolean blocksWeapons() {
		return canAct();
	}

	/**
	 * Full 3D distance of at most 2 to any of the map's plant spots.
	 */
	private boolean isNearPlantSite(Vector3 pos) {
		for (Vector3 p : mapData.zones) {
			if (p.dst(pos) <= GameServer.BOMB_USE_RANGE) return true;
		}
		return false;
	}

	/** Horizontal distance to the bomb within 2 and height difference under 2. */
	private boolean isNearBomb(Vector3 pos) {
		float dx = pos.x - bombState.x;
		float dz = pos.z - bombState.z;
		// Compares squared horizontal distance with 4 (2 squared) to avoid a square root.
		return dx * dx + dz * dz <= 4f
				&& Math.abs(pos.y - bombState.y) < 2f;
	}

	/**
	 * Scratch vector reused by every render call instead of allocating one each frame.
	 */
	private final Vector3 tmpBillboardPos = new Vector3();

	void render(PerspectiveCamera camera) {
		if (!hasState || !fullUi) return;
		SpriteBatch batch = context.batch;
		// Billboards are drawn in UI coordinates, so the batch uses the UI camera while the 3D
		// camera is used only for projection.
		batch.setProjectionMatrix(context.camera.combined);
		batch.begin();
		// Additive blending for the billboards.
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		if (mapData.siteA != null) drawBillboard(batch, camera, minimapTextureA, mapData.siteA, BILLBOARD_SCALE, 0.85f);
		if (mapData.siteB != null) drawBillboard(batch, camera, minimapTextureB, mapData.siteB, BILLBOARD_SCALE, 0.85f);
		boolean droppedBillboard = bombState.state == Network.BOMB_DROPPED
				|| bombState.state == Network.BOMB_PLANTED
				|| bombState.state == Network.BOMB_DEFUSING;
		// The bomb billboard shows only to team 2, half a unit above the ground-snapped position.
		if (droppedBillboard && myTeam() == 2) {
			drawBillboard(batch, camera, bombBillboardTexture, tmpBillboardPos.set(bombPosition).add(0, 0.5f, 0), UNIT_SCALE, 1f);
		}
		// Normal alpha blending and a white tint are restored before end, so later users of the
		// shared batch are unaffected.
		batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		batch.setColor(Color.WHITE);
		batch.end();
	}

	private final Vector3 tmpScreenPos = new Vector3();

	private void drawBillboard(SpriteBatch batch, PerspectiveCamera camera, Texture texture,
							   Vector3 world, float width, float alpha) {
		// Skips missing textures, points closer than 0.5 units, and points behind the camera,
		// where the dot product with the view direction is not positive.
		if (texture == null) return;
		float dist = camera.position.dst(world);
		if (dist < 0.5f) return;
		if (camera.direction.dot(tmpScreenPos.set(world).sub(camera.position)) <= 0f) return;
		camera.project(tmpScreenPos.set(world));
		// project gives window pixels, and sx and sy rescale them to the UI context size.
		float sx = context.viewWidth / Gdx.graphics.getWidth();
		float sy = context.viewHeight / Gdx.graphics.getHeight();
		// Screen height covered by the world width at this distance. Example: width 1.5, dist 10,
		// fov 60 gives 1.5 / 11.55 ≈ 0.13 of a 1080-pixel screen, about 140 pixels, before scaling
		// and the 28..150 clamp.
		float size = width / (2f * dist * (float) Math.tan(Math.toRadians(camera.fieldOfView / 2f)))
				* Gdx.graphics.getHeight();
		size = MathUtils.clamp(size * sy, 28f, 150f);
		// Small billboards fade: 30 pixels gives 0.5, raised to the 0.55 floor, and 60 or more
		// gives full alpha.
		batch.setColor(1f, 1f, 1f, alpha * MathUtils.clamp(size / 60f, 0.55f, 1f));
		batch.draw(texture, tmpScreenPos.x * sx - size / 2f, tmpScreenPos.y * sy - size / 2f, size, size);
	}

	@Override
	public void dispose() {
		// Removes the model only if it was added, and disposes whichever billboard textures were
		// loaded.
		if (sceneAdded) world.scenes.removeScene(bombScene);
		for (Texture t : new Texture[]{minimapTextureA, minimapTextureB, bombBillboardTexture}) {
			if (t != null) t.dispose();
		}
	}
}
