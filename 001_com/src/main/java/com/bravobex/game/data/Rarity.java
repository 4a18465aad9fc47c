/*
 * The rarities of the boxes a match can give, from common to legendary, and where their pictures
 * are: atlas BoxIcon, frame F_BOX_<NAME>.
 */
package com.bravobex.game.data;

/** Raridade das caixas. */
public final class Rarity {
    static final String[] NAMES = {"Common", "Uncommon", "Rare", "Epic", "Legendary"};
    public static final String ATLAS = "BoxIcon";

    private Rarity() {
    }

    /** O nome da raridade (indices fora da tabela ficam na mais proxima). */
    public static String name(int index) {
        return NAMES[Math.max(0, Math.min(index, NAMES.length - 1))];
    }

    public static String atlasName(int index) {
        return ATLAS;
    }

    public static String frameName(int index) {
        return "F_BOX_" + name(index).toUpperCase();
    }

    public static String iconName(int index) {
        return atlasName(index);
    }

    public static String iconFrame(int index) {
        return frameName(index);
    }
}
