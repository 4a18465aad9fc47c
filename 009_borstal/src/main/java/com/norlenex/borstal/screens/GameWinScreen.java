/*
 * Shows the campaign's win text over a snapshot of the frame rendered just before, with buttons to
 * return to the title screen or replay the campaign from its reset state. The constructor takes
 * the current campaign and routes input to the stage, and create fills the stage with one
 * full-screen table. Render only clears the screen and draws the stage, so nothing appears until
 * create has run.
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
 * A screen which appears when the player has won the game. * @see GameScreen
 */
public class GameWinScreen extends AbstractScreen {
    /**
     * Field-initialised stage. create uses its dimensions for every proportional size.
     */
    public Stage stage = new Stage();

    /**
     * The skin is read from the internal file when the screen is constructed and freed in dispose.
     */
    public Skin skin = new Skin(Gdx.files.internal("ui/uiskin.json"));

    protected Window window;

    protected Campaign campaign;

    public GameWinScreen(Borstal main) {
        super(main);

        // Read once at construction; create takes winText from this object.
        campaign = main.campaigns.getCurrentCampaign();

        // Touch input goes to the stage and replaces the game's keyboard processor, so the buttons
        // respond.
        Gdx.input.setInputProcessor(stage);
    }


    @Override
    public void update(float deltaTime) {

    }

    public void create() {
        // The previous framebuffer's colour texture becomes the background, so the final game
        // frame stays visible behind the text.
        Texture tex = main.getPreviousFb().getColorBufferTexture();
        Sprite sprite = new Sprite(tex);
        // Flipped vertically because framebuffer contents are stored upside down compared with a
        // sprite's texture coordinates.
        sprite.flip(false, true);

        SpriteDrawable background = new SpriteDrawable(sprite);

        Table table = new Table(skin);
        table.setFillParent(true);
        table.setBackground(background);

        // This expanding row takes the free vertical space and leaves the button row at the bottom
        // edge.
        table.row().expand();

        Label outcomeText = new Label(campaign.winText, skin);
        outcomeText.setWrap(true);
        outcomeText.setFontScale(1f);

        Table textTable = new Table(skin);
        textTable.setBackground("dialogDim");
        textTable.row();
        // On a 1000x600 stage the text is wrapped to 600 wide, padded 50 left and right and 30 top
        // and bottom.
        textTable.add(outcomeText).center().padLeft(stage.getWidth() * 0.05f).padRight(stage.getWidth() * 0.05f).padTop(stage.getHeight() * 0.05f).padBottom(stage.getHeight() * 0.05f).width(stage.getWidth() * 0.6f);

        // The text spans two columns so it sits over both the Back and Again cells.
        table.add(textTable).colspan(2).top().padTop(stage.getHeight() * 0.1f);

        table.row();
        table.bottom();

        TextButton btn = new TextButton("Back", skin);
        btn.setWidth(stage.getWidth() / 10f);
        btn.addListener(new InputListener() {
            // touchDown must return true for this listener to receive the matching touchUp.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                GameWinScreen.this.main.setCurrentScreen(new TitleScreen(GameWinScreen.this.main));
            }
        });
        Cell<TextButton> c = table.add(btn);
        // Each button cell is sized from the stage: 60 high and 100 wide on a 1000x600 stage.
        c.expandX().pad(10).padTop(0f).height(stage.getHeight() * 0.1f);
        c.width(stage.getWidth() / 10f).left();

        btn = new TextButton("Again", skin);
        btn.setWidth(stage.getWidth() / 10f);
        btn.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Resetting before constructing GameScreen means the new screen copies fresh
                // world, player and managers from the campaign.
                GameWinScreen.this.main.campaigns.getCurrentCampaign().reset();
                GameScreen gameScreen = new GameScreen(GameWinScreen.this.main);
                GameWinScreen.this.main.setCurrentScreen(gameScreen);
                // initEvent depends on fields set in GameScreen.create, so it runs only after the
                // screen has been installed.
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
        // Clear colour applied before the stage draws over it.
        Gdx.gl.glClearColor(0.2f, 0.2f, 0.1f, 1f);
        Gdx.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        stage.act(deltaTime);
        stage.draw();
    }

    @Override
    public void dispose() {
        // Releases music through the base class, then the stage and skin this screen created.
        super.dispose();
        stage.dispose();
        skin.dispose();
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
     * No-op override, so the paused flag stays unchanged and music keeps its state.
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
        // Gives Boolean false, not the null from AbstractScreen.
        return false;
    }

    @Override
    public int getId() {
        return Borstal.GAME_WIN_SCREEN;
    }

}
