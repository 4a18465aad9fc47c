/*
 * One weapon of the table gwm/Config/Weapons.json. Ids 1 to 9999 are guns, 20000 is the grenade
 * and 20001 the bomb; an upgraded variant keeps its base id in kindOf and names its tree's root.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;

/** Uma arma da tabela, com os numeros de dano, municao e dispersao. */
public class Weapon {
    public static final String TABLE = "gwm/Config/Weapons.json";
    /** Ids de variantes: base + nivel * VARIANT_STEP. */
    public static final int VARIANT_STEP = 100000;

    public int id;
    public String name;
    /** Rifle, SMG, Shotgun, Sniper, Pistol, Melee, Grenade, Bomb. */
    public String category;
    public String type;
    public boolean isMelee, isGrenade, isBomb, isSpecial, isTool;
    public int pellets = 1;
    public int magazineSize;
    public int maxReserve;
    public float damage, heavyDamage;
    /** Ate esta distancia o dano e cheio; depois cai ate a metade. */
    public float range = 30f;
    public float headPenetration = 0.75f, bodyPenetration = 0.75f;
    public float blastRadius;
    public float aimBonus;
    public float reloadTime = 2f;
    /** Tiros por minuto. */
    public float fireRate = 600f;
    public boolean boltAction, scoped;
    public float recovery = 0.002f, recoveryWhileFiring = 0.0005f;
    public float minSpread, maxSpread, minAimSpread, maxAimSpread;
    public float spreadScale = 100f;
    public float recoilPerShot;
    /** Raiz da arvore de melhorias (0 = esta arma) e o nivel desta variante. */
    public int root;
    public int variant;
    /** Menor nivel de bot que usa esta arma. */
    public int tier;
    /** Sprite sheet and frame of the weapon's icon in the menus. */
    public String iconSheet, iconFrame;

    // The match: view model, parts, animation, sounds and effects.
    /** Os mesmos sinais de tipo sob os nomes que a tela da partida usa; loadAll os preenche. */
    public transient boolean melee, throwable, bomb;
    public transient float radius;
    public transient String model;
    public String displayName, modelPath, magazineModel, scopeModel, partModel;
    public String animationName = "M4A1", scopeName;
    /** Clip of a character holding this weapon in the menus ("" = its family's idle, by type). */
    public String animationKey = "";
    public boolean leftHanded, usesNoAmmo, unscopeOnFire;
    /** Deslocamento do pivo e da boca (x, y, z e rotacoes em graus). */
    public float[] pivotOffset, muzzleOffset;
    public float magOutTime = -1f, magInTime = -1f, shellReloadTime = 0.5f;
    public String magOutSound, magInSound, fireSound = "sfx_fire_rifle", impactEffect = "Bullet";
    public Color laserColor;
    public Color trailColor = new Color(1f, 0.9f, 0.6f, 0.6f), tracerColor = new Color(1f, 0.85f, 0.4f, 1f);
    public float trailWidth = 2f;
    /** FOV de cada estagio de mira; scopedSpread multiplica a dispersao mirando. */
    public float[] zoomFovs = {55f};
    public float scopedSpread = 0.5f, speedBonus, impactForce = 1f, crosshairSize = 1f;
    public int starLevel;

    private static Array<Weapon> all;
    private static IntMap<Weapon> byId;

    private static synchronized void loadAll() {
        if (all != null) return;
        Array<Weapon> list = Tables.load(TABLE, Weapon.class);
        IntMap<Weapon> ids = new IntMap<>();
        for (Weapon w : list) {
            ids.put(w.id, w);
            w.melee = w.isMelee;
            w.throwable = w.isGrenade;
            w.bomb = w.isBomb;
            w.radius = w.blastRadius;
            w.model = w.modelPath;
            if (w.displayName == null) w.displayName = w.name;
        }
        byId = ids;
        all = list;
    }

    public static Array<Weapon> all() {
        loadAll();
        return all;
    }

    /** A arma do id; id desconhecido da a primeira da tabela. */
    public static Weapon byId(int id) {
        loadAll();
        Weapon w = byId.get(id);
        return w != null ? w : all.first();
    }

    /** A arma do id, ou null (0 = slot vazio). */
    public static Weapon find(int id) {
        loadAll();
        return byId.get(id);
    }

    /** A arma pelo nome (sem diferenciar maiusculas), ou null. */
    public static Weapon byName(String name) {
        if (name == null) return null;
        for (Weapon w : all()) if (w.name.equalsIgnoreCase(name)) return w;
        return null;
    }

    /** Armas de fogo que um bot deste nivel usa. */
    public static Array<Weapon> forLevel(int level) {
        Array<Weapon> out = new Array<>();
        for (Weapon w : all()) {
            int kind = kindOf(w.id);
            if (kind > 0 && kind < 10000 && !w.isSpecial && !w.isTool && w.tier <= level) out.add(w);
        }
        return out;
    }

    /** O id da variante do nivel dado da arma base. */
    public static int variantId(int base, int level) {
        return kindOf(base) + level * VARIANT_STEP;
    }

    /** O id base: armas de fogo 1..9999, granada 20000, bomba 20001. */
    public static int kindOf(int id) {
        return id < 0 ? id : id % VARIANT_STEP;
    }

    /** The firearms (not melee, grenade, bomb or tool), in table order. */
    public static Array<Weapon> guns() {
        Array<Weapon> out = new Array<>();
        for (Weapon weapon : all()) if (!weapon.isMelee && !weapon.isGrenade && !weapon.isBomb && !weapon.isTool) out.add(weapon);
        return out;
    }

    public static Array<Weapon> melee() {
        Array<Weapon> out = new Array<>();
        for (Weapon weapon : all()) if (weapon.isMelee) out.add(weapon);
        return out;
    }

    public static Weapon grenadeWeapon() {
        for (Weapon w : all()) if (w.isGrenade) return w;
        return null;
    }

    /** The melee weapon of this id, else the first one of the table. */
    public static Weapon melee(int id) {
        Weapon w = byId(id);
        return w.isMelee ? w : melee().first();
    }

    public static Weapon grenade() {
        return grenadeWeapon();
    }

    public static Weapon bomb() {
        for (Weapon w : all()) if (w.isBomb) return w;
        return null;
    }

    /** Mira com luneta: as armas marcadas scoped. */
    public boolean hasScope() {
        return scoped;
    }

    /** Segundos depois de um tiro ate a luneta abrir de novo. */
    public float scopeDelay() {
        return boltAction ? shotInterval() : 0f;
    }

    /** Dano a esta distancia. */
    public float damageAt(float distance) {
        if (distance <= range) return damage;
        return Math.max(damage * 0.5f, damage * range / distance);
    }

    /** Segundos entre dois tiros. */
    public float shotInterval() {
        return fireRate > 0 ? 60f / fireRate : 1f;
    }

    public Weapon root() {
        return root == 0 ? this : byId(root);
    }

    public int maxLevel() {
        int rootId = root().id, max = 0;
        for (Weapon w : all()) if (w.root().id == rootId) max = Math.max(max, w.variant);
        return max;
    }

    /** A variante deste nivel da arvore (a propria raiz no nivel 0). */
    public Weapon level(int level) {
        Weapon r = root();
        for (Weapon w : all()) if (w.root() == r && w.variant == level) return w;
        return r;
    }
}
