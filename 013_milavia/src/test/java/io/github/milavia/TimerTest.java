/*
 * Checks Settings' volume, which starts at 1, and Timer's countdown in milliseconds, shown as
 * mm:ss with partial seconds dropped; tick returns whether time is left.
 */
package io.github.milavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimerTest {
    @Test
    void volumeIsReadAndSet() {
        Settings settings = new Settings();
        assertEquals(1f, settings.getVolume());
        settings.setVolume(0.25f);
        assertEquals(0.25f, settings.getVolume());
    }

    @Test
    void countsDownFormatsAndResets() {
        // 125000 ms is 2 min 5 s.
        Timer timer = new Timer(125000);
        assertEquals("02:05", timer.getRemainingTime());
        assertTrue(timer.tick(6000));
        assertEquals("01:59", timer.getRemainingTime());
        // 119500 ms left still shows 01:59.
        assertTrue(timer.tick(500));
        assertEquals("01:59", timer.getRemainingTime());
        assertTrue(timer.isRunning());

        // 125000 - 6000 - 500 - 118500 leaves exactly 0, so tick returns false and the timer
        // stops.
        assertFalse(timer.tick(118500));
        assertFalse(timer.isRunning());
        assertEquals("00:00", timer.getRemainingTime());

        timer.reset();
        assertTrue(timer.isRunning());
        assertEquals("02:05", timer.getRemainingTime());
    }
}
