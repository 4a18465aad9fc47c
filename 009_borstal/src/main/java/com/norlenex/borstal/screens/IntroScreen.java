/*
 * Introduces the current campaign's story before play, showing its intro text over the campaign's
 * start image. The Back button returns to the title screen, and Start opens a game screen and
 * triggers its first event. The constructor captures the campaign and directs input to the stage,
 * and create loads the image and lays out the widgets. Dispose frees the stage, the skin and the
 * loaded texture.
 */
package com.norlenex.borstal.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.esotericsoftware.tablelayout.Cell;
import com.norlenex.borstal.Borstal;
import com.norlenex.borstal.campaign.Campaign;

/**
 * A introduction screen which introduces the story to the player at the start of the game. * @see GameScreen
 */
public class IntroScreen extends AbstractScreen {
    /**
     * The stage's width and height, read in create, set all of the layout's proportional sizes.
     */
    public Stage stage = new Stage();

    /**
     * Created with the screen, released in dispose.
     */
    public Skin skin = new Skin(Gdx.files.internal("ui/uiskin.json"));

    protected Window window;

    protected Campaign campaign;

    /**
     * Loaded in create and owned by this screen, so dispose must free it; it stays null if create
     * never ran.
     */
    private Texture tex;

    public IntroScreen(Borstal main) {
        super(main);

        // The campaign chosen at construction; its id and introText drive create.
        campaign = main.campaigns.getCurrentCampaign();

        // The stage receives input from here on, which lets the buttons react.
        Gdx.input.setInputProcessor(stage);
    }


    @Override
    public void update(float deltaTime) {

    }

    public void create() {
        // For a campaign id abc, the image path becomes FILE_PREFIX followed by
        // campaigns/abc/start.png.
        String dir = Borstal.FILE_PREFIX + "campaigns/" + campaign.id + "/";

        tex = new Texture(dir + "start.png");
        // Unlike the win and lose snapshots, this texture comes from a file, so no vertical flip
        // is applied.
        Sprite sprite = new Sprite(tex);
        SpriteDrawable background = new SpriteDrawable(sprite);

        Table table = new Table(skin);
        table.setFillParent(true);
        table.setBackground(background);

        // The expanding first row pushes the button row below it to the bottom of the screen.
        table.row().expand();

        Label introText = new Label(campaign.introText, skin);
        introText.setWrap(true);
        introText.setFontScale(1f);

        Table textTable = new Table(skin);
        textTable.setBackground("dialogDim");
        textTable.row();
        // With a 640x480 stage, the text is 384 wide, with 32 of side padding and 24 above and
        // below.
        textTable.add(introText).center().padLeft(stage.getWidth() * 0.05f).padRight(stage.getWidth() * 0.05f).padTop(stage.getHeight() * 0.05f).padBottom(stage.getHeight() * 0.05f).width(stage.getWidth() * 0.6f);

        // Two columns wide so the text box spans both buttons in the next row.
        table.add(textTable).colspan(2).top().padTop(stage.getHeight() * 0.1f);

        table.row();
        table.bottom();

        TextButton btn = new TextButton("Back", skin);
        btn.setWidth(stage.getWidth() / 10f);
        btn.addListener(new InputListener() {
            // Claiming the touch here is what allows touchUp to fire on release.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                IntroScreen.this.main.setCurrentScreen(new TitleScreen(IntroScreen.this.main));
            }
        });
        Cell<TextButton> c = table.add(btn);
        c.expandX().pad(10).padTop(0f).height(stage.getHeight() * 0.1f);
        // Cell sized as 10% of stage height by 10% of width, so 48 by 64 on 640x480, and pinned
        // left.
        c.width(stage.getWidth() / 10f).left();

        btn = new TextButton("Start", skin);
        btn.setWidth(stage.getWidth() / 10f);
        btn.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Start does not reset the campaign, so the game screen picks up whatever state
                // the campaign currently holds.
                GameScreen gameScreen = new GameScreen(IntroScreen.this.main);
                IntroScreen.this.main.setCurrentScreen(gameScreen);
                // Runs after the screen is installed, because initEvent relies on the campaign and
                // renderer set in GameScreen.create.
                gameScreen.initEvent();
            }
        });
        c = table.add(btn);
        c.expandX().pad(10).padTop(0f).height(stage.getHeight() * 0.1f);
        c.width(stage.getWidth() / 10f).right();

        stage.addActor(table);
    }

    public void update(Application app, long millis) {
    }

    @Override
    public void render(float deltaTime) {
        // The dark clear colour shows only where the stage draws nothing.
        Gdx.gl.glClearColor(0.2f, 0.2f, 0.1f, 1f);
        Gdx.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        stage.act(deltaTime);
        stage.draw();
    }

    @Override
    public void dispose() {
        super.dispose();
        stage.dispose();
        skin.dispose();
        // Guarded because tex is assigned only in create.
        if (tex != null) {
            tex.dispose();
        }
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    /**
     * Overridden as a no-op, so the paused flag and music are untouched.
     */
    @Override
    public void pause() {
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public Object getResult() {
        // Returns Boolean false rather than the base class's null.
        return false;
    }

    @Override
    public int getId() {
        return Borstal.INTRO_SCREEN;
    }

}
