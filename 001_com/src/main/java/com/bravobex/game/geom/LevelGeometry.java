/*
 * Builds the triangles of a map's wall boxes and joins them with the terrain read from the
 * collision file.
 */
package com.bravobex.game.geom;

import com.badlogic.gdx.utils.FloatArray;
import com.bravobex.game.data.MapData;

import java.util.HashSet;
import java.util.Set;

/** Geometria do mapa em triangulos. */
public final class LevelGeometry {
    private LevelGeometry() {
    }

    /** Os triangulos das caixas de parede do mapa (doze por caixa). */
    public static float[] fromMap(MapData map) {
        FloatArray out = new FloatArray();
        for (float[] b : map.boxes) {
            float x0 = b[0], y0 = b[1], z0 = b[2], x1 = b[3], y1 = b[4], z1 = b[5];
            quad(out, x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0);
            quad(out, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
            quad(out, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
            quad(out, x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0);
            quad(out, x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1);
            quad(out, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        }
        return out.toArray();
    }

    /** Os triangulos do mapa que o terreno ainda nao tem. */
    public static float[] combine(float[] terrain, float[] map) {
        Set<String> known = new HashSet<>();
        for (int i = 0; i + 9 <= terrain.length; i += 9) known.add(key(terrain, i));
        FloatArray out = new FloatArray();
        for (int i = 0; i + 9 <= map.length; i += 9)
            if (known.add(key(map, i))) out.addAll(map, i, 9);
        return out.toArray();
    }

    private static String key(float[] soup, int i) {
        StringBuilder key = new StringBuilder();
        for (int k = 0; k < 9; k++) key.append(soup[i + k]).append(',');
        return key.toString();
    }

    static void quad(FloatArray out, float ax, float ay, float az, float bx, float by, float bz,
                     float cx, float cy, float cz, float dx, float dy, float dz) {
        out.addAll(ax, ay, az, bx, by, bz, cx, cy, cz);
        out.addAll(ax, ay, az, cx, cy, cz, dx, dy, dz);
    }
}
