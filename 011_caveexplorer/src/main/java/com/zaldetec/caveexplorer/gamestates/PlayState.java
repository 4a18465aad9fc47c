/*
 * Runs the main gameplay screen, owning the player, the level with its ghosts, the player's
 * bullets, particles, the fog foreground and the HUD. Each unpaused update advances the play
 * timer, prunes bullets, updates level, player and in-view ghosts, resolves player-ghost contact,
 * applies bullet hits, and removes dead ghosts with particles and score. handleInput toggles pause
 * and fires bullets, and draw layers level, bullets, sprites, health bars, particles, fog and HUD
 * in that order. Several events leave for another state: losing all lives, the player's end flag,
 * a quit while paused, and the death of an unlisted ghost type.
 */
package com.zaldetec.caveexplorer.gamestates;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.zaldetec.caveexplorer.Game;
import com.zaldetec.caveexplorer.MyCamera;
import com.zaldetec.caveexplorer.entities.BackgroundImage;
import com.zaldetec.caveexplorer.entities.BossGhost;
import com.zaldetec.caveexplorer.entities.Bullet;
import com.zaldetec.caveexplorer.entities.Direction;
import com.zaldetec.caveexplorer.entities.Ghost;
import com.zaldetec.caveexplorer.entities.Ground;
import com.zaldetec.caveexplorer.entities.HUD;
import com.zaldetec.caveexplorer.entities.Particle;
import com.zaldetec.caveexplorer.entities.Player;
import com.zaldetec.caveexplorer.entities.StrongGhost;
import com.zaldetec.caveexplorer.entities.WeakGhost;
import com.zaldetec.caveexplorer.managers.GameStateManager;
import com.zaldetec.caveexplorer.managers.MyController;
import com.zaldetec.caveexplorer.managers.MyInput;
import com.zaldetec.caveexplorer.managers.Timer;

public class PlayState extends GameState {

    // Data arrays
    private Array<Bullet> playerBullets;
    // Max bullets
    private int maxBullets;
    // Camera
    private MyCamera cam;
    // Player
    private Player p;
    // Level creation
    private Ground g;
    // Damage image
    private Texture damage;
    // Particles
    private Array<Particle> particles;
    // HUD
    private HUD hud;
    // Timers
    private Timer t;
    // Paused
    private boolean paused;
    // Collision variables
    private boolean pCollide, collide;
    // Front Background
    private BackgroundImage frontP;

    public PlayState(GameStateManager gsm, String name, long bonus) {
        super(gsm, name, bonus);
    }

    public void init() {
        playerBullets = new Array<Bullet>();
        maxBullets = 20;
        cam = new MyCamera(Game.SIZE);
        cam.translate(Game.CENTER);
        cam.update();
        g = new Ground(1, gsm);
        p = new Player(g, Direction.RIGHT);
        damage = new Texture("entities/damage.png");
        particles = new Array<Particle>();
        hud = new HUD(p);
        // Counts up from zero, advances only while unpaused, and is passed to the player and the
        // HUD.
        t = new Timer(0.0f, Timer.TimerType.COUNT_UP);
        frontP = new BackgroundImage("entities/fog.png", BackgroundImage.Type.FOREGROUND, null, null);
        Game.res.getMusic("bgm1").play();
    }

    public void update(float dt) {
        // While paused, nothing in update runs, so play time and all movement freeze.
        if (!paused) {
            t.update(dt);
            checkBullets();
            g.update();
            p.update(dt, t, cam);
            collisions();
            // Only ghosts whose centre the camera can see are updated.
            for (Ghost gh : g.getGhosts()) {
                if (cam.inView(gh.getCenter())) {
                    gh.update(dt, p, g);
                }
            }
            for (int i = 0; i < playerBullets.size; i++) {
                playerBullets.get(i).update();
                for (int j = 0; j < g.getGhosts().size; j++) {
                    // These index checks are needed because an earlier hit in this ghost loop
                    // removes bullet i, which can leave i past the end of the array.
                    if (i < playerBullets.size) {
                        if (cam.inView(g.getGhosts().get(j).getCenter())) {
                            g.getGhosts().get(j).checkBullet(playerBullets.get(i));
                        }
                    }
                    // An in-view ghost that reports a hit removes the bullet currently at index i.
                    if (g.getGhosts().get(j).isHit()) {
                        if (cam.inView(g.getGhosts().get(j).getCenter())) {
                            if (i < playerBullets.size) {
                                playerBullets.removeIndex(i);
                            }
                        }
                    }
                }
            }
            for (int j = 0; j < g.getGhosts().size; j++) {
                // A ghost at zero health or less bursts into particles scaled to its type: 24, 48
                // or 96.
                if (g.getGhosts().get(j).getHealth() <= 0.0f) {
                    if (g.getGhosts().get(j) instanceof WeakGhost) {
                        createParticles(g.getGhosts().get(j).getBounds(), 24);
                    } else if (g.getGhosts().get(j) instanceof StrongGhost) {
                        createParticles(g.getGhosts().get(j).getBounds(), 48);
                    } else if (g.getGhosts().get(j) instanceof BossGhost) {
                        createParticles(g.getGhosts().get(j).getBounds(), 96);
                    } else {
                        // A dead ghost of any other type moves the game to the credits state; it
                        // still plays the sound, scores and is removed below.
                        gsm.setState(gsm.CREDITS, 0);
                    }
                    Game.res.getSound("endie").play(Game.vol * 0.8f);
                    p.incrementScore(100);
                    g.getGhosts().get(j).dispose();
                    g.getGhosts().removeIndex(j);
                }
            }
            if (p.getLives() <= 0) {
                // Losing the last life passes the current score to the game-over state.
                gsm.setState(gsm.GAMEOVER, p.getScore());
            }
        }
    }
    boolean removed;

    private void checkBullets() {
        // At most one bullet is removed per call, because both removal paths break out of the
        // loop; three bullets leaving view together take three updates to clear.
        for (int i = 0; i < playerBullets.size; i++) {
            removed = false;
            for (int j = 0; j < g.getBounds().size; j++) {
                if (playerBullets.get(i).overlaps(g.getBounds().get(j))) {
                    playerBullets.removeIndex(i);
                    removed = true;
                    break;
                }
            }
            if (removed) {
                break;
            }
            if (!cam.inView(playerBullets.get(i).getPos())) {
                playerBullets.removeIndex(i);
                removed = true;
                break;
            }
        }
        // The player's end flag also sends the game back to the title state.
        if (p.isShouldEnd()) {
            gsm.setState(gsm.TITLE, 0);
        }
    }

    private void createParticles(Rectangle r, int numParticles) {
        for (int i = 0; i < numParticles; i++) {
            particles.add(new Particle(r));
        }
    }

    /**
     * Handles only the first ghost overlapping the player. A fresh contact deals damage. Staying
     * in contact on the next update instead pushes the player three widths left of the ghost. For
     * example, a ghost at x 100 and a 16-wide player give x 52. A ghost at x 20 would give -28, so
     * the player is clamped to 1 and the ghost is moved to 17.
     */
    private void collisions() {
        for (Ghost ghost : g.getGhosts()) {
            collide = ghost.overlaps(p.getBounds());
            if (collide) {
                if (pCollide) {
                    p.setX(ghost.getBounds().x - p.getBounds().width * 3.0f);
                    if (p.getX() < 1.0f) {
                        p.setX(1.0f);
                        ghost.setX(p.getX() + p.getBounds().width);
                    }
                } else {
                    p.dealDamage();
                }
                p.getBounds().y += 2.0f;
                // If the x positions differ by less than the player width minus 7 (9 units for a
                // 16-wide player), the player is placed just past the ghost's right edge and above
                // its top.
                if (Math.abs(ghost.getBounds().x - p.getX()) < p.getBounds().width - 7.0f) {
                    p.setX(ghost.getBounds().x + ghost.getBounds().width + 1.0f);
                    p.setY(ghost.getBounds().y + ghost.getBounds().height + 1.0f);
                }
                // Knockback always points away from the ghost horizontally and upward, at 10 units
                // each way.
                if (p.getX() > ghost.getBounds().x) {
                    p.setVel(10.0f, 10.0f);
                } else {
                    p.setVel(-10.0f, 10.0f);
                }
                break;
            }
        }
        // collide holds the result for the last ghost checked, so this records whether contact
        // happened this update; with no ghosts the loop never runs and the earlier value carries
        // over.
        pCollide = collide;
    }

    public void draw(float dt, SpriteBatch sb, ShapeRenderer sr) {
        g.draw(sb, dt, cam);
        sr.begin(ShapeRenderer.ShapeType.Filled);
        sr.setProjectionMatrix(cam.combined);
        sr.setColor(Color.YELLOW);
        for (int i = 0; i < playerBullets.size; i++) {
            playerBullets.get(i).draw(sr);
        }
        sr.end();
        sb.begin();
        sb.setProjectionMatrix(cam.combined);
        p.draw(dt, sb, damage);
        for (Ghost ghost : g.getGhosts()) {
            if (cam.inView(ghost.getCenter())) {
                ghost.draw(sb, dt, damage);
            }
        }
        sb.end();
        for (Ghost ghost : g.getGhosts()) {
            if (cam.inView(ghost.getCenter())) {
                ghost.drawHealth(sr, cam);
            }
        }
        // After a particle whose timer has stopped is removed, i steps back so the element shifted
        // into its place is not skipped.
        for (int i = 0; i < particles.size; i++) {
            particles.get(i).render(dt, sr, cam);
            if (!particles.get(i).isTimerCounting()) {
                particles.removeIndex(i);
                i--;
            }
        }
        frontP.render(sb, cam, p);
        hud.render(sb, sr, p, g.getGhostsKilled(), t, paused);
    }

    public void debug(float dt, SpriteBatch sb, ShapeRenderer sr) {
        sr.begin(ShapeRenderer.ShapeType.Line);
        sr.setColor(Color.WHITE);
        sr.setProjectionMatrix(cam.combined);
        p.debug(dt, sr);
        g.debug(dt, sr);
        for (Ghost ghost : g.getGhosts()) {
            if (cam.inView(ghost.getCenter())) {
                ghost.debug(sr);
            }
        }
        sr.end();
        p.drawLine(sr);
    }

    public void handleInput() {
        if (MyInput.isPressed(4) || MyController.isPressed(7)) {
            paused = !paused;
        }
        // Quit only acts while paused; because the toggle above runs first, pressing pause and
        // quit together from unpaused play quits at once.
        if ((MyInput.isPressed(11) && paused) || (MyController.isPressed(6) && paused)) {
            gsm.setState(gsm.TITLE, 0);
        }
        if (MyInput.isPressed(10) || MyInput.isPressed(6) || MyController.isPressed(5) || MyController.isPressed(1)) {
            // Firing needs fewer than maxBullets (20) live bullets and no pause; otherwise the
            // press is dropped without the shoot sound.
            if ((playerBullets.size < maxBullets) && !paused) {
                Game.res.getSound("shoot").play(Game.vol * 0.8f);
                playerBullets.add(new Bullet(p.getDirection(), p.getBulletSpawn()));
            }
        }
    }

    /**
     * Frees the HUD, the shared damage texture and every ghost still held by the level.
     */
    public void dispose() {
        hud.dispose();
        damage.dispose();
        for (Ghost gh : g.getGhosts()) gh.dispose();
    }

    public void resize(Vector2 size) {
        cam.resize(size, false);
        hud.resize(size);
        frontP.resize(size);
    }
}
