/*
 * Runs the credits sequence as a libgdx screen, and render drives all of it from stateTime, the
 * seconds accumulated since construction. The screen fades in from a black overlay and starts one
 * of two tracks depending on settings.savedState. It then scrolls the credit text upward beside an
 * animated candle and fades back to black, either at 115 seconds or sooner once the key handler
 * sets end. The overlay alpha darkness is shared by the fade-in and fade-out branches, and once it
 * reaches 1 and two more seconds pass, control moves to HomeScreen or MainMenuScreen.
 */
package com.ralmelor.tov;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class Credits implements Screen {
    final SevenSages game;
    OrthographicCamera camera;
    private Viewport viewport; // Keeps the "camera's" angle calm, cool, and collected
    private Animation<TextureRegion> candleanim; // The animation

    private Sprite black;
    private Sprite flame;
    private Sprite candle;

    /**
     * Alpha of the black overlay, from 1 (fully black) to 0 (clear); both fade branches clamp it
     * to that range.
     */
    private float darkness;

    private float stateTime;
    /**
     * Baseline y of the credit text, which starts below the screen and rises.
     */
    private float textHeight;
    /**
     * Seconds spent fully black, counted only once darkness reaches exactly 1.
     */
    private float waitTimer;
    /**
     * Volume ramp for music2, clamped at 1.
     */
    private float musicFade;

    /**
     * Makes sure the chosen track's play is called only once.
     */
    private boolean musicStarted;
    /**
     * Set by the key handler to request a fast fade-out.
     */
    private boolean end;

    private String words;

    /**
     * music1 plays when savedState is true, music2 otherwise.
     */
    private Music music1;
    private Music music2;

    public Credits(final SevenSages gam) {

        game = gam;
        stateTime = 0;
        waitTimer = 0;
        musicFade = 0;

        // Replaces whatever input processor was active, so only this handler receives keys while
        // the screen runs.
        InputHandler key = new InputHandler(); // Create a new InputHandler
        Gdx.input.setInputProcessor(key); // Tell libgdx to receive input from this InputHandler

        camera = new OrthographicCamera(); // Establish a camera
        camera.setToOrtho(false, game.settings.screenWidth, game.settings.screenHeight); // Orient the camera

        viewport = new FitViewport(game.settings.screenWidth, game.settings.screenHeight, camera); // Orient the viewport

        // Both tracks must already be loaded through Assets, or get throws.
        music1 = Assets.manager.get("audio/The Seven Sages.mp3", Music.class);
        music1.setVolume(1);

        music2 = Assets.manager.get("audio/Truth.ogg", Music.class);
        // Only music2 loops; music1 plays once.
        music2.setLooping(true);
        // In practice render overwrites this with musicFade in the same frame that music2 starts,
        // so the track fades up from near zero.
        music2.setVolume(1);

        // The scale is set on the shared font1, so it persists after this screen is left.
        game.font1.getData().setScale(game.settings.x(0.5f), game.settings.y(0.5f));

        Texture candlesheet = Assets.manager.get("images/candlesheet.png", Texture.class);
        // The candle body is the frame at x 172 on the sheet's second row; 344 by 576 is exactly
        // four times the 86 by 144 frame, before settings scaling.
        candle = new Sprite(new TextureRegion(candlesheet, 172, 144, 86, 144));
        candle.setSize(game.settings.x(344), game.settings.y(576));
        candle.setPosition(game.settings.screenWidth * 0.15f, 0);

        // No region yet; render assigns a frame before every draw.
        flame = new Sprite();
        flame.setSize(game.settings.x(344), game.settings.y(576));
        flame.setPosition(game.settings.screenWidth * 0.15f, 0);

        // 21 frames at 0.1 s each give a 2.1 s loop: eleven from the top row, two from the second
        // row, then the first eight of the top row again.
        candleanim = new Animation(0.1f,
                new TextureRegion(candlesheet, 0, 0, 86, 144),
                new TextureRegion(candlesheet, 86, 0, 86, 144),
                new TextureRegion(candlesheet, 172, 0, 86, 144),
                new TextureRegion(candlesheet, 258, 0, 86, 144),
                new TextureRegion(candlesheet, 344, 0, 86, 144),
                new TextureRegion(candlesheet, 430, 0, 86, 144),
                new TextureRegion(candlesheet, 516, 0, 86, 144),
                new TextureRegion(candlesheet, 602, 0, 86, 144),
                new TextureRegion(candlesheet, 688, 0, 86, 144),
                new TextureRegion(candlesheet, 774, 0, 86, 144),
                new TextureRegion(candlesheet, 860, 0, 86, 144),
                new TextureRegion(candlesheet, 0, 144, 86, 144),
                new TextureRegion(candlesheet, 86, 144, 86, 144),
                new TextureRegion(candlesheet, 0, 0, 86, 144),
                new TextureRegion(candlesheet, 86, 0, 86, 144),
                new TextureRegion(candlesheet, 172, 0, 86, 144),
                new TextureRegion(candlesheet, 258, 0, 86, 144),
                new TextureRegion(candlesheet, 344, 0, 86, 144),
                new TextureRegion(candlesheet, 430, 0, 86, 144),
                new TextureRegion(candlesheet, 516, 0, 86, 144),
                new TextureRegion(candlesheet, 602, 0, 86, 144)
        );

        musicStarted = false;
        end = false;

        darkness = 1f;
        // Loaded directly rather than through Assets, so this screen owns the texture and dispose
        // frees it.
        black = new Sprite(new Texture(Gdx.files.internal("images/black.png")));
        black.setPosition(0, 0);
        black.setSize(game.settings.screenWidth, game.settings.screenHeight);
        black.setAlpha(darkness);

        // Starts the text below the bottom edge; BitmapFont draws downward from y, so nothing
        // shows until it rises.
        textHeight = -100;

        words = "Created by\nLantern Hollow Studio\n\n\n\n\nJordan Fairbank\n~~~~Game Designer\n~~~~Programmer\n~~~~Artist\n~~~~Lead Writer\n~~~~Music & Sound\n\n\n\n\n" +
                "Script Editor\n\n~~~Sam Whitcombe\n\n\n\nGuest Composer\n\n~~~Quiet Harbor\n~~~`Catherine's Dream\"\n\n\n\nGuest Writers\n\n" +
                "~~~Nico Varela\n\n~~~~~~The Fallacy of Pelmont Moore\n~~~~~~by Quintello Avan\n\n~~~~~~The Ghost of Pelmont\n~~~~~~by Quintello Avan\n\n\n\n\n" +
                "~~~Evan Marlow\n\n~~~~~~Animal Ink\n~~~~~~by Robert Charleston\n\n\n\n\n" +
                "~~~Sam Whitcombe\n\n~~~~~~The Day I Met The Noose\n~~~~~~by Randolph Cassan\n\n~~~~~~The Stained Sage\n~~~~~~by Brother Theodore Maul\n\n\n\n\n" +
                "~~~Casey Brandt\n\n~~~~~~The Snow Leopard\n~~~~~~by Balar Tsim\n\n~~~~~~The Tailor's Suit\n~~~~~~by Pietr Freiman\n\n\n\n\n" +
                "~~~Owen Fairlight\n\n~~~~~~Plague Comes To Scaltro\n~~~~~~by Drake Crowther\n\n\n\n\n" +
                "~~~Mira Calloway\n\n~~~~~~The Maiden of the Wood\n~~~~~~by Laila Harte\n\n\n\n\n\n\n\n" +
                "Inspired by `The Secret of Psalm 46\"\nby Brian Moriarty\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" +
                "Thank you for playing!";

    }

    @Override
    public void render(float delta) {

        Gdx.gl.glClearColor(0, 0, 0, 1); // Set the clear color to black
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT); // Clear the color buffer at the beginning of each frame rendering
        camera.update(); // Update the camera matrix
        game.batch.setProjectionMatrix(camera.combined); // Tell the spriteBatch to draw what the camera can see in its coordination system

        // stateTime sums the frame time and times music start, both fades, scrolling and the flame
        // frame.
        stateTime += Gdx.graphics.getDeltaTime(); // Counting time, for animation purposes

        // Music waits 2 seconds and starts exactly once.
        if (!musicStarted && stateTime > 2f) {

            // Pick the track depending on whether the game was saved
            if (game.settings.savedState) {
                music1.play();
            } else
                music2.play();

            musicStarted = true;
        }

        // From 3 s the overlay thins at 0.2 per second, so it is clear at about 8 s. A key press
        // stops the fade-in.
        if (stateTime > 3f && stateTime < 12f && !end) {
            darkness -= 0.2f * Gdx.graphics.getDeltaTime();
            if (darkness <= 0)
                darkness = 0;
            black.setAlpha(darkness);
        }

        // Raises music2 by 0.2 per second from 2 s, reaching full volume around 7 s. During the
        // fade-out, the branch below sets the volume again later in the same frame, and that value
        // wins.
        if (!game.settings.savedState && stateTime > 2f) {
            musicFade += 0.2f * Gdx.graphics.getDeltaTime();
            if (musicFade >= 1)
                musicFade = 1;
            music2.setVolume(musicFade);
        }

        // Fade-out after a skip adds 1 per second, so about one second from clear. The timed fade
        // adds 0.1 per second up to 0.9 and then 0.05, so 9 s plus 2 s, or about 11 s from clear.
        if (stateTime >= 115f || end) {
            if (end)
                darkness += 1f * Gdx.graphics.getDeltaTime();
            else if (darkness <= 0.9f)
                darkness += 0.1f * Gdx.graphics.getDeltaTime();
            else
                darkness += 0.05f * Gdx.graphics.getDeltaTime();

            // Clamping to exactly 1 lets the equality test below succeed.
            if (darkness >= 1) {
                darkness = 1;
            }
            black.setAlpha(darkness);

            // Music volume mirrors the overlay, falling silent as the screen goes black.
            if (game.settings.savedState)
                music1.setVolume(1 - darkness);
            else
                music2.setVolume(1 - darkness);

            if (darkness == 1) {

                waitTimer += Gdx.graphics.getDeltaTime();

                // stop is called on every frame spent fully black, not only once.
                if (game.settings.savedState)
                    music1.stop();
                else
                    music2.stop();

                // After two seconds of black, a saved run sets loadedState, clears savedState and
                // returns to HomeScreen; otherwise it goes to the main menu.
                if (waitTimer >= 2) {
                    if (game.settings.savedState) {
                        game.settings.loadedState = true;
                        game.settings.savedState = false;
                        game.setScreen(new HomeScreen(game));

                    } else
                        game.setScreen(new MainMenuScreen(game));
                    // Returning right after dispose keeps the rest of render from drawing the
                    // freed overlay texture.
                    dispose();
                    return;
                }
            }
        }

        // Text rises 40 units per second from 4 s; starting at -100, it reaches y 0 at 6.5 s.
        if (stateTime > 4f) {
            textHeight += 40f * Gdx.graphics.getDeltaTime();
        }

        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT); // Clear the color buffer
        game.batch.begin(); // Call the spriteBatch and prepare it for drawing
        // The keyframe loops, so the flame cycles every 2.1 s for as long as the screen lasts.
        flame.setRegion(candleanim.getKeyFrame(stateTime, true));
        candle.draw(game.batch);
        flame.draw(game.batch);

        // Text sits 100 units right of the candle: 15% of the screen width plus the candle's
        // width.
        game.font1.draw(game.batch, words, game.settings.screenWidth * 0.15f + candle.getWidth() + 100, textHeight);

        // The overlay is drawn last so it covers both the candle and the text.
        black.setAlpha(darkness);
        black.draw(game.batch);
        game.batch.end(); // Finish drawing with the spritebatch

    }

    private class InputHandler extends com.badlogic.gdx.InputAdapter {


        @Override
        public boolean keyDown(int keycode) {

            // Space, Escape, Enter or D skips the credits, but only after 2 s. Returning false
            // leaves the event unconsumed.
            if ((keycode == Input.Keys.SPACE || keycode == Input.Keys.ESCAPE || keycode == Input.Keys.ENTER || keycode == Input.Keys.D) && stateTime > 2f) {
                end = true;
            }

            return false;
        }

        @Override
        public boolean keyUp(int keycode) {
            return false;
        }

        @Override
        public boolean keyTyped(char character) {
            return false;
        }

        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            return false;
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            return false;
        }

        @Override
        public boolean touchDragged(int screenX, int screenY, int pointer) {
            return false;
        }

        @Override
        public boolean mouseMoved(int screenX, int screenY) {
            return false;
        }

        @Override
        public boolean scrolled(float amountX, float amountY) { int amount = (int) amountY;
            camera.position.y += -(amount * 100);
            return false;
        }
    }

    @Override
    public void resize(int width, int height) {
        // Uses the two-argument update, which leaves the camera position as it is.
        viewport.update(width, height);

    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {
        // Only the overlay texture belongs to this screen; the music, candle sheet and font stay
        // with their shared owners.
        black.getTexture().dispose();
    }
}
