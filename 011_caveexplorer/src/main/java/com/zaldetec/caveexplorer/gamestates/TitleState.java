/*
 * Runs the title screen: a fixed background drawn through its own camera, a title with a stacked
 * outline, and a two-entry menu, while a second camera pans between the title and a story panel
 * placed one screen width to the right. draw drives that panning through updateTextCam, so the
 * title and story timers advance only as frames are drawn. handleInput acts on the menu only while
 * the camera sees both Game.CENTER and the point (2, 2); otherwise any of its three inputs snaps
 * the camera back and restarts the title timer.
 */
package com.zaldetec.caveexplorer.gamestates;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.entities.BackgroundImage;
import com.zaldetec.caveexplorer.managers.GameStateManager;
import com.zaldetec.caveexplorer.managers.MyController;
import com.zaldetec.caveexplorer.managers.MyInput;
import com.zaldetec.caveexplorer.managers.Timer;

public class TitleState extends GameState {
	
	// camera 
	private MyCamera cam;
	/**
	 * Only resized after init, never moved, so the background stays put while cam pans to the
	 * story.
	 */
	private MyCamera backgroundCam;
	
	// background img
	private BackgroundImage background;
	
	// title
	private String title;
	/**
	 * tX and tY are where the title text is drawn; tH subtracts the font descent, which libGDX
	 * gives as a negative number, so the descent is added to the height.
	 */
	private float tX,tY,tH,tW;
	
	// menu items
	private int currentItem;
	/**
	 * currentItem starts at 0 and handleInput keeps it between 0 and menuItems.length-1.
	 */
	private String[] menuItems;
	
	// storyflags
	private boolean showTitle;
	private boolean showStory;
	/**
	 * Starts true, but it only matters while showStory is set, and it is cleared at that point.
	 */
	private boolean returningToTitle; // used to go back to story
	private Timer titleTimer, storyTimer;
	private float titleDuration, storyDuration;
	
	public TitleState(GameStateManager gsm, String name, long bonus) {
		super(gsm, name, bonus);
		
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void init() {
		// initializing camera
		cam = new MyCamera(Game.SIZE);
		cam.translate(Game.CENTER);
		cam.update();
		// camera to move backgrounds
		backgroundCam = new MyCamera(Game.SIZE);
		backgroundCam.translate(Game.CENTER);
		backgroundCam.update();
		
		// background img
		background = new BackgroundImage("title/Night.png",BackgroundImage.Type.POSITION,new Vector2(0,0),Game.SIZE);
		
		// title
		title = "Terry the Cave Explorer";
		tW = new GlyphLayout(Game.res.getFont("title"), title).width;
		tH = new GlyphLayout(Game.res.getFont("title"), title).height-Game.res.getFont("title").getDescent();
		tX = Game.CENTER.x-(tW*0.5f);
		// Centres the title on three quarters of the screen height, since fonts draw downward from
		// y; with SIZE.y 480 and tH 40, tY is 380 and the text spans 340 to 380.
		tY = Game.SIZE.y*0.75f+(tH*0.5f);
		
		// menu items
		menuItems = new String[]{"Play","Quit"};
		
		// flags
		showTitle = true;
		returningToTitle = true;
		showStory = false;
		
		// timers
		titleDuration = 10f;
		storyDuration = 30f;
		titleTimer = new Timer(titleDuration,Timer.TimerType.COUNT_TO_ZERO);
		storyTimer = new Timer(storyDuration,Timer.TimerType.COUNT_TO_ZERO);
		// storyTimer waits stopped until titleTimer expires and starts it.
		storyTimer.stop();
		
		Game.res.getMusic("title").play();
		
	}

	@Override
	public void update(float dt) {		
		// title positions
		tW = new GlyphLayout(Game.res.getFont("title"), title).width;
		tH = new GlyphLayout(Game.res.getFont("title"), title).height-Game.res.getFont("title").getDescent();
		tX = Game.CENTER.x-(tW*0.5f);
		tY = Game.SIZE.y*0.75f+(tH*0.5f);
		
	}

	@Override
	public void draw(float dt, SpriteBatch sb, ShapeRenderer sr) {
		// updating main camera moving to story and back
		updateTextCam(dt);
		
		// draw background
		sb.begin();
		sb.setProjectionMatrix(backgroundCam.combined);
		background.render(sb, backgroundCam, null);
		sb.end();
		
		// draw title giving an outline
		sb.begin();
		sb.setProjectionMatrix(cam.combined);
		// Five copies in the "Ttitle" font, each shifted one more unit down and left, build the
		// outline before the main title is drawn on top.
		for(int i=0;i<5;i++)
		Game.res.getFont("Ttitle").draw(sb,title,tX-i,tY-i);
		Game.res.getFont("title").draw(sb,title,tX,tY);
		// draw menu items
		for(int i=0;i<menuItems.length;i++){
			float width = new GlyphLayout(Game.res.getFont("tItems"), menuItems[i]).width;
			float height = new GlyphLayout(Game.res.getFont("tItems"), menuItems[i]).height-Game.res.getFont("tItems").getDescent();
			if(currentItem == i)
				Game.res.getFont("tItems").setColor(Color.RED);
			else
				Game.res.getFont("tItems").setColor(Color.WHITE);
			// The first item sits four title heights below tY and each later item two item heights
			// lower; with tY 380, tH 40 and height 20, Play is at 220 and Quit at 180.
			Game.res.getFont("tItems").draw(sb, menuItems[i], (Game.CENTER.x-(width/2))  ,tY-tH-(tH*3)-(height*2*i));
		}
		sb.end();
		// draw story
		drawStory(sb);
	}

	@Override
	public void debug(float dt, SpriteBatch sb, ShapeRenderer sr) {
	}
	// moves the camera between the title and the story
	private void updateTextCam(float dt){
		if(showTitle){
			titleTimer.update(dt);
			if(!titleTimer.isCounting()){
				// The expired timer is stopped and refilled so it is ready for the next time the
				// title is shown.
				titleTimer.stop();
				titleTimer.setCurrentTime(titleDuration);
				showStory = true;
				returningToTitle = false;
				showTitle = false;
				storyTimer.start();
			}
		}
		if(showStory){
			// !returningToTitle keeps the camera from heading right again during the return trip.
			if(cam.position.x < Game.SIZE.x+Game.CENTER.x && !returningToTitle){
				cam.position.x += 1.00f;
			}else{
				// The story timer counts only after the pan ends; on the way back it is stopped,
				// so isCounting stays false and every frame steps the camera one unit left until
				// it reaches Game.CENTER.x.
				storyTimer.update(dt);
				if(!storyTimer.isCounting()){
					storyTimer.stop();
					storyTimer.setCurrentTime(storyDuration);
					returningToTitle = true;
					if(cam.position.x > Game.CENTER.x){
						cam.position.x -= 1.00f;
					}else{
						showStory = false;
						showTitle = true;
						titleTimer.start();
					}
				}
			}
			cam.update();
		}
	}
	// draw the story
	private void drawStory(SpriteBatch sb){
		String t = "In a land of magic and heroes, lived a famous treasure hunter known to all as Terry. Adept in the Magic Arts, Terry traversed the lands, explored wondrous caves with treasure, and hunted down ghosts with the Power of Lighting. The land was in a new Golden Age, thanks to Terry's treasure hunting skills, and with shinning brilliance, came deep shadows. A Necromancer by the name of Gruthain has seized an army of ghosts to attack the kingdom. Now it is up to Terry to find Gurthrain and defeat him and his ghost army to save the kingdom... perhaps with a little gold for him too.";
		// The panel starts 50 units past the first screen's right edge and wraps to SIZE.x-50
		// units; y centres the wrapped block vertically.
		float width = Game.SIZE.x-50;
		float height = new GlyphLayout(Game.res.getFont("tItems"), t, Color.WHITE, width, Align.left, true).height;
		float x = Game.SIZE.x+50;
		float y = Game.CENTER.y+(height*0.5f);
		sb.begin();
		sb.setProjectionMatrix(cam.combined);
		Game.res.getFont("tItems").setColor(Color.RED);
		Game.res.getFont("tItems").draw(sb, t, x, y, width, Align.left, true);
		// The "tItems" font is shared with the menu, so its colour goes back to white after the
		// red story text.
		Game.res.getFont("tItems").setColor(Color.WHITE);
		sb.end();
	}

	@Override
	public void handleInput() {
		// dpad up
		if(MyInput.isPressed(0) || MyController.povPressed(PovDirection.north)){
			// Seeing both points means the camera is at the title view, so the press moves the
			// cursor; otherwise it only brings the title back.
			if(cam.inView(Game.CENTER) && cam.inView(2, 2)){
				if(currentItem > 0) {
					Game.res.getSound("cursor").play(Game.vol*0.8f);
					currentItem--;
				}
			}else{
				// Resets the whole cycle: camera at the title, title timer refilled and running,
				// story timer stopped and refilled.
				cam.position.set(Game.CENTER, 0);
				cam.update();
				showTitle = true;
				showStory = false;
				titleTimer.setCurrentTime(titleDuration);
				titleTimer.start();
				storyTimer.stop();
				storyTimer.setCurrentTime(storyDuration);
			}
		}
		// dpad down
		if(MyInput.isPressed(1) || MyController.povPressed(PovDirection.south)){
			if(cam.inView(Game.CENTER) && cam.inView(2, 2)){
				if(currentItem < menuItems.length-1) {
					Game.res.getSound("cursor").play(Game.vol*0.8f);
					currentItem++;
				}
			}else{
				cam.position.set(Game.CENTER, 0);
				cam.update();
				showTitle = true;
				showStory = false;
				titleTimer.setCurrentTime(titleDuration);
				titleTimer.start();
				storyTimer.stop();
				storyTimer.setCurrentTime(storyDuration);
			}
		}
		// x is press
		if(MyInput.isPressed(6) || MyController.isPressed(0)){
			if(cam.inView(Game.CENTER) && cam.inView(2, 2)){
				select();
			}else{
				cam.position.set(Game.CENTER, 0);
				cam.update();
				showTitle = true;
				showStory = false;
				titleTimer.setCurrentTime(titleDuration);
				titleTimer.start();
				storyTimer.stop();
				storyTimer.setCurrentTime(storyDuration);
			}
		}
	}
	// handles menu enter according to which menu item is selected
	private void select(){
		Game.res.getSound("ok").play(Game.vol*0.8f);
		switch(currentItem){
		case 0: // start
			// change state
			gsm.setState(gsm.PLAY,0);
			break;
		case 1: // exit
			// Exits the application through libGDX, so no state change follows.
			Gdx.app.exit();
			break;
		}
	}

	@Override
	public void resize(Vector2 size) {
		cam.resize(size, true);
		backgroundCam.resize(size, true);
		// The background is resized with the cameras and then stretched to exactly the new size.
		background.resize(size);
		background.setWidth(size.x);
		background.setHeight(size.y);
	}

}
