/*
 * Provides the shared frame for the launcher's screens: a full-window background, an invisible
 * strip that drags the OS window, and an exit button, all on one Stage with a ScreenViewport. The
 * constructor builds these actors and adds them to the stage. show routes input to the stage and
 * raises the strip and button above actors added later. It also installs a listener that drops
 * keyboard focus when anything other than a text field is pressed. render clears to a dark red,
 * then acts and draws the stage, and dispose frees it.
 */
package com.belsanix.creepycraftlauncher;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureAssets;
import com.belsanix.creepycraftlauncher.screens.helpers.textures.TextureManager;

import java.awt.MouseInfo;
import java.awt.Point;

public class AbstractBaseScreen implements Screen {
    protected final CreepyCraftLauncher launcher;
    protected Stage stage;
    protected Image dragArea;
    protected Button exitBtn;
    /**
     * Returning false means this listener never claims the touch, so it gets no drag or up events
     * and the press still reaches the actor under it.
     */
    private final InputListener focusClearListener = new InputListener(){
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            Actor target = event.getTarget();
            if(!(target instanceof TextField)){
                stage.setKeyboardFocus(null);
            }
            return false;
        }
    };

    public AbstractBaseScreen(CreepyCraftLauncher launcher) {
        this.launcher = launcher;
        stage = new Stage(new ScreenViewport());


        var mbg = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.MAIN_BACKGROUND);
        var mbgImage = new Image(mbg);
        // Sized once here; with a ScreenViewport one world unit is one pixel, so this matches the
        // window size when the screen is built.
        mbgImage.setSize(stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());


        var exit = TextureManager.getInstance().getDrawable(TextureAssets.TextureType.BTN_EXIT);
        var exitStyle = new Button.ButtonStyle();
        exitStyle.up = exit;
        exitStyle.over = exit;
        exitStyle.down = exit;
        exitStyle.disabled = exit;
        exitBtn = new Button(exitStyle);
        float prevWidth = exitBtn.getPrefWidth();
        float prevHeight = exitBtn.getPrefHeight();
        // Shrinks the texture's natural size by 18, so a 900x900 texture becomes a 50x50 button
        // placed at world (870, 670).
        exitBtn.setSize(prevWidth / 18f, prevHeight / 18f);
        exitBtn.setPosition(870, 670);
        exitBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Gdx.app.exit();
            }
        });

        // Invisible strip at the top that moves the window while dragged
        dragArea = new Image();
        dragArea.setColor(0, 0, 0, 0);
        dragArea.setSize(850, 30);
        // Covers x 0 to 850 and y 670 to 700, stopping short of the exit button at x 870.
        dragArea.setPosition(0, 670);
        dragArea.addListener(new InputListener() {
            int startWindowX, startWindowY;
            int startMouseX, startMouseY;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (button == Buttons.LEFT) {
                    startWindowX = launcher.getPlatformServices().getWindowX();
                    startWindowY = launcher.getPlatformServices().getWindowY();
                    // Pointer positions come from AWT in desktop coordinates, because stage-local
                    // x and y would shift as the window moves under the pointer.
                    Point mousePos = MouseInfo.getPointerInfo().getLocation();
                    startMouseX = mousePos.x;
                    startMouseY = mousePos.y;
                    // Returning true makes the stage send the following touchDragged calls to this
                    // listener.
                    return true;
                }
                return false;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {

                Point currentMousePos = MouseInfo.getPointerInfo().getLocation();
                int deltaX = currentMousePos.x - startMouseX;
                int deltaY = currentMousePos.y - startMouseY;

                // The new position is the start position plus pointer travel: a window at (100,
                // 200) with the pointer moved by (40, 10) goes to (140, 210).
                launcher.getPlatformServices().setWindowPosition(
                        startWindowX + deltaX,
                        startWindowY + deltaY
                );
            }
        });
        stage.addActor(mbgImage);
        stage.addActor(dragArea);
        stage.addActor(exitBtn);
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(stage);
        // Actors added after the constructor would draw above these and catch their clicks, so
        // both are moved to the end of the stage's list.
        if (dragArea != null) dragArea.toFront();
        if (exitBtn != null) exitBtn.toFront();
        stage.addListener(focusClearListener);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.3f, 0.15f, 0.15f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true centres the camera, so world (0, 0) stays at the window's bottom-left and
        // the fixed positions above keep their place.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {}
    @Override
    public void resume() {}
    @Override
    public void hide() {}
    @Override
    public void dispose() {stage.dispose();}
}
