/*
 * The map list of gwm/Config/Maps.json: which modes each map supports, and the room size of each
 * mode.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.utils.Array;

/** Informacoes de um mapa da lista. */
public class MapInfo {
    public static final String TABLE = "gwm/Config/Maps.json";
    /** Lotacao por modo: equipes 5 x 5, todos contra todos 8. */
    private static final int[] CAPACITY = {10, 8, 10, 8, 10};

    public String id;
    public String nameKey;
    public int[] modes = {};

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
