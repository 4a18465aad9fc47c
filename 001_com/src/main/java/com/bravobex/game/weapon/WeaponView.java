/*
 * Drives a first-person viewmodel: an animated arms scene plus the weapon body and optional
 * magazine, scope and part scenes, which are re-placed every frame onto named animated nodes and
 * drawn by a private SceneManager and a short-range camera that shares the world's lighting
 * environment. equip must run before the other calls, because clip lookups and node names come
 * from the current Weapon. Game logic starts one-shot clips through fire, startReload, meleeAttack
 * and throwWeapon. update then returns to IDLE when a clip ends, picks a looping pose, applies
 * sway and recoil, and attaches the parts. The transforms from that frame feed aimPoint,
 * aimAtLaser, smoothAim and render, which map weapon marker points onto world-camera rays or draw
 * the trail and flash.
 */
package com.bravobex.game.weapon;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.animation.Animation;
import com.bravobex.game.animation.AnimationController;
import com.bravobex.game.animation.ModelInfo;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.SoundPlayer;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.entity.PlayerEntity;
import com.bravobex.game.world.World;
import com.bravobex.game.world.MuzzleFlash;
import com.bravobex.game.world.TrailRenderer;
import com.bravobex.game.world.ModelTint;

import java.util.Iterator;

import net.melraro.gltf.scene3d.scene.Scene;
import net.melraro.gltf.scene3d.scene.SceneManager;

/**
 * First-person weapon view: an animated arms model with the weapon body and
 * its separate part scenes (magazine, scope, gun part) attached to the
 * animated nodes, rendered with its own camera.
 *
 * <p>States are an explicit enum and change through {@link #playState} or
 * when a one-shot clip finishes.
 */
public class WeaponView implements Disposable {

    /**
     * Node the weapon body attaches to by default, and the last fallback in attachPart when
     * neither the requested node nor the current gun node exists.
     */
    private static final String DEFAULT_GUN_NODE = "gun_position-node";
    /**
     * update sets this field of view on every frame, replacing the 60 degrees the constructor
     * sets.
     */
    public static final float AIM_FOV = 54f;

    private final PerspectiveCamera camera;
    private final SceneManager sceneManager;
    private final World context;
    private final SoundPlayer sounds;

    // Scene nodes the animations drive.
    public static final String BOMB_NODE_NAME = "Bomb_R-node";

    /**
     * equip replaces these three names for each weapon, choosing bomb, melee or left-handed
     * variants.
     */
    private String gunNodeName = DEFAULT_GUN_NODE;
    private String magNodeName = "G_mag_R-node";
    private String partNodeName = "G_part_1-node";

    /** All weapon animation clips. */
    private final Animation animations;
    /**
     * Ends in "@" and is prepended to every clip lookup, so prefix P and weapon animation name N
     * give names such as "P@N_Fire".
     */
    private final String animPrefix;

    /** Current weapon body scene and the animated arms model. */
    private Scene weaponScene;
    /**
     * Stays null when the model info or model file is missing; animator is then null too, and
     * update skips all animation and placement.
     */
    private Scene modelScene;

    /** A separately loaded weapon part scene. */
    private static class SceneSlot {
        /**
         * Null when the weapon defines no model for this slot or the path does not exist.
         */
        Scene scene;
    }

    private final SceneSlot magSlot = new SceneSlot();     // magazine
    private final SceneSlot scopeSlot = new SceneSlot();   // scope
    private final SceneSlot partSlot = new SceneSlot();    // weapon part node
    /**
     * Created only together with modelScene, so a null animator means no arms model.
     */
    private AnimationController animator;
    private Weapon weapon;

    private enum WeaponState { IDLE, DRAW, FIRE, RELOAD, MELEE }
    private WeaponState state = WeaponState.IDLE;
    /**
     * 0 for a single-clip reload (magazine sounds and magazine window); 1 to 3 for the staged
     * reload with Reload1, looping Reload2 and Reload3.
     */
    private int reloadStage;
    /**
     * Each magazine sound plays at most once per reload; startReload clears both flags.
     */
    private boolean reloadSound1Played;
    private boolean reloadSound2Played;
    /**
     * recoil stays in 0..1: fire adds 0.6 and update removes 8 per second, so a single shot (0.6)
     * fades in 0.075 s.
     */
    private float recoil, swayPhase, swayAmount;
    /**
     * Animator time on the previous staged-reload frame; a drop below it means looping Reload2
     * wrapped, which triggers one shell sound.
     */
    private float lastReloadTime;
    private boolean aiming;
    /**
     * Scope aim clip chosen at equip; it is null for melee weapons and for weapons with no scope
     * name, which also keeps aiming false.
     */
    private Animation.AnimationClip aimAnimation;

    /**
     * sceneMatrix is this frame's view-space placement of the arms (scale, sway, recoil) and is
     * the left factor of every part transform; scratchMatrix holds inverses without allocating.
     */
    private final Matrix4 sceneMatrix = new Matrix4();
    private final Matrix4 scratchMatrix = new Matrix4();
    private final TrailRenderer trail = new TrailRenderer();
    /**
     * fire triggers it, and render draws the trail while it reports active.
     */
    private final TrailRenderer.TrailState trailState = new TrailRenderer.TrailState();
    private final Vector3 muzzlePosition = new Vector3(), axisX = new Vector3(),
            axisY = new Vector3();
    /**
     * Assigned from outside; render skips the flash while this is null.
     */
    public MuzzleFlash muzzleFlash;
    private final Vector3 flashPosition = new Vector3();

    /**
     * Weapon rotation captured while no reload or draw is running; smoothAim measures turns
     * relative to it.
     */
    private final Quaternion baseRotation = new Quaternion();
    private final Quaternion currentRotation = new Quaternion(), deltaRotation = new Quaternion();
    private final Matrix4 viewMatrix = new Matrix4();
    private final Vector3 aimDirection = new Vector3();
    /**
     * Ranges 0..1 in smoothAim, rising at 10 per second during reload or draw and falling at 4 per
     * second afterwards.
     */
    private float aimBlend;

    /**
     * Negating X and Z is a 180 degree turn about Y, and 0.01 shrinks the model for the viewmodel
     * camera; part scenes are multiplied by MODEL_SCALE (100) after their node transform.
     */
    private static final Matrix4 VIEW_SCALE = new Matrix4().setToScaling(-0.01f, 0.01f, -0.01f);
    private static final Matrix4 MODEL_SCALE = new Matrix4().setToScaling(100f, 100f, 100f);
    /**
     * Throwables end their draw state and hold their idle Recharge pose at this time.
     */
    private static final float MELEE_DURATION_CAP = 0.5f;
    /**
     * Vertical offset that idle throwables ease toward in update.
     */
    private static final float SWAY_LIMIT = 4f;

    private float verticalSway;

    /**
     * When set, render draws nothing and aimAtLaser reports false; update keeps running.
     */
    public boolean disabled;

    /**
     * Builds a private SceneManager that uses the world's environment, and a camera at the origin
     * looking down -Z with near 0.01 and far 10. It then loads the clips and, when both model info
     * and file exist, the arms scene and its animator.
     */
    public WeaponView(World context, CharacterDef def, SoundPlayer sounds) {
        this.context = context;
        this.sounds = sounds;
        sceneManager = World.createSceneManager();
        sceneManager.environment = context.sceneManager.environment;

        // Viewport starts at the current screen size; resize keeps it in step.
        camera = new PerspectiveCamera(60f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.near = .01f;
        camera.far = 10f;
        camera.position.setZero();
        camera.direction.set(0, 0, -1);
        camera.update();
        sceneManager.setCamera(camera);

        animations = Animation.load(def.animationPath);
        animPrefix = def.animationPrefix + "@";
        ModelInfo modelInfo = ModelInfo.load(def.modelPath);
        if (modelInfo != null && Gdx.files.internal(def.modelPath).exists()) {
            modelScene = new Scene(context.getAsset(def.modelPath).scene);
            animator = new AnimationController(modelScene.modelInstance, modelInfo);
            sceneManager.addScene(modelScene);
        }
    }

    /**
     * Looks up "prefix@Name_clip"; when that is missing for a regular gun, the M4A1 clip of the
     * same name is used, so a rifle without its own Reload gets "prefix@M4A1_Reload". Melee,
     * throwable and bomb weapons get null instead. weapon must already be set by equip.
     */
    private Animation.AnimationClip findAnimation(String name) {
        Animation.AnimationClip clip = animations.getClip(animPrefix + weapon.animationName + "_" + name);
        return clip == null && !weapon.melee && !weapon.throwable && !weapon.bomb
                ? animations.getClip(animPrefix + "M4A1_" + name) : clip;
    }

    /**
     * Replaces the body and slot scenes, picks node names, and rebuilds the base, scope and
     * magazine anchor matrices. It then resets aiming and the bomb pose and plays Recharge as the
     * draw clip; without that clip playState falls straight back to IDLE.
     */
    public void equip(Weapon weapon) {
        this.weapon = weapon;
        if (weaponScene != null) sceneManager.removeScene(weaponScene);
        weaponScene = loadScene(weapon.modelPath);
        boolean leftHanded = weapon.leftHanded;
        // Bomb wins over melee, which wins over handedness; a left-handed melee weapon still gets
        // the left-handed magazine and part nodes below.
        gunNodeName = weapon.bomb ? BOMB_NODE_NAME
                : weapon.melee ? "melee_R_position-node"
                : (leftHanded ? "L_gun_position-node" : DEFAULT_GUN_NODE);
        magNodeName = leftHanded ? "G_mag_R_L-node" : "G_mag_R-node";
        partNodeName = leftHanded ? "L_G_part_1-node" : "G_part_1-node";
        loadSlot(magSlot, weapon.magazineModel);
        loadSlot(scopeSlot, weapon.scopeModel);
        loadSlot(partSlot, weapon.partModel);

        // Identity when there is no body scene or no G_Sub_Pivot node.
        WeaponPoints.pivotMatrix(weaponScene, baseMatrix);
        // Optional pivot offset, baked into the base so the other parts use it too.
        gunPivot = null;
        if (weapon.pivotOffset != null) {
            Matrix4 pivotOffset = WeaponPoints.offsetMatrix(weapon.pivotOffset, new Matrix4());
            // Computed before the offset is baked in, so it uses the base without the offset.
            gunPivot = new Matrix4(baseMatrix).mul(pivotOffset).mul(new Matrix4(baseMatrix).inv());
            baseMatrix.mul(pivotOffset);
        }
        // Sight / mag anchors = the marker nodes of the weapon model, offset from the base.
        scopeMatrix.set(baseMatrix);
        Node scopePoint = weaponScene == null ? null : weaponScene.modelInstance.getNode("scope_point", true);
        // Marker translations are multiplied by 100, the same factor MODEL_SCALE applies to the
        // parts.
        if (scopePoint != null) scopeMatrix.translate(scopePoint.globalTransform.getTranslation(new Vector3()).scl(100f));
        magMatrix.set(baseMatrix);
        Node magPoint = weaponScene == null ? null : weaponScene.modelInstance.getNode("mag_point", true);
        if (magPoint != null) magMatrix.translate(magPoint.globalTransform.getTranslation(new Vector3()).scl(100f));

        aimAnimation = findScopeAnimation(weapon);
        aiming = false;
        bombArmed = false;
        playState(WeaponState.DRAW, findAnimation("Recharge"), 1f);
        sounds.play(weapon.melee ? "sfx_deploy_knife" : "sfx_deploy_maingun", .7f, 0f);
    }

    private final Matrix4 baseMatrix = new Matrix4(),
            scopeMatrix = new Matrix4(), magMatrix = new Matrix4();

    private Matrix4 gunPivot;

    /**
     * Tries the exact "prefix@Scope_ScopeAim" name first, then returns the first clip the map's
     * value iterator yields whose name starts with it.
     */
    private Animation.AnimationClip findScopeAnimation(Weapon weapon) {
        if (weapon.melee || weapon.scopeName == null || weapon.scopeName.isEmpty()) return null;
        String expected = animPrefix + weapon.scopeName + "_ScopeAim";
        Animation.AnimationClip exact = animations.getClip(expected);
        if (exact != null) return exact;
        Iterator<Animation.AnimationClip> iterator = animations.clipsByName.values().iterator();
        while (iterator.hasNext()) {
            Animation.AnimationClip clip = iterator.next();
            if (clip.name.startsWith(expected)) return clip;
        }
        return null;
    }

    /**
     * Plays the throw animation and returns its duration, or 0.6 when the
     * clip is missing.
     */
    public float throwWeapon() {
        // Sets FIRE directly instead of calling playState, so a 0.1 s crossfade is used; update
        // returns to IDLE once the clip finishes.
        Animation.AnimationClip clip = findAnimation("Throw");
        if (clip == null) return .6f;
        state = WeaponState.FIRE;
        if (animator != null) animator.play(clip, false, 1f, .1f);
        return clip.duration;
    }

    public void removeScenes() {
        if (weaponScene != null) sceneManager.removeScene(weaponScene);
        if (partSlot.scene != null) sceneManager.removeScene(partSlot.scene);
        if (magSlot.scene != null) sceneManager.removeScene(magSlot.scene);
        if (scopeSlot.scene != null) sceneManager.removeScene(scopeSlot.scene);
    }

    /** Whether the bomb is currently in the armed pose. */
    private boolean bombArmed;

    public void setBombArmed(boolean armed) {
        // Only a bomb weapon can be armed; equip clears the flag for every new weapon.
        bombArmed = armed && weapon != null && weapon.bomb;
    }

    /** Scope animation exists only when the prefab defines a ScopeAim anim. */
    public boolean hasScopeAnimation() {
        return aimAnimation != null;
    }

    public void setAiming(boolean aiming) {
        // A request is ignored when no scope clip exists, so hasScopeAnimation tells callers
        // whether aiming will take effect.
        this.aiming = aiming && aimAnimation != null;
    }

    /**
     * Plays a melee attack ("Attack1A..C"/"Attack3A..C"); returns its
     * duration, or 0 when the clip is missing.
     */
    public float meleeAttack(boolean heavy, int combo) {
        // combo is clamped to 0..2 and picks A, B or C: heavy with combo 5 gives "Attack3C", light
        // with combo -1 gives "Attack1A".
        String clipName = "Attack" + (heavy ? "3" : "1") + "ABC".charAt(Math.max(0, Math.min(2, combo)));
        Animation.AnimationClip clip = findAnimation(clipName);
        if (clip == null) return 0f;
        playState(WeaponState.MELEE, clip, 1f);
        return clip.duration;
    }

    /** Progress within the current melee attack clip, or -1 when not attacking. */
    public float meleeProgress() {
        if (state != WeaponState.MELEE || animator == null || animator.getCurrentClip() == null) return -1f;
        // Duration is floored at 0.01 so a zero-length clip cannot divide by zero; 0.3 s into a
        // 0.6 s clip gives 0.5.
        return Math.min(1f, animator.getTime() / Math.max(.01f, animator.getCurrentClip().duration));
    }

    /** True while a one-shot clip (draw, fire, reload, melee, throw) is playing. */
    public boolean isBusy() {
        return state != WeaponState.IDLE;
    }

    public boolean isDrawing() {
        return state == WeaponState.DRAW && animator != null && !animator.isFinished();
    }

    /** Throwable weapons cap the clip length at half a second. */
    private float clampedDuration(Animation.AnimationClip clip) {
        // A 1.2 s Recharge on a throwable gives 0.5; other weapons get the full length.
        return weapon.throwable ? Math.min(MELEE_DURATION_CAP, clip.duration) : clip.duration;
    }

    /** Recovery time after firing = 90% of a fire clip longer than 0.5s, else 0. */
    public float fireInterval() {
        Animation.AnimationClip fire = weapon == null ? null : findAnimation("Fire");
        // A 0.8 s Fire clip gives 0.72, and a 0.4 s clip gives 0.
        return fire != null && fire.duration > .5f ? fire.duration * .9f : 0f;
    }

    /**
     * Adds the new scene to the manager at once; callers remove any scene it replaces.
     */
    private Scene loadScene(String path) {
        if (path == null || !Gdx.files.internal(path).exists()) return null;
        Scene scene = new Scene(context.getAsset(path).scene);
        sceneManager.addScene(scene);
        return scene;
    }

    private void loadSlot(SceneSlot slot, String path) {
        if (slot.scene != null) sceneManager.removeScene(slot.scene);
        slot.scene = loadScene(path);
    }

    /**
     * Switches the state and plays its clip once; a missing clip falls back
     * to IDLE. Firing uses a shorter crossfade.
     */
    private void playState(WeaponState st, Animation.AnimationClip clip, float speed) {
        // With a null clip the state becomes IDLE whatever was requested, and no clip plays.
        state = clip == null ? WeaponState.IDLE : st;
        if (animator != null && clip != null)
            animator.play(clip, false, speed, st == WeaponState.FIRE ? .03f : .12f);
    }

    public void fire() {
        // Two quick shots take recoil from 0.6 to a capped 1.0.
        recoil = Math.min(1f, recoil + .6f);
        trailState.trigger();
        // No fire animation while aiming through the scope.
        if (aiming) return;
        // During a reload a shot adds only recoil and the trail, without interrupting the reload
        // clip.
        if (state != WeaponState.RELOAD)
            playState(WeaponState.FIRE, findAnimation("Fire"), 1f);
    }

    /**
     * Total duration of a reload at the CURRENT ammo: the single "Reload" plays
     * when the prefab defines one; with only the staged clips (shotgun shells)
     * the length is computed per shell to load. Falls back to the weapon's
     * declared reload time.
     */
    public float reloadDuration(AmmoTracker ammo) {
        Animation.AnimationClip single = findAnimation("Reload");
        // The second lookup separates the weapon's own Reload from the M4A1 clip that
        // findAnimation substitutes.
        if (single != null && animations.getClip(animPrefix + weapon.animationName + "_Reload") != null) {
            return single.duration;
        }
        Animation.AnimationClip r1 = findAnimation("Reload1");
        Animation.AnimationClip r2 = findAnimation("Reload2");
        Animation.AnimationClip r3 = findAnimation("Reload3");
        if (r1 != null && r2 != null && r3 != null) {
            // Missing rounds capped by the reserve, at least 1: magazine 8, loaded 5, reserve 10
            // gives 3 shells, so r1 + 3·r2 + r3.
            int shells = Math.max(1, Math.min(ammo.weapon.magazineSize - ammo.magAmmo, ammo.reserveAmmo));
            return r1.duration + r2.duration * shells + r3.duration;
        }
        // Here single can only be a substituted clip; otherwise the weapon's declared reloadTime
        // is used.
        return single != null ? single.duration : ammo.weapon.reloadTime;
    }

    /**
     * Starts the reload visuals. If the prefab defines a single "Reload", it
     * plays once; otherwise the stages advance by themselves in
     * {@link #update}.
     */
    public void startReload() {
        reloadSound2Played = false;
        reloadSound1Played = false;
        reloadStage = 0;
        lastReloadTime = 0f;
        // The weapon's own Reload, or no Reload1, selects the single-clip path at stage 0;
        // otherwise the staged path starts at stage 1.
        if (animations.getClip(animPrefix + weapon.animationName + "_Reload") != null
                || findAnimation("Reload1") == null) {
            playState(WeaponState.RELOAD, findAnimation("Reload"), 1f);
        } else {
            reloadStage = 1;
            playState(WeaponState.RELOAD, findAnimation("Reload1"), 1f);
            sounds.play("sfx_sg_reload01", .8f, 0f);
        }
    }

    public void cancelReload() {
        // Changes only the view state; AmmoTracker has its own cancelReload, and update also
        // leaves RELOAD whenever the tracker stops reloading.
        if (state == WeaponState.RELOAD) state = WeaponState.IDLE;
    }

    /**
     * Runs once per frame; player and ammo must be non-null while an arms model and weapon exist.
     * animator.update runs before any node transform is read, so parts follow this frame's pose.
     */
    public void update(float delta, PlayerEntity player, AmmoTracker ammo) {
        recoil = Math.max(0f, recoil - delta * 8f);

        // Fixed field of view for the viewmodel.
        camera.fieldOfView = AIM_FOV;
        camera.update();

        if (animator != null && weapon != null) {
            // Leave the reload state once the logic finished the reload.
            if (state == WeaponState.RELOAD && !ammo.isReloading()) {
                state = WeaponState.IDLE;
            }
            if (state == WeaponState.RELOAD) {
                updateReload(ammo);
            } else if (state != WeaponState.IDLE
                    && (animator.isFinished()
                    || (state == WeaponState.DRAW && weapon.throwable
                    && animator.getTime() >= MELEE_DURATION_CAP))) {
                state = WeaponState.IDLE; // completed one-shots never loop
            }
            if (state == WeaponState.IDLE && weapon.bomb) {
                // Bomb: armed pose when armed, otherwise the C4 pose.
                Animation.AnimationClip pose = bombArmed ? findAnimation("Active")
                        : animations.getClip(animPrefix + "C4");
                if (pose != null) animator.playIfNew(pose, true, 1f, .15f);
            } else if (state == WeaponState.IDLE && (weapon.melee || weapon.throwable)) {
                // Melee / throwable: run loop while moving, otherwise the draw
                // clip held at its (clamped) end.
                Animation.AnimationClip run = findAnimation("Run");
                Animation.AnimationClip recharge = findAnimation("Recharge");
                if (player.moving && player.isGrounded() && run != null) {
                    animator.playIfNew(run, true, 1f, .2f);
                } else if (recharge != null && (animator.getCurrentClip() != recharge
                        || animator.getTime() > clampedDuration(recharge) + 0.01f)) {
                    animator.playFrom(recharge, false, 0f, .2f, clampedDuration(recharge));
                }
            } else if (state == WeaponState.IDLE) {
                // Sprint has priority over the scope aim.
                boolean sprinting = player.sprinting && player.moving && player.isGrounded();
                // Sprinting takes priority over the scope clip, which takes priority over the
                // normal Aim clip.
                Animation.AnimationClip pose = sprinting
                        ? findAnimation("Run")
                        : (aiming ? aimAnimation : findAnimation("Aim"));
                if (pose != null) animator.playIfNew(pose, true, 1f, aiming ? .12f : .2f);
            }
            animator.update(delta);

            // Movement sway (not while sprinting); the magnitude eases toward its target.
            boolean swaying = player.moving && player.isGrounded() && !player.sprinting;
            // Phase advances 6 rad per second while crouching and 9 while standing, and only while
            // swaying.
            if (swaying) swayPhase += delta * (player.crouching ? 6f : 9f);
            float targetSway = swaying ? (aiming ? .25f : 1f) : 0f;
            // Closes the gap to the target by delta·7 per frame, capped at all of it: at 60 fps
            // about 12% of the remaining gap.
            swayAmount += (targetSway - swayAmount) * Math.min(1f, delta * 7f);
            float swayX = MathUtils.sin(swayPhase) * 0.6f * swayAmount;
            // abs(cos) makes the vertical bob rise twice per side-to-side cycle, up to
            // 0.5·swayAmount.
            float swayY = Math.abs(MathUtils.cos(swayPhase)) * 0.5f * swayAmount;

            float targetVerticalSway = weapon.throwable && state == WeaponState.IDLE ? SWAY_LIMIT : 0f;
            // Idle throwables rise toward SWAY_LIMIT and drop back to 0 otherwise, closing
            // delta·10 of the gap each frame.
            verticalSway += (targetVerticalSway - verticalSway) * Math.min(1f, delta * 10f);

            // Place the arms model in view space with sway and recoil.
            sceneMatrix.set(VIEW_SCALE).translate(swayX, -swayY + verticalSway, -recoil * 1.5f);
            // Multiplying by the inverse of the animator's base transform cancels the rig's own
            // root placement, leaving sceneMatrix in charge.
            modelScene.modelInstance.transform.set(sceneMatrix)
                    .mul(scratchMatrix.set(animator.baseTransform).inv());
            attachPart(weaponScene, gunNodeName, baseMatrix);
            attachPart(scopeSlot.scene, gunNodeName, scopeMatrix);
            // During the magazine window the mag follows the mag node;
            // otherwise it stays on the gun.
            if (inReloadWindow()) attachPart(magSlot.scene, magNodeName, null);
            else attachPart(magSlot.scene, gunNodeName, magMatrix);
            updatePartTransform();
            sceneManager.update(delta);
            return;
        }

        // Without an arms model or a weapon only the scene manager advances.
        sceneManager.update(delta);
    }

    // -- multi-scene assembly --

    /**
     * Places the gun part scene: with a pivot offset it is attached to the
     * part node with the pivot applied around the gun node.
     */
    private void updatePartTransform() {
        // With a pivot the result is sceneMatrix · L · gunPivot · L⁻¹ · partNode · MODEL_SCALE,
        // where L is the live gun node, so the offset is applied in the gun node's current frame
        // before the part's own node transform.
        if (partSlot.scene == null) return;
        Matrix4 live = gunPivot == null ? null : animator.getNodeTransform(gunNodeName);
        Matrix4 partWorld = animator.getNodeTransform(partNodeName);
        // Without a pivot or a part node, attach it like the other parts.
        if (live == null || partWorld == null) {
            attachPart(partSlot.scene, partNodeName, null);
            return;
        }
        partSlot.scene.modelInstance.transform.set(sceneMatrix)
                .mul(live)
                .mul(gunPivot)
                .mul(scratchMatrix.set(live).inv())
                .mul(partWorld)
                .mul(MODEL_SCALE);
    }

    /** True while the magazine should be held by the animation node (changing). */
    private boolean inReloadWindow() {
        // True only in a single-clip reload (stage 0) between the magazine-out and magazine-in
        // times; a negative magOutTime turns it off. With out 0.4 and in 1.1, time 0.8 is inside.
        if (state != WeaponState.RELOAD || reloadStage != 0 || animator == null)
            return false;
        float time = animator.getTime();
        return weapon.magOutTime >= 0 && time >= weapon.magOutTime && time < weapon.magInTime;
    }

    /** Plays the magazine sounds and drives the staged shotgun reload by animation timing. */
    private void updateReload(AmmoTracker ammo) {
        // Stage 0 only fires the magazine sounds at their times; the flags are set even when the
        // sound name is null or empty.
        float time = animator.getTime();
        if (reloadStage == 0) {
            if (!reloadSound1Played && weapon.magOutTime >= 0 && time >= weapon.magOutTime) {
                reloadSound1Played = true;
                if (weapon.magOutSound != null && !weapon.magOutSound.isEmpty())
                    sounds.play(weapon.magOutSound, .8f, 0f);
            }
            if (!reloadSound2Played && weapon.magInTime >= 0 && time >= weapon.magInTime) {
                reloadSound2Played = true;
                if (weapon.magInSound != null && !weapon.magInSound.isEmpty())
                    sounds.play(weapon.magInSound, .8f, 0f);
            }
            return;
        }
        // Stage 1 moves to stage 2 once Reload1 finishes, and Reload2 then loops.
        if (reloadStage == 1 && animator.isFinished()) {
            reloadStage = 2;
            animator.play(findAnimation("Reload2"), true, 1f, .05f);
            sounds.play("sfx_sg_reload_single", .8f, 0f);
        } else if (reloadStage == 2) {
            // A drop in time marks a new loop: 0.45 then 0.02 plays one shell sound.
            if (time < lastReloadTime) sounds.play("sfx_sg_reload_single", .8f, 0f);
            Animation.AnimationClip into = findAnimation("Reload3");
            // Finish when the remaining reload time fits the finish clip.
            if (into != null && ammo.reloadRemaining() <= into.duration) {
                reloadStage = 3;
                animator.play(into, false, 1f, .05f);
                sounds.play("sfx_sg_reload02", .8f, 0f);
            }
        }
        // Recorded on every staged frame so the next frame can detect a wrap.
        lastReloadTime = animator.getTime();
    }

    /** Positions a part scene by a node, pivoting its own frame on that node. */
    private void attachPart(Scene part, String node, Matrix4 pivot) {
        // Falls back from the requested node to the current gun node, then the default gun node;
        // the result is sceneMatrix · node · pivot (when given) · MODEL_SCALE.
        if (part == null) return;
        Matrix4 transform = animator.getNodeTransform(node);
        if (transform == null) transform = animator.getNodeTransform(gunNodeName);
        if (transform == null) transform = animator.getNodeTransform(DEFAULT_GUN_NODE);
        Matrix4 result = part.modelInstance.transform.set(sceneMatrix).mul(transform);
        if (pivot != null) result.mul(pivot);
        result.mul(MODEL_SCALE);
    }

    /**
     * Transforms the muzzle point by the weapon transform, projects it with the viewmodel camera,
     * casts a world-camera ray through that pixel and returns the point at the same distance along
     * it. Without a muzzle point it returns the spot 0.75 units in front of the world camera.
     */
    public Vector3 aimPoint(Vector3 out) {
        Camera worldCamera = context.sceneManager.camera;
        if (!WeaponPoints.getMuzzlePoint(weaponScene, weapon, out)) {
            return out.set(worldCamera.position).mulAdd(worldCamera.direction, 0.75f);
        }

        out.mul(weaponScene.modelInstance.transform);
        // The viewmodel camera sits at the origin, so this length is the muzzle's distance from
        // that camera.
        float worldDistance = out.len();
        camera.project(out);
        // project gives y from the bottom edge while getPickRay takes y from the top edge, hence
        // the flip.
        Ray reticleRay = worldCamera.getPickRay(out.x, Gdx.graphics.getHeight() - out.y);
        return out.set(reticleRay.direction).scl(worldDistance).add(reticleRay.origin);
    }

    public boolean aimAtLaser(Vector3 out) {
        // Uses the same mapping as aimPoint, but for laser_point; false when disabled, without a
        // laser colour or without that node.
        if (disabled || weapon == null || weapon.laserColor == null
                || !WeaponPoints.getLaserPoint(weaponScene, out)) return false;

        out.mul(weaponScene.modelInstance.transform);
        Camera worldCamera = context.sceneManager.camera;
        float distance = out.len();
        camera.project(out);
        Ray laserRay = worldCamera.getPickRay(out.x, Gdx.graphics.getHeight() - out.y);
        out.set(laserRay.direction).scl(distance).add(laserRay.origin);
        return true;
    }

    /**
     * Blends from the centre ray toward the weapon's rotation change while
     * reloading or drawing, then eases back when the action ends.
     */
    public float smoothAim(Vector3 out, float deltaTime) {
        // Reload and draw raise the blend toward 1 in 0.1 s; afterwards it falls back in 0.25 s.
        // baseRotation is refreshed only when idle and fully blended out, so it stays fixed during
        // the action and while easing back.
        boolean readied = state == WeaponState.RELOAD || state == WeaponState.DRAW;
        weaponScene.modelInstance.transform.getRotation(currentRotation, true);
        if (!readied && aimBlend <= 0f) baseRotation.set(currentRotation);

        float targetBlend = readied ? 10f : -4f;
        aimBlend = MathUtils.clamp(aimBlend + targetBlend * deltaTime, 0f, 1f);
        float easedBlend = Interpolation.smooth.apply(aimBlend);

        // current · base⁻¹ (the conjugate inverts a unit quaternion) is the turn the weapon has
        // made since baseRotation was captured.
        deltaRotation.set(baseRotation).conjugate().mulLeft(currentRotation);
        aimDirection.set(0f, 0f, -1f);
        deltaRotation.transform(aimDirection);
        out.set(0f, 0f, -1f).lerp(aimDirection, easedBlend).nor();
        // Rotating by the inverse world view turns the view-space direction into a world
        // direction; the returned value is the eased blend.
        out.rot(viewMatrix.set(context.sceneManager.camera.view).inv()).nor();
        return easedBlend;
    }

    public Color laserColor() {
        return weapon == null ? null : weapon.laserColor;
    }

    public void tint(float strength, Color color) {
        // Applies the same tint to the arms and all four weapon scenes, skipping null ones.
        for (Scene scene : new Scene[]{modelScene, weaponScene, magSlot.scene, scopeSlot.scene, partSlot.scene}) {
            if (scene != null) ModelTint.apply(scene.modelInstance, strength, color);
        }
    }

    /**
     * Draws the viewmodel scenes first, then the trail from the muzzle with axes taken from the
     * weapon transform and width trailWidth·0.01, then a 0.07-sized flash at the laser point in
     * the laser colour.
     */
    public void render(float deltaTime) {
        if (disabled) return;
        sceneManager.render();
        if (trailState.isActive() && WeaponPoints.getMuzzlePoint(weaponScene, weapon, muzzlePosition)) {
            Matrix4 transform = weaponScene.modelInstance.transform;
            muzzlePosition.mul(transform);
            axisX.set(Vector3.X).rot(transform);
            axisY.set(Vector3.Y).rot(transform);
            trail.render(camera, trailState, muzzlePosition, axisX, axisY,
                    0.01f * weapon.trailWidth, weapon.trailColor, deltaTime);
        }
        if (muzzleFlash != null && weapon != null && weapon.laserColor != null
                && WeaponPoints.getLaserPoint(weaponScene, flashPosition)) {
            flashPosition.mul(weaponScene.modelInstance.transform);
            muzzleFlash.render(camera, flashPosition, 0.07f, weapon.laserColor);
        }
    }

    /**
     * Keeps the viewmodel camera's aspect ratio and the scene manager's viewport matched to the
     * screen.
     */
    public void resize(int width, int height) {
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
        sceneManager.updateViewport(width, height);
    }

    @Override
    public void dispose() {
        sceneManager.dispose();
        trail.dispose();
    }
}
