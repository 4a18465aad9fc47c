/*
 * One playable character of the table gwm/Config/Characters.json.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.utils.Array;

/** Personagem: vida e velocidades. */
public class CharacterDef {
    public static final String TABLE = "gwm/Config/Characters.json";

    public int id;
    public String name;
    public boolean female;
    public int health = 100;
    /** Velocidades de lado e de frente (x10 = m/s). */
    public float strafe = 0.35f, forward = 0.45f;
    /** Raio e altura do corpo (x10 = m), como as velocidades. */
    public float radius = 0.035f, height = 0.18f;
    /** Bonus de EXP e de moedas do personagem (%). */
    public int expBonus, moneyBonus;
    /** Modelo (null = corpo de caixa), arquivo de animacao em gwm/3D/Animation e prefixo dos clipes. */
    public String modelPath, animationPath = "Characters.anim", animationPrefix = "Player";

    private static Array<CharacterDef> all;

    public static synchronized Array<CharacterDef> all() {
        if (all == null) all = Tables.load(TABLE, CharacterDef.class);
        return all;
    }

    /** O personagem do id, ou null. */
    public static CharacterDef get(int id) {
        for (CharacterDef c : all()) if (c.id == id) return c;
        return null;
    }
}
