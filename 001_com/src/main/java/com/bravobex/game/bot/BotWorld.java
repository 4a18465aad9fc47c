/*
 * What the bots know of a map: its shot mesh, the navigation points they walk between and a
 * tracer for their bullets.
 */
package com.bravobex.game.bot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.bravobex.game.data.MapData;
import com.bravobex.game.geom.LevelGeometry;

/** O mapa visto pelos bots. */
public class BotWorld {
    public final CollisionMesh mesh;
    public final NavMesh navMesh;
    public final Tracer tracer;

    private BotWorld(MapData level) {
        mesh = shotMesh(level);
        navMesh = new NavMesh(level.navPoints, mesh);
        tracer = new Tracer(mesh);
    }

    public static BotWorld forLevel(MapData level) {
        return new BotWorld(level);
    }

    /** Terreno do arquivo de colisao mais as caixas de parede do mapa. */
    public static CollisionMesh shotMesh(MapData level) {
        float[] terrain = MeshLoader.load(Gdx.files.internal(level.collisionPath));
        FloatArray soup = new FloatArray(terrain);
        soup.addAll(LevelGeometry.combine(terrain, LevelGeometry.fromMap(level)));
        return new CollisionMesh(soup.toArray());
    }

    /** Pontos de navegacao; um no e o indice do ponto mais 1. */
    public static class NavMesh {
        /** Um ponto vale como no de quem esta a ate esta distancia, em linha livre. */
        static final float NODE_RANGE = 8f;
        public final Array<Vector3> points = new Array<>();
        private final CollisionMesh mesh;

        NavMesh(Array<MapData.NavPoint> navPoints, CollisionMesh mesh) {
            this.mesh = mesh;
            for (MapData.NavPoint p : navPoints) points.add(new Vector3(p.position));
        }

        /** O no mais perto alcancavel a partir da posicao (0 = nenhum); out recebe o ponto. */
        public long nodeAt(Vector3 position, Vector3 out) {
            long best = 0;
            float bestDist = NODE_RANGE;
            for (int i = 0; i < points.size; i++) {
                Vector3 p = points.get(i);
                float d = p.dst(position);
                if (d >= bestDist || !mesh.sweep(position.x, position.y + 0.5f, position.z, p.x, p.y + 0.5f, p.z, false))
                    continue;
                bestDist = d;
                best = i + 1;
            }
            if (best != 0 && out != null) out.set(points.get((int) best - 1));
            return best;
        }
    }

    /** Raios das balas dos bots. */
    public static class Tracer {
        private final CollisionMesh mesh;

        Tracer(CollisionMesh mesh) {
            this.mesh = mesh;
        }

        public float castRay(float ox, float oy, float oz, float dx, float dy, float dz, float max) {
            return mesh.raycast(ox, oy, oz, dx, dy, dz, max);
        }
    }
}
