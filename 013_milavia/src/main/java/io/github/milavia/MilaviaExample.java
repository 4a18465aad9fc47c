/*
 * Prints the volume before and after setVolume(0.5f), then runs a 3000 ms timer in 1000 ms ticks.
 * As mm:ss it prints 00:03, 00:02 and 00:01, then 00:00 with running false, and after reset 00:03
 * with running true.
 */
package io.github.milavia;

/**
 * Example: sets the volume and counts a timer down in whole seconds.
 */
public class MilaviaExample {
    public static void main(String[] args) {
        Settings settings = new Settings();
        System.out.println("volume " + settings.getVolume());
        settings.setVolume(0.5f);
        System.out.println("volume " + settings.getVolume());

        Timer timer = new Timer(3000);
        while (timer.isRunning()) {
            System.out.println(timer.getRemainingTime());
            timer.tick(1000);
        }
        System.out.println(timer.getRemainingTime() + " running " + timer.isRunning());
        timer.reset();
        System.out.println("reset " + timer.getRemainingTime() + " running " + timer.isRunning());
    }
}
