/*
 * A triangle soup in a grid of cells on the ground plane, for ray casts against the map: shots,
 * sight lines, floor probes and movement sweeps.
 */
package com.bravobex.game.bot;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntMap;

/** Malha de colisao para raios. */
public class CollisionMesh {
    private static final float CELL = 4f;
    /** Folga a frente de um movimento conferido por sweep. */
    private static final float SWEEP_PAD = 0.2f;

    private final float[] tris;
    private final IntMap<IntArray> cells = new IntMap<>();
    private final int[] stamp;
    private int pass;
    /** Triangulo do ultimo acerto de raycast (-1 = nenhum). */
    private int lastTri = -1;

    public CollisionMesh(float[] soup) {
        tris = soup;
        stamp = new int[soup.length / 9];
        for (int t = 0; t < stamp.length; t++) {
            int o = t * 9;
            float minX = Math.min(soup[o], Math.min(soup[o + 3], soup[o + 6]));
            float maxX = Math.max(soup[o], Math.max(soup[o + 3], soup[o + 6]));
            float minZ = Math.min(soup[o + 2], Math.min(soup[o + 5], soup[o + 8]));
            float maxZ = Math.max(soup[o + 2], Math.max(soup[o + 5], soup[o + 8]));
            for (int cx = cell(minX); cx <= cell(maxX); cx++)
                for (int cz = cell(minZ); cz <= cell(maxZ); cz++) {
                    IntArray list = cells.get(key(cx, cz));
                    if (list == null) cells.put(key(cx, cz), list = new IntArray());
                    list.add(t);
                }
        }
    }

    private static int cell(float v) {
        return (int) Math.floor(v / CELL);
    }

    private static int key(int cx, int cz) {
        return (cx & 0xFFFF) << 16 | (cz & 0xFFFF);
    }

    /** Distancia ate o primeiro triangulo na direcao (unitaria) dada; max se nada. */
    public synchronized float raycast(float ox, float oy, float oz, float dx, float dy, float dz, float max) {
        float best = max;
        lastTri = -1;
        pass++;
        // Walks the cells along the ray in steps of half a cell, testing each triangle once.
        float len = Math.max(Math.abs(dx), Math.abs(dz));
        int steps = len < 1e-6f ? 0 : (int) Math.ceil(max * len / (CELL * 0.5f));
        for (int s = 0; s <= steps; s++) {
            float t = steps == 0 ? 0 : max * s / steps;
            int cx0 = cell(ox + dx * t), cz0 = cell(oz + dz * t);
            for (int cx = cx0 - 1; cx <= cx0 + 1; cx++)
                for (int cz = cz0 - 1; cz <= cz0 + 1; cz++) {
                    IntArray list = cells.get(key(cx, cz));
                    if (list == null) continue;
                    for (int i = 0; i < list.size; i++) {
                        int tri = list.get(i);
                        if (stamp[tri] == pass) continue;
                        stamp[tri] = pass;
                        float d = intersect(tri * 9, ox, oy, oz, dx, dy, dz);
                        if (d >= 0 && d < best) {
                            best = d;
                            lastTri = tri;
                        }
                    }
                }
            if (best < t - CELL) break;
        }
        return best;
    }

    /** Os triangulos, nove floats cada. */
    public float[] triangles() {
        return tris;
    }

    /** O triangulo que o ultimo raycast acertou, ou -1. */
    public int lastTriangle() {
        return lastTri;
    }

    /** A normal unitaria do triangulo (face da frente pela ordem dos cantos). */
    public Vector3 normal(int tri, Vector3 out) {
        float[] v = tris;
        int o = tri * 9;
        return out.set(v[o + 3] - v[o], v[o + 4] - v[o + 1], v[o + 5] - v[o + 2])
                .crs(v[o + 6] - v[o], v[o + 7] - v[o + 1], v[o + 8] - v[o + 2]).nor();
    }

    /** true se o caminho de um ponto ao outro esta livre. */
    public boolean sweep(float x1, float y1, float z1, float x2, float y2, float z2, boolean padded) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-6f) return true;
        float reach = len + (padded ? SWEEP_PAD : 0f);
        return raycast(x1, y1, z1, dx / len, dy / len, dz / len, reach) >= reach;
    }

    /** Moller-Trumbore, dos dois lados; -1 se nao acerta. */
    private float intersect(int o, float ox, float oy, float oz, float dx, float dy, float dz) {
        float[] v = tris;
        float e1x = v[o + 3] - v[o], e1y = v[o + 4] - v[o + 1], e1z = v[o + 5] - v[o + 2];
        float e2x = v[o + 6] - v[o], e2y = v[o + 7] - v[o + 1], e2z = v[o + 8] - v[o + 2];
        float px = dy * e2z - dz * e2y, py = dz * e2x - dx * e2z, pz = dx * e2y - dy * e2x;
        float det = e1x * px + e1y * py + e1z * pz;
        if (Math.abs(det) < 1e-9f) return -1;
        float inv = 1f / det;
        float tx = ox - v[o], ty = oy - v[o + 1], tz = oz - v[o + 2];
        float u = (tx * px + ty * py + tz * pz) * inv;
        if (u < 0 || u > 1) return -1;
        float qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
        float w = (dx * qx + dy * qy + dz * qz) * inv;
        if (w < 0 || u + w > 1) return -1;
        return (e2x * qx + e2y * qy + e2z * qz) * inv;
    }
}
