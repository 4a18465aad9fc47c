/*
 * A bot's decisions each tick: look for the nearest visible enemy, turn to it and shoot after a
 * reaction time that depends on the bot level, strafing while it fights; with nobody in sight,
 * walk between the map's navigation points. The room server reads shooting and target to fire the
 * bot's weapon.
 */
package com.bravobex.game.bot;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.bravobex.game.net.Network;

/** Cerebro de um bot. */
public class BotBrain {
    /** Por nivel (facil, normal, dificil): tempo de reacao e erro de mira (m no alvo). */
    static final float[] REACTION = {0.9f, 0.6f, 0.35f};
    static final float[] AIM_ERROR = {0.5f, 0.3f, 0.15f};
    /** Distancia de visao, multiplicada por range. */
    static final float VIEW_RANGE = 40f;
    static final float ARRIVED = 0.6f;

    private final BotSenses.Target self;
    private final int level;
    /** Velocidades de lado e de frente (m/s). */
    public float speedX = 3.5f, speedZ = 4.5f;
    public float range = 1f;
    public boolean shooting;
    /** Ponto para onde a arma aponta. */
    public final Vector3 target = new Vector3();

    private BotSenses.Target enemy;
    private float reactionLeft;
    private float strafeDir = 1f, strafeTime;
    private Vector3 waypoint;

    public BotBrain(BotSenses.Target self, int level) {
        this.self = self;
        this.level = MathUtils.clamp(level, 0, REACTION.length - 1);
    }

    /** Esquece alvo e caminho (ao nascer). */
    public void reset() {
        enemy = null;
        shooting = false;
        waypoint = null;
        reactionLeft = 0f;
    }

    public void update(float dt, BotSenses senses, Iterable<? extends BotSenses.Target> all, BotWorld world,
                       boolean move) {
        Network.PlayerState me = self.state();
        if (!me.alive) {
            shooting = false;
            return;
        }
        BotSenses.Target seen = senses.nearestEnemy(self, all, VIEW_RANGE * range);
        if (seen != enemy) {
            enemy = seen;
            reactionLeft = REACTION[level];
        }
        me.moving = false;
        if (enemy != null) {
            Network.PlayerState s = enemy.state();
            float error = AIM_ERROR[level];
            target.set(s.x + MathUtils.random(-error, error), s.y + (s.crouch ? 0.9f : 1.3f)
                    + MathUtils.random(-error, error), s.z + MathUtils.random(-error, error));
            face(me, target);
            reactionLeft -= dt;
            shooting = reactionLeft <= 0f;
            if (move) {
                if ((strafeTime -= dt) <= 0f) {
                    strafeTime = MathUtils.random(0.8f, 1.8f);
                    strafeDir = -strafeDir;
                }
                float rad = me.yaw * MathUtils.degreesToRadians;
                if (!step(me, world, MathUtils.cos(rad) * strafeDir, -MathUtils.sin(rad) * strafeDir, speedX * 0.5f * dt))
                    strafeDir = -strafeDir;
            }
            return;
        }
        shooting = false;
        if (!move || world.navMesh.points.isEmpty()) return;
        if (waypoint == null || Vector3.dst(me.x, 0, me.z, waypoint.x, 0, waypoint.z) < ARRIVED)
            waypoint = world.navMesh.points.random();
        float dx = waypoint.x - me.x, dz = waypoint.z - me.z;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-4f) return;
        face(me, waypoint);
        if (!step(me, world, dx / len, dz / len, Math.min(len, speedZ * dt))) waypoint = null;
    }

    /** Anda na direcao dada se o caminho estiver livre e assenta no chao; false se bloqueado. */
    private static boolean step(Network.PlayerState me, BotWorld world, float dirX, float dirZ, float dist) {
        float nx = me.x + dirX * dist, nz = me.z + dirZ * dist;
        if (!world.mesh.sweep(me.x, me.y + 0.5f, me.z, nx, me.y + 0.5f, nz, true)) return false;
        float down = world.mesh.raycast(nx, me.y + 1f, nz, 0, -1, 0, 3f);
        if (down >= 3f) return false;
        me.x = nx;
        me.z = nz;
        me.y = me.y + 1f - down;
        me.moving = true;
        return true;
    }

    private static void face(Network.PlayerState me, Vector3 point) {
        float dx = point.x - me.x, dz = point.z - me.z;
        me.yaw = MathUtils.atan2(-dx, -dz) * MathUtils.radiansToDegrees;
        float flat = (float) Math.sqrt(dx * dx + dz * dz);
        me.pitch = MathUtils.atan2(point.y - (me.y + 1.7f), flat) * MathUtils.radiansToDegrees;
    }
}
