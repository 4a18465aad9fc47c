/*
 * Main play screen. Create sets up keyboard input and registers this screen with the current
 * campaign. It then builds the renderer and copies the campaign's managers, world, fog, time,
 * weather and player into public fields. Update advances input and then the player, and render
 * hands off to the renderer. The event, inventory and icon calls forward to the renderer, so all
 * of them, like update and render, need create to have run first.
 */
package com.norlenex.borstal.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.IntArray;
import com.norlenex.borstal.Borstal;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.events.Event;
import com.norlenex.borstal.events.EventManager;
import com.norlenex.borstal.input.KeyboardInput;
import com.norlenex.borstal.items.ItemManager;
import com.norlenex.borstal.player.Player;
import com.norlenex.borstal.renderers.SimpleRenderer;
import com.norlenex.borstal.world.FogWorld;
import com.norlenex.borstal.world.Time;
import com.norlenex.borstal.world.Weather;
import com.norlenex.borstal.world.World;

public class GameScreen extends AbstractScreen {
    public KeyboardInput input;
    public Campaign campaign;
    public World world;
    public FogWorld fog;
    public Player player;
    public Time time;
    public Weather weather;
    public EventManager eventManager;
    public ItemManager itemManager;
    public SimpleRenderer renderer;
    public IntArray pressedKeys;

    public GameScreen(Borstal main){
        super(main);

    }

    @Override
    public void create() {
        this.input = new KeyboardInput(this);
        // Keyboard input replaces the previous processor, such as a menu screen's stage.
        Gdx.input.setInputProcessor(input);


        this.campaign = main.campaigns.getCurrentCampaign();
        // The campaign keeps a reference back to this screen, so the same campaign object is
        // shared with whichever game screen registered last.
        campaign.setGameScreen(this);
        this.renderer = new SimpleRenderer(this);


        this.eventManager = campaign.eventManager;
        this.itemManager = campaign.itemManager;
        this.world = campaign.world;
        this.fog = campaign.fog;
        this.time = campaign.time;
        this.weather = campaign.weather;
        this.player = campaign.player;
        this.renderer.updateInventoryUI();
        // An ordered int list with starting capacity 10; it grows if more keys are added.
        this.pressedKeys = new IntArray(true, 10);



    }

    public void initEvent() {
        Event event = campaign.eventManager.randomEvent();
        // randomEvent may return null when no event applies, and then nothing is shown.
        if (event != null) updateEvent(event);
    }

    @Override
    public void render(float deltaTime){
        renderer.render(deltaTime);
    }

    @Override
    public void update(float deltaTime) {
        input.update(deltaTime);
        player.update(deltaTime);
    }


    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public int getId() {
        return Borstal.GAME_SCREEN;
    }

    public void hide() {
    }

    public boolean isDone() {
        return false;
    }

    public Object getResult() {
        return false;
    }

    /**
     * Empty, so unlike the base class the paused flag and music are left as they are.
     */
    public void pause() {

    }

    public void resize(int width, int height) {
        renderer.resize(width, height);
    }

    public OrthographicCamera getCamera() {
        // Because the field is declared as SimpleRenderer, this check is true whenever renderer is
        // non-null; before create it is null and the method returns null.
        if (renderer instanceof SimpleRenderer) {
            return renderer.camera;
        }

        return null;
    }

    @Override
    public void show() {

    }

    public void showEvent(Event event) {
        renderer.showEvent(event);
    }

    public void updateEvent(Event event) {
        renderer.updateEvent(event);
    }
    public void updateInventoryUI() {
        renderer.updateInventoryUI();
    }
    public void updateIcons() {
        renderer.updateIcons();
    }
}
