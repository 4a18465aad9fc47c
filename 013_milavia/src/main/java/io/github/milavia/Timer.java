/*
 * Counts down from a starting amount as callers feed elapsed time to tick, reports whether any
 * time remains, and formats what is left as minutes and seconds; reset restores the starting
 * amount and clears the finished flag.
 */
package io.github.milavia;

public class Timer {
    private float remainingTime;
    private float initialTime;
    private boolean hasFinished;

    public Timer(float time) {
        this.initialTime = time;
        this.remainingTime = time;
        hasFinished = false;
    }

    public boolean tick(float deltaTime) {
        remainingTime -= deltaTime;

        // Reaching exactly zero counts as finished, and later ticks keep subtracting, so the
        // remaining time can go below zero.
        if (remainingTime > 0) {
            return true;
        }

        hasFinished = true;
        return false;
    }

    public void reset() {
        remainingTime = initialTime;
        hasFinished = false;
    }

    public String getRemainingTime() {
        // Time is in milliseconds, rounded up to whole seconds: 125000 gives 2 minutes and 5 seconds,
        // shown as "02:05".
        int totalSeconds = (int) Math.ceil(remainingTime / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        return formatNum(minutes) + ":" + formatNum(seconds);
    }

    private String formatNum(int num) {
        // Pads values below 10 to two digits, so 5 becomes "05".
        if (num < 10) {
            return "0" + num;
        }

        return String.valueOf(num);
    }

    public boolean isRunning() {
        return !hasFinished;
    }
}
