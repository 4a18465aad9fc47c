/*
 * Applies inverse kinematics to one bone or to a parent and child pair, writing rotationIK values
 * blended with each bone's own rotation by mix. The one-bone form aims the bone at the target. The
 * two-bone form measures the chain and the target in the parent's parent space. It uses the law of
 * cosines when the parent's scale is uniform and an ellipse and circle intersection otherwise,
 * then corrects for the child's offset and negative scales. The real bones' world transforms are
 * read but not updated, so the new angles take effect only when updateWorldTransform runs.
 */
package ik;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public class IK2 {

  /**
   * Reused by every two-bone call; worldToLocal overwrites it in place.
   */
  private final static Vector2 temp = new Vector2();

  /*
   * Rotates a single bone to point at the target, blended with its own rotation
   * by mix.
   */
  public static void apply (
    float targetX,
    float targetY,
    Bone bone,
    int bendDir,
    float mix
  ) {
    float parentRotation = (bone.parent == null) ? 0 : bone.parent.getWorldRotation();
    float rotation = bone.rotation;
    // Example: a bone at (0, 0), a target at (0, 10) and a parent world rotation of 30 give 90 -
    // 30 = 60 degrees.
    float rotationIK = (float)Math.atan2(targetY - bone.world.y, targetX - bone.world.x) * MathUtils.radiansToDegrees
      - parentRotation;

    // mix 0 keeps rotation and mix 1 takes the aimed angle; with rotation 0 and mix 0.5, the 60
    // above becomes 30.
    bone.rotationIK = rotation + (rotationIK - rotation) * mix;
  }

  /*
   * Rotates a parent and child bone so the chain reaches toward the target,
   * bending in bendDir and blended with their own rotations by mix.
   */
  public static void apply (
    float targetX,
    float targetY,
    Bone parent,
    Bone child,
    int bendDir,
    float mix
  ) {
    // Only local copies of the parent's scales are made positive; the parent bone itself keeps its
    // values.
    float scaleX = parent.scaleX, scaleY = parent.scaleY;
    boolean parentNegX = scaleX < 0;
    boolean parentNegY = scaleY < 0;
    if (parentNegX) scaleX = -scaleX;
    if (parentNegY) scaleY = -scaleY;

    Bone child_ik = new Bone(child);
    child_ik.parent = parent;
    boolean childNegX = child.scaleX < 0;
    boolean childNegY = child.scaleY < 0;
    if (childNegX || childNegY) {
      child_ik.scaleX = Math.abs(child.scaleX);
      child_ik.scaleY = Math.abs(child.scaleY);
      child_ik.updateWorldTransform();
    }

    // len2 is positive because the copy's scaleX was made absolute.
    float len2 = child.length * child_ik.scaleX;

    Bone parentParent = parent.parent;
    float len1, tx, ty;
    if (parentParent == null) {
      len1 = parent.local.dst(child_ik.world);
      tx = targetX - parent.local.x;
      ty = targetY - parent.local.y;
    }
    else {
      Vector2 temp = IK2.temp;
      // len1 is read before the next line overwrites temp with the target.
      len1 = parent.local.dst(parentParent.worldToLocal(temp.set(child_ik.world)));
      Vector2 targetLocal = parentParent.worldToLocal(temp.set(targetX, targetY)).sub(parent.local);
      tx = targetLocal.x;
      ty = targetLocal.y;
    }

    // With a zero-length bone there is nothing to bend: the parent just aims at the target, and
    // the child is folded back (180) when the target is nearer than len1, else left straight (0).
    if (len1 == 0 || len2 == 0) {
      apply(targetX, targetY, parent, bendDir, mix);
      child.rotationIK = parent.world.dst(targetX, targetY) < len1 ? 180 : 0;
      return;
    }

    float angle1, angle2;
    if (isEqual(parent.scaleX, parent.scaleY)) {
      len2 *= Math.abs(parent.scaleX);
      // The law of cosines gives the child angle, and clamping to [-1, 1] fully straightens or
      // folds the chain for out-of-reach targets. With len1 3, len2 4 and target (5, 0): cos2 = 0
      // and angle2 = 90 times bendDir; for bendDir 1, angle1 = atan2(-20, 15), about -53.13
      // degrees.
      float cos2 = MathUtils.clamp((tx * tx + ty * ty - len1 * len1 - len2 * len2) / (2 * len1 * len2), -1, 1);
      angle2 = (float)Math.acos(cos2) * bendDir * MathUtils.radiansToDegrees;
      float adjacent = len1 + len2 * cos2, opposite = len2 * MathUtils.sinDeg(angle2);
      // This single atan2 equals the target angle minus the angle of (adjacent, opposite), which
      // is the child's end seen from the parent.
      angle1 = ((float)Math.atan2(ty * adjacent - tx * opposite, tx * adjacent + ty * opposite)) * MathUtils.radiansToDegrees;
    }
    else {
      float a = scaleX * len2;
      float b = scaleY * len2;
      float x = 0;
      float sqrA = a * a;
      float sqrB = b * b;
      float sqrH = len1 * len1;
      float sqrD = tx * tx + ty * ty;
      // This is the same ellipse and target-circle quadratic as in IK.solveIK, with its roots
      // found inline in the sign-of-b form.
      float c0 = sqrB * sqrH + sqrA * sqrD - sqrA * sqrB;
      float c1 = -2 * sqrB * len1;
      float c2 = sqrB - sqrA;
      boolean solution = false;
      if (!isEqual(c0, 0) || !isEqual(c1, 0) || !isEqual(c2, 0)) {
        int roots = 0;
        float r0 = 0, r1 = 0;
        float b2_4ac = c1 * c1 - 4 * c2 * c0;
        if (b2_4ac >= 0) {
          float b2f = (float)Math.sqrt(b2_4ac);
          if (c1 < 0) b2f = -b2f;
          float q = -(c1 + b2f) / 2;
          r0 = q / c2;
          if (isEqual(q, 0))
            roots = 1;
          else {
            r1 = c0 / q;
            roots = 2;
          }
        }
        // Only roots with x² ≤ sqrD give a real y.
        if (roots > 0 && r0 * r0 <= sqrD) {
          solution = true;
          x = roots > 1 && r1 * r1 <= sqrD && (r0 < 0 && r1 >= r0 || r0 >= 0 && r1 < r0) ? r1 : r0;
        }
        else if (roots > 1 && r1 * r1 <= sqrD) {
          solution = true;
          x = r1;
        }
      }
      float ta = (float)Math.atan2(ty, tx);

      if (solution) {
        float y = (float)Math.sqrt(sqrD - x * x) * bendDir;
        angle1 = ta - (float)Math.atan2(y, x);
        angle2 = (float)Math.atan2(y / scaleY, (x - len1) / scaleX);
      }
      else {
        // No exact solution: use the closest or farthest reachable point.
        float minAngle = 0, minDist = Float.MAX_VALUE, minX = 0, minY = 0;
        float maxAngle = 0, maxDist = 0, maxX = 0, maxY = 0;

        float tryX = len1 + a;
        float dist = tryX * tryX;
        if (dist > maxDist) {
          maxAngle = 0;
          maxDist = dist;
          maxX = tryX;
        }

        tryX = len1 - a;
        dist = tryX * tryX;
        if (dist < minDist) {
          minAngle = MathUtils.PI;
          minDist = dist;
          minX = tryX;
        }

        // This is a stationary point of the squared distance along the ellipse; a cosine outside
        // [-1, 1] yields NaN, which the comparisons below reject.
        float angle = (float)Math.acos(-a * len1 / (sqrA - sqrB));
        tryX = a * MathUtils.cos(angle) + len1;
        float tryY = b * MathUtils.sin(angle);
        dist = tryX * tryX + tryY * tryY;
        if (dist < minDist) {
          minAngle = angle;
          minDist = dist;
          minX = tryX;
          minY = tryY;
        }
        if (dist > maxDist) {
          maxAngle = angle;
          maxDist = dist;
          maxX = tryX;
          maxY = tryY;
        }

        // Nearer targets take the closest pose and farther ones the farthest, split at the
        // midpoint of the squared extremes.
        if (sqrD <= (minDist + maxDist) / 2) {
          angle1 = ta - (float)Math.atan2(minY * bendDir, minX);
          angle2 = minAngle * bendDir;
        }
        else {
          angle1 = ta - (float)Math.atan2(maxY * bendDir, maxX);
          angle2 = maxAngle * bendDir;
        }
      }
      angle1 *= MathUtils.radiansToDegrees;
      angle2 *= MathUtils.radiansToDegrees;
    }

    // Adjust result to account for how the child bone is parented on the
    // end of the parent bone.
    float offset = (float)Math.atan2(child.local.y, child.local.x) * MathUtils.radiansToDegrees;
    // The solvers place the child joint on the parent's x axis; offset, taken from child.local,
    // moves that direction from the parent angle to the child angle.
    angle1 -= offset;
    angle2 += offset;

    // Maps the result back onto negatively scaled bones, as IK.apply does.
    if (parentNegX) {
      angle1 += 180;
      angle2 = -angle2;
    }
    if (parentNegY) angle2 = -angle2;
    if (childNegX) angle2 += 180;

    float rotation = parent.rotation;
    angle1 = rotation + (angle1 - rotation) * mix;
    rotation = child.rotation;
    angle2 = rotation + (angle2 - rotation) * mix;

    parent.rotationIK = angle1;
    child.rotationIK = angle2;
  }

  public static boolean isEqual (float a, float b) {
    // The tolerance of 0.001 is inclusive, unlike the strict epsilon test in IK.
    if (Math.abs(a - b) <= 0.001f) return true;
    return false;
  }
}
