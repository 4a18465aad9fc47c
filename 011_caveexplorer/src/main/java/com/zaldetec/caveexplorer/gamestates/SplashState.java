package com.zaldetec.caveexplorer.gamestates;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.entities.Particle;
import com.zaldetec.caveexplorer.managers.GameStateManager;
import com.zaldetec.caveexplorer.managers.MyController;
import com.zaldetec.caveexplorer.managers.MyInput;
import com.zaldetec.caveexplorer.managers.Timer;

/**
 * Shows the animated splash image with two centred text lines. Particle bursts spawn at random
 * times. After 5 seconds, or on any key or button, it switches to state 1.
 */
public class SplashState extends GameState {
	
	private MyCamera cam;
	
	// splash timer
	private Timer splashTimer;
	
	// img//text
	private String tcg,pre;
	private Rectangle text, text1;
		// positions
	private float textX, textY;
	private float textW, textH;
	private float text1X, text1Y;
	private float text1W, text1H;
	private float imgX, imgY;
	private float imgW;
		// particle
	private Array<Particle> particles;
	private Timer particleTimer;
	
	// animation
	private TextureRegion[] frames;
	private TextureRegion currentFrame;
	private Animation<TextureRegion> anim;
	private float stateTime;

	public SplashState(GameStateManager gsm, String name, long bonus) {
		super(gsm, name, bonus);
	}

	@Override
	public void dispose() {
		// frames[16] shares the texture of frames[0], so only the first 16 are disposed
		for(int i=0;i<16;i++){
			frames[i].getTexture().dispose();
		}
	}

	@Override
	public void init() {
		cam = new MyCamera(Game.SIZE);
		cam.position.set(Game.CENTER, 0);
		cam.update();
		
		// creating particles
		particles = new Array<Particle>();
		
		// creating animation frames
		String p = "Splash/";
		frames = new TextureRegion[17];
			// get frames from pngs
		frames[0] = new TextureRegion(new Texture(p+"001.png"));
		frames[1] = new TextureRegion(new Texture(p+"002.png"));
		frames[2] = new TextureRegion(new Texture(p+"003.png"));
		frames[3] = new TextureRegion(new Texture(p+"004.png"));
		frames[4] = new TextureRegion(new Texture(p+"005.png"));
		frames[5] = new TextureRegion(new Texture(p+"006.png"));
		frames[6] = new TextureRegion(new Texture(p+"007.png"));
		frames[7] = new TextureRegion(new Texture(p+"008.png"));
		frames[8] = new TextureRegion(new Texture(p+"009.png"));
		frames[9] = new TextureRegion(new Texture(p+"010.png"));
		frames[10] = new TextureRegion(new Texture(p+"011.png"));
		frames[11] = new TextureRegion(new Texture(p+"012.png"));
		frames[12] = new TextureRegion(new Texture(p+"013.png"));
		frames[13] = new TextureRegion(new Texture(p+"014.png"));
		frames[14] = new TextureRegion(new Texture(p+"015.png"));
		frames[15] = new TextureRegion(new Texture(p+"016.png"));
		// the last frame repeats the first one
		frames[16] = frames[0];
			// text strings
		tcg = "Pebble Hollow Studio";
		pre = "Presents";
		// initialize current frame
		currentFrame = frames[0];
		
		// initializing text
		text1 = new Rectangle();
		text = new Rectangle();
			// position of text  width height and y
		textW = new GlyphLayout(Game.res.getFont("splash"), tcg).width;
		// The descent is negative in libGDX fonts, so subtracting it adds the part below the
		// baseline to the height.
		textH = new GlyphLayout(Game.res.getFont("splash"), tcg).height-Game.res.getFont("splash").getDescent();
		textX = Game.CENTER.x-(textW*0.5f);
		textY = Game.CENTER.y;
			// applies the text to the rect
		text.setWidth(textW);
		text.setHeight(textH);
		text.setX(textX);
		// The font draws with y at the top of the text, so the box starts one height below textY
		// to cover the glyphs.
		text.setY(textY-text.height);
		// position of text 1 width height and y
		text1W = new GlyphLayout(Game.res.getFont("splash"), pre).width;
		text1H = new GlyphLayout(Game.res.getFont("splash"), pre).height-Game.res.getFont("splash").getDescent();
		text1X = Game.CENTER.x-(text1W*0.5f);
		// "Presents" sits 20 units below the bottom of the studio name's box.
		text1Y = text.y-20;
			// applies the text to the rect
		text1.setWidth(text1W);
		text1.setHeight(text1H);
		text1.setX(text1X);
		text1.setY(text1Y-text1.height);
		// img position
		imgW = currentFrame.getRegionWidth();
		// The image's bottom edge sits 20 units above the top of the studio name.
		imgY = textY+20;
		imgX = Game.CENTER.x - (imgW * 0.5f);
		// initialize animation
		stateTime = 0f;
		// 17 frames at 0.15 s give 2.55 s. The default play mode holds the last key frame after
		// that, so the image rests on the first picture for the rest of the 5 s.
		anim = new Animation<TextureRegion>(0.15f,frames);
		
		// start timer
		splashTimer = new Timer(5f,Timer.TimerType.COUNT_TO_ZERO);
		// The first burst comes after 0 to 0.5 s. Later bursts are rearmed with 0 to 1 s at the
		// reset below.
		particleTimer = new Timer(MathUtils.random(0.5f),Timer.TimerType.COUNT_TO_ZERO);
	}

	@Override
	public void update(float dt) {
		// updating text
		// position of text  width height and y
		textW = new GlyphLayout(Game.res.getFont("splash"), tcg).width;
		textH = new GlyphLayout(Game.res.getFont("splash"), tcg).height-Game.res.getFont("splash").getDescent();
		textX = Game.CENTER.x-(textW*0.5f);
		textY = Game.CENTER.y;
			// applies the text to the rect
		text.setWidth(textW);
		text.setHeight(textH);
		text.setX(textX);
		text.setY(textY-text.height);
		// position of text 1 width height and y
		text1W = new GlyphLayout(Game.res.getFont("splash"), pre).width;
		text1H = new GlyphLayout(Game.res.getFont("splash"), pre).height-Game.res.getFont("splash").getDescent();
		text1X = Game.CENTER.x-(text1W*0.5f);
		text1Y = text.y-20;
			// applies the text to the rect
		text1.setWidth(text1W);
		text1.setHeight(text1H);
		text1.setX(text1X);
		text1.setY(text1Y-text1.height);
		// img position
		imgW = currentFrame.getRegionWidth();
		imgY = textY+20;
		imgX = Game.CENTER.x - (imgW * 0.5f);
		
		// update time
		splashTimer.update(dt);
		particleTimer.update(dt);
		
		// time is up then change state to the title
		if(!splashTimer.isCounting()){
			// handleInput can make this same switch before the timer runs out.
			gsm.setState(gsm.TITLE,0);
		}
		
		// update particle timer
		if(!particleTimer.isCounting()){
			// Each burst lands at a random point inside Game.SIZE.
			createParticles(MathUtils.random(Game.SIZE.x),MathUtils.random(Game.SIZE.y));
			particleTimer.setCurrentTime(MathUtils.random());
			particleTimer.start();
		}
	}

	@Override
	public void draw(float dt, SpriteBatch sb, ShapeRenderer sr) {
		// update animation time
		stateTime += dt;
		// get current frame according to state time
		currentFrame = anim.getKeyFrame(stateTime);
		// render frame and text
		sb.begin();
		sb.setProjectionMatrix(cam.combined);
		sb.draw(currentFrame,imgX,imgY);
		Game.res.getFont("splash").draw(sb,tcg,textX,textY);
		Game.res.getFont("splash").draw(sb,pre,text1X,text1Y);
		sb.end();
		
		// render particles
		for(int i=0;i<particles.size;i++){
			particles.get(i).render(dt, sr, cam);
			if(!particles.get(i).isTimerCounting()){
				particles.removeIndex(i);
				i--;
			}
		}
		
	}

	@Override
	public void debug(float dt, SpriteBatch sb, ShapeRenderer sr) {
		sr.begin(ShapeRenderer.ShapeType.Line);
		// Only the studio name's box is outlined.
		sr.rect(text.x,text.y,text.width,text.height);
		sr.end();
	}

	@Override
	public void handleInput() {
		// any input skips to the title
		if(MyInput.anyKeyDown() || MyController.anyButtonDown()){
			gsm.setState(gsm.TITLE,0);
		}
	}

	@Override
	public void resize(Vector2 size) {
		cam.resize(size, true);
	}
	// creates particles based on x and y
	private void createParticles(float x,float y){
		// Each burst plays one sound, not one per particle.
		Game.res.getSound("endie").play(Game.vol*0.8f);
		for(int i=0;i<24;i++){
			particles.add(new Particle(x, y));			
		}
	}

}
