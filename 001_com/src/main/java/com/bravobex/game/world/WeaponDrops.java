/*
 * Weapons lying on the map: each drop the server announces gets the weapon's model (or a box
 * the size of a gun) in the world, turned to its yaw, until it is removed; nearest finds the one
 * a player can pick up.
 */
package com.bravobex.game.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;
import com.bravobex.game.data.Weapon;
import com.bravobex.game.net.Network;

import net.melraro.gltf.scene3d.scene.Scene;

/** Armas no chao. */
public class WeaponDrops implements Disposable {
    public static class Pickup {
        public Network.WeaponDrop drop;
        public Weapon weapon;
        Scene scene;
    }

    private final World world;
    private final IntMap<Pickup> drops = new IntMap<>();
    private Model box;

    public WeaponDrops(World world) {
        this.world = world;
    }

    public void add(Network.WeaponDrop drop) {
        remove(drop.id);
        Pickup p = new Pickup();
        p.drop = drop;
        p.weapon = Weapon.byId(drop.weapon);
        String path = p.weapon == null ? null : p.weapon.modelPath;
        if (path != null && Gdx.files.internal(path).exists()) {
            p.scene = new Scene(world.getAsset(path).scene);
        } else {
            if (box == null) box = new ModelBuilder().createBox(0.15f, 0.12f, 0.8f,
                    new Material(ColorAttribute.createDiffuse(Color.DARK_GRAY)),
                    VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal);
            p.scene = new Scene(box);
        }
        p.scene.modelInstance.transform.setToTranslation(drop.x, drop.y + 0.06f, drop.z).rotate(Vector3.Y, drop.yaw);
        world.sceneManager.addScene(p.scene);
        drops.put(drop.id, p);
    }

    public void remove(int id) {
        Pickup p = drops.remove(id);
        if (p != null) world.sceneManager.removeScene(p.scene);
    }

    /** A arma mais perto dentro do alcance (so no plano; a altura conta ate 2), ou null. */
    public Pickup nearest(Vector3 at, float range) {
        Pickup best = null;
        float bestDist = range * range;
        for (Pickup p : drops.values()) {
            float dx = p.drop.x - at.x, dz = p.drop.z - at.z;
            float d = dx * dx + dz * dz;
            if (d <= bestDist && Math.abs(p.drop.y - at.y) < 2f) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    @Override
    public void dispose() {
        for (Pickup p : drops.values()) world.sceneManager.removeScene(p.scene);
        drops.clear();
        if (box != null) box.dispose();
    }
}
