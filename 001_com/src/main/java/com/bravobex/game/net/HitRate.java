/*
 * Token bucket that refills a hit budget at the weapon's rate and spends one unit per accepted
 * hit, refusing hits faster than the weapon allows.
 */
package com.bravobex.game.net;

import com.bravobex.game.data.Weapon;

/**
 * Token bucket limiting how many hits per second a player can land with a weapon.
 */
final class HitRate {

    private float budget;
    private long lastNanos;

    /** Hits per second the weapon can land, with 25% slack. */
    static float rate(Weapon weapon) {
        // Melee gets a fixed 4 per second. Otherwise it is pellets over fire interval plus 25%, so
        // 8 pellets every 1 s gives 10.
        return weapon.isMelee ? 4f : weapon.pellets / weapon.shotInterval() * 1.25f;
    }

    /** Most hits that can be banked at once. */
    static float capacity(Weapon weapon) {
        return weapon.isMelee ? 4f : weapon.pellets * 2f + 1f;
    }

    /** Takes one hit from the budget; false when the weapon could not have landed it yet. */
    boolean take(Weapon weapon, long nowNanos) {
        // The first call counts as 1000 s elapsed, which fills the bucket to capacity. Negative
        // gaps add nothing.
        float elapsed = this.lastNanos == 0L ? 1000f : (nowNanos - this.lastNanos) / 1E09f;
        this.lastNanos = nowNanos;
        budget = Math.min(capacity(weapon), budget + Math.max(0f, elapsed) * rate(weapon));
        if (budget < 1f) {
            return false;
        }
        budget -= 1f;
        return true;
    }
}
