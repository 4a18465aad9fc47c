/*
 * Keeps one asset manager shared by the whole game and queues a fixed list of music tracks, sound
 * effects and textures under their file paths. Screens later fetch each asset with the same path
 * and type. The manager is created when the class initializes, so load, clear and dispose all act
 * on that single instance. In libgdx, load only enqueues a path, and the manager must be updated
 * until loading finishes before a get for that path succeeds.
 */
package com.ralmelor.tov;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;

public class Assets {
    /**
     * Public and static, so every screen reads the same instance; Credits calls get on it
     * directly, which fails for any path not loaded.
     */
    public static AssetManager manager;

    static {
        // Runs once, on first use of the class, so manager is never null when load is first
        // called.
        Assets.manager = new AssetManager();
    }

    /**
     * Each path is only queued here. Lookups must later pass both the same path string and the
     * same class, so a key typo or type mismatch shows up only at get time.
     */
    public static void load() {
        Assets.manager.load("audio/Grandfather's Books.ogg", Music.class);
        Assets.manager.load("audio/Peering Into The Past.ogg", Music.class);
        Assets.manager.load("audio/Storm.ogg", Music.class);
        Assets.manager.load("audio/The Seven Sages.mp3", Music.class);
        Assets.manager.load("audio/Mount Helsus.mp3", Music.class);
        Assets.manager.load("audio/Catherine's Dream.mp3", Music.class);
        Assets.manager.load("audio/Truth.ogg", Music.class);
        Assets.manager.load("audio/Uncovered.ogg", Music.class);
        Assets.manager.load("audio/beep1.wav", Sound.class);
        Assets.manager.load("audio/dooropen.wav", Sound.class);
        Assets.manager.load("audio/error1.wav", Sound.class);
        Assets.manager.load("audio/flame.wav", Sound.class);
        // lightning.ogg and lock.ogg are queued as Music rather than Sound, so they must be
        // fetched with Music.class and are streamed like the tracks above.
        Assets.manager.load("audio/lightning.ogg", Music.class);
        Assets.manager.load("audio/page.wav", Sound.class);
        Assets.manager.load("audio/openbook.wav", Sound.class);
        Assets.manager.load("audio/match2.wav", Sound.class);
        Assets.manager.load("audio/crumple.wav", Sound.class);
        Assets.manager.load("audio/lock.ogg", Music.class);
        Assets.manager.load("audio/click.wav", Sound.class);
        Assets.manager.load("audio/save.wav", Sound.class);
        Assets.manager.load("images/darktitlescreen.png", Texture.class);
        Assets.manager.load("images/black.png", Texture.class);
        Assets.manager.load("images/introimages.png", Texture.class);
        Assets.manager.load("images/candlesheet.png", Texture.class);
        // The data/ and images/ copies of lightning.png are separate keys and are loaded as two
        // textures.
        Assets.manager.load("data/light.png", Texture.class);
        Assets.manager.load("data/light2.png", Texture.class);
        Assets.manager.load("data/lightning.png", Texture.class);
        Assets.manager.load("images/lightning.png", Texture.class);
        Assets.manager.load("images/AedusHome.png", Texture.class);
        Assets.manager.load("images/AedusHomeOVER.png", Texture.class);
        Assets.manager.load("images/indoorobjects.png", Texture.class);
        Assets.manager.load("images/spriteSheet.png", Texture.class);
        Assets.manager.load("images/uielements.png", Texture.class);
        Assets.manager.load("images/keylegend.png", Texture.class);
        Assets.manager.load("images/Book.png", Texture.class);
        Assets.manager.load("images/flipright1.png", Texture.class);
        Assets.manager.load("images/flipright2.png", Texture.class);
        Assets.manager.load("images/flipright3.png", Texture.class);
        Assets.manager.load("images/flipleft1.png", Texture.class);
        Assets.manager.load("images/flipleft2.png", Texture.class);
        Assets.manager.load("images/flipleft3.png", Texture.class);
        Assets.manager.load("images/Notes.png", Texture.class);
        Assets.manager.load("images/textcursor.png", Texture.class);
        Assets.manager.load("images/selection.png", Texture.class);
        Assets.manager.load("images/getsaphnotes.png", Texture.class);
        Assets.manager.load("images/alchemynotes.png", Texture.class);
        Assets.manager.load("images/translationnotes.png", Texture.class);
        Assets.manager.load("images/coverBlack.png", Texture.class);
        Assets.manager.load("images/coverPurple.png", Texture.class);
        Assets.manager.load("images/coverGold.png", Texture.class);
        Assets.manager.load("images/coverBlue.png", Texture.class);
        Assets.manager.load("images/coverGreen.png", Texture.class);
        Assets.manager.load("images/coverRed.png", Texture.class);
        Assets.manager.load("images/painting.png", Texture.class);
        Assets.manager.load("images/doodle.png", Texture.class);
        Assets.manager.load("images/seventh.png", Texture.class);
    }

    /**
     * Unloads every asset and empties the queue, but the manager itself stays usable, so load can
     * be called again afterwards.
     */
    public static void clear() {
        Assets.manager.clear();
    }

    /**
     * Releases the manager and all of its assets. Because manager is only created in the static
     * initializer, nothing builds a new one after this call.
     */
    public static void dispose() {
        Assets.manager.dispose();
    }
}
