/*
 * Draws a menu background effect: a four-frame flame flipbook repeated as seven sprites along the
 * bottom, plus sparks that spawn at a steady rate and drift up and to the left. updateParticles
 * advances a shared clock and the spark list, and render reads both, so updateParticles runs each
 * frame before render, inside a SpriteBatch that is already begun. Spark y is measured downward
 * from a base line and flipped only when drawn.
 */
package com.bravobex.game.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * Flames along the bottom edge plus drifting sparks, drawn with
 * additive blending.
 */
public class FireSparkEffect implements Disposable {

    /**
     * life counts down in seconds from lifeMax; size is a base unit, and sparks are drawn at
     * 4×size square.
     */
    private static class Particle {
        float posX, posY;
        float velX, velY;
        float life, lifeMax;
        float size;
    }

    private final Texture sparkTexture;
    private final Texture fireTexture;
    private final TextureRegion[] fireFrames = new TextureRegion[4]; // 2x2 grid
    private final Array<Particle> particles = new Array<>();
    private float spawnTimer;
    private float time;

    public FireSparkEffect() {
        // Spark sprite.
        sparkTexture = new Texture(Gdx.files.internal("gwm/Particles/Texture/SparkYellow_TX_64_1x1.png"));
        sparkTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // Fire flipbook — frames taken as a 2x2 grid.
        fireTexture = new Texture(Gdx.files.internal("gwm/Particles/Texture/Fire_4x4.png"));
        fireTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        int halfW = fireTexture.getWidth() / 2;
        int halfH = fireTexture.getHeight() / 2;
        for (int i = 0; i < 4; i++) {
            // The texture is cut into 2x2 quadrants: i 0 to 3 gives top-left, top-right,
            // bottom-left, bottom-right; for example, i=3 gives (halfW, halfH).
            int cx = (i % 2) * halfW;
            int cy = (i / 2) * halfH;
            fireFrames[i] = new TextureRegion(fireTexture, cx, cy, halfW, halfH);
        }
    }

    /**
     * @param delta         frame time in seconds.
     * @param bgImageWidth  width the sparks spawn across.
     * @param baseY         spawn height of new sparks (minus 10).
     */
    public void updateParticles(float delta, float bgImageWidth, float baseY) {
        time += delta;
        // Fractional accumulator: each whole unit spawns one spark, so the rate holds at any frame
        // rate. For example, delta 0.1 adds 2.2, which spawns 2 sparks and keeps 0.2.
        spawnTimer += delta * 22f;     // ~22 sparks/sec
        while (spawnTimer >= 1f) {
            spawnTimer -= 1f;
            Particle p = new Particle();
            p.posX = MathUtils.random(-50f, bgImageWidth * 0.75f);
            p.posY = baseY + 10f;
            p.velX = MathUtils.random(-45f, -10f);  // leftwards
            // posY grows downward on screen, so negative velY moves sparks up, and the −4 per
            // second² below speeds that rise.
            p.velY = MathUtils.random(-70f, -25f);
            p.lifeMax = MathUtils.random(4f, 11f);
            p.life = p.lifeMax;
            p.size = MathUtils.random(1.5f, 4f);
            particles.add(p);
        }

        // Iterating backwards lets removeIndex drop the current spark without skipping the next
        // one.
        for (int i = particles.size - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.life -= delta;
            // base wind blows left (negative velX) + sin wave for gentle sway
            float windBase = -14f;
            // Using lifeMax as the phase gives each spark its own sway, so the wind ranges from
            // −24 to −4 units per second².
            float windSway = MathUtils.sin(time * 1.3f + p.lifeMax) * 10f;
            p.velX += (windBase + windSway) * delta;
            p.velY += -4f * delta;
            p.posX += p.velX * delta;
            p.posY += p.velY * delta;
            // remove when expired or out of range
            if (p.life <= 0f || p.posY < -20f || p.posX < -30f) particles.removeIndex(i);
        }
    }

    /**
     * Render with additive blending. Expects the SpriteBatch already begun.
     */
    public void render(SpriteBatch batch, float bgImageWorldX, float bgImageBottomGlY) {
        // additive blend: dst + src
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        // ---- Fire flipbook: 7 flames along the bottom ----
        int frameIdx = (int) (time * 6) % 4;
        // Six frames per second through the four quadrants; for example, time 0.9 s gives 5 % 4,
        // which is frame 1.
        TextureRegion flame = fireFrames[frameIdx];
        int flames = 7;
        for (int i = 0; i < flames; i++) {
            float spacing = 70f;
            // Flames start near x 0, spaced 70 apart, and shift by 3% of the background's x.
            float fx = bgImageWorldX * 0.03f + i * spacing;
            float baseAlpha = 0.22f;
            float alpha = baseAlpha + 0.06f * MathUtils.sin(time * 3f + i);

            // Size cycles 150, 180, 210 with i % 3, and each square flame is pushed 35% of its
            // height below y 0 so its base is cut off.
            float aboveTop     = 150f + (i % 3) * 30f;
            float flameHeight  = aboveTop;
            float flameWidth   = aboveTop;        // square
            float bottomInset  = -flameHeight * 0.35f;  // dip below y = 0 a little

            batch.setColor(1f, 0.55f, 0.25f, alpha);
            batch.draw(flame,
                    fx - flameWidth / 2f, bottomInset,
                    flameWidth, flameHeight);
        }

        // ---- Sparks ----
        for (Particle p : particles) {
            float lifeRatio = p.life / p.lifeMax;
            // Fades in over the first sixth of life and out over the last third. For example,
            // lifeRatio 0.9 gives min(1, 2.7) × min(1, 0.6) = 0.6, and a fresh spark starts at
            // alpha 0.
            float alpha = Math.min(1f, lifeRatio * 3f) * Math.min(1f, (1f - lifeRatio) * 6f);
            batch.setColor(1f, 0.75f + 0.25f * lifeRatio, 0.35f, alpha);
            // particle y is measured down from bgImageBottomGlY
            batch.draw(sparkTexture,
                    p.posX - p.size * 2f, bgImageBottomGlY - p.posY - p.size * 2f,
                    p.size * 4f, p.size * 4f);
        }

        // Colour and the usual alpha blend are restored so later batch draws are unaffected.
        batch.setColor(1f, 1f, 1f, 1f);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    }

    @Override
    public void dispose() {
        sparkTexture.dispose();
        fireTexture.dispose();
    }
}
