/*
 * Splits a triangle soup into the surfaces a player can stand on (caps) and the walls hanging
 * under their open edges (sides), so a ledge blocks a walk into it from below.
 */
package com.bravobex.game.geom;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectIntMap;

/** Superficies andaveis e suas bordas. */
public final class WalkMesh {
    /** Normal com y acima disto e chao. */
    static final float FLOOR_NORMAL_Y = 0.7f;
    /** Altura das paredes sob as bordas. */
    static final float SIDE_DEPTH = 1f;

    private WalkMesh() {
    }

    public static final class Parts {
        public float[] caps;
        public float[] sides;
    }

    public static Parts build(float[] soup) {
        FloatArray caps = new FloatArray();
        ObjectIntMap<String> edges = new ObjectIntMap<>();
        for (int i = 0; i + 9 <= soup.length; i += 9) {
            if (normalY(soup, i) < FLOOR_NORMAL_Y) continue;
            caps.addAll(soup, i, 9);
            for (int e = 0; e < 3; e++) edges.getAndIncrement(edge(soup, i, e), 0, 1);
        }
        FloatArray sides = new FloatArray();
        for (int i = 0; i < caps.size; i += 9) {
            for (int e = 0; e < 3; e++) {
                if (edges.get(edge(caps.items, i, e), 0) > 1) continue;
                int a = i + e * 3, b = i + (e + 1) % 3 * 3;
                float[] v = caps.items;
                LevelGeometry.quad(sides, v[a], v[a + 1], v[a + 2], v[b], v[b + 1], v[b + 2],
                        v[b], v[b + 1] - SIDE_DEPTH, v[b + 2], v[a], v[a + 1] - SIDE_DEPTH, v[a + 2]);
            }
        }
        Parts parts = new Parts();
        parts.caps = caps.toArray();
        parts.sides = sides.toArray();
        return parts;
    }

    private static float normalY(float[] v, int o) {
        float e1x = v[o + 3] - v[o], e1y = v[o + 4] - v[o + 1], e1z = v[o + 5] - v[o + 2];
        float e2x = v[o + 6] - v[o], e2y = v[o + 7] - v[o + 1], e2z = v[o + 8] - v[o + 2];
        float nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        return len < 1e-9f ? 0f : Math.abs(ny) / len;
    }

    /** Chave da aresta sem direcao. */
    private static String edge(float[] v, int o, int e) {
        int a = o + e * 3, b = o + (e + 1) % 3 * 3;
        String p = v[a] + "," + v[a + 1] + "," + v[a + 2], q = v[b] + "," + v[b + 1] + "," + v[b + 2];
        return p.compareTo(q) < 0 ? p + "|" + q : q + "|" + p;
    }
}
