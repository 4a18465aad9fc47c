/*
 * Builds the scene2d title menu where the player picks a campaign, using a Stage and Skin that
 * dispose() frees. create() builds an info panel hidden behind the campaign window, the window
 * itself and a credits line. The first click on a campaign fills the panel and slides the two
 * apart through showCampaignInfo(). A second click on that same campaign starts it and switches to
 * IntroScreen.
 */
package com.norlenex.borstal.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.norlenex.borstal.Borstal;
import com.norlenex.borstal.campaign.Campaign;

public class TitleScreen extends AbstractScreen {
	
	public Stage stage;
	public Skin skin;
	
	protected Window window;
	protected Table campaignInfo;
	protected Label infoDescription;
	protected Label infoWins;
	protected Label infoLosses;
	protected Label infoDays;
	
	protected boolean infoVisible;

	public TitleScreen(Borstal main) {
		super(main);

		stage = new Stage();
		
		skin = new Skin(Gdx.files.internal("ui/uiskin.json"));
		
		// Routes input to the stage so the campaign buttons receive clicks.
		Gdx.input.setInputProcessor(stage);
		
	}
	
	protected String campaignClicked = "";
	
	@Override
	public void create() {
		
		/* Create campaign info table */
		campaignInfo = new Table(skin);
		campaignInfo.defaults();
		// Same size and spot as the window below, so the panel starts hidden behind it; y = 0.95h
		// - 0.8h puts its top edge at 95% of the stage height.
		campaignInfo.setSize(stage.getWidth()/3, stage.getHeight()*0.8f);
		campaignInfo.setPosition(stage.getWidth()/2-campaignInfo.getWidth()/2, stage.getHeight()*0.95f-campaignInfo.getHeight());
		campaignInfo.row();
		
		infoDescription = new Label("", skin);
		campaignInfo.add(infoDescription).colspan(2);
		
		campaignInfo.row().padTop(30);
		
		infoWins = new Label("", skin);
		infoWins.setColor(0.2f, 0.9f, 0.1f, 1f);
		campaignInfo.add(infoWins);
		
		infoLosses = new Label("", skin);
		infoLosses.setColor(0.9f, 0.2f, 0.1f, 1f);
		campaignInfo.add(infoLosses);
		
		campaignInfo.row();
		
		infoDays = new Label("", skin);
		campaignInfo.add(infoDays).colspan(2);
		
		campaignInfo.row().padTop(10);
		
		Label clickInfo = new Label("Click again to start!", skin);
		
		if (Gdx.app.getType() == Application.ApplicationType.Android){
			clickInfo.setText("Touch again to start!");
		}
		// Loops a half-second fade out and half-second fade in to draw the eye to the hint.
		clickInfo.addAction(
				Actions.forever(
						Actions.sequence(
								Actions.fadeOut(.5f), 
								Actions.fadeIn(.5f)
				)
		));
		campaignInfo.add(clickInfo).colspan(2);
		
		/* Create campaign selection */
		window = new Window("", skin);
		window.defaults().space(10);
		window.setSize(stage.getWidth()/3, stage.getHeight()*0.8f);
		window.setPosition(stage.getWidth()/2-window.getWidth()/2, stage.getHeight()*0.95f-window.getHeight());
		window.setMovable(false);
		window.setKeepWithinStage(false);
		window.row();
		
		Label caption = new Label("Select campaign", skin);
		caption.setWidth(window.getWidth() * 0.9f);
		caption.setWrap(true);
		caption.setAlignment(0);
		window.add(caption);
		
		window.row();
		
		Table table = new Table(skin);
		ScrollPane scroll = new ScrollPane(table, skin);
		scroll.setFadeScrollBars(false);
		
		// Button grid
		for (String key : main.campaigns.campaigns.keys()){
			Campaign camp = main.campaigns.campaigns.get(key);
			

			TextButton button = new TextButton(camp.name, skin);
			// Final so the anonymous listener below can capture it.
			final String campaignId = camp.id;
			
			button.addListener(new InputListener(){

				@Override
				public boolean touchDown(InputEvent event, float x, float y,
						int pointer, int button) {
					// Returning true claims the touch, which scene2d requires before it delivers
					// touchUp to this listener.
					return true;
				}

				@Override
				public void touchUp(InputEvent event, float x, float y,
						int pointer, int button) {
					
					// A second click on the same campaign starts it
					if (campaignClicked.equals(campaignId)){
						
						// Picking the campaign that is already current resets it instead of
						// creating a new one.
						if (main.campaigns.getCurrentCampaign() != null && main.campaigns.getCurrentCampaign().id.equals(campaignId)){
							main.campaigns.getCurrentCampaign().reset();
						} else {
							main.campaigns.create(campaignId);
						}
						main.setCurrentScreen(new IntroScreen(main));
						
						
					}else {
						// A click on a campaign not clicked just before shows its description and
						// stats, then records it so the next click on it starts the game.
						infoDescription.setText(main.campaigns.get(campaignId).description);
						infoWins.setText("Wins: " + main.playerInfo.getCampaignWins(campaignId));
						infoLosses.setText(" Losses: " + main.playerInfo.getCampaignLosses(campaignId));
						infoDays.setText("Max days survived: " + main.playerInfo.getCampaignDays(campaignId));
						
						showCampaignInfo();
						
						campaignClicked = campaignId;
					}
				}
			});
			
			table.row().fill().expandX();
			// Buttons are two thirds of the window wide and a tenth of its height; the scroll pane
			// shows half the window height, so longer lists scroll.
			table.add(button).width(window.getWidth() / 1.5f).height(window.getHeight()*.1f).padBottom(10);
		}
		
		window.row();
		
		window.add(scroll).expand().fill().pad(10f).top().height(window.getHeight() * .5f);
		
		window.row();
		
		// Added before the window so the window draws over it until the slide.
		stage.addActor(campaignInfo);
		stage.addActor(window);
		
		Table t = new Table(skin);
		// Fills the stage and aligns to the bottom, so the credits sit near the lower edge, padded
		// by 2% of the stage height.
		t.setFillParent(true);
		t.bottom();
		t.row();
		
		Label credits = new Label("Game made by @pixelfox and @stonebird for the 7 day roguelike challenge in 2013", skin);
		
		t.add(credits).padBottom(stage.getHeight()*.02f);
		
		stage.addActor(t);
		
	}
	
	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0.2f, 0.2f, 0.1f, 1f);
		Gdx.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		stage.act(delta);
		
		stage.draw();
		
		Table.drawDebug(stage);
		
	}

	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void show() {

	}

	@Override
	public void update(float delta) {

	}

	public void update(Application app, long lastFrameDelta) {

	}

	@Override
	public void pause() {

	}

	@Override
	public void hide() {

	}

	@Override
	public int getId() {
		return Borstal.TITLE_SCREEN;
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public Object getResult() {
		return false;
	}
	
	
	/**
	 * Runs once, guarded by infoVisible: over 0.3 s the window shifts left by half its width and
	 * the panel moves to the window's old centre, so they sit side by side. With a 1200-wide stage
	 * both are 400 wide at x 400; afterwards the window spans 200 to 600 and the panel 600 to
	 * 1000.
	 */
	public void showCampaignInfo(){
		
		if (infoVisible) return;
	
		infoVisible = true;
		
		campaignInfo.addAction(Actions.moveTo(window.getX() + window.getWidth()/2, window.getY(), 0.3f, Interpolation.circleOut));
		window.addAction(Actions.moveBy(-window.getWidth()/2, 0, 0.3f, Interpolation.circleOut));
	}
	
	@Override
	public void dispose() {
		super.dispose();
		stage.dispose();
		skin.dispose();
	}

}
