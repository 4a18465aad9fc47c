/*
 * Holds one weapon's magazine and reserve counts, fire cooldown, timed reload and spread bloom.
 * Callers tick updateTimers (seconds) and updateAim (converted to milliseconds) every frame, call
 * fire only after canFire, and call startReload with a duration that WeaponView can supply. Rounds
 * move only on the frame the reload timer drops below zero, and WeaponView reads isReloading and
 * reloadRemaining to time its reload clips.
 */
package com.bravobex.game.weapon;

import com.bravobex.game.data.Weapon;

/**
 * Mutable per-weapon state layered over the immutable Weapon prefab:
 * ammo counts, fire/reload timers and the spread model.
 *
 * <p>The reload timer ({@code reloadTimer >= 0} = loading) moves the ammo
 * into the magazine in {@link #updateTimers} when it runs out.
 */
public class AmmoTracker {
    public final Weapon weapon;

    public int magAmmo;
    public int reserveAmmo;

    private float fireCooldown;
    /** Negative when not reloading; counts down to zero then promotes to magazine. */
    private float reloadTimer = -1f;
    /**
     * Divisor in reloadProgress; startReload sets it to at least MIN_RELOAD_WAIT, so it is never
     * zero.
     */
    private float reloadTotal = 1f;

    /** 0 = no recoil, 1 = full recoil bloom. */
    private float recoilLevel;
    /** 0 = pure hip, 1 = pure aim; transitions linearly at AIM_RATE per ms. */
    private float aimBlend;
    /** ms since last shot; used for recoil recovery. */
    private float timeSinceShot = 1e9f;

    /** Fraction by which the final spread is reduced. */
    public float spread;
    /** Extra damage fraction from the player's gear. */
    public float damageBonus;

    public static final float MIN_RELOAD_WAIT = 0.1f;
    public static final float AIM_BLEND_TIME = 0.2f;
    /** Recoil gain per unit of the weapon's per-shot recoil. */
    public static final float RECOIL_GAIN = 33.333332f;
    /** ~0.5s to blend hip->aim after aiming. */
    private static final float AIM_RATE = 1f / 500f;

    public AmmoTracker(Weapon weapon) {
        this.weapon = weapon;
        reset();
    }

    /**
     * Restores the counts and timers only; recoil, aim blend and spread keep their values.
     */
    public void reset() {
        magAmmo = weapon.magazineSize;
        reserveAmmo = weapon.maxReserve;
        reloadTimer = -1f;
        fireCooldown = 0f;
    }

    public boolean isShellLoading() {
        return "Shotgun".equals(weapon.type) || ("Sniper".equals(weapon.type) && weapon.boltAction);
    }

    public boolean isScoped() {
        return weapon.scoped && weapon.boltAction;
    }

    /** One shot per press: pistols, shotguns and snipers. */
    public boolean isSemiAuto() {
        return "Pistol".equals(weapon.type) || isBoltOrPump();
    }

    public boolean isBoltOrPump() {
        return "Sniper".equals(weapon.type) || "Shotgun".equals(weapon.type);
    }

    public void updateAim(float deltaTime, boolean aiming) {
        float ms = deltaTime * 1000f;
        timeSinceShot += ms;

        // Full hip-to-aim blend takes 500 ms; a 16 ms frame moves it by 0.032.
        aimBlend = Math.max(0f, Math.min(1f, aimBlend + (aiming ? AIM_RATE : -AIM_RATE) * ms));

        // fireRate 600 gives a 200 ms window after a shot during which recoveryWhileFiring applies
        // instead of recovery.
        float shotInterval = weapon.fireRate > 0 ? 120000f / weapon.fireRate : 120000f;
        float recovery = timeSinceShot < shotInterval ? weapon.recoveryWhileFiring : weapon.recovery;
        recoilLevel = Math.max(0f, Math.min(1f, recoilLevel - recovery * ms));
    }

    /** Spread for the current aim/recoil blend. */
    public float currentSpread() {
        float low = weapon.minSpread + (weapon.minAimSpread - weapon.minSpread) * aimBlend;
        float high = weapon.maxSpread + (weapon.maxAimSpread - weapon.maxSpread) * aimBlend;
        // With low 2, high 6 and recoilLevel 0.5 this gives 4, which is then scaled by
        // spreadScale/100 and by (1 - spread).
        float recoil = low + (high - low) * recoilLevel;
        return weapon.spreadScale * recoil / 100f * (1f - spread);
    }

    /** Base spread plus the recoil bloom. */
    public float currentAimSpread() {
        // recoilLevel 0.5 adds 15 to minSpread.
        return weapon.minSpread + 3f * recoilLevel * 10f;
    }

    public void updateTimers(float deltaTime) {
        // The cooldown may run negative; canFire only checks that it is at most 0.
        fireCooldown -= deltaTime;
        if (reloadTimer >= 0f) {
            reloadTimer -= deltaTime;
            if (reloadTimer < 0f) {
                // Magazine 30, loaded 12, reserve 10 moves 10 rounds; the timer is now negative,
                // so isReloading turns false.
                int moved = Math.min(weapon.magazineSize - magAmmo, reserveAmmo);
                magAmmo += moved;
                reserveAmmo -= moved;
            }
        }
    }

    public boolean canFire() {
        return fireCooldown <= 0f && magAmmo > 0 && !isReloading();
    }

    public void fire() {
        // Does not check canFire, so the caller tests it first to keep magAmmo from dropping below
        // zero.
        recoilLevel = Math.min(1f, recoilLevel + weapon.recoilPerShot * RECOIL_GAIN);
        timeSinceShot = 0f;
        magAmmo -= 1;
        fireCooldown = weapon.shotInterval();
    }

    public void setFireCooldown(float value) {
        // Can only lengthen the remaining cooldown, never shorten it.
        fireCooldown = Math.max(fireCooldown, value);
    }

    /** Starts the reload timer; {@link #updateTimers} fills the magazine on completion. */
    public boolean startReload(float totalDuration) {
        // Refuses while already reloading, with a full magazine or an empty reserve; a requested
        // 0.05 s becomes 0.1 s.
        if (isReloading() || magAmmo >= weapon.magazineSize || reserveAmmo <= 0) return false;
        reloadTimer = reloadTotal = Math.max(MIN_RELOAD_WAIT, totalDuration);
        return true;
    }

    public float reloadRemaining() {
        return Math.max(0f, reloadTimer);
    }

    public void cancelReload() {
        reloadTimer = -1f;
    }

    public boolean isReloading() {
        return reloadTimer >= 0f;
    }

    public float reloadProgress() {
        // A 2 s reload with 0.5 s left gives 0.75.
        return isReloading() ? 1f - reloadTimer / reloadTotal : 0f;
    }
}
