package com.bravobex.game.world;

import com.badlogic.gdx.math.Vector3;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A thrown grenade follows its arc, bounces off walls and the floor, and explodes on its fuse. */
class GrenadeSystemTest {
    private static final float DT = 1f / 60f;

    static class Log implements GrenadeSystem.Listener {
        final List<Vector3> bounces = new ArrayList<>(), explosions = new ArrayList<>();

        public void onExplode(GrenadeSystem.Grenade g, Vector3 p) {
            explosions.add(new Vector3(p));
        }

        public void onBounce(GrenadeSystem.Grenade g, Vector3 p) {
            bounces.add(new Vector3(p));
        }
    }

    @Test
    void flysArcBouncesAndExplodes() {
        World world = Headless.warehouse();
        GrenadeSystem grenades = new GrenadeSystem(world, null);
        Log log = new Log();

        // In the open it follows the throw's parabola until the fuse ends it in the air.
        Vector3 dir = new Vector3(1, 1, 0).nor();
        grenades.spawn(7, true, new Vector3(-15, 1, -12), dir);
        for (int i = 0; i < 130 && log.explosions.isEmpty(); i++) grenades.update(DT, log);
        assertEquals(1, log.explosions.size());
        assertTrue(log.bounces.isEmpty());
        float t = GrenadeSystem.FUSE, v = GrenadeSystem.THROW_SPEED * dir.x;
        Vector3 at = log.explosions.get(0);
        assertEquals(-15 + v * t, at.x, 0.25f);
        assertEquals(1 + v * t - GrenadeSystem.GRAVITY / 2 * t * t, at.y, 0.3f);
        assertEquals(0, grenades.count());

        // Thrown at the crate's face (z 9), it comes back off it and never sinks under the floor.
        log = new Log();
        GrenadeSystem.Grenade g = grenades.spawn(7, true, new Vector3(0, 1.5f, 12), new Vector3(0, 0, -1));
        float lowest = 10f;
        for (int i = 0; i < 130 && log.explosions.isEmpty(); i++) {
            grenades.update(DT, log);
            lowest = Math.min(lowest, g.position.y);
        }
        assertFalse(log.bounces.isEmpty());
        assertEquals(9f, log.bounces.get(0).z, 0.05f);
        assertTrue(g.velocity.z >= 0f, "moves away from the crate");
        assertTrue(lowest >= 0f, "stays above the floor");
        assertTrue(log.bounces.stream().anyMatch(b -> b.y < 0.1f), "bounced on the floor too");
        assertEquals(1, log.explosions.size());

        // Another player's grenade waits for the server, which detonates it by its owner.
        grenades.spawn(3, false, new Vector3(0, 1, 0), new Vector3(0, 1, 0));
        for (int i = 0; i < 150; i++) grenades.update(DT, log);
        assertEquals(1, log.explosions.size());
        Vector3 where = new Vector3();
        assertFalse(grenades.detonate(4, where));
        assertTrue(grenades.detonate(3, where));
        assertEquals(0, grenades.count());
        world.dispose();
    }
}
