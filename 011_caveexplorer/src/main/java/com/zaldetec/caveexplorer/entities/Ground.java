/*
 * Loads one numbered Tiled map and turns its layers into level data: solid tile rectangles, a
 * checkpoint, a clue tile, pickups and ghosts. The constructor and newMap both go through
 * createTiles, which switches to the title state and stops early when the file cannot be loaded.
 * Each pickup and ghost layer is built inside its own try, so a missing or malformed layer is
 * logged and skipped while the rest of the level still loads. The kill count is the ghost total
 * recorded at load minus the number of ghosts left in the live array.
 */
package com.zaldetec.caveexplorer.entities;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.EllipseMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Ellipse;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.managers.GameStateManager;

public class Ground {
	// Instance variables
	private Array<Rectangle> bounds;
	
	private TiledMap tileMap;
	private float tileSize;

	private Rectangle checkpoint;
	/**
	 * Top center of the checkpoint tile.
	 */
	private Vector2 cp;

	private Rectangle clue;

	private OrthogonalTiledMapRenderer tmr;

	private float width;
	private float height;

	private int widthInTiles;
	private int heightInTiles;
	
	/**
	 * Ghost count after the last successful spawn step; kills are measured against it.
	 */
	private long totalGhosts;
	
	GameStateManager gsm;
	
	// Entities
	private Array<Ghost> ghosts;
	private Array<OneUp> oneUp;
	private Array<Health> health;
	
	/**
	 * False after a failed map load, in which case the other map fields are left unset.
	 */
	boolean passed;
	
	public Ground(int numMap, GameStateManager gsm) {
		this.gsm = gsm;
		bounds = new Array<Rectangle>();
		ghosts = new Array<Ghost>();
		
		checkpoint = new Rectangle();
		cp = new Vector2();
		clue = new Rectangle();
		oneUp = new Array<OneUp>();
		health = new Array<Health>();
		
		createTiles(numMap);
	}

	public float getWidth() {return width;}
	public int getWidthInTiles() {return widthInTiles;}
	public float getHeight() {return height;}
	public int getHeightInTiles() {return heightInTiles;}
	
	private void createTiles(int numMap) {
		Game.log("Creating Tiles");
		try {
			// The file name is built from the number, e.g. 3 loads maps/map3.tmx.
			tileMap = new TmxMapLoader().load("maps/map" + numMap + ".tmx");
			passed = true;
		}catch(Exception e) {
			passed = false;
			System.out.println("Cannot find file: " + "maps/map" + numMap + ".tmx");
			// On failure the state switches to the title screen, and the check below returns
			// before any layer is read.
			gsm.setState(gsm.TITLE, 0);
		}

		if(!passed) return;
		Game.log("Tilemap found");
		tmr = new OrthogonalTiledMapRenderer(tileMap);
		// The tile width from the map properties serves as the square tile size for every layer.
		tileSize = tileMap.getProperties().get("tilewidth", Integer.class);
		
		TiledMapTileLayer ground = 
				(TiledMapTileLayer) tileMap.getLayers().get("ground");
		createLayer(ground, bounds);
		Game.log("Ground layer created");
		
		try {
			createHealth();
			Game.log(health.size + " Health ups created");
		}catch(Exception e) {
			Game.log(e.toString());
		}
		try {
			createOneUp();
			Game.log(oneUp.size + " 1ups created");
		}catch(Exception e) {
			Game.log(e.toString());
		}
		
		createCheckpoint();
		Game.log("Checkpoint created at: (" + checkpoint.x + ", " + checkpoint.y + ")");

		createClue();
		Game.log("Clue point created at: (" + clue.x + ", " + clue.y + ")");
		
		try {
			createWeakGhosts();
			// totalGhosts is refreshed after each spawn step, so a later step that fails still
			// leaves the count of ghosts created so far.
			totalGhosts = ghosts.size;
			Game.log("Weak Ghosts Created");
		}catch(Exception e) {
			Game.log(e.toString());
		}
		try {
			createStrongGhosts();
			totalGhosts = ghosts.size;
			Game.log("Strong Ghosts Created");
		}catch(Exception e) {
			Game.log(e.toString());
		}
		try {
			createBossGhost();
			totalGhosts = ghosts.size;
			Game.log("Boss Ghost Created");
		}catch(Exception e) {
			Game.log(e.toString());
		}
		try {
			createFinal();
			totalGhosts = ghosts.size;
			Game.log("Final Boss Created");
		}catch(Exception e) {
			Game.log(e.toString());
		}
		
		// Map size is the ground layer's cell count times tileSize; e.g. 100 by 30 cells at 16
		// gives 1600 by 480 world units.
		widthInTiles = ground.getWidth();
		width = widthInTiles * tileSize;
		heightInTiles = ground.getHeight();
		height = heightInTiles * tileSize;

		Game.log("Level " + numMap + " created with a tile size of:"
				+ new Vector2(widthInTiles, heightInTiles).toString());
		Game.log("There are " + ghosts.size + " ghosts in level " + numMap);
	}

	private void createLayer(TiledMapTileLayer layer, Array<Rectangle> rect) {
		// local variables
		TiledMapTileLayer.Cell cell;

		// Row 0 is the bottom row in libGDX tile layers, so rectangle y grows upward. A filled
		// cell at col 3, row 2 with tileSize 32 becomes (96, 64, 32, 32); empty cells and cells
		// without a tile are skipped.
		for (int row = 0; row < layer.getHeight(); row++) {
			for (int col = 0; col < layer.getWidth(); col++) {
				cell = layer.getCell(col, row);
				if (cell == null || cell.getTile() == null)
					continue;

				rect.add(new Rectangle(col * tileSize, row * tileSize, tileSize,
						tileSize));
			}
		}
	}
	
	private void createCheckpoint() {
		TiledMapTileLayer checkpointL = (TiledMapTileLayer) tileMap.getLayers().get("checkpoint");
		for(int row = 0; row < checkpointL.getHeight(); row++) {
			for(int col = 0; col < checkpointL.getWidth(); col++) {
				TiledMapTileLayer.Cell cell = checkpointL.getCell(col, row);
				// Each filled cell overwrites the one before, so the last filled cell in
				// row-by-row scan order becomes the checkpoint.
				if(cell != null && cell.getTile() != null) {
					checkpoint.set(col * tileSize, row * tileSize, tileSize, tileSize);
					// cp is the top middle of that tile; e.g. a 32 unit tile at (64, 32) gives
					// (80, 64).
					cp.set(checkpoint.x + checkpoint.width * 0.5f, checkpoint.y + checkpoint.height);
				}
			}
		}
	}
		
	private void createClue() {
		TiledMapTileLayer clueLayer = (TiledMapTileLayer) tileMap.getLayers().get("clue");
		for(int row = 0; row < clueLayer.getHeight(); row++) {
			for(int col = 0; col < clueLayer.getWidth(); col++) {
				TiledMapTileLayer.Cell cell = clueLayer.getCell(col, row);
				// The same last-cell-wins rule as the checkpoint applies here.
				if(cell != null && cell.getTile() != null) {
					clue.set(col * tileSize, row * tileSize, tileSize, tileSize);
				}
			}
		}
	}

	private void createWeakGhosts() {
		MapLayer layer = tileMap.getLayers().get("wghost");
		
		for(MapObject o : layer.getObjects()) {
			// Every object on this layer must be an EllipseMapObject. Any other type throws a
			// ClassCastException, which createTiles catches and logs, keeping the ghosts already
			// added.
			Ellipse e = ((EllipseMapObject)o).getEllipse();
			float x = e.x;
			float y = e.y;
			
			String p;
			
			// About 75 percent of ghosts get the first sprite folder and the rest get the second;
			// Ghost appends left.png and right.png to the folder path.
			if (MathUtils.randomBoolean(0.75f)) {
				p = "entities/ghost/";
			} else {
				p = "entities/ghost1/";
			}
			
			addGhost(new WeakGhost(x, y, p));
			
		}
	}
	
	private void createStrongGhosts() {
		MapLayer layer = tileMap.getLayers().get("sghost");
		
		for(MapObject o : layer.getObjects()) {
			Ellipse e = ((EllipseMapObject)o).getEllipse();
			float x = e.x;
			float y = e.y;
			
			String p;
			
			if (MathUtils.randomBoolean(0.75f)) {
				p = "entities/ghost/";
			} else {
				p = "entities/ghost1/";
			}
			
			addGhost(new StrongGhost(x, y, p));
			
		}
	}
	
	private void createBossGhost() {
		MapLayer layer = tileMap.getLayers().get("bghost");
		
		for(MapObject o : layer.getObjects()) {
			Ellipse e = ((EllipseMapObject)o).getEllipse();
			
			float x = e.x;
			float y = e.y;
			
			addGhost(new BossGhost(x, y));
			
		}
	}
	
	private void createFinal() {
		MapLayer layer = tileMap.getLayers().get("boss");
		
		for(MapObject o : layer.getObjects()) {
			Ellipse e = ((EllipseMapObject)o).getEllipse();
			
			float x = e.x;
			float y = e.y;
			
			addGhost(new FinalBoss(x, y));
		}
	}
	
	private void createOneUp() {
		MapLayer layer = tileMap.getLayers().get("1up");
		
		for(MapObject o : layer.getObjects()) {
			Ellipse ell = ((EllipseMapObject)o).getEllipse();
			
			float x = ell.x;
			float y = ell.y;
			
			oneUp.add(new OneUp(x, y));
		}
	}
	
	private void createHealth() {
		MapLayer layer = tileMap.getLayers().get("health");
		
		for(MapObject o : layer.getObjects()) {
			Ellipse ell = ((EllipseMapObject)o).getEllipse();
			
			float x = ell.x;
			float y = ell.y;
			
			health.add(new Health(x, y));
		}
	}

	public void addGhost(Ghost g) {
		ghosts.add(g);
	}
	
	/**
	 * Disposes the current ghosts' textures and respawns them from the wghost, bghost and sghost
	 * layers, in that order. These calls are not wrapped in a try, so a failure propagates to the
	 * caller.
	 */
	public void reset() {
		do {
			for(Ghost gh : ghosts) gh.dispose();
			ghosts.clear();
		}while(ghosts.size > 0);
		createWeakGhosts();
		createBossGhost();
		createStrongGhosts();
	}

	public void newMap(int numMap) {
		// destroy everything from the old map
		for(Ghost gh : ghosts) gh.dispose();
		ghosts.clear();
		health.clear();
		oneUp.clear();
		bounds.clear();
		// The clue becomes a zero-size rectangle off the map until a new clue tile sets it.
		clue.set(-1, -1, 0, 0);
		// The null checks cover an earlier load that failed before these objects were created.
		if(tmr != null) tmr.dispose();
		if(tileMap != null) tileMap.dispose();

		// init new map
		createTiles(numMap);
		
	}
	
	public long getGhostsKilled() {
		// Ghosts removed from the array returned by getGhosts count as killed; e.g. 12 loaded with
		// 9 left gives 3.
		return totalGhosts - ghosts.size; 
	}

	public void update() {

	}

	public void draw(SpriteBatch sb, float dt, MyCamera cam) {
		// Tiles render through their own renderer with the camera view, then the pickups draw on
		// top in a separate batch pass.
		tmr.setView(cam);
		tmr.render();
		
		sb.begin();
		sb.setProjectionMatrix(cam.combined);
		for(OneUp up: oneUp) {
			up.draw(sb);
		}
		
		for(Health h: health) {
			h.draw(sb);
		}
		sb.end();
	}

	public void debug(float dt, ShapeRenderer sr) {
		// Like Ghost.debug, this only issues rect calls, so sr must already be begun.
		for (Rectangle r : bounds) {
			sr.rect(r.x, r.y, r.width, r.height);
		}

		sr.rect(checkpoint.x, checkpoint.y, checkpoint.width, checkpoint.height);
		sr.rect(clue.x, clue.y, clue.width, clue.height);
		
		for(OneUp up: oneUp) {
			up.debug(sr);
		}
		
		for(Health h: health) {
			h.debug(sr);
		}
	}

	// Accessors
	public Array<Rectangle>	getBounds()		{ return bounds; }
	/**
	 * The accessors return the live objects, so changes made by callers alter this level's state
	 * directly.
	 */
	public Array<Ghost> 	getGhosts()		{ return ghosts; }
	public Rectangle 		getCheckpoint() { return checkpoint; }
	public Vector2 			getCp() 		{ return cp; }
	public Rectangle 		getClue() 		{ return clue; }
	public Array<OneUp> 	getOneUp() 		{ return oneUp; }
	public Array<Health> 	getHealth() 	{ return health; }
}
