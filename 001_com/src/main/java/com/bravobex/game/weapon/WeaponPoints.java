/*
 * Static helpers that read marker nodes from a weapon scene and write into the caller's out
 * object, accepting a null scene. They build a pivot-correction matrix and a translate-and-rotate
 * offset matrix, and return the laser and muzzle points in the model's own space, which WeaponView
 * then transforms by the weapon's scene transform.
 */
package com.bravobex.game.weapon;

import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.bravobex.game.data.Weapon;

import net.melraro.gltf.scene3d.scene.Scene;

public final class WeaponPoints {

    private WeaponPoints() {
    }

    /**
     * Gives R · local⁻¹ · R⁻¹, where R is the parent's global rotation: the inverse of the pivot's
     * local translation and rotation, expressed in the parent's rotated frame. Identity when the
     * node is absent.
     */
    public static Matrix4 pivotMatrix(Scene model, Matrix4 out) {
        out.idt();
        Node pivot = model == null ? null : model.modelInstance.getNode("G_Sub_Pivot", true);
        if (pivot == null) return out;

        Matrix4 parent = new Matrix4();
        if (pivot.hasParent()) parent.set(pivot.getParent().globalTransform.getRotation(new Quaternion(), true));
        Matrix4 local = new Matrix4().set(pivot.translation, pivot.rotation);
        return out.set(parent).mul(local.inv()).mul(parent.inv());
    }

    /**
     * Uses six values: x, y, z translation, then rotations about X, Y and Z in degrees. Null or
     * shorter arrays give identity.
     */
    public static Matrix4 offsetMatrix(float[] offset, Matrix4 out) {
        out.idt();
        if (offset == null || offset.length < 6) return out;
        return out.translate(offset[0], offset[1], offset[2])
                .rotate(Vector3.X, offset[3])
                .rotate(Vector3.Y, offset[4])
                .rotate(Vector3.Z, offset[5]);
    }

    public static boolean getLaserPoint(Scene model, Vector3 out) {
        Node point = model == null ? null : model.modelInstance.getNode("laser_point", true);
        if (point == null) return false;
        point.globalTransform.getTranslation(out);
        return true;
    }

    /**
     * Node translation (or the origin) plus the offset times 0.01, so {10, 0, -5} adds (0.1, 0,
     * -0.05). False only when there is neither a node nor an offset; an offset shorter than 3 is
     * ignored but still returns true.
     */
    public static boolean getMuzzlePoint(Scene model, Weapon weapon, Vector3 out) {
        Node point = model == null ? null : model.modelInstance.getNode("muzzle_point", true);
        float[] trim = weapon == null ? null : weapon.muzzleOffset;
        if (point == null && trim == null) return false;
        if (point != null) point.globalTransform.getTranslation(out);
        else out.setZero();
        if (trim != null && trim.length >= 3) out.add(trim[0] * 0.01f, trim[1] * 0.01f, trim[2] * 0.01f);
        return true;
    }
}
