/*
 * Another player of the match as this client sees him: the snapshots' state, eased toward each
 * new one, a body in the world (the character's model file, or a box of the team's colour with a
 * gun), his gun's actions and shots, the fall when he dies, and the hit test of a shot against
 * the same box the server judges with.
 */
package com.bravobex.game.entity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.bravobex.game.data.CharacterDef;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.net.Network;
import com.bravobex.game.world.Footsteps;
import com.bravobex.game.world.TrailRenderer;
import com.bravobex.game.world.World;

import net.melraro.gltf.scene3d.scene.Scene;

/** Jogador remoto. */
public class Player {
    /** Meia largura do corpo, alturas em pe e agachado, e a faixa da cabeca: as do servidor. */
    public static final float HALF_WIDTH = 0.35f, HEIGHT = 1.8f, CROUCH_HEIGHT = 1.25f, HEAD = 0.3f;
    /** Fracao do caminho ate o ultimo estado andada por segundo; longe disto, salta. */
    static final float EASE = 15f, SNAP = 5f;

    public Network.PlayerInfo info;
    public boolean alive;
    public int health, armor, maxArmor;
    public float yaw, pitch;
    public final Footsteps footsteps = new Footsteps();
    public final WeaponModel weaponModel = new WeaponModel();

    private final World world;
    private final Vector3 position = new Vector3(), target = new Vector3();
    private float targetYaw;
    private boolean crouch, moving, hasState;
    private final Scene scene;
    private final Model ownModel;
    private final Node gun;
    private final BoundingBox box = new BoundingBox();
    private final Vector3 hit = new Vector3(), tmp = new Vector3();
    /** Acao da arma (1 recarga, 2 golpe, 3 arremesso) e seu tempo restante. */
    private int action;
    private float actionTime, actionLength;
    /** Queda depois da morte: angulo e direcao de onde veio o tiro. */
    private float fall, fallSpeed;
    private final Vector3 fallAxis = new Vector3(Vector3.X);

    /** A arma na mao: os tiros dela e o rastro na boca. */
    public class WeaponModel {
        final TrailRenderer.TrailState trail = new TrailRenderer.TrailState();
        boolean tracer;

        public void onFire() {
            trail.trigger();
            tracer = true;
        }
    }

    public Player(Network.PlayerInfo info, World world) {
        this.info = info;
        this.world = world;
        CharacterDef def = CharacterDef.get(info.character);
        String path = def == null ? null : def.modelPath;
        Model model = path != null && Gdx.files.internal(path).exists() ? world.getAsset(path).scene : null;
        // A model of empty nodes (the placeholder arms) draws nothing, so the box stands in for it.
        if (model != null && model.meshParts.size > 0) {
            ownModel = null;
            scene = new Scene(model);
        } else {
            ownModel = boxModel(info.team);
            scene = new Scene(ownModel);
        }
        prepareScene(scene);
        gun = scene.modelInstance.getNode("gun", true);
        world.sceneManager.addScene(scene);
        health = 100;
    }

    /** Um corpo de caixa da cor do time, com a arma a frente (-Z). */
    private static Model boxModel(int team) {
        Color color = team == 1 ? new Color(0.25f, 0.45f, 0.9f, 1f) : team == 2 ? new Color(0.85f, 0.3f, 0.25f, 1f)
                : new Color(0.6f, 0.6f, 0.55f, 1f);
        long attributes = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal;
        ModelBuilder b = new ModelBuilder();
        b.begin();
        b.node().id = "body";
        b.part("body", GL20.GL_TRIANGLES, attributes, new Material(ColorAttribute.createDiffuse(color)))
                .box(0f, HEIGHT * 0.4f, 0f, HALF_WIDTH * 2f, HEIGHT * 0.8f, HALF_WIDTH * 1.2f);
        b.node().id = "head";
        b.part("head", GL20.GL_TRIANGLES, attributes, new Material(ColorAttribute.createDiffuse(0.9f, 0.75f, 0.6f, 1f)))
                .box(0f, HEIGHT - HEAD / 2f, 0f, HEAD, HEAD, HEAD);
        Node gunNode = b.node();
        gunNode.id = "gun";
        gunNode.translation.set(0.2f, 1.3f, -0.3f);
        b.part("gun", GL20.GL_TRIANGLES, attributes, new Material(ColorAttribute.createDiffuse(Color.DARK_GRAY)))
                .box(0f, 0f, 0f, 0.08f, 0.12f, 0.6f);
        return b.end();
    }

    /** Prepara a cena de um personagem: as duas faces dos materiais sao desenhadas. */
    public static void prepareScene(Scene scene) {
        for (Material m : scene.modelInstance.materials) m.set(IntAttribute.createCullFace(GL20.GL_NONE));
    }

    /** Estado de um snapshot: o corpo anda ate ele. */
    public void applyState(Network.PlayerState s) {
        target.set(s.x, s.y, s.z);
        targetYaw = s.yaw;
        pitch = s.pitch;
        crouch = s.crouch;
        moving = s.moving;
        health = s.health;
        armor = s.armor + s.headArmor;
        if (s.alive && !alive) spawnAt(s.x, s.y, s.z, s.yaw);
        alive = s.alive;
        if (!hasState) {
            position.set(target);
            yaw = targetYaw;
            hasState = true;
        }
    }

    public void applyInfo(Network.PlayerInfo info) {
        this.info = info;
    }

    public void spawnAt(float x, float y, float z, float yaw) {
        position.set(x, y, z);
        target.set(position);
        this.yaw = targetYaw = yaw;
        alive = true;
        hasState = true;
        fall = fallSpeed = 0f;
        action = 0;
    }

    /** Cai para longe de from (ou para tras); force e o tranco da arma. */
    public void die(Vector3 from, float force, boolean headshot) {
        alive = false;
        if (from != null) tmp.set(position).sub(from);
        else tmp.set(MathUtils.sinDeg(yaw), 0f, MathUtils.cosDeg(yaw));
        tmp.y = 0f;
        if (tmp.isZero(1e-4f)) tmp.set(0, 0, 1);
        // The body tips over about the horizontal axis across the push.
        fallAxis.set(tmp.nor()).crs(Vector3.Y).scl(-1f);
        fallSpeed = 180f + 120f * Math.max(0f, force) + (headshot ? 90f : 0f);
    }

    public void setWeapon(Weapon weapon) {
        if (weapon != null) info.weapon = weapon.id;
        action = 0;
    }

    public void playReload() {
        startAction(1, Weapon.byId(info.weapon).reloadTime);
    }

    public void playMelee(boolean heavy, int combo) {
        startAction(2, heavy ? 0.6f : 0.35f);
    }

    public void playThrow() {
        startAction(3, 0.6f);
    }

    private void startAction(int kind, float length) {
        action = kind;
        actionTime = actionLength = Math.max(0.05f, length);
    }

    public void update(float dt) {
        if (position.dst2(target) > SNAP * SNAP) position.set(target);
        else position.lerp(target, Math.min(1f, dt * EASE));
        float turn = ((targetYaw - yaw) % 360f + 540f) % 360f - 180f;
        yaw += turn * Math.min(1f, dt * EASE);
        if (!alive && fall < 90f) fall = Math.min(90f, fall + fallSpeed * dt);
        if (actionTime > 0f && (actionTime -= dt) <= 0f) action = 0;
        place();
    }

    /** Poe o corpo e a arma na cena. */
    private void place() {
        scene.modelInstance.transform.setToTranslation(position).rotate(Vector3.Y, yaw);
        // The world fall axis, turned into the body's own frame.
        if (fall > 0f) scene.modelInstance.transform.rotate(tmp.set(fallAxis).rotate(Vector3.Y, -yaw), fall);
        if (crouch) scene.modelInstance.transform.scale(1f, CROUCH_HEIGHT / HEIGHT, 1f);
        if (gun != null) {
            float phase = action == 0 ? 0f : MathUtils.sin(MathUtils.PI * (1f - actionTime / actionLength));
            gun.translation.set(0.2f, 1.3f - (action == 1 ? 0.3f : 0f) * phase + (action == 3 ? 0.4f : 0f) * phase,
                    -0.3f - (action == 2 ? 0.4f : 0f) * phase);
            gun.rotation.set(Vector3.X, pitch);
            scene.modelInstance.calculateTransforms();
        }
    }

    /** A boca da arma no mundo. */
    private Vector3 muzzle(Vector3 out) {
        return out.set(0.2f, crouch ? 1.0f : 1.3f, -0.6f).rotate(Vector3.Y, yaw).add(position);
    }

    /** O rastro curto de um tiro na boca da arma. */
    public void renderTrail(TrailRenderer trails, Camera camera, float dt) {
        if (!alive || !weaponModel.trail.isActive()) return;
        Vector3 axisX = new Vector3(Vector3.X).rotate(Vector3.Y, yaw);
        trails.render(camera, weaponModel.trail, muzzle(new Vector3()), axisX, new Vector3(Vector3.Y),
                0.03f, Weapon.byId(info.weapon).trailColor, dt);
    }

    /** O traco do ultimo tiro, uma vez: da boca na direcao do olhar. */
    public boolean pollTracer(Vector3 from, Vector3 to, Vector3 dir) {
        if (!weaponModel.tracer) return false;
        weaponModel.tracer = false;
        muzzle(from);
        float cp = MathUtils.cosDeg(pitch);
        dir.set(-MathUtils.sinDeg(yaw) * cp, MathUtils.sinDeg(pitch), -MathUtils.cosDeg(yaw) * cp);
        to.set(dir).scl(100f).add(from);
        return true;
    }

    /** Distancia do raio ate o corpo (-1 = erra); headshotOut[0] diz se foi na cabeca. */
    public float intersect(Ray ray, boolean[] headshotOut) {
        if (!alive) return -1f;
        float h = height();
        box.set(tmp.set(position.x - HALF_WIDTH, position.y, position.z - HALF_WIDTH),
                hit.set(position.x + HALF_WIDTH, position.y + h, position.z + HALF_WIDTH));
        if (!Intersector.intersectRayBounds(ray, box, hit)) return -1f;
        if (headshotOut != null && headshotOut.length > 0) headshotOut[0] = hit.y > position.y + h - HEAD;
        return hit.dst(ray.origin);
    }

    /** Se o tiro sai dos olhos deste jogador. */
    public boolean isShotOrigin(Vector3 origin) {
        return tmp.set(position).add(0f, crouch ? PlayerEntity.EYE_CROUCH : PlayerEntity.EYE, 0f).dst2(origin) < 0.25f;
    }

    public boolean isTargetable() {
        return alive && hasState;
    }

    public boolean isWalking() {
        return alive && moving && !crouch;
    }

    /** Se o corpo esta no campo da camera do mundo. */
    public boolean isVisible() {
        Camera camera = world.sceneManager.camera;
        return camera == null || camera.frustum.boundsInFrustum(position.x, position.y + height() / 2f, position.z,
                HALF_WIDTH, height() / 2f, HALF_WIDTH);
    }

    public boolean isAlive() {
        return alive;
    }

    public Vector3 position() {
        return position;
    }

    public Vector3 getPosition() {
        return position;
    }

    public float height() {
        return crouch ? CROUCH_HEIGHT : HEIGHT;
    }

    public float getHeight() {
        return height();
    }

    public void dispose() {
        world.sceneManager.removeScene(scene);
        if (ownModel != null) ownModel.dispose();
    }
}
