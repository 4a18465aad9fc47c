/*
 * The game's sound player (its name is the one the callers use): sound ids such as sfx_fire_rifle
 * are files gwm/Sound/<id>.wav, loaded on first use and kept; an id without a file, or a machine
 * without audio, plays nothing.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

/** Toca os sons do jogo pelo id. */
public class AnimationSource {
    public static final String FOLDER = "gwm/Sound/";
    /** Vozes ao mesmo tempo e sons guardados (aparelhos fracos usam menos). */
    public static int maxVoices = 16, cacheSize = 64;
    public float volume = 1f;

    private final ObjectMap<String, Sound> sounds = new ObjectMap<>();
    private final Array<String> missing = new Array<>();
    private final Vector3 tmp = new Vector3();

    public long play(String id) {
        return play(id, 1f, 0f);
    }

    public long play(String id, float vol, float pan) {
        Sound sound = get(id);
        return sound == null ? -1 : sound.play(MathUtils.clamp(vol * volume, 0f, 1f), 1f, pan);
    }

    public long playVolume(String id, float vol) {
        return play(id, vol, 0f);
    }

    public long playSound(String id) {
        return play(id);
    }

    /** Som no ponto: mais baixo com a distancia, e do lado em que esta na camera. */
    public long playAt(String id, Vector3 at, Camera camera, float vol) {
        float distance = camera.position.dst(at);
        float fade = 1f / (1f + distance * 0.08f);
        tmp.set(at).sub(camera.position).nor();
        float pan = tmp.dot(tmp.set(camera.direction).crs(camera.up).nor());
        return play(id, vol * fade, MathUtils.clamp(pan, -1f, 1f));
    }

    public void preload(String id) {
        get(id);
    }

    /** Os ids que a pasta de sons tem. */
    public Iterable<String> ids() {
        Array<String> out = new Array<>();
        for (FileHandle f : Gdx.files.internal(FOLDER).list(".wav")) out.add(f.nameWithoutExtension());
        return out;
    }

    /** Os sons carregam na hora do pedido: nada fica pendente. */
    public void finishLoading() {
    }

    public boolean isLoading() {
        return false;
    }

    public boolean waitUntilReady(long nanos) {
        return true;
    }

    public void update() {
    }

    public void stopAll() {
        for (Sound s : sounds.values()) s.stop();
    }

    private Sound get(String id) {
        if (id == null || missing.contains(id, false)) return null;
        Sound sound = sounds.get(id);
        if (sound != null) return sound;
        FileHandle file = Gdx.files.internal(FOLDER + id + ".wav");
        try {
            if (Gdx.audio != null && file.exists() && sounds.size < cacheSize) sound = Gdx.audio.newSound(file);
        } catch (RuntimeException e) {
            Gdx.app.error("Som", id + ": " + e.getMessage());
        }
        if (sound == null) missing.add(id);
        else sounds.put(id, sound);
        return sound;
    }

    public void dispose() {
        for (Sound s : sounds.values()) s.dispose();
        sounds.clear();
    }
}
