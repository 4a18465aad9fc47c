package com.bravobex.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.bravobex.game.core.Prefs;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Issue 13 job: settings persist between runs. */
class GameSettingsTest {

    @Test
    void settingsSurviveARestart() {
        // Headless preferences live under the user's home; this test uses a folder of its own there.
        String dir = ".prefs/001_com-test-" + System.nanoTime() + "/";
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.preferencesDirectory = dir;
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {
        }, config);
        try {
            GameSettings.language = "pt";
            GameSettings.sfxVolume = 0.3f;
            GameSettings.invertY = true;
            GameSettings.crosshairColor = 5;
            GameSettings.save();
            Prefs.flush();
            GameSettings.language = "en";
            GameSettings.sfxVolume = 1f;
            GameSettings.invertY = false;
            GameSettings.crosshairColor = 0;

            // A new run reads the file that was written.
            HeadlessPreferences stored = new HeadlessPreferences(Prefs.NAME, dir);
            assertEquals("pt", stored.getString("language"));
            GameSettings.load();
            assertEquals("pt", GameSettings.language);
            assertEquals(0.3f, GameSettings.sfxVolume);
            assertTrue(GameSettings.invertY);
            assertEquals(5, GameSettings.crosshairColor);
        } finally {
            app.exit();
            Gdx.files.external(dir).deleteDirectory();
            GameSettings.language = "en";
        }
    }
}
