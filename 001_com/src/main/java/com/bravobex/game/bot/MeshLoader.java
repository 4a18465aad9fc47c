/*
 * Reads a collision mesh file: a little-endian int with the number of floats, then the floats, nine
 * per triangle (three corners of x, y, z).
 */
package com.bravobex.game.bot;

import com.badlogic.gdx.files.FileHandle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Leitor do arquivo de malha de colisao (sopa de triangulos). */
public final class MeshLoader {
    private MeshLoader() {
    }

    public static float[] load(FileHandle file) {
        ByteBuffer data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        int count = data.getInt(0);
        if (count < 0 || count % 9 != 0 || 4 + count * 4L > data.capacity())
            throw new IllegalArgumentException("malha com " + count + " floats em " + data.capacity() + " bytes");
        float[] out = new float[count];
        for (int i = 0; i < count; i++) out[i] = data.getFloat(4 + i * 4);
        return out;
    }
}
