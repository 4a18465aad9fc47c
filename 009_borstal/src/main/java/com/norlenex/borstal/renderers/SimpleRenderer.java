/*
 * Draws the game world and its overlay UI for one campaign. Each frame, terrain, places, rain and
 * fog are drawn into the "world" framebuffer, tinted by an ambient colour blended from night to
 * day. The "lantern" shader then puts that framebuffer on screen using the player position, world
 * size, lantern state and sun value, and the day/time text and the scene2d stage are drawn on top.
 * The stage holds a weather icon, up to five status icons, Explore and Rest buttons, eight
 * inventory slots and an event window that slides in from off-screen left. The flags
 * isDisplayingEvent and isReplacingItem decide which dialog may open and what an inventory tap
 * does.
 */
package com.norlenex.borstal.renderers;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GLCommon;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.PixmapPacker;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;
import com.esotericsoftware.tablelayout.Cell;
import com.norlenex.borstal.Borstal;
import com.norlenex.borstal.blocks.Block;
import com.norlenex.borstal.blocks.BlockType;
import com.norlenex.borstal.campaign.Campaign;
import com.norlenex.borstal.campaign.Files;
import com.norlenex.borstal.events.Event;
import com.norlenex.borstal.items.Item;
import com.norlenex.borstal.screens.GameScreen;
import com.norlenex.borstal.world.World;
import com.norlenex.shader.ShaderManager;

import java.util.Comparator;

/**
 * Fills in the Renderer hooks (render, renderBackground, renderWorld, renderHero, resize) and adds
 * event, item and status UI that game code drives through showEvent, updateEvent, hideEvent,
 * useItem, updateInventoryUI, updateIcons and showReplaceItem.
 */
public class SimpleRenderer extends Renderer {
    /**
     * updateColor blends between nightCol and dayCol by the sun value: 0 gives nightCol, 1 gives
     * dayCol.
     */
    public static Color nightCol = new Color(0.101960786f, 0.101960786f, 0.34509805f, 1.0f);
    public static Color dayCol = new Color(1.0f, 0.9882353f, 0.8666667f, 1.0f);
    public GLCommon gl;
    public SpriteBatch batch;

    public OrthographicCamera camera;
    public OrthographicCamera fontCamera;
    /**
     * Keyed by region name, which loadPixmaps sets to the image file name without its extension,
     * so "water.png" is looked up as "water".
     */
    public ObjectMap<String, AtlasRegion> tiles;
    /**
     * Each list holds the regions named with a prefix plus "_", sorted by name, so that a block's
     * bitmask can be used directly as an index.
     */
    public ObjectMap<String, Array<AtlasRegion>> tileSets;

    public BitmapFont font;

    /**
     * Rewritten in place by updateColor every frame rather than reallocated; render and
     * renderForNextScreen tint the whole world pass with it.
     */
    public Color ambientCol = new Color();
    public Stage stage;
    public Skin skin;
    public boolean renderFog = true;
    public Campaign campaign;
    public Sprite rain1, rain2, rain3;
    public ShaderManager sm;

    protected PixmapPacker pixmaps;
    protected Image weatherIcon;
    protected Array<Image> statusIcons = new Array<Image>();
    protected Array<TextButton> inventory = new Array<TextButton>();
    protected Array<TextButton> options = new Array<TextButton>();
    /**
     * Key strings of the event currently shown, in the options map's key iteration order; index i
     * pairs with button i in options.
     */
    protected Array<String> optionTexts = new Array<String>();
    protected Event currentEvent;
    protected Table eventWindow;
    protected Table optionsHolder;
    protected Label eventText;
    protected Label replaceText;
    /**
     * Set by showEvent and useItem and cleared only by hideEvent; while true, further showEvent
     * and useItem calls are ignored.
     */
    protected boolean isDisplayingEvent = false;
    /**
     * While true, an inventory tap replaces that slot's item with incomingItem instead of opening
     * the use dialog.
     */
    protected boolean isReplacingItem = false;
    protected float scrollRain = 0.0f;
    /**
     * A fixed z-axis rotation, chosen once in the constructor, used as the batch transform while
     * rain is drawn.
     */
    protected Matrix4 rainRotation = new Matrix4();
    protected Item incomingItem;
    Vector3 lerpTarget = new Vector3();
    protected Interpolation lerp = Interpolation.linear;

    public SimpleRenderer(GameScreen main) {
        super(main);

        gl = Gdx.graphics.getGLCommon();
        // With pedantic off, setting a uniform the shader does not declare is ignored instead of
        // throwing, so the lantern uniforms can be set whatever the shader uses.
        ShaderProgram.pedantic = false;

        Gdx.app.log("Borstal", "Creating ShaderManager...");
        sm = new ShaderManager("shaders", new AssetManager());
        Gdx.app.log("Borstal", "ShaderManager created");
        sm.add("lantern", "default.vert", "lantern.frag");
        // On Android the world framebuffer is 16 pixels per tile with Nearest filtering, so tiles
        // stay hard-edged when the shader stretches it to the screen.
        if(Gdx.app.getType() == Application.ApplicationType.Android) {
            sm.createFB("world", World.WIDTH * 16, World.HEIGHT * 16);
            sm.getFBTexture("world").setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
        }else {
            sm.createFB("world");
        }

        batch = new SpriteBatch();

        // World camera measured in tiles: one world unit is one tile, and the viewport covers the
        // whole world.
        camera = new OrthographicCamera(World.WIDTH, World.HEIGHT);
        camera.position.set(World.WIDTH / 2, World.HEIGHT / 2, 0);

        // Text camera in screen pixels; its origin is the screen centre, so the day text is placed
        // by offsets from the centre.
        fontCamera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        font = new BitmapFont(Gdx.files.internal("fonts/wellfleet-16.fnt"), false);
        // Must be assigned before loadTiles, which builds the graphics path from campaign.id.
        campaign = main.campaign;

        loadTiles();
        setupUI();

        // Tilts the rain layer by a random angle between -25 and 25 degrees for the whole session.
        rainRotation.setToRotation(0, 0, 1, MathUtils.random(-25f, 25f));
    }

    /**
     * Packs every campaign image into an atlas, registers each region by name, builds the "ground"
     * and "fog" tilesets and loads the three rain layers as separate textures.
     */
    private void loadTiles() {
        long t = System.currentTimeMillis();
        this.tiles = new ObjectMap<>();
        // 1024x1024 RGBA pages with 2 pixels of padding; duplicateBorder copies edge pixels into
        // the padding so neighbouring tiles do not bleed into each other.
        pixmaps = new PixmapPacker(1024, 1024, Format.RGBA8888, 2, true);
        String dir = Borstal.FILE_PREFIX + "campaigns/" + campaign.id +  "/gfx/";
        this.loadPixmaps(Gdx.files.internal(dir));

        Gdx.app.log("Borstal", "Pixmaps loaded in " + (System.currentTimeMillis() - t) + "ms");
        long t2 = System.currentTimeMillis();
        // Nearest filtering without mipmaps keeps the pixel-art tiles sharp.
        TextureAtlas atlas = pixmaps.generateTextureAtlas(TextureFilter.Nearest, TextureFilter.Nearest, false);
        Gdx.app.log("Borstal", "Pixmaps packed in " + (System.currentTimeMillis() - t2) + "ms");
        for(AtlasRegion reg : atlas.getRegions()) {
            tiles.put(reg.name, reg);
        }

        tileSets = new ObjectMap<String, Array<AtlasRegion>>();
        this.loadTilesets(atlas, "ground");
        this.loadTilesets(atlas, "fog");
        // Rain is loaded as whole textures instead of from the atlas because Repeat wrapping
        // applies to a whole texture, and scrollRain relies on it to shift UVs past the edge.
        Texture tex1 = new Texture(dir + "rain1.png");
        tex1.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
        rain1 = new Sprite(tex1);
        rain1.flip(false, true);
        Texture tex2 = new Texture(dir + "rain2.png");
        tex2.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
        rain2 = new Sprite(tex2);
        rain2.flip(false, true);

        Texture tex3 = new Texture(dir + "rain3.png");
        tex3.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
        rain3 = new Sprite(tex3);
        rain3.flip(false, true);

        // Measured from t, so this figure includes packing as well as the rain textures.
        Gdx.app.log("Borstal", "Images loaded in " + (System.currentTimeMillis() - t) + "ms");
    }

    /**
     * Reads the list of image files from gfx.json in the given directory and packs each one under
     * its name without extension; the packer draws each pixmap into its own page, so the source is
     * disposed right after.
     */
    protected void loadPixmaps(FileHandle fh) {
        Json json = new Json();
        Files f = json.fromJson(Files.class, Gdx.files.internal(fh.path() + "/gfx.json"));
        for(String file : f.files) {
            FileHandle fh2 = Gdx.files.internal(fh.path() + "/" + file);
            Pixmap pix = new Pixmap(fh2);
            pixmaps.pack(fh2.nameWithoutExtension(), pix);
            pix.dispose();
        }
    }

    /**
     * Collects regions whose names start with id plus "_" and sorts them by plain string order, so
     * the list index used as a bitmask follows name order; unpadded numbers sort as "x_10" before
     * "x_2".
     */
    protected void loadTilesets(TextureAtlas atlas, String id) {
        Array<AtlasRegion> matched = new Array<AtlasRegion>();
        for(AtlasRegion reg : atlas.getRegions()) {
            if(reg.name.startsWith(id + "_")) matched.add(reg);
        }

        matched.sort(new Comparator<AtlasRegion>() {

            @Override
            public int compare(AtlasRegion o1, AtlasRegion o2) {
                return o1.name.compareTo(o2.name);
            }
        });

        tileSets.put(id, matched);
    }

    /**
     * Builds the HUD root table, then the event window, refreshes the icons and routes input
     * through a multiplexer.
     */
    public void setupUI() {
        stage = new Stage();
        skin = new Skin(Gdx.files.internal("ui/uiskin.json"));
        Table table = new Table(skin);
        table.setFillParent(true);
        stage.addActor(table);

        // Cleared so that calling setupUI again does not keep icons from an older stage.
        statusIcons.clear();
        String[] icons = new String[] {
                "wounded", "sick", "tired", "hungry", "dying"};

        table.row();
        weatherIcon = new Image(skin.getDrawable("cloud"));
        weatherIcon.setSize(stage.getWidth() * 0.05f, stage.getHeight() * 0.05f);
        // The first status icon is added to this same row before row() is called, so it sits
        // beside the weather icon; each later icon gets its own row spanning 8 columns.
        Cell<Image> ci = table.add(weatherIcon).colspan(7);
        ci.expandX().padLeft(0.02f * stage.getHeight()).padBottom(0.009f * stage.getHeight()).height(stage.getHeight() * 0.07f);
        ci.width(stage.getHeight() * 0.07f).left().top();
        boolean firstRow = true;
        for(String icon : icons) {
            Image img = new Image(skin.getDrawable(icon));
            ci = table.add(img);
            if(firstRow) {
                firstRow = false;
            }else ci.colspan(8);
            ci.expandX().padRight(0.02f * stage.getHeight()).padBottom(0.009f * stage.getHeight()).height(stage.getHeight() * 0.125f);
            ci.width(stage.getHeight() * 0.125f).right();
            statusIcons.add(img);
            table.row();
        }

        // explore button
        table.row();
        TextButton btn = new TextButton("Explore", skin, "special");
        // touchDown returns true so that scene2d delivers the matching touchUp, which is where the
        // action runs; touchUp fires on release even if the pointer has left the button.
        btn.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                campaign.explore();
            }
        });
        Cell<TextButton> c = table.add(btn).colspan(8);
        c.expandX().pad(stage.getHeight() * 0.015f).padTop(0).height(stage.getHeight() * 0.1f);
        c.width(stage.getWidth() / 10f).right();

        // "replace item" text
        table.row();
        // Hidden until showReplaceItem; it shares a row with the Rest button.
        replaceText = new Label("Select item to replace:", skin);
        c = table.add(replaceText).colspan(7);
        c.expandX().pad(stage.getHeight() * 0.015f).padTop(0).height(stage.getHeight() * 0.1f);
        c.width(stage.getWidth() / 10f).center();
        replaceText.setVisible(false);

        // rest button
        btn = new TextButton("Rest", skin, "special");
        btn.setWidth(stage.getWidth() / 10f);
        btn.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                campaign.rest();
            }
        });
        c = table.add(btn);
        c.expandX().pad(stage.getHeight() * 0.015f).padTop(0).height(stage.getHeight() * 0.1f);
        c.width(stage.getWidth() / 10f).right();


        // inventory
        table.row();
        table.row();
        table.bottom();
        // Eight slots labelled 1 to 8; ind is a per-iteration copy of i, so each listener keeps
        // its own slot index.
        for(int i = 0; i < 8; i++) {
            btn = new TextButton(String.valueOf(i + 1), skin);
            int ind = i;
            btn.addListener(new InputListener() {

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // In replace mode the tapped slot's item is swapped for incomingItem and
                    // replace mode ends; otherwise the tap opens the use dialog for that slot.
                    if(isReplacingItem) {
                        campaign.player.replaceItem(main.player.items.get(ind), incomingItem);
                        incomingItem = null;
                        isReplacingItem = false;
                        replaceText.setVisible(false);
                    }else useItem(ind);
                }

                @Override
                public void enter(InputEvent event, float x, float y, int pointer, Actor actor) {

                }

                @Override
                public void exit(InputEvent event, float x, float y, int pointer, Actor actor) {

                }
            });
            inventory.add(btn);
            c = table.add(btn);
            c.fill().expandX().padRight(stage.getHeight() * 0.007f).padLeft(stage.getHeight() * 0.007f).width(stage.getWidth() / 9f).height(stage.getHeight() * 0.07f);
        }

        setupEventUI();
        updateIcons();

        // The stage is added first, so UI widgets get touches before main.input and only events
        // the stage does not handle reach the game input.
        InputMultiplexer input = new InputMultiplexer();
        input.addProcessor(stage);
        input.addProcessor(main.input);
        Gdx.input.setInputProcessor(input);
    }

    /**
     * Creates the event window once, parked one stage width to the left of the screen; showing and
     * hiding move it by 1.02 stage widths, so with a 1000-pixel stage it starts at x = -1000 and
     * slides in to x = 20.
     */
    public void setupEventUI() {
        eventWindow = new Table(skin);
        eventWindow.defaults().space(stage.getHeight() * 0.015f);
        eventWindow.setSize(stage.getWidth() / 2.3f, stage.getHeight() * 0.8f);
        eventWindow.setPosition(-stage.getWidth(), stage.getHeight() * 0.1f);
        eventText = new Label("Text", skin);
        eventText.setWrap(true);
        eventText.setAlignment(0);
        eventText.setFillParent(true);
        ScrollPane scroll = new ScrollPane(null, skin);
        scroll.setWidget(eventText);
        eventWindow.row();
        eventWindow.add(scroll).expand().fill().pad(stage.getHeight() * 0.015f).top().height(eventWindow.getHeight() * 0.5f);
        eventWindow.row();
        optionsHolder = new Table(skin);

        // The five option buttons are made once and reused; the setupEventUI overloads change
        // their text, listeners and visibility.
        for(int i = 0; i < 5; i++) {
            TextButton button = new TextButton("Option " + i, skin);
            button.setWidth(eventWindow.getWidth() * 0.8f);
            optionsHolder.row().fill().expandX();
            optionsHolder.add(button).width(eventWindow.getWidth() / 1.5f).height(eventWindow.getHeight() * 0.1f).padBottom(stage.getHeight() * 0.015f);
            options.add(button);
        }
        eventWindow.add(optionsHolder).expandX().fill().bottom();
        stage.addActor(eventWindow);

    }

    /**
     * Each option maps its button text to a list of scripts: the first runs when the option is
     * tapped, and an optional second is a condition run now, whose false result leaves the option
     * out.
     */
    public void setupEventUI(Event event) {
        eventText.setText(event.text);

        this.optionTexts.clear();
        for(String key : event.options.keys()) {
            this.optionTexts.add(key);
        }

        // Emptying the holder and re-adding only the accepted buttons means an option skipped by
        // its condition does not appear, even if its button is still visible from an earlier
        // event.
        optionsHolder.clear();
        for(int i = 0; i < options.size; i++) {
            // Only the first options.size (five) event options can be shown; any more are ignored.
            if(i < event.options.size) {
                Array<String> scripts = event.options.get(this.optionTexts.get(i));
                final String optionScript = scripts.get(0);
                if(scripts.size > 1) {
                    if(!campaign.runScriptForResult(scripts.get(1))) continue;
                }

                TextButton b = options.get(i);
                b.setVisible(true);
                b.setText(this.optionTexts.get(i));
                optionsHolder.row().fill().expandX();
                optionsHolder.add(b).width(eventWindow.getWidth() / 1.5f).height(eventWindow.getHeight() * 0.1f).padBottom(stage.getHeight() * 0.015f);

                // Old listeners are removed first so that a reused button does not also run the
                // previous event's script.
                for(EventListener evl : b.getListeners()) {
                    b.removeListener(evl);
                }

                b.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        // A null result from the option script closes the window; any other result
                        // leaves it open.
                        Object result = main.eventManager.runScript(optionScript);
                        if(result == null) hideEvent();
                    }
                });
            }else options.get(i).setVisible(false);

        }
        eventWindow.invalidate();
    }

    /**
     * Fills the event window with a Yes / No / Drop item dialog for one item, using the first
     * three option buttons and hiding the rest.
     */
    public void setupEventUI(final Item item) {
        eventText.setText("Do you want to use the " + item.name.toLowerCase() + "?");
        optionsHolder.clear();
        for(int i = 0; i < options.size; i++) {
            if(i >= 3) {
                options.get(i).setVisible(false);
                continue;
            }
            TextButton b = options.get(i);
            b.setVisible(true);
            for(EventListener evl : b.getListeners()) {
                b.removeListener(evl);
            }
            if(i == 0) {
                b.setText("Yes");
            }else if(i == 1) {
                b.setText("No");
            }else if(i == 2) {
                b.setText("Drop item");
            }

            optionsHolder.row().fill().expandX();
            optionsHolder.add(b).width(eventWindow.getWidth() / 1.5f).height(eventWindow.getHeight() * 0.1f).padBottom(stage.getHeight() * 0.015f);

            final int ind = i;
            b.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // No and Drop item always leave result null and close the window; Yes closes
                    // it only when item.use() returns null.
                    Object result = null;
                    if(ind == 0) {
                        result = item.use();
                    }else if(ind == 2) {
                        main.player.dropItem(item);
                    }

                    if(result == null) hideEvent();
                }
            });
        }
    }

    /**
     * Two passes: the world goes into the "world" framebuffer tinted by ambientCol, then the
     * lantern shader draws that framebuffer to the screen, then text and stage are drawn untinted
     * on top.
     */
    @Override
    public void render(float delta) {
        sm.beginFB("world");
        // The ambient colour has to be current before it is set on the batch for this frame.
        this.updateColor();
        this.batch.setProjectionMatrix(camera.projection);
        this.batch.setTransformMatrix(camera.view);
        this.batch.begin();
        batch.setColor(ambientCol);
        super.render(delta);
        // The batch colour goes back to white so later draws in this batch, such as the day text,
        // are not tinted.
        batch.setColor(Color.WHITE);
        this.batch.end();
        sm.endFB();

        sm.begin("lantern");
        sm.setUniformf("u_player", main.player.pos.x, main.player.pos.y);
        sm.setUniformf("u_worldSize", World.WIDTH, World.HEIGHT);
        // 1 only when the player holds a "lantern" whose "isOn" parameter is above zero; hasItem
        // is checked first so getItem is only called for an item that is there.
        sm.setUniformf("u_lantern", main.player.hasItem("lantern") && main.player.getItem("lantern").getParamFloat("isOn") > 0 ? 1f : 0f);
        sm.setUniformf("u_sun", main.time.getSunValue());
        sm.renderFB("world");
        sm.end();

        batch.begin();
        batch.setProjectionMatrix(fontCamera.projection);
        batch.setTransformMatrix(fontCamera.view);
        // Placed relative to the screen centre: on a 1280x720 screen it is drawn at x = -533.3, y
        // = 338.0, near the top-left corner.
        this.font.draw(batch, "Day " + this.main.time.day + ", " + String.valueOf(this.main.time.getDayTime()), -fontCamera.viewportWidth / 2.4f, fontCamera.viewportHeight / 2.13f);
        batch.end();
        this.stage.act();
        this.stage.draw();

    }

    /**
     * Draws the tinted world and the day text straight to the current target, without the
     * framebuffer, the lantern shader or the stage; super.render gets a zero delta.
     */
    public void renderForNextScreen() {
        this.updateColor();
        this.batch.setProjectionMatrix(camera.projection);
        this.batch.setTransformMatrix(camera.view);
        this.batch.begin();
        this.batch.setColor(ambientCol);
        super.render(0);
        this.batch.setColor(Color.WHITE);
        this.batch.end();

        this.batch.begin();
        batch.setProjectionMatrix(fontCamera.projection);
        batch.setTransformMatrix(fontCamera.view);
        this.font.draw(batch, "Day " + this.main.time.day + ", " + String.valueOf(this.main.time.getDayTime()), -fontCamera.viewportWidth / 2.4f, fontCamera.viewportHeight / 2.13f);
        this.batch.end();
    }


    @Override
    public void renderBackground(float delta) {
        gl.glClearColor(0.1f, 0.1f, 0.2f, 1);
        gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Picks up main.world the first time it is needed.
     */
    @Override
    public void renderWorld(final float delta) {
        if (world == null) {
            world = main.world;
        }

        // Extra tiles drawn beyond each viewport edge; at 0 the loops cover exactly the viewport.
        int borderTiles = 0;

        int w2 = (int) (camera.viewportWidth / 2) + borderTiles;
        int h2 = (int) (camera.viewportHeight / 2) + borderTiles;

        // Walks a viewport-sized grid around the camera position; with a 40-tile-wide viewport
        // centred at 20, x runs from -20 to 19 and sampled columns run from 0 to 39.
        for (int x = -w2; x < w2; x++) {
            for (int y = -h2; y < h2; y++) {
                float xx = camera.position.x + x;
                float yy = camera.position.y + y;
                Block bl = world.get(xx, yy);
                main.fog.get(xx, yy);
                if (bl != null) {
                    // Blocks are drawn at their own coordinates minus half the viewport, so with a
                    // view centred on the origin world cell 0 lands on the left edge.
                    xx = bl.x - camera.viewportWidth / 2;
                    yy = bl.y - camera.viewportHeight / 2;
                    switch (bl.type) {
                        case Ground:
                            // The ground bitmask indexes the name-sorted "ground" tileset built in
                            // loadTilesets.
                            batch.draw(tileSets.get("ground").get(bl.bitmask), xx, yy, 1, 1);
                            break;
                        case Water:
                            batch.draw(tiles.get("water"), xx, yy, 1, 1);
                            break;
                        default:
                            break;
                    }
                    // A place is drawn over the terrain using the region named by its bitmap
                    // field.
                    if (bl.place != null) {
                        batch.draw(tiles.get(bl.place.bitmap), xx, yy, 1, 1);
                    }
                }
            }
        }

        // Rain is drawn between terrain and fog, so fogged tiles cover it.
        renderRain();

        w2 = (int) (camera.viewportWidth / 2) + borderTiles;
        h2 = (int) (camera.viewportHeight / 2) + borderTiles;

        for (int x = -w2; x < w2; x++) {
            for (int y = -h2; y < h2; y++) {
                float xx = camera.position.x + x;
                float yy = camera.position.y + y;
                // A second pass over the same grid, so that fog covers the terrain, places and
                // rain already drawn.
                Block fbl = main.fog.get(xx, yy);
                if (fbl != null) {
                    xx = fbl.x - camera.viewportWidth / 2;
                    yy = fbl.y - camera.viewportHeight / 2;
                    if (fbl.type == BlockType.Fog && this.renderFog) {
                        batch.draw(tileSets.get("fog").get(fbl.bitmask), xx, yy, 1, 1);
                    }
                }
            }
        }

    }

    @Override
    public void renderHero(float delta) {
        // Uses the same half-viewport offset as the world tiles, so the hero lines up with its
        // block.
        batch.draw(tiles.get("player"), main.player.pos.x - camera.viewportWidth / 2, main.player.pos.y - camera.viewportHeight / 2, 1, 1);
    }

    /**
     * Draws life, food and stamina as red, green and yellow bars 0.5 tiles high and stat times 5
     * tiles wide: a food value of 0.6 gives a 3-tile bar.
     */
    public void renderStats() {
        batch.setColor(Color.RED);
        batch.draw(tiles.get("bar"), 24 - camera.viewportWidth / 2,
                4 - camera.viewportHeight / 2, main.player.getStat("life") * 5, 0.5f);
        batch.setColor(Color.GREEN);
        batch.draw(tiles.get("bar"), 24 - camera.viewportWidth / 2,
                3 - camera.viewportHeight / 2, main.player.getStat("food") * 5, 0.5f);
        batch.setColor(Color.YELLOW);
        batch.draw(tiles.get("bar"), 24 - camera.viewportWidth / 2,
                2 - camera.viewportHeight / 2, main.player.getStat("stamina") * 5, 0.5f);
        batch.setColor(Color.WHITE);
    }

    /**
     * Chooses a layer by rain level: 0 draws nothing, 2 uses rain2, 3 uses rain3, and any other
     * value uses rain1.
     */
    public void renderRain() {
        Sprite spr = rain1;

        float rainLevel = this.campaign.weather.getRainLevel();
        if (rainLevel == 0) return;
        if (rainLevel == 2) {
            spr = rain2;
        } else if (rainLevel == 3) spr = rain3;

        batch.getTransformMatrix();
        batch.setTransformMatrix(rainRotation);

        // Covers the world plus 30 tiles on every side in 4x4 tiles, so the tilted layer still
        // fills the view after rotation.
        int size = 4;
        for (int x = -30; x < World.WIDTH + 30; x += size) {
            for (int y = -30; y < World.HEIGHT + 30; y += size) {
                batch.draw(spr, x - camera.viewportWidth / 2, y - camera.viewportHeight / 2, size, size);
            }
        }

        // Scrolls faster at heavier rain: at level 3 and 60 frames per second each frame shifts
        // the texture by -0.05.
        this.scrollRain(-rainLevel * Gdx.graphics.getDeltaTime());
        // Puts back the camera view replaced by the rain rotation so later draws in this batch,
        // such as fog, use normal coordinates.
        batch.setTransformMatrix(camera.view);
    }

    /**
     * Blends each channel from nightCol to dayCol by the sun value; at sun 0.5 the red channel
     * becomes 0.10196 + 0.5 × 0.89804 ≈ 0.551.
     */
    public void updateColor() {
        float sun = main.time.getSunValue();
        float r = lerp.apply(nightCol.r, dayCol.r, sun);
        float g = lerp.apply(nightCol.g, dayCol.g, sun);
        float b = lerp.apply(nightCol.b, dayCol.b, sun);
        ambientCol.set(r, g, b, 1);
    }

    /**
     * Rebuilds both cameras at their starting positions and gives the stage the new size without
     * keeping aspect ratio.
     */
    @Override
    public void resize(int width, int height) {
        camera = new OrthographicCamera(World.WIDTH, World.HEIGHT);
        camera.position.set(World.WIDTH / 2, World.HEIGHT / 2, 0);

        fontCamera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        this.stage.setViewport(width, height, false);
    }

    /**
     * Slides the event window in over 0.25 seconds; ignored while another event or item dialog is
     * open.
     */
    public void showEvent(Event event) {
        if (isDisplayingEvent) return;
        isDisplayingEvent = true;

        this.setupEventUI(event);
        eventWindow.addAction(Actions.moveBy(stage.getWidth() * 1.02f, 0, 0.25f));

    }

    /**
     * If nothing is shown this acts like showEvent; otherwise the window slides out, the inline
     * action swaps its content while it is off-screen and returns true so the sequence moves on at
     * once, and then it slides back in.
     */
    public void updateEvent(final Event event) {
        if(!this.isDisplayingEvent) {
            this.showEvent(event);
        }else {
            eventWindow.addAction(Actions.sequence(Actions.moveBy(-stage.getWidth() * 1.02f, 0, 0.25f),
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            setupEventUI(event);
                            return true;
                        }
                    },
                    Actions.moveBy(stage.getWidth() * 1.02f, 0, 0.25f)));
        }
    }

    /**
     * Slides the window back out, then refreshes the status icons before asking the campaign to
     * check the game state.
     */
    public void hideEvent() {
        if (!isDisplayingEvent) return;
        isDisplayingEvent = false;

        eventWindow.addAction(Actions.moveBy(-stage.getWidth() * 1.02f, 0, 0.25f));
        this.currentEvent = null;
        this.updateIcons();
        this.campaign.checkGameState();
    }

    /**
     * Ignored while a dialog is open, for slots past the end of the item list, and for empty
     * slots; the item dialog slides in over 0.5 seconds.
     */
    public void useItem(int i) {
        if (isDisplayingEvent) return;
        if (i >= this.main.player.items.size) return;
        Item item = this.main.player.items.get(i);
        if (item == null) return;

        isDisplayingEvent = true;
        this.setupEventUI(item);
        eventWindow.addAction(Actions.moveBy(stage.getWidth() * 1.02f, 0, 0.5f));
    }

    /**
     * Slots past the end of the item list, or holding null, show "x".
     */
    public void updateInventoryUI() {
        for (int i = 0; i < this.inventory.size; i++) {
            if (i >= this.main.player.items.size) {
                this.inventory.get(i).setText("x");
            } else {
                Item item = this.main.player.items.get(i);
                if (item != null) {
                    this.inventory.get(i).setText(item.name);
                } else this.inventory.get(i).setText("x");
            }
        }
    }

    /**
     * Fills status slots from the top in the order wounded, sick, hungry, tired, dying and hides
     * the unused ones; at most five can be filled, which matches the five icons made in setupUI.
     */
    public void updateIcons() {
        // reset all icons
        for (Image i : statusIcons) {
            i.setVisible(true);
            // Flashing actions from an earlier call are removed and the colour reset, so an icon
            // that is no longer critical stops blinking.
            for (Action act : i.getActions()) {
                i.removeAction(act);
            }
            i.setColor(Color.WHITE);
        }

        // weather icons
        int current = 0;

        // Weather types not listed here leave the current weather icon unchanged.
        switch (this.main.campaign.weather.getType()) {
            case Cloudy:
                weatherIcon.setDrawable(skin.getDrawable("cloud"));
                break;
            case Drizzle:
                weatherIcon.setDrawable(skin.getDrawable("rain1"));
                break;
            case Rain:
                weatherIcon.setDrawable(skin.getDrawable("rain2"));
                break;
            case Shower:
                weatherIcon.setDrawable(skin.getDrawable("rain3"));
                break;
        }


        switch (this.main.campaign.player.getStatus()) {

            case Wounded:
                statusIcons.get(current).setDrawable(skin.getDrawable("wounded"));
                current += 1;
                break;
            case Sick:
                statusIcons.get(current).setDrawable(skin.getDrawable("sick"));
                current += 1;
                break;
            case SickAndWounded:
                statusIcons.get(current).setDrawable(skin.getDrawable("wounded"));
                current += 1;
                statusIcons.get(current).setDrawable(skin.getDrawable("sick"));
                current += 1;
                break;
        }

        float food = this.main.campaign.player.getStat("food");
        // Hungry shows below 0.25 food and flashes red and white every 0.5 seconds at 0.1 or less;
        // food of 0.08 gives a flashing icon.
        if (food < 0.25f) {
            statusIcons.get(current).setDrawable(skin.getDrawable("hungry"));
            if (food <= 0.1f) {
                statusIcons.get(current).addAction(Actions.forever(Actions.sequence(Actions.color(Color.RED, 0.5f), Actions.color(Color.WHITE, 0.5f))));
            }

            current += 1;
        }
        float stamina = this.main.campaign.player.getStat("stamina");
        if (stamina < 0.25f) {
            statusIcons.get(current).setDrawable(skin.getDrawable("tired"));
            if (stamina <= 0.1f) {
                statusIcons.get(current).addAction(Actions.forever(Actions.sequence(Actions.color(Color.RED, 0.5f), Actions.color(Color.WHITE, 0.5f))));
            }

            current += 1;
        }
        // Unlike food and stamina, dying shows at life of 0.2 or less, not below 0.25.
        float life = this.main.campaign.player.getStat("life");
        if (life <= 0.2f) {
            statusIcons.get(current).setDrawable(skin.getDrawable("dying"));
            if (life <= 0.1f) {
                statusIcons.get(current).addAction(Actions.forever(Actions.sequence(Actions.color(Color.RED, 0.5f), Actions.color(Color.WHITE, 0.5f))));
            }

            current += 1;
        }

        // hide everything below
        for (int i = current; i < statusIcons.size; i++) {
            statusIcons.get(i).setVisible(false);
        }

    }

    /**
     * All three layers scroll together, so a change of rain level keeps the same phase.
     */
    public void scrollRain(float val) {
        rain1.scroll(0.0f, val);
        rain2.scroll(0.0f, val);
        rain3.scroll(0.0f, val);
    }

    public boolean isDisplayingEvent() {
        return this.isDisplayingEvent;
    }

    /**
     * Enters replace mode, in which the next inventory tap swaps that slot for newItem; while
     * replace mode is on, further calls are ignored, so the first incoming item is kept.
     */
    public void showReplaceItem(final Item newItem) {
        if(isReplacingItem) return;
        isReplacingItem = true;
        this.incomingItem = newItem;
        replaceText.setVisible(true);
        replaceText.setText("Select item to replace with " + newItem.name.toLowerCase() + ":");
    }
}
