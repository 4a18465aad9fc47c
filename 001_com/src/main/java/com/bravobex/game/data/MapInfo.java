/*
 * The map list of gwm/Config/Maps.json: which modes each map supports, and the room size of each
 * mode.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.utils.Array;
import com.bravobex.game.net.Network;

/** Informacoes de um mapa da lista. */
public class MapInfo {
    public static final String TABLE = "gwm/Config/Maps.json";
    /** Lotacao por modo: equipes 5 x 5, todos contra todos 8. */
    private static final int[] CAPACITY = {10, 8, 10, 8, 10};

    public String id;
    public String nameKey;
    public int[] modes = {};
    /** Frame of the map's picture in the "Map" sprite sheet. */
    public String image;

    /** Text keys of the modes, by Network.MODE_* number. */
    private static final String[] MODE_NAMES = {"TXT_MODE_TEAM", "TXT_MODE_FREE", "TXT_MODE_BOMB", "TXT_MODE_KNIFE", "TXT_MODE_ROUNDS"};

    private static Array<MapInfo> all;

    public static synchronized Array<MapInfo> all() {
        if (all == null) all = Tables.load(TABLE, MapInfo.class);
        return all;
    }

    /** A informacao do mapa; um mapa fora da lista nao suporta modo nenhum. */
    public static MapInfo of(String id) {
        for (MapInfo info : all()) if (info.id.equals(id)) return info;
        MapInfo none = new MapInfo();
        none.id = id;
        return none;
    }

    public static String modeName(int mode) {
        return MODE_NAMES[mode >= 0 && mode < MODE_NAMES.length ? mode : 0];
    }

    /** The score limits a room may pick: rounds for the bomb and rounds modes, kills otherwise. */
    public static int[] scoreSteps(int mode) {
        return Network.rounds(mode) ? new int[]{3, 5, 7, 10, 15} : new int[]{10, 20, 30, 50, 100};
    }

    /** The limit within the mode's steps. */
    public static int clampScore(int mode, int score) {
        int[] steps = scoreSteps(mode);
        return Math.max(steps[0], Math.min(score, steps[steps.length - 1]));
    }

    public static int capacity(int mode) {
        return mode >= 0 && mode < CAPACITY.length ? CAPACITY[mode] : CAPACITY[0];
    }

    public boolean supports(int mode) {
        for (int m : modes) if (m == mode) return true;
        return false;
    }

    public boolean allowsBomb() {
        return supports(2);
    }
}
