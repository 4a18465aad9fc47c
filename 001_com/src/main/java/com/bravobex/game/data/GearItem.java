/*
 * One gear item of the table gwm/Config/Gear.json: armor pieces, boots and back bags, each with
 * named stats (Armor, HeadArmor, ArmorRatio, HeadArmorRatio, FallReduction, Speed, HPBonus,
 * HPRegen, DamageBonus, RespawnFaster, HealPerKill).
 */
package com.bravobex.game.data;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.List;

/** Item de equipamento. */
public class GearItem {
    public static final String TABLE = "gwm/Config/Gear.json";

    public String id;
    /** Armor, Helmet, Boots ou BackBag. */
    public String type;
    /** Disponivel para bots e para a loja. */
    public boolean available = true;
    /** Text key of the name, and the icon's sprite sheet and frame. */
    public String nameKey, iconSheet, iconFrame;
    /** The model worn on the character (backpacks), or null. */
    public String modelPath;
    public ObjectMap<String, Float> stats = new ObjectMap<>();

    private static Array<GearItem> all;

    public static synchronized Array<GearItem> all() {
        if (all == null) {
            Json json = new Json();
            json.setElementType(GearItem.class, "stats", Float.class);
            all = Tables.load(TABLE, GearItem.class, json);
        }
        return all;
    }

    public static Array<GearItem> available() {
        Array<GearItem> out = new Array<>();
        for (GearItem item : all()) if (item.available && "BackBag".equals(item.type)) out.add(item);
        return out;
    }

    /** O item do id (sem diferenciar maiusculas), ou null. */
    public static GearItem find(String id) {
        if (id == null) return null;
        for (GearItem item : all()) if (item.id.equalsIgnoreCase(id)) return item;
        return null;
    }

    public float stat(String name) {
        Float value = stats.get(name);
        return value == null ? 0f : value;
    }

    /** Soma dos atributos de um conjunto de itens. */
    public static class GearStats {
        public int armor, headArmor;
        public float armorRatio, headArmorRatio, fallReduction;
        public float healthBonus, damageBonus, speedBonus;
        /** The backpack worn, or null. */
        public GearItem back;

        public static GearStats combine(List<String> ids) {
            GearStats out = new GearStats();
            for (String id : ids) {
                GearItem item = find(id);
                if (item == null) continue;
                out.armor += Math.round(item.stat("Armor"));
                out.headArmor += Math.round(item.stat("HeadArmor"));
                out.armorRatio += item.stat("ArmorRatio");
                out.headArmorRatio += item.stat("HeadArmorRatio");
                out.fallReduction += item.stat("FallReduction");
                out.healthBonus += item.stat("HPBonus");
                out.damageBonus += item.stat("DamageBonus");
                out.speedBonus += item.stat("Speed");
                if ("BackBag".equals(item.type)) out.back = item;
            }
            return out;
        }
    }
}
