/*
 * Holds one bone of a 2D hierarchy: a local position, rotation and scale, and a world transform
 * built from them and from the parent's transform. updateWorldTransform fills the 2x2 matrix a, b,
 * c, d and the world position, and it reads both of these from the parent, so a parent must be
 * updated before its children. worldToLocal and localToWorld map points through that transform and
 * overwrite the vector they are given.
 */
package ik;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public class Bone {
  String name;
  Color color;
  Bone parent;
  float rotation, rotationIK, scaleX, scaleY;
  float length;
  final Vector2 world = new Vector2();
  final Vector2 local = new Vector2();
  /**
   * Columns (a, c) and (b, d) are the bone's world x and y axes; with rotationIK 90, scaleX 2,
   * scaleY 1 and no parent, a = 0, b = -1, c = 2 and d = 0.
   */
  float a, b, c, d;

  public Bone (String name, Color color, Bone parent, float x, float y, float rotation, float scaleX, float scaleY,
    float length) {
    this.name = name;
    this.color = color;
    this.parent = parent;
    local.x = x;
    local.y = y;
    this.rotation = rotation;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.length = length;
  }

  /**
   * Copies every field but keeps the same parent and color references, so the copy can be rescaled
   * and re-updated without changing the source bone's numbers.
   */
  public Bone (Bone bone) {
    name = bone.name;
    color = bone.color;
    parent = bone.parent;

    rotation = bone.rotation;
    rotationIK = bone.rotationIK;
    scaleX = bone.scaleX;
    scaleY = bone.scaleY;
    length = bone.length;

    local.x = bone.local.x;
    local.y = bone.local.y;
    world.x = bone.world.x;
    world.y = bone.world.y;

    a = bone.a;
    b = bone.b;
    c = bone.c;
    d = bone.d;
  }

  public void updateWorldTransform () {
    // The world transform is built from rotationIK, not rotation, so solver output only takes
    // effect when this method runs.
    float cos = (float)Math.cos(rotationIK * MathUtils.degreesToRadians);
    float sin = (float)Math.sin(rotationIK * MathUtils.degreesToRadians);
    float la = cos * scaleX;
    float lb = -sin * scaleY;
    float lc = sin * scaleX;
    float ld = cos * scaleY;
    if (parent == null) { // Root bone.
      a = la;
      b = lb;
      c = lc;
      d = ld;
      world.x = local.x;
      world.y = local.y;
      return;
    }
    float pa = parent.a, pb = parent.b, pc = parent.c, pd = parent.d;
    world.x = pa * local.x + pb * local.y + parent.world.x;
    world.y = pc * local.x + pd * local.y + parent.world.y;

    a = pa * la + pb * lc;
    b = pa * lb + pb * ld;
    c = pc * la + pd * lc;
    d = pc * lb + pd * ld;
  }

  public Vector2 worldToLocal (Vector2 world) {
    float x = world.x - this.world.x, y = world.y - this.world.y;
    // A zero determinant, as from a zero scale, makes invDet infinite.
    float invDet = 1 / (a * d - b * c);
    world.x = (x * d - y * b) * invDet;
    world.y = (y * a - x * c) * invDet;
    return world;
  }

  public Vector2 localToWorld (Vector2 local) {
    float x = local.x, y = local.y;
    local.x = x * a + y * b + world.x;
    local.y = x * c + y * d + world.y;
    return local;
  }

  public float getWorldRotation () {
    // Reads the angle of the world x axis, so scales and the parent's rotation are both included.
    return (float)Math.atan2(c, a) * MathUtils.radiansToDegrees;
  }

  @Override
  public String toString () {
    return name;
  }
}
