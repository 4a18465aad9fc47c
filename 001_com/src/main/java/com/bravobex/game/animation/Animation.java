/*
 * Parses a little-endian animation file into clips made of per-bone tracks, and samples them by
 * time. load keeps one shared Animation per file name under gwm/3D/Animation/. The constructor
 * reads the buffer strictly in order. Sampling finds the key at or before the time, then lerps or
 * slerps toward the next key. Every track shares the static scratch objects tmpRotation and
 * tmpPosition, so sampling should stay on one thread.
 */
package com.bravobex.game.animation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ObjectMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Conjunto de clipes de animação lidos de um arquivo binário little-endian, com cache por nome de
 * arquivo.
 */
public class Animation {
    /**
     * Quadros-chave de rotação, posição e escala de um osso, com os valores padrão usados quando não
     * há quadros-chave.
     */
    public static class BoneTrack {
        public final String boneName;

        public final Quaternion rotation = new Quaternion();
        public final Vector3 position = new Vector3();
        public final Vector3 scale = new Vector3();

        /**
         * The times arrays hold one entry per key. The values arrays are packed at 4 floats per
         * rotation key (the order passed to Quaternion.set) and 3 floats per position or scale
         * key.
         */
        float[] rotationTimes, rotationValues;
        float[] positionTimes, positionValues;
        float[] scaleTimes, scaleValues;

        BoneTrack(String boneName) {
            this.boneName = boneName;
        }

        /**
         * Interpola (slerp) a rotação no instante dado.
         *
         * @param time float
         * @param out Quaternion
         */
        public void sampleRotation(float time, Quaternion out) {
            // A track with no rotation keys returns the rest rotation read from the file.
            if (rotationTimes.length == 0) {
                out.set(rotation);
                return;
            }
            int i = findKeyIndex(rotationTimes, time);
            // Key i starts at offset i * 4. For example, key 2 reads rotationValues 8 through 11.
            out.set(rotationValues[i * 4], rotationValues[i * 4 + 1],
                    rotationValues[i * 4 + 2], rotationValues[i * 4 + 3]);
            if (i + 1 < rotationTimes.length) {
                float amount = keyFraction(rotationTimes, i, time);
                // An amount of 0 means the time falls exactly on key i or before the first key, so
                // no slerp is needed.
                if (amount > 0f) {
                    int next = (i + 1) * 4;
                    tmpRotation.set(rotationValues[next], rotationValues[next + 1],
                            rotationValues[next + 2], rotationValues[next + 3]);
                    out.slerp(tmpRotation, amount);
                }
            }
        }

        /**
         * Interpola a posição no instante dado.
         *
         * @param time float
         * @param out Vector3
         */
        public void samplePosition(float time, Vector3 out) {
            if (positionTimes.length == 0) {
                out.set(position);
            } else {
                interpolateVector(positionTimes, positionValues, time, out);
            }
        }

        /**
         * Interpola a escala no instante dado.
         *
         * @param time float
         * @param out Vector3
         */
        public void sampleScale(float time, Vector3 out) {
            if (scaleTimes.length == 0) {
                out.set(scale);
            } else {
                interpolateVector(scaleTimes, scaleValues, time, out);
            }
        }

        private static void interpolateVector(float[] times, float[] values, float time, Vector3 out) {
            // No zero check is needed here, because lerp by 0 leaves out unchanged.
            int i = findKeyIndex(times, time);
            out.set(values[i * 3], values[i * 3 + 1], values[i * 3 + 2]);
            if (i + 1 < times.length) {
                float amount = keyFraction(times, i, time);
                int next = (i + 1) * 3;
                tmpPosition.set(values[next], values[next + 1], values[next + 2]);
                out.lerp(tmpPosition, amount);
            }
        }

        /**
         * Busca binária pelo último quadro-chave com tempo menor ou igual a {@code time}.
         *
         * @param times float[]
         * @param time float
         * @return int
         */
        private static int findKeyIndex(float[] times, float time) {
            // Times must be non-empty, which the sample methods ensure. Example: times {0, 0.5,
            // 1.0} and time 0.7. The first mid is 1, where 0.5 <= 0.7 gives low 1. The next mid is
            // 2, where 1.0 > 0.7 gives high 1, so it returns 1. Rounding mid upward keeps low =
            // mid from looping forever.
            int low = 0, high = times.length - 1;
            if (time <= times[0]) {
                return 0;
            }
            if (time >= times[high]) {
                return high;
            }
            while (low < high) {
                int mid = (low + high + 1) >>> 1;
                if (times[mid] <= time) {
                    low = mid;
                } else {
                    high = mid - 1;
                }
            }
            return low;
        }

        /**
         * Fração entre o quadro-chave {@code i} e o seguinte, limitada a [0, 1].
         *
         * @param times float[]
         * @param i int
         * @param time float
         * @return float
         */
        private static float keyFraction(float[] times, int i, float time) {
            // Equal key times return 0, so key i is used as is. For example, keys at 0.5 and 1.0
            // with time 0.7 give 0.4.
            float span = times[i + 1] - times[i];
            if (span <= 0f) {
                return 0f;
            }
            return Math.max(0f, Math.min(1f, (time - times[i]) / span));
        }
    }

    /**
     * Clipe de animação com nome, duração e as trilhas de cada osso.
     */
    public static class AnimationClip {
        public final String name;
        public final float duration;
        /**
         * Keyed by bone name, so a repeated name in one clip keeps only the last track read.
         */
        public final ObjectMap<String, BoneTrack> boneTracks = new ObjectMap<>();

        AnimationClip(String name, float duration) {
            this.name = name;
            this.duration = duration;
        }
    }

    private static final Quaternion tmpRotation = new Quaternion();

    private static final Vector3 tmpPosition = new Vector3();

    /**
     * Entries are never removed, so every caller asking for the same file gets the same instance.
     */
    private static final ObjectMap<String, Animation> cache = new ObjectMap<>();

    public static synchronized Animation load(String file) {
        Animation animation = cache.get(file);
        if (animation == null) {
            // If the read throws, nothing is cached and the next load tries again.
            animation = new Animation(Gdx.files.internal("gwm/3D/Animation/" + file).readBytes());
            cache.put(file, animation);
        }
        return animation;
    }

    public final ObjectMap<String, AnimationClip> clipsByName = new ObjectMap<>();

    public Animation(byte[] buf) {
        ByteBuffer in = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        int clipCount = in.getInt();
        for (int c = 0; c < clipCount; c++) {
            // Java evaluates arguments left to right, so the name is read before the duration,
            // matching the file order.
            AnimationClip clip = new AnimationClip(readString(in), in.getFloat());
            int trackCount = in.getInt();
            for (int t = 0; t < trackCount; t++) {
                BoneTrack track = new BoneTrack(readString(in));
                track.rotation.set(in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat());
                track.position.set(in.getFloat(), in.getFloat(), in.getFloat());
                track.scale.set(in.getFloat(), in.getFloat(), in.getFloat());
                // Skips 32 bytes after the rest pose that are not used.
                in.position(in.position() + 32);
                int n;
                // Each rotation key takes a time plus 4 floats. For example, n = 2 consumes 4 + 2
                // * 20 = 44 bytes.
                n = in.getInt();
                track.rotationTimes = new float[n];
                track.rotationValues = new float[n * 4];
                for (int i = 0; i < n; i++) {
                    track.rotationTimes[i] = in.getFloat();
                    for (int k = 0; k < 4; k++) {
                        track.rotationValues[i * 4 + k] = in.getFloat();
                    }
                }
                n = in.getInt();
                track.positionTimes = new float[n];
                track.positionValues = new float[n * 3];
                for (int i = 0; i < n; i++) {
                    track.positionTimes[i] = in.getFloat();
                    for (int k = 0; k < 3; k++) {
                        track.positionValues[i * 3 + k] = in.getFloat();
                    }
                }
                n = in.getInt();
                track.scaleTimes = new float[n];
                track.scaleValues = new float[n * 3];
                for (int i = 0; i < n; i++) {
                    track.scaleTimes[i] = in.getFloat();
                    for (int k = 0; k < 3; k++) {
                        track.scaleValues[i * 3 + k] = in.getFloat();
                    }
                }
                // A final count followed by 16-byte records that are skipped.
                n = in.getInt();
                in.position(in.position() + n * 16);
                clip.boneTracks.put(track.boneName, track);
            }
            clipsByName.put(clip.name, clip);
        }
    }

    /**
     * Retorna o clipe com o nome dado, ou null se não existir.
     *
     * @param name String
     */
    public AnimationClip getClip(String name) {
        return clipsByName.get(name);
    }

    /**
     * Lê uma string UTF-8 precedida pelo seu tamanho em bytes.
     *
     * @param in ByteBuffer
     */
    private static String readString(ByteBuffer in) {
        // Reads a 4-byte length first. A negative length throws NegativeArraySizeException, and a
        // length past the end throws BufferUnderflowException.
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
