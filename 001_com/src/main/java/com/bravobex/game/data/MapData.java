/*
 * One map's layout, read from gwm/Maps/<name>.json: the collision mesh file, wall boxes, spawn
 * points per team, bomb zones and navigation points.
 */
package com.bravobex.game.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;

/** Dados de um mapa. */
public class MapData {
    public static final String FOLDER = "gwm/Maps/";

    public String name;
    /** Igual ao nome; chave dos caches por mapa. */
    public String id;
    /** Malha de colisao (triangulos), lida por MeshFile. */
    public String collisionPath;
    /** Caixas de parede: minX, minY, minZ, maxX, maxY, maxZ. */
    public Array<float[]> boxes = new Array<>();
    public Array<SpawnPoint> spawns = new Array<>();
    /** Pontos de plantar a bomba. */
    public Array<Vector3> zones = new Array<>();
    public Array<NavPoint> navPoints = new Array<>();
    /** Os locais A e B da bomba: os dois primeiros pontos de plantar (null sem eles). */
    public transient Vector3 siteA, siteB;

    public static class SpawnPoint {
        public Vector3 position = new Vector3();
        public float yaw;
        /** 0 = qualquer time. */
        public int team;
    }

    /** Um modelo de enfeite no mapa. */
    public static class Prop {
        public String model;
        public Vector3 position = new Vector3();
        public float yaw;
    }

    /** Enfeites do mapa, de gwm/Maps/<nome>_Props.json; so loadProps os le. */
    public transient Array<Prop> props = new Array<>();

    /** Le os enfeites do mapa, se ele tem a lista. */
    @SuppressWarnings("unchecked")
    public void loadProps() {
        FileHandle file = Gdx.files.internal(FOLDER + name + "_Props.json");
        if (!file.exists()) return;
        Json json = new Json();
        json.setIgnoreUnknownFields(true);
        props = json.fromJson(Array.class, Prop.class, file);
    }

    public static class NavPoint {
        public Vector3 position = new Vector3();
    }

    private static FileHandle file(String name) {
        return Gdx.files.internal(FOLDER + name + ".json");
    }

    public static boolean isValid(String name) {
        return name != null && name.matches("[A-Za-z0-9_]+") && file(name).exists();
    }

    public static MapData load(String name) {
        Json json = new Json();
        json.setIgnoreUnknownFields(true);
        json.setElementType(MapData.class, "boxes", float[].class);
        json.setElementType(MapData.class, "spawns", SpawnPoint.class);
        json.setElementType(MapData.class, "zones", Vector3.class);
        json.setElementType(MapData.class, "navPoints", NavPoint.class);
        MapData map = json.fromJson(MapData.class, file(name));
        map.name = name;
        map.id = name;
        if (map.zones.size > 0) map.siteA = map.zones.first();
        if (map.zones.size > 1) map.siteB = map.zones.get(1);
        return map;
    }

    /** Sem pontos de navegacao, os spawns servem de caminho. */
    public void prepare() {
        if (navPoints.notEmpty()) return;
        for (SpawnPoint spawn : spawns) {
            NavPoint point = new NavPoint();
            point.position.set(spawn.position);
            navPoints.add(point);
        }
    }

    /** Spawns do time (mais os de qualquer time); sem nenhum, todos. */
    public Array<SpawnPoint> spawnPoints(int team) {
        Array<SpawnPoint> out = new Array<>();
        for (SpawnPoint spawn : spawns) if (spawn.team == 0 || spawn.team == team) out.add(spawn);
        return out.isEmpty() ? spawns : out;
    }
}
