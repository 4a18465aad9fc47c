/*
 * Solves two-bone inverse kinematics, setting rotationIK on a parent and a child so the child's
 * end reaches a world target or comes as close as it can. apply copies both bones and folds
 * negative scales into positive ones, adding 180 degree turns where scaleX is negative. It then
 * measures the child joint and the target in the parent's parent space. solveIK works in a frame
 * with the parent at the origin, where the child's end traces an ellipse, and intersects that
 * ellipse with the circle at the target's distance using the quadratic and linear root finders.
 * The resulting angles are corrected for the child's offset and the folded signs and written to
 * the original bones, which still need updateWorldTransform.
 */
package ik;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public class IK {

  public static void apply (Vector2 targetWorld, Bone parent_skel, Bone child_skel, float bendDir) {
    // Convert parent and child to local ik space

    Bone parent_ik = null;
    boolean parentHasNegScaleX = false, parentHasNegScaleY = false;
    if (parent_skel != null) {
      // Working on copies keeps the caller's scales and rotationIK untouched until the final
      // angles are written.
      parent_ik = new Bone(parent_skel);
      parentHasNegScaleX = parent_skel.scaleX < 0;
      parentHasNegScaleY = parent_skel.scaleY < 0;
      if (parentHasNegScaleX || parentHasNegScaleY) {
        if (parentHasNegScaleX) {
          parent_ik.scaleX = -parent_skel.scaleX;
          // The solver needs positive scales; this 180 degree turn and the sign fixes at the end
          // map its result back onto the real bones.
          parent_ik.rotationIK = (parent_ik.rotationIK + 180);
        }
        if (parent_skel.scaleY < 0) parent_ik.scaleY = -parent_skel.scaleY;
        parent_ik.updateWorldTransform();
      }
    }

    Bone child_ik = new Bone(child_skel);
    // Hanging the copy on parent_ik makes any recomputed world position follow the unfolded
    // parent.
    child_ik.parent = parent_ik;
    boolean childHasNegScaleX = child_skel.scaleX < 0;
    boolean childHasNegScaleY = child_skel.scaleY < 0;
    if (childHasNegScaleX || childHasNegScaleY) {
      if (childHasNegScaleX) {
        child_ik.scaleX = -child_skel.scaleX;
        child_ik.rotationIK = (child_ik.rotationIK + 180);
      }
      if (childHasNegScaleY) child_ik.scaleY = -child_skel.scaleY;
      child_ik.updateWorldTransform();
    }

    float length1;
    // length1 is the distance from the parent's origin to the child joint, both in the parent's
    // parent space, which is world space for a root parent.
    if (parent_ik.parent == null)
      length1 = parent_ik.local.dst(new Vector2(child_ik.world));
    else
      length1 = parent_ik.local.dst(parent_ik.parent.worldToLocal(new Vector2(child_ik.world)));

    // Only scaleX applies because the bone's length runs along its local x axis.
    float length2 = child_ik.length * child_ik.scaleX;

    float scaleX = parent_ik.scaleX;
    float scaleY = parent_ik.scaleY;

    Vector2 targetIK;
    if (parent_ik.parent == null)
      targetIK = new Vector2(targetWorld).sub(parent_ik.local);
    else
      targetIK = parent_ik.parent.worldToLocal(new Vector2(targetWorld)).sub(parent_ik.local);

    SolveIK_Result result = solveIK(length1, length2, scaleX, scaleY, targetIK.x, targetIK.y, bendDir);

    Vector2 childIK = parent_ik.worldToLocal(new Vector2(child_ik.world));
    // The solver assumes the child joint lies on the parent's x axis; offset is the joint's real
    // direction, so angle1 gives it up and angle2 takes it back.
    float offset = (float)Math.atan2(childIK.y, childIK.x) * MathUtils.radiansToDegrees;

    parent_skel.rotationIK = (result.angle1 * MathUtils.radiansToDegrees - offset);
    child_skel.rotationIK = (result.angle2 * MathUtils.radiansToDegrees + offset);

    // Maps the solution back onto negatively scaled bones: a flipped parent axis mirrors the
    // child's angle, and a flipped child x axis restores its 180 degrees.
    if (parentHasNegScaleX) {
      parent_skel.rotationIK = (parent_skel.rotationIK + 180);
      child_skel.rotationIK = (child_skel.rotationIK * -1);
    }

    if (parentHasNegScaleY) {
      child_skel.rotationIK = (child_skel.rotationIK * -1);
    }

    if (childHasNegScaleX) {
      child_skel.rotationIK = (child_skel.rotationIK + 180);
    }

  }

  /*
   * Solves the parent angle (angle1) and child angle (angle2), in radians, so the
   * chain reaches the target. The child's reach is an ellipse scaled by scaleX and
   * scaleY. When the target cannot be reached, the nearest or farthest reachable
   * point is used instead.
   */
  private static SolveIK_Result solveIK (
    float length1,
    float length2,
    float scaleX,
    float scaleY,
    float targetX,
    float targetY,
    float bendDir
  ) {
    SolveIK_Result result = new SolveIK_Result();

    // The parent sits at the origin and the child joint at (length1, 0); sqrD is the squared
    // distance to the target.
    float sqrD = targetX * targetX + targetY * targetY;

    // The child's end lies on an ellipse centred on the joint, with semi-axes a and b; unequal
    // scales stretch it.
    float a = scaleX * length2;
    float b = scaleY * length2;
    float sqrA = a * a;
    float sqrB = b * b;
    float sqrH = length1 * length1;

    // Quadratic in x for the intersection of the child's ellipse with the target circle
    float c0 = sqrB * sqrH + sqrA * sqrD - sqrA * sqrB;
    // Substituting y² = sqrD - x² into the ellipse equation gives c2 x² + c1 x + c0 = 0. With
    // length1 2, length2 1, unit scales and sqrD 4: c0 = 7, c1 = -4 and c2 = 0, so the linear case
    // gives x = 1.75 and y = ±0.968, a point on both curves.
    float c1 = -2 * sqrB * length1;
    float c2 = sqrB - sqrA;

    boolean validSolution = false;
    float epsilon = 1e-05f;
    float x = 0;
    // When all three coefficients are near zero, every x solves the equation, so no root is taken
    // and the out-of-reach branch runs.
    if (!IsEqual_Eps(c0, 0, epsilon) || !IsEqual_Eps(c1, 0, epsilon) || !IsEqual_Eps(c2, 0, epsilon)) {
      FindRoots_Quadratic_Result roots = FindRoots_Quadratic(c0, c1, c2, epsilon);
      // A root is usable only when x² ≤ sqrD, so that y stays real.
      if (roots.count > 0 && roots.root0 * roots.root0 <= sqrD) {
        validSolution = true;
        x = roots.root0;
        if (roots.count > 1 && roots.root1 * roots.root1 <= sqrD
          && (x < 0 && roots.root1 >= x || x >= 0 && roots.root1 < x)) {
          x = roots.root1;
        }
      }
      else if (roots.count > 1 && roots.root1 * roots.root1 <= sqrD) {
        validSolution = true;
        x = roots.root1;
      }
    }

    if (validSolution) {
      // bendDir picks the upper or lower intersection, which sets the side the joint bends toward.
      float y = bendDir * (float)Math.sqrt(sqrD - x * x);
      float intersectAngle = (float)Math.atan2(y, x);
      float targetAngle = (float)Math.atan2(targetY, targetX);
      // Turning the parent by the target angle minus the intersection angle lays the intersection
      // point along the target's direction.
      result.angle1 = targetAngle - intersectAngle;
      // Dividing by the scales maps the ellipse point back onto a circle around the joint; the
      // shared length2 factor cancels inside atan2, leaving the child's own angle.
      result.angle2 = (float)Math.atan2(y / scaleY, (x - length1) / scaleX);
    }
    else {
      // Out of reach: find the closest and farthest points the chain can reach.
      float minDistAng = 0;
      float minDistSqr = Float.MAX_VALUE;
      float minDistX = 0;
      float minDistY = 0;
      float maxDistAng = 0;
      float maxDistSqr = 0;
      float maxDistX = 0;
      float maxDistY = 0;

      // Candidates are points on the ellipse by parameter: 0 gives (length1 + a, 0), PI gives
      // (length1 - a, 0) and HALF_PI gives (length1, b).
      float tryX = length1 + a;
      float tryY = 0;
      float distSqr = tryX * tryX + tryY * tryY;
      if (distSqr < minDistSqr) {
        minDistAng = 0;
        minDistSqr = distSqr;
        minDistX = tryX;
        minDistY = tryY;
      }
      if (distSqr > maxDistSqr) {
        maxDistAng = 0;
        maxDistSqr = distSqr;
        maxDistX = tryX;
        maxDistY = tryY;
      }

      float tryX1 = length1 - a;
      float tryY1 = 0;
      float distSqr1 = tryX1 * tryX1 + tryY1 * tryY1;
      if (distSqr1 < minDistSqr) {
        minDistAng = MathUtils.PI;
        minDistSqr = distSqr1;
        minDistX = tryX1;
        minDistY = tryY1;
      }
      if (distSqr1 > maxDistSqr) {
        maxDistAng = MathUtils.PI;
        maxDistSqr = distSqr1;
        maxDistX = tryX1;
        maxDistY = tryY1;
      }

      float tryX2 = length1;
      float tryY2 = b;
      float distSqr2 = tryX2 * tryX2 + tryY2 * tryY2;
      if (distSqr2 < minDistSqr) {
        minDistAng = MathUtils.HALF_PI;
        minDistSqr = distSqr2;
        minDistX = tryX2;
        minDistY = tryY2;
      }
      if (distSqr2 > maxDistSqr) {
        maxDistAng = MathUtils.HALF_PI;
        maxDistSqr = distSqr2;
        maxDistX = tryX2;
        maxDistY = tryY2;
      }

      if (a != b) {
        // Setting the derivative of (a cos t + length1)² + b² sin² t to zero gives this cos t.
        // Outside [-1, 1], acos returns NaN, every comparison with NaN is false, and the candidate
        // is dropped.
        float cosAng = -a * length1 / (sqrA - sqrB);
        float ang = (float)Math.acos(cosAng);
        float tryX3 = a * (float)Math.cos(ang) + length1;
        float tryY3 = b * (float)Math.sin(ang);
        float distSqr3 = tryX3 * tryX3 + tryY3 * tryY3;
        if (distSqr3 < minDistSqr) {
          minDistAng = ang;
          minDistSqr = distSqr3;
          minDistX = tryX3;
          minDistY = tryY3;
        }
        if (distSqr3 > maxDistSqr) {
          maxDistAng = ang;
          maxDistSqr = distSqr3;
          maxDistX = tryX3;
          maxDistY = tryY3;
        }
      }

      // Candidates were found on the upper half of the ellipse; bendDir mirrors them to the chosen
      // side.
      minDistAng *= bendDir;
      minDistY *= bendDir;
      maxDistAng *= bendDir;
      maxDistY *= bendDir;

      // Targets closer than the midpoint of the two squared extremes get the closest pose, others
      // the farthest, and angle1 turns that pose's end toward the target.
      if (sqrD <= 0.5 * (minDistSqr + maxDistSqr)) {
        float targetAng = (float)Math.atan2(targetY, targetX);
        float angOffset = (float)Math.atan2(minDistY, minDistX);
        result.angle1 = targetAng - angOffset;
        result.angle2 = minDistAng;
      }
      else {
        float targetAng = (float)Math.atan2(targetY, targetX);
        float angOffset = (float)Math.atan2(maxDistY, maxDistX);
        result.angle1 = targetAng - angOffset;
        result.angle2 = maxDistAng;
      }
    }

    return result;
  }

  /**
   * Both angles are in radians, angle2 measured relative to the parent.
   */
  static class SolveIK_Result {
    float angle1;
    float angle2;
  }

  private static boolean IsEqual_Eps (float lhs, float rhs, float epsilon) {
    // A difference exactly equal to epsilon counts as unequal.
    if (Math.abs(lhs - rhs) < epsilon) return true;
    return false;
  }

  private static FindRoots_Linear_Result FindRoots_Linear (
    float coef0,
    float coef1,
    float epsilon
  ) {
    // root0 has no meaning when count is 0, including when all coefficients are
    // zero and there are infinite roots.
    FindRoots_Linear_Result result = new FindRoots_Linear_Result();

    // With a near-zero slope, a near-zero coef0 is reported as count 1 with root0 = 0; otherwise
    // count is 0.
    if (IsEqual_Eps(coef1, 0.0f, epsilon)) {
      result.root0 = 0.0f;
      result.count = IsEqual_Eps(coef0, 0.0f, epsilon) ? 1 : 0;
    }
    else {
      result.root0 = -coef0 / coef1;
      result.count = 1;
    }
    return result;
  }

  private static FindRoots_Quadratic_Result FindRoots_Quadratic (
    float coef0,
    float coef1,
    float coef2,
    float epsilon
  ) {
    FindRoots_Quadratic_Result result = new FindRoots_Quadratic_Result();
    // if coef2 is zero, the problem degenerates into a linear problem
    if (IsEqual_Eps(coef2, 0.0f, epsilon)) {
      FindRoots_Linear_Result linearRoots = FindRoots_Linear(
        coef0,
        coef1,
        epsilon
      );
      result.count = linearRoots.count;
      result.root0 = linearRoots.root0;
      return result;
    }

    float a = coef2, b = coef1, c = coef0;
    float discriminant = b * b - 4.0f * a * c;
    if (discriminant < 0.0f) {
      result.count = 0;
      return result;
    }
    // Avoid loss of significance by adding terms of the same sign
    float signB = (b < 0.0f) ? -1.0f : 1.0f;
    // q takes the sign of b, so b and the square root add instead of cancelling; the roots are
    // then q / a and c / q.
    float q = -(b + signB * (float)Math.sqrt(discriminant)) / 2.0f;
    result.root0 = q / a;
    // q is near zero only when b and the discriminant both are, and stopping here avoids dividing
    // c by it.
    if (IsEqual_Eps(q, 0.0f, epsilon)) {
      result.count = 1;
      return result;
    }
    result.root1 = c / q;
    result.count = 2;
    return result;
  }

  static class FindRoots_Linear_Result {
    // Number of roots and the roots (if any).
    int count;
    float root0;

  };

  static class FindRoots_Quadratic_Result {
    // Number of roots and the roots (if any).
    int count;
    float root0, root1;

  };
}
