/*
 * A collision mesh file: a little-endian int with the number of floats, then the floats, nine per
 * triangle (three corners of x, y, z).
 */
package com.bravobex.game.mesh;

import com.badlogic.gdx.files.FileHandle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Arquivo de malha de colisao (sopa de triangulos). */
public final class MeshFile {
    private final ByteBuffer data;

    private MeshFile(byte[] bytes) {
        data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static MeshFile load(FileHandle file) {
        return new MeshFile(file.readBytes());
    }

    public float[] readFloats() {
        int count = data.getInt(0);
        if (count < 0 || count % 9 != 0 || 4 + count * 4L > data.capacity())
            throw new IllegalArgumentException("malha com " + count + " floats em " + data.capacity() + " bytes");
        float[] out = new float[count];
        for (int i = 0; i < count; i++) out[i] = data.getFloat(4 + i * 4);
        return out;
    }
}
