/*
 * Shows the campaign's lose text over a frozen image of the last rendered frame, with buttons that
 * lead to the title screen or restart the campaign. The constructor captures the current campaign
 * and sends input to the stage. Create must run before render has anything to draw, because the
 * stage starts empty.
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
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.esotericsoftware.tablelayout.Cell;
import com.norlenex.borstal.Borstal;
import com.norlenex.borstal.campaign.Campaign;

/**
 * A Lose screen which appears when the player has lost the game.
 */
public class GameLoseScreen extends AbstractScreen {
	/**
	 * Built at field initialisation. Its width and height, read in create, size every padding,
	 * text width and button.
	 */
	public Stage stage = new Stage();

    /**
     * Loaded when the screen is constructed and released in dispose.
     */
    public Skin skin = new Skin(Gdx.files.internal("ui/uiskin.json"));

    protected Window window;

    protected Campaign campaign;

    public GameLoseScreen(Borstal main) {
        super(main);

        // Captured once; create reads its loseText, so changing campaigns afterwards does not
        // affect this screen.
        campaign = main.campaigns.getCurrentCampaign();

        // Input goes straight to the stage so the button listeners get touches; this replaces
        // whatever processor was active.
        Gdx.input.setInputProcessor(stage);
    }


	@Override
	public void update(float deltaTime) {

	}

	@Override
	public void create() {
        Texture tex = main.getPreviousFb().getColorBufferTexture();
        Sprite sprite = new Sprite(tex);
        // Framebuffer textures are stored with the origin at the bottom-left, so a vertical flip
        // is needed for the snapshot to appear upright.
        sprite.flip(false, true);

        SpriteDrawable background = new SpriteDrawable(sprite);

        Table table = new Table(skin);
        table.setFillParent(true);
        table.setBackground(background);

        // This first row expands to take the spare height, which pushes the button row to the
        // bottom.
        table.row().expand();

        Label outcomeText = new Label(campaign.loseText, skin);
        outcomeText.setWrap(true);
        outcomeText.setFontScale(1f);

        Table textTable = new Table(skin);
        textTable.setBackground("dialogDim");
        textTable.row();
        // On an 800x480 stage the label is 480 wide, with 40 of padding on each side and 24 above
        // and below.
        textTable.add(outcomeText).center().padLeft(stage.getWidth() * 0.05f).padRight(stage.getWidth() * 0.05f).align(Align.center).padTop(stage.getHeight() * 0.05f).padBottom(stage.getHeight() * 0.05f).width(stage.getWidth() * 0.6f);

        // Colspan 2 lets the text box span both button columns in the row below.
        table.add(textTable).colspan(2).top().padTop(stage.getHeight() * 0.1f);

        table.row();
        table.bottom();

        TextButton btn = new TextButton("Back", skin);
        btn.setWidth(stage.getWidth() / 10f);
        // Returning true from touchDown claims the touch; without it touchUp would never be
        // delivered.
        btn.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                GameLoseScreen.this.main.setCurrentScreen(new TitleScreen(GameLoseScreen.this.main));
            }
        });
        Cell<TextButton> c = table.add(btn);
        // The button cell is 10% of the stage height and 10% of its width, so 48 by 80 on an
        // 800x480 stage.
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
                // The campaign is reset before the new game screen is built, so that screen copies
                // the restarted state.
                GameLoseScreen.this.main.campaigns.getCurrentCampaign().reset();
                GameScreen gameScreen = new GameScreen(GameLoseScreen.this.main);
                GameLoseScreen.this.main.setCurrentScreen(gameScreen);
                // initEvent reads the campaign and renderer, which GameScreen sets only in create,
                // so it comes after setCurrentScreen rather than before.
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
        // Cleared first, so any area the stage leaves bare shows this dark colour instead of the
        // previous frame.
        Gdx.gl.glClearColor(0.2f, 0.2f, 0.1f, 1f);
        Gdx.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        stage.act(deltaTime);
        stage.draw();
    }

	@Override
	public void dispose() {
        // The base call releases music; the stage and skin are released after it.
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
	 * Overridden as empty, so unlike the base class this neither sets paused nor pauses music.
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
	return Borstal.GAME_LOSE_SCREEN;
}

}
