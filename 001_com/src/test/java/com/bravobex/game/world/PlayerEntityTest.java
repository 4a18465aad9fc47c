package com.bravobex.game.world;

import com.badlogic.gdx.math.Vector3;
import com.bravobex.game.entity.PlayerEntity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The local player walks on the map's floor, stops and slides at walls, jumps and lands. */
class PlayerEntityTest {
    private static final float DT = 1f / 60f;

    private static void run(PlayerEntity p, float seconds, float forward, float side, boolean jump) {
        for (int i = 0; i < seconds / DT; i++) {
            p.move(forward, side, false, false, jump);
            p.step(DT);
        }
    }

    @Test
    void walksStopsAtWallSlidesAlongItAndLandsFromAFall() {
        World world = Headless.warehouse();
        PlayerEntity p = new PlayerEntity(world, (com.badlogic.gdx.graphics.PerspectiveCamera) world.sceneManager.camera);
        // Yaw 0 faces -Z, toward the crate from z 7 to 9 (x -1 to 1).
        p.spawn(new Vector3(0, 0, 12), 0f);
        run(p, 0.5f, 1, 0, false);
        assertEquals(12f - PlayerEntity.WALK_SPEED * 0.5f, p.position().z, 0.1f);
        assertTrue(p.isOnGround());
        run(p, 2f, 1, 0, false);
        assertEquals(9f + p.bodyRadius, p.position().z, 0.02f, "stops at the crate's face");
        assertEquals(0f, p.position().y, 1e-4f);

        // Pushing into the crate and to the right slides along its face at the strafe speed.
        run(p, 0.2f, 1, 1, false);
        assertEquals(9f + p.bodyRadius, p.position().z, 0.02f);
        assertEquals(PlayerEntity.STRAFE_SPEED * 0.2f, p.position().x, 0.1f);

        // A jump leaves the ground and comes back to it.
        p.move(0, 0, false, false, true);
        p.step(DT);
        assertFalse(p.isOnGround());
        run(p, 1f, 0, 0, false);
        assertTrue(p.isOnGround());
        assertEquals(0f, p.position().y, 1e-4f);

        // Dropped from 10 m, it lands on the floor with the height of the fall.
        p.setPosition(new Vector3(-10, 10, -10));
        float landing = 0f;
        for (int i = 0; i < 120 && landing == 0f; i++) {
            p.move(0, 0, false, false, false);
            p.step(DT);
            landing = p.landingSpeed();
        }
        assertTrue(landing > 10f);
        assertEquals(10f, p.fallHeight, 0.01f);
        assertEquals(72, PlayerEntity.fallDamage(p.fallHeight));
        assertEquals(0, PlayerEntity.fallDamage(3f));

        // The outer wall of the map holds the player in.
        p.yaw = 90f; // faces -X
        run(p, 8f, 1, 0, false);
        assertEquals(-20f + p.bodyRadius, p.position().x, 0.02f);
        world.dispose();
    }
}
