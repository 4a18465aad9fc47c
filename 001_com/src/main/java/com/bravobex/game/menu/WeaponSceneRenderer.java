/*
 * Renders a menu preview of an animated character holding a weapon with scope, magazine and
 * backpack models, lit by two directional lights plus image-based lighting baked in the
 * constructor. setEntity builds the body scene and its AnimationController; setUnit and
 * setBackpack swap the attached models, and setUnit re-picks the playing clip. Each update()
 * advances the animation and rebuilds every attached transform from the body transform, the
 * controller's root transform and a bone matrix. renderInRect or renderViewport then aims the
 * camera and draws into a sub-viewport. The cached keys make repeated setters no-ops, and reload
 * clears them to force a rebuild.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.bravobex.game.animation.Animation;
import com.bravobex.game.animation.Animation.AnimationClip;
import com.bravobex.game.animation.AnimationController;
import com.bravobex.game.animation.ModelInfo;
import com.bravobex.game.assets.AssetLoader;
import com.bravobex.game.world.World;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.GearItem;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.entity.Player;
import com.bravobex.game.entity.PlayerRig;
import com.bravobex.game.ui.widget.UiContext;

import net.melraro.gltf.scene3d.scene.Scene;
import net.melraro.gltf.scene3d.scene.SceneAsset;
import net.melraro.gltf.scene3d.scene.SceneManager;

/**
 * PBR preview renderer for a character with its weapon, weapon
 * attachments and backpack.
 *
 *  - PBR shader with image-based lighting from IBLBuilder
 *  - Skeletal animation on the character; the weapon, attachments and
 *    backpack follow the animated bones
 */
public class WeaponSceneRenderer implements Disposable {

    /**
     * Static entry points such as this one, loadAsset, unloadAsset and disposeAssets all go
     * through AssetLoader, so model lifetime is managed there rather than per renderer.
     */
    public static void initAssets() {
        AssetLoader.init();
    }

    private final SceneManager sceneManager;
    private final PerspectiveCamera camera;
    private final Cubemap irradianceMap;
    private final Cubemap radianceMap;
    private final Texture brdfLut;

    private Scene bodyScene;                  // the character (entity)
    private Scene gunScene;                   // the weapon (attached to gun_point-node)
    private Scene scopeScene;                 // scope attachment (own asset, follows scope_point)
    private Scene magScene;                   // magazine (own asset, follows mag_point)
    /**
     * Overwritten only when a new gun has both a scope asset and a scope_point node; otherwise it
     * keeps its old value, but scopeScene is then null and update() skips it.
     */
    private final Matrix4 scopeOffset = new Matrix4(); // scope_point translation, scaled by 100
    private final Matrix4 magOffset = new Matrix4();   // mag_point translation, scaled by 100
    private AnimationController animController;
    private Animation animations;
    private String animPrefix = "";
    private Weapon unit;
    private CharacterDef entity;
    /**
     * Built in setUnit from the three model paths, and null when no weapon is set, so passing null
     * twice returns at once.
     */
    private String lastUnitKey;
    /**
     * Degrees about the Y axis, written into the body transform on every update(); addRecoil
     * changes it directly and through the recoil spin.
     */
    private float yaw = -28f;
    private float recoil;     // yaw spin from a kick, decays in update()
    private float elapsed;

    /** Scale applied to the models attached to bones. */
    private static final Matrix4 modelScale = new Matrix4().setToScaling(100f, 100f, 100f);
    private Scene backpackScene;              // backpack model, attached to pos_backbag-node
    private String lastBackpackPath;

    /**
     * Everything built here (lights, IBL maps, BRDF LUT, camera) lives for the renderer's
     * lifetime; only the scenes change afterwards.
     */
    public WeaponSceneRenderer() {
        // ── SceneManager + environment ────────────────────────────────
        this.sceneManager = new SceneManager(World.createShaderProvider(false),
                net.melraro.gltf.scene3d.shaders.PBRShaderProvider.createDefaultDepth(64));

        // Narrow FOV; position and viewport are set again before every render.
        this.camera = new PerspectiveCamera(26f, 1f, 1f);

        // Warm key light.
        net.melraro.gltf.scene3d.lights.DirectionalLightEx keyLight =
                new net.melraro.gltf.scene3d.lights.DirectionalLightEx();
        // Normalised so the light gets a unit direction: down, toward negative Z and slightly
        // along +X.
        keyLight.direction.set(0.5f, -0.6f, -1f).nor();
        keyLight.color.set(1f, 0.93f, 0.85f, 1f);
        keyLight.intensity = 2.4f;
        sceneManager.environment.add(keyLight);

        // Orange back light.
        net.melraro.gltf.scene3d.lights.DirectionalLightEx fillLight =
                new net.melraro.gltf.scene3d.lights.DirectionalLightEx();
        fillLight.direction.set(-0.8f, -0.2f, 0.9f).nor();
        fillLight.color.set(1f, 0.55f, 0.2f, 1f);
        fillLight.intensity = 1.6f;
        sceneManager.environment.add(fillLight);

        // ── IBL: build irradiance + radiance cubemaps from the key light
        //    and slot them into the environment as PBRCubemapAttributes. ──
        net.melraro.gltf.scene3d.utils.IBLBuilder iblBuilder =
                net.melraro.gltf.scene3d.utils.IBLBuilder.createIndoor(keyLight);
        // 32 px irradiance map, radiance map with 6 mip levels.
        this.irradianceMap = iblBuilder.buildIrradianceMap(32);
        // The radiance map keeps 6 mip levels, which the PBR shader samples as roughness varies.
        this.radianceMap = iblBuilder.buildRadianceMap(6);
        // The builder is only needed to bake the two cubemaps, which this renderer keeps and frees
        // in dispose().
        iblBuilder.dispose();

        // ── BRDF LUT (shipped with gdx-gltf) ──
        this.brdfLut = new Texture(Gdx.files.classpath("net/melraro/gltf/shaders/brdfLUT.png"));

        sceneManager.setAmbientLight(0.6f);
        sceneManager.environment.set(new net.melraro.gltf.scene3d.attributes.PBRTextureAttribute(
                net.melraro.gltf.scene3d.attributes.PBRTextureAttribute.BRDFLUTTexture, brdfLut));
        sceneManager.environment.set(
                net.melraro.gltf.scene3d.attributes.PBRCubemapAttribute.createSpecularEnv(radianceMap));
        sceneManager.environment.set(
                net.melraro.gltf.scene3d.attributes.PBRCubemapAttribute.createDiffuseEnv(irradianceMap));

        // The camera object is shared with the manager, so the position and viewport that
        // renderViewport sets just before render() are what the manager draws with.
        sceneManager.setCamera(camera);
    }

    /** Model asset of a character definition. */
    public static SceneAsset loadEntityAsset(CharacterDef e) {
        return loadAsset(e.modelPath);
    }

    /** Loads a model asset through AssetLoader. */
    private static SceneAsset loadAsset(String glb) {
        return AssetLoader.load(glb);
    }

    /** Set the character model and, when the model has animation info,
     *  its animation controller. */
    public void setEntity(CharacterDef newEntity) {
        // Early exit when the same definition already shows a body, or when null is requested
        // while already null; if the same entity previously failed to load, bodyScene is null and
        // the load is tried again.
        if (newEntity == entity && (bodyScene != null || newEntity == null)) return;
        this.entity = newEntity;
        // The old body leaves the manager before any replacement, and animController is cleared so
        // update() and the bone queries take their no-animation paths until a new controller
        // exists.
        if (bodyScene != null) sceneManager.removeScene(bodyScene);
        bodyScene = null;
        animController = null;
        // Cleared so a missing entity or a model without ModelInfo or animationPath leaves no clips
        // from the previous entity for listAnimations and playAnimation; animations is always set
        // together with animController.
        animations = null;
        if (newEntity == null) return;

        SceneAsset asset = loadEntityAsset(newEntity);
        // The model could not be loaded, so the renderer stays without a body and renderViewport
        // draws nothing.
        if (asset == null) return;
        bodyScene = new Scene(asset.scene);
        Player.prepareScene(bodyScene);
        sceneManager.addScene(bodyScene);

        ModelInfo info = ModelInfo.find(newEntity.modelPath);
        if (info != null && !newEntity.animationPath.isEmpty()) {
            animController = new AnimationController(bodyScene.modelInstance, info);
            animations = Animation.load(newEntity.animationPath);
            // Clip keys are prefix + "@" + name; for example, prefix "A" and clip "StandingIdle"
            // give the key "A@StandingIdle".
            animPrefix  = newEntity.animationPrefix + "@";
            // start with the picked clip
            AnimationClip initial = pickAnimation();
            // Blend time 0 because the controller is new and there is no earlier pose to fade
            // from.
            animController.play(initial, true, 1f, 0f);
        }
    }

    /** Variant picker, highest priority first:
     *   1. the unit's own Animation key (animationKey)
     *   2. idle clip of the unit's weapon family
     *   3. aim clip of the unit's weapon family
     *   4. generic standing idle
     *   5. generic standing aim
     *  The weapon family counts only when it has a StandingAim clip. */
    private AnimationClip pickAnimation() {
        String base = unit == null ? "" : unit.type;
        // A weapon family counts only when its StandingAim clip exists; for example, base "Rifle"
        // with prefix "A@" needs "A@RifleStandingAim", or base is cleared and steps 2 and 3 are
        // skipped.
        if (animations.getClip(animPrefix + base + "StandingAim") == null) base = "";
        // The unit's explicit key is tried first, only when it is non-empty, and does not depend
        // on the family check.
        AnimationClip c = unit != null && !unit.animationKey.isEmpty()
                ? animations.getClip(animPrefix + unit.animationKey) : null;
        if (c == null && !base.isEmpty()) {
            c = animations.getClip(animPrefix + base + "Idle");
            if (c == null) c = animations.getClip(animPrefix + base + "StandingAim");
        }
        if (c == null) c = animations.getClip(animPrefix + "StandingIdle");
        if (c == null) c = animations.getClip(animPrefix + "StandingAim");
        // Null when none of the keys exists; callers skip playing in that case.
        return c;
    }

    /** Backpack model, attached to the pos_backbag node every frame.
     *  Skipped when the same model is already set. */
    public void setBackpack(GearItem newBackpack) {
        String newPath = newBackpack == null ? null : newBackpack.modelPath;
        // Objects.equals treats two nulls as equal, so clearing an already empty backpack does
        // nothing, and a changed path always drops the old scene first.
        if (java.util.Objects.equals(newPath, lastBackpackPath)) return;
        lastBackpackPath = newPath;
        if (backpackScene != null) { sceneManager.removeScene(backpackScene); }
        backpackScene = null;
        // lastBackpackPath already holds the new path, so if this load fails, calling again with
        // the same item returns early and does not retry.
        SceneAsset asset = newPath == null ? null : loadAsset(newPath);
        if (asset == null) return;
        backpackScene = new Scene(asset.scene);
        // Its transform is written on every update() from the pos_backbag or Spine3 bone.
        sceneManager.addScene(backpackScene);
    }

    /** Swap the weapon model + attachments. {@code newWeapon} may be null to remove them. */
    public void setUnit(Weapon newWeapon) {
        // Joins the gun, scope and magazine paths with "|", so a change to any one of them
        // rebuilds all three scenes.
        String key = newWeapon == null ? null
                : newWeapon.modelPath + "|" + newWeapon.scopeModel + "|" + newWeapon.magazineModel;
        if (java.util.Objects.equals(key, lastUnitKey)) return;
        lastUnitKey = key;
        this.unit = newWeapon;
        // re-pick: the aim clip depends on the held weapon
        if (animController != null) {
            // Cross-fades over 0.25 s so the pose blends into the new weapon's clip; a null pick
            // keeps the current clip playing.
            AnimationClip c = pickAnimation();
            if (c != null) animController.crossFade(c, true, 1f, 0.25f);
        }

        // All three scenes are removed and nulled before loading, so a missing gun model also
        // leaves no attachments behind.
        if (gunScene != null) sceneManager.removeScene(gunScene);
        if (scopeScene != null) sceneManager.removeScene(scopeScene);
        if (magScene != null) sceneManager.removeScene(magScene);
        magScene = null;
        scopeScene = null;
        gunScene = null;
        SceneAsset asset = newWeapon == null ? null : loadAsset(newWeapon.modelPath);
        if (asset == null) return;
        gunScene = new Scene(asset.scene);
        sceneManager.addScene(gunScene);

        // Attachments are their own models, placed at the gun's
        // scope_point / mag_point nodes. Their translations are cached
        // (scaled by 100) so update() can compose
        // gun_transform * offset directly.
        SceneAsset scopeAsset = loadAsset(newWeapon.scopeModel);
        // The recursive lookup searches the whole node tree. An attachment needs both its own
        // asset and its attach node, and if either is missing that scene stays null.
        Node scopePoint = gunScene.modelInstance.getNode("scope_point", true);
        if (scopeAsset != null && scopePoint != null) {
            scopeScene = new Scene(scopeAsset.scene);
            // Only the node's global translation is kept, scaled by 100 to match the gun, which is
            // drawn at gunBone × modelScale. A point t in the gun's model space therefore lands at
            // gunBone × (100·t); for example, a node at (0, 0.05, 0.1) becomes an offset of (0, 5,
            // 10).
            scopeOffset.setToTranslation(scopePoint.globalTransform.getTranslation(new Vector3()).scl(100f));
            sceneManager.addScene(scopeScene);
        }
        SceneAsset magAsset = loadAsset(newWeapon.magazineModel);
        Node magPoint = gunScene.modelInstance.getNode("mag_point", true);
        if (magAsset != null && magPoint != null) {
            magScene = new Scene(magAsset.scene);
            magOffset.setToTranslation(magPoint.globalTransform.getTranslation(new Vector3()).scl(100f));
            sceneManager.addScene(magScene);
        }
    }

    /** Names of the current entity's animation clips (without the
     *  prefix, sorted). */
    public com.badlogic.gdx.utils.Array<String> listAnimations() {
        com.badlogic.gdx.utils.Array<String> out = new com.badlogic.gdx.utils.Array<>();
        // Without an animation set, the result is an empty array rather than null.
        if (animations == null) return out;
        for (String key : animations.clipsByName.keys()) {
            // Keeps only keys with the current prefix and strips it; for example, "A@StandingIdle"
            // is listed as "StandingIdle".
            if (key.startsWith(animPrefix)) out.add(key.substring(animPrefix.length()));
        }
        out.sort();
        return out;
    }

    /** Reapply the entity while keeping the playing clip and its
     *  playback time. */
    public void refreshEntity(CharacterDef e) {
        // Captured before setEntity, which may null out animController and create a new one.
        AnimationClip c = animController == null ? null : animController.getCurrent();
        float t = animController == null ? 0 : animController.getTime();
        // If e is the same definition with a body, setEntity returns early and the captured clip
        // simply restarts at time t; after a real rebuild, the old clip object is replayed on the
        // new controller.
        setEntity(e);
        if (animController != null && c != null)
            animController.playFrom(c, true, 1f, 0f, t);
    }

    /** Play the named clip (prefix-relative), falling back to the weapon
     *  pick when the keyword is null. */
    public void playAnimation(String keyword) {
        // animations is non-null whenever animController is, because setEntity sets both in the
        // same branch.
        if (animController == null) return;
        AnimationClip c = keyword == null
                ? pickAnimation() : animations.getClip(animPrefix + keyword);
        // An unknown keyword yields null, which leaves the current clip playing; the 0.15 s blend
        // softens the switch.
        if (c != null) animController.play(c, true, 1f, 0.15f);
    }

    /** Camera distance scale. */
    public float cameraDistanceScale = 1f;
    /** Camera + look-at height offset. */
    public float cameraHeightOffset = 0f;

    /** World position of a skeleton bone at this frame, by joint name
     *  (case/symbol-insensitive; node suffix optional). Null if unknown. */
    public Vector3 getNodePosition(String nodeName) {
        if (animController == null || bodyScene == null || nodeName == null) return null;
        // Both sides go through the same normalisation, so "Spine3-node", "spine3" and "SPINE_3"
        // all match one bone; the first matching index wins.
        String key = normalizeNodeName(nodeName);
        for (int i = 0; i < animController.skeleton.count; i++) {
            if (key.equals(normalizeNodeName(animController.skeleton.jointNames[i]))
                    || key.equals(normalizeNodeName(animController.skeleton.nodeNames[i]))) {
                // Same chain update() uses for attached models: body transform × root transform ×
                // joint transform. The copy keeps the body's own transform unchanged.
                return new Matrix4(bodyScene.modelInstance.transform)
                        .mul(animController.rootTransform).mul(animController.getJointTransform(i))
                        .getTranslation(new Vector3());
            }
        }
        return null;
    }

    /** Lower-cases the name, drops everything but letters and digits
     *  and strips a trailing "node". */
    private static String normalizeNodeName(String name) {
        if (name == null) return "";
        // Locale.ROOT keeps lower-casing independent of the device locale.
        String k = name.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
        // One trailing "node" is removed after symbols are gone, so "Hip_Node" becomes "hip".
        if (k.endsWith("node")) k = k.substring(0, k.length() - 4);
        return k;
    }

    /** The viewport camera. */
    public PerspectiveCamera getCamera() { return camera; }

    /** Skeleton bone segments as world-space point pairs (p0,p1,p0,p1…).
     *  Empty when no skeleton. */
    public void collectSkeletonLines(com.badlogic.gdx.utils.Array<Vector3> out) {
        // Cleared first so a caller can reuse the same array every frame.
        out.clear();
        if (animController == null || bodyScene == null) return;
        Matrix4 model = new Matrix4(bodyScene.modelInstance.transform).mul(animController.rootTransform);
        for (int i = 0; i < animController.skeleton.count; i++) {
            int pi = animController.skeleton.parents[i];
            // Joints with a negative parent index are roots and have no segment.
            if (pi < 0) continue;
            Matrix4 ci = new Matrix4(model).mul(animController.getJointTransform(i));
            Matrix4 cp = new Matrix4(model).mul(animController.getJointTransform(pi));
            // Child point first, then its parent: two entries per bone.
            out.add(ci.getTranslation(new Vector3()));
            out.add(cp.getTranslation(new Vector3()));
        }
    }

    /** Kick: a yaw spin that decays each frame plus a small immediate turn. */
    public void addRecoil(float intensity) {
        // The spin speed is replaced, not added, so quick kicks do not stack. For example,
        // intensity 1 starts a spin of 18 degrees per second plus an instant 0.9-degree turn.
        recoil = intensity * 18f;
        yaw += intensity * 0.9f;
    }

    public void update(float delta) {
        elapsed += delta;
        yaw += recoil * delta;
        // Each frame keeps 1 − 4·delta of the spin, about 93% at 60 fps. A frame longer than 0.25
        // s zeroes it, and the max keeps the factor from going negative and flipping the spin.
        recoil *= Math.max(0f, 1f - delta * 4f);

        if (bodyScene != null) {
            // The animation advances before any bone is read, so attached models follow this
            // frame's pose.
            if (animController != null) animController.update(delta);
            // Body fixed at origin, with the rotation applied via transform.
            bodyScene.modelInstance.transform.setToRotation(Vector3.Y, yaw);

            // Gun attached to gun_point-node.
            Matrix4 gunBone = animController == null ? null : animController.getNodeTransform("gun_point-node");
            // Chain: body rotation, controller root, gun_point bone, then ×100 into the bone's
            // space.
            if (gunScene != null && gunBone != null) {
                gunScene.modelInstance.transform
                        .set(bodyScene.modelInstance.transform)
                        .mul(animController.rootTransform)
                        .mul(gunBone)
                        .mul(modelScale);
                // Attachments: gun_point * point offset, placing
                // the scope/mag at the gun's attach points.
                if (scopeScene != null)
                    scopeScene.modelInstance.transform
                            .set(bodyScene.modelInstance.transform)
                            .mul(animController.rootTransform).mul(gunBone).mul(scopeOffset).mul(modelScale);
                // Same chain as the scope, with the magazine's own cached offset between the bone
                // and the scale.
                if (magScene != null)
                    magScene.modelInstance.transform
                            .set(bodyScene.modelInstance.transform)
                            .mul(animController.rootTransform).mul(gunBone).mul(magOffset).mul(modelScale);
            } else if (gunScene != null) {
                // Without the gun bone or a controller, the gun is moved 10 units below the
                // origin, far outside the framed view around y 0.93.
                gunScene.modelInstance.transform.setToTranslation(0, -10f, 0);
            }
            if (backpackScene != null) {
                Matrix4 backBone = animController == null
                        ? null : animController.getNodeTransform("pos_backbag-node");
                // fallback without the bone: Spine3-node plus a fixed offset
                Matrix4 spineBone = backBone == null && animController != null
                        ? animController.getNodeTransform("Spine3-node") : null;
                Matrix4 tm = backpackScene.modelInstance.transform;
                if (backBone != null || spineBone != null) {
                    tm.set(bodyScene.modelInstance.transform)
                            .mul(animController.rootTransform)
                            .mul(backBone != null ? backBone : spineBone);
                    // spineToBackpack is applied only on the Spine3 fallback, between the bone and
                    // the scale.
                    if (backBone == null) tm.mul(PlayerRig.spineToBackpack);
                    tm.mul(modelScale);
                } else {
                    // With no bone at all, the backpack is hidden below the view like the gun.
                    tm.setToTranslation(0, -10f, 0);
                }
            }
        }

        // Runs even without a body, after all transforms for this frame are set.
        sceneManager.update(delta);
    }

    /** Render the PBR preview constrained to a viewport rectangle (GDX top-left coords). */
    public void renderInRect(UiContext ctx, float x, float y, float w, float h) {
        // Without a body nothing is drawn, and the viewport area is left as it is.
        if (this.bodyScene == null) return;

        // Convert from GDX virtual coords to GL viewport pixels.
        int sw = Gdx.graphics.getWidth();
        int sh = Gdx.graphics.getHeight();
        int vx = (int) Math.round(x * sw / ctx.viewWidth);
        int vw = (int) Math.round(w * sw / ctx.viewWidth);
        // Virtual units scale by screen/view size. For example, with viewHeight 720, y 100 and h
        // 200, the rect's bottom sits 420 units above the bottom edge before scaling by
        // sh/viewHeight for vyBot.
        int vh = (int) Math.round(h * sh / ctx.viewHeight);
        // GDX y=0 top → GL y=0 bottom
        int vyBot = (int) Math.round((ctx.viewHeight - y - h) * sh / ctx.viewHeight);

        renderViewport(vx, vyBot, vw, vh);
    }

    /** Render at the given GL viewport rectangle (bottom-up). */
    public void renderViewport(int vx, int vyBot, int vw, int vh) {
        // A zero or negative size would give a degenerate aspect ratio, so nothing is drawn.
        if (this.bodyScene == null || vw <= 0 || vh <= 0) return;

        int sw = Gdx.graphics.getWidth();
        int sh = Gdx.graphics.getHeight();

        // Aspect set on the cropped band.
        camera.viewportWidth = vw;
        // The band's size sets only the projection's aspect ratio; all camera values are reset on
        // every call, so changes to cameraDistanceScale and cameraHeightOffset take effect on the
        // next render.
        camera.viewportHeight = vh;

        // Camera back along +Z, looking slightly down.
        float camY = 1.02f + cameraHeightOffset;
        // By default the eye is at (0, 1.02, 4.9) looking at (0, 0.93, 0), a slight downward tilt.
        // The height offset shifts eye and target together so the tilt stays the same, while the
        // distance scale moves only along Z.
        float camDist = 4.9f * cameraDistanceScale;
        camera.position.set(0f, camY, camDist);
        camera.lookAt(0f, 0.93f + cameraHeightOffset, 0f);
        camera.near = 0.1f;
        camera.far = 30f;
        camera.update();

        // HdpiUtils converts logical sizes to back-buffer pixels, and the full-screen viewport is
        // restored afterwards so later UI drawing is not confined to the band.
        com.badlogic.gdx.graphics.glutils.HdpiUtils.glViewport(vx, vyBot, vw, vh);
        sceneManager.render();
        com.badlogic.gdx.graphics.glutils.HdpiUtils.glViewport(0, 0, sw, sh);
    }

    /** Releases a model through AssetLoader. */
    public static void unloadAsset(String glb) {
        AssetLoader.release(glb);
    }

    /** Re-apply the current entity + unit. Forces the rebuild by
     *  clearing the cache keys before re-applying. */
    public void reload() {
        // Saved before clearing: entity = null defeats setEntity's same-entity check and
        // lastUnitKey = null defeats setUnit's key check. setUnit runs second so the new
        // controller cross-fades to the weapon's clip; with no unit, setUnit(null) returns at
        // once.
        CharacterDef e = this.entity;
        Weapon u = this.unit;
        entity = null;
        lastUnitKey = null;
        if (e != null) setEntity(e);
        setUnit(u);
    }

    public static void disposeAssets() {
        AssetLoader.disposeAll();
    }

    @Override
    public void dispose() {
        sceneManager.dispose();
        // The cubemaps and LUT are created by this renderer, so it frees them here along with the
        // manager.
        irradianceMap.dispose();
        radianceMap.dispose();
        brdfLut.dispose();
    }
}
