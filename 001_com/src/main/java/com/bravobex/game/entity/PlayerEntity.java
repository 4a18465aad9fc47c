/*
 * The local player's body: the look and walk input of the frame, gravity, the collision with the
 * map's mesh, the landing after a fall, and the camera at the eyes. The room server uses its
 * fall-damage rule, so host and client judge a landing the same way.
 */
package com.bravobex.game.entity;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.bravobex.game.GameSettings;
import com.bravobex.game.KeyBindings;
import com.bravobex.game.KeyBindings.KeyAction;
import com.bravobex.game.MouseDelta;
import com.bravobex.game.bot.CollisionMesh;
import com.bravobex.game.world.World;

/** Corpo do jogador local. */
public class PlayerEntity {
    /** Quedas ate esta altura (m) nao machucam. */
    public static final float SAFE_FALL = 4f;
    /** Dano por metro acima da altura segura. */
    public static final float FALL_DAMAGE_PER_METER = 12f;
    public static final float WALK_SPEED = 4.5f, STRAFE_SPEED = 3.5f, SPRINT_SCALE = 1.25f, CROUCH_SCALE = 0.5f;
    public static final float GRAVITY = 18f, JUMP_SPEED = 5.5f;
    /** Altura dos olhos em pe e agachado, como o servidor conta. */
    public static final float EYE = 1.7f, EYE_CROUCH = 1.0f;
    /** Degrau que se sobe andando. */
    public static final float STEP = 0.45f;

    public float bodyRadius = 0.35f, bodyHeight = 1.8f;
    public float yaw, pitch;
    public float speedScale = 1f, fovScale = 1f;
    /** Altura da ultima queda, da mais alta ate o pouso. */
    public float fallHeight;
    public int health = 100, armor, maxArmor;
    public boolean alive, crouch, crouching, moving, sprinting;
    public boolean autoJump, logStrafe, interacting, inputLocked;
    public double time;
    public final Vector3 streamFocus = new Vector3();
    public final PerspectiveCamera camera;
    public final Camera listener;

    private final World world;
    private final Vector3 position = new Vector3();
    /** Movimento horizontal pedido neste quadro (m/s) e velocidade vertical. */
    private float wishX, wishZ, velocityY;
    private boolean onGround, jumpRequest;
    private float peakY, landingSpeed;

    public PlayerEntity(World world, PerspectiveCamera camera) {
        this.world = world;
        this.camera = camera;
        this.listener = camera;
    }

    /** Dano de uma queda da altura dada. */
    public static int fallDamage(float height) {
        return height <= SAFE_FALL ? 0 : Math.round((height - SAFE_FALL) * FALL_DAMAGE_PER_METER);
    }

    public void spawn(Vector3 at, float yaw) {
        setPosition(at);
        this.yaw = yaw;
        pitch = 0f;
        alive = true;
        crouch = crouching = false;
        postUpdate();
    }

    public void setPosition(Vector3 at) {
        position.set(at);
        velocityY = 0f;
        peakY = at.y;
        onGround = true;
    }

    public Vector3 position() {
        return position;
    }

    public Vector3 getPosition() {
        return position;
    }

    /** A direcao do olhar: yaw 0 olha para -Z. */
    public Vector3 direction(Vector3 out) {
        float cp = MathUtils.cosDeg(pitch);
        return out.set(-MathUtils.sinDeg(yaw) * cp, MathUtils.sinDeg(pitch), -MathUtils.cosDeg(yaw) * cp);
    }

    /** Le o olhar e o andar deste quadro; sem controls o corpo so cai. */
    public void update(float dt, boolean controls) {
        time += dt;
        wishX = wishZ = 0f;
        jumpRequest = false;
        moving = sprinting = false;
        if (!alive || !controls || inputLocked) return;
        float sensitivity = 0.15f * GameSettings.sensitivity * fovScale;
        yaw -= MouseDelta.getDeltaX() * sensitivity;
        pitch -= MouseDelta.getDeltaY() * sensitivity * (GameSettings.invertY ? -1f : 1f);
        float forward = (KeyBindings.isPressed(KeyAction.FORWARD) ? 1f : 0f) - (KeyBindings.isPressed(KeyAction.BACK) ? 1f : 0f);
        float side = (KeyBindings.isPressed(KeyAction.RIGHT) ? 1f : 0f) - (KeyBindings.isPressed(KeyAction.LEFT) ? 1f : 0f);
        move(forward, side, KeyBindings.isPressed(KeyAction.SPRINT), KeyBindings.isPressed(KeyAction.CROUCH),
                autoJump || KeyBindings.isPressed(KeyAction.JUMP));
    }

    /** Pede o andar: forward e side de -1 a 1, relativos ao yaw. */
    public void move(float forward, float side, boolean sprint, boolean duck, boolean jump) {
        pitch = MathUtils.clamp(pitch, -88f, 88f);
        crouch = crouching = duck;
        float speed = speedScale * (duck ? CROUCH_SCALE : 1f);
        sprinting = sprint && forward > 0f && !duck;
        if (sprinting) speed *= SPRINT_SCALE;
        float f = forward * WALK_SPEED * speed, s = side * STRAFE_SPEED * speed;
        float sin = MathUtils.sinDeg(yaw), cos = MathUtils.cosDeg(yaw);
        wishX = -sin * f + cos * s;
        wishZ = -cos * f - sin * s;
        moving = forward != 0f || side != 0f;
        jumpRequest = jump;
    }

    /** Gravidade, colisao com o mapa e chao. */
    public void step(float dt) {
        landingSpeed = 0f;
        if (jumpRequest && onGround) {
            velocityY = JUMP_SPEED;
            onGround = false;
        }
        slide(wishX * dt, wishZ * dt);
        CollisionMesh mesh = world.mesh;
        // The floor under the feet, probed from a step above them.
        float probe = position.y + STEP;
        float floor = probe - mesh.raycast(position.x, probe, position.z, 0, -1, 0, 1000f);
        velocityY -= GRAVITY * dt;
        float y = position.y + velocityY * dt;
        if (velocityY > 0f) {
            float head = position.y + bodyHeight;
            float room = mesh.raycast(position.x, head, position.z, 0, 1, 0, velocityY * dt + 0.05f);
            if (room < velocityY * dt + 0.05f) {
                y = position.y + Math.max(0f, room - 0.05f);
                velocityY = 0f;
            }
        }
        if (velocityY <= 0f && y <= floor) {
            if (!onGround) {
                landingSpeed = -velocityY;
                fallHeight = peakY - floor;
            }
            y = floor;
            velocityY = 0f;
            onGround = true;
        } else {
            onGround = false;
        }
        position.y = y;
        if (onGround || position.y > peakY) peakY = position.y;
        streamFocus.set(position);
    }

    /** Anda ate as paredes e escorrega ao longo delas. */
    private void slide(float dx, float dz) {
        CollisionMesh mesh = world.mesh;
        Vector3 normal = new Vector3();
        for (int pass = 0; pass < 3; pass++) {
            float len = (float) Math.sqrt(dx * dx + dz * dz);
            if (len < 1e-5f) return;
            float ux = dx / len, uz = dz / len, reach = len + bodyRadius;
            float best = reach;
            int tri = -1;
            // Knee, chest and head height, so a low wall or a ledge blocks as well as a high one.
            for (float h : new float[]{STEP + 0.05f, 1.1f, bodyHeight - 0.1f}) {
                float d = mesh.raycast(position.x, position.y + h, position.z, ux, 0, uz, reach);
                if (d < best) {
                    best = d;
                    tri = mesh.lastTriangle();
                }
            }
            if (tri < 0) {
                position.add(dx, 0, dz);
                return;
            }
            mesh.normal(tri, normal);
            normal.y = 0f;
            if (normal.isZero(1e-4f)) return;
            normal.nor();
            // Stops with the body's radius between it and the wall, measured square to the wall.
            float facing = Math.abs(ux * normal.x + uz * normal.z);
            float go = MathUtils.clamp(best - bodyRadius / Math.max(facing, 0.1f), 0f, len);
            position.add(ux * go, 0, uz * go);
            float rest = len - go, rx = ux * rest, rz = uz * rest;
            float into = rx * normal.x + rz * normal.z;
            dx = rx - normal.x * into;
            dz = rz - normal.z * into;
        }
    }

    /** A camera nos olhos. */
    public void postUpdate() {
        camera.position.set(position).add(0f, crouch ? EYE_CROUCH : EYE, 0f);
        direction(camera.direction);
        camera.up.set(Vector3.Y);
        camera.update();
    }

    public boolean isWalking() {
        return alive && moving && onGround && !crouch;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isGrounded() {
        return onGround;
    }

    /** Velocidade do pouso neste passo (0 sem pouso). */
    public float landingSpeed() {
        return landingSpeed;
    }

    /** O corpo nao guarda recursos; a camera e da tela. */
    public void dispose() {
    }
}
