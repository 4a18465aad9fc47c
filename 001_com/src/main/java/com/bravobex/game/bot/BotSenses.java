/*
 * What a bot perceives: which players it can see through the map's mesh.
 */
package com.bravobex.game.bot;

import com.bravobex.game.net.Network;

/** Percepcao dos bots. */
public class BotSenses {
    /** Quem os bots percebem: um jogador ou outro bot. */
    public interface Target {
        Network.PlayerState state();

        int team();
    }

    private final CollisionMesh mesh;

    public BotSenses(CollisionMesh mesh) {
        this.mesh = mesh;
    }

    /** Visada livre dos olhos de um ate o peito do outro. */
    public boolean canSee(Target from, Target to) {
        Network.PlayerState a = from.state(), b = to.state();
        float ax = a.x, ay = a.y + 1.6f, az = a.z;
        return mesh.sweep(ax, ay, az, b.x, b.y + 1.2f, b.z, false);
    }

    /** O inimigo vivo visivel mais perto, ate a distancia dada; null se nenhum. */
    public Target nearestEnemy(Target self, Iterable<? extends Target> all, float range) {
        Target best = null;
        float bestDist = range;
        Network.PlayerState me = self.state();
        for (Target other : all) {
            Network.PlayerState s = other.state();
            if (other == self || !s.alive || (self.team() != 0 && other.team() == self.team())) continue;
            float d = com.badlogic.gdx.math.Vector3.dst(me.x, me.y, me.z, s.x, s.y, s.z);
            if (d < bestDist && canSee(self, other)) {
                bestDist = d;
                best = other;
            }
        }
        return best;
    }
}
