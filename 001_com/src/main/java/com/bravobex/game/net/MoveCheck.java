/*
 * Checks player movement against a level's collision mesh: wall tests a horizontal step at chest
 * height, nearGround probes downward for support, and Air tracks how long a player has gone
 * without support to flag hovering. forLevel builds one MoveCheck per level id on first use and
 * caches it; each Air calls nearGround on that instance during update.
 */
package com.bravobex.game.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ObjectMap;
import com.bravobex.game.geom.LevelGeometry;
import com.bravobex.game.geom.WalkMesh;
import com.bravobex.game.bot.CollisionMesh;
import com.bravobex.game.bot.MeshLoader;
import com.bravobex.game.data.MapData;

public final class MoveCheck
{
   public static final float CHEST = 1.1f;
   public static final float GROUND_RAY = 1.2f;
   public static final float AIR_TIME = 1;
   public static final float AIR_DROP = 1;
   public final CollisionMesh mesh;

   public MoveCheck (float[] soup)
   {
      mesh = new CollisionMesh(soup);
   }

   private static final ObjectMap<String, MoveCheck> cache = new ObjectMap<>();

   /**
    * Synchronized because the cache is shared; the first call for an id loads the terrain and
    * builds the mesh, later calls return that instance.
    */
   public static synchronized MoveCheck forLevel (MapData level)
   {
      if (level == null || level.collisionPath == null) return null;
      MoveCheck cached = cache.get(level.id);
      if (cached != null) return cached;
      float[] terrain = MeshLoader.load(Gdx.files.internal(level.collisionPath));
      MoveCheck check = new MoveCheck(walkSoup(terrain, LevelGeometry.fromMap(level)));
      cache.put(level.id, check);
      return check;
   }

   /**
    * Concatenates terrain, terrain combined with map geometry, then the caps and sides WalkMesh
    * builds from those two.
    */
   public static float[] walkSoup (float[] terrain, float[] map)
   {
      FloatArray soup = new FloatArray(terrain);
      soup.addAll(LevelGeometry.combine(terrain, map));
      WalkMesh.Parts v = WalkMesh.build(soup.toArray());
      soup.addAll(v.caps);
      soup.addAll(v.sides);
      return soup.toArray();
   }

   /** Returns true when the horizontal move is blocked at chest height. */
   public boolean wall (float x1, float y1, float z1, float x2, float y2, float z2)
   {
      float dx = x2 - x1, dz = z2 - z1;
      // Moves under 0.001 units horizontally are never reported blocked.
      if (dx * dx + dz * dz < 1e-6f) return false;
      return !mesh.sweep(x1, y1 + CHEST, z1, x2, y2 + CHEST, z2, true);
   }

   /**
    * Two radii times eight directions 45 degrees apart, plus the center ray, give 17 downward
    * probes.
    */
   private static final float[] RING = {0.18f, 0.39f};
   private static final float[] DIR_X = new float[8], DIR_Z = new float[8];

   static
   {
      for (int i = 0; i < 8; i++)
      {
         DIR_X[i] = (float)Math.cos(i * Math.PI / 4);
         DIR_Z[i] = (float)Math.sin(i * Math.PI / 4);
      }
   }

   public static final class Air
   {
      public float since = -1;
      public float startY;
      public float groundX, groundY, groundZ;
      public boolean hasGround;

      public void reset ()
      {
         since = -1;
         hasGround = false;
      }

      public boolean update (MoveCheck check, float time, float x, float y, float z)
      {
         return update(check, time, x, y, z, false);
      }

      /** Returns true when the player stayed airborne too long without dropping. */
      public boolean update (MoveCheck check, float time, float x, float y, float z, boolean blocked)
      {
         // A blocked move resets the timer instead of counting as air time.
         if (blocked)
         {
            since = -1;
            return false;
         }
         if (check.nearGround(x, y, z))
         {
            since = -1;
            groundX = x;
            groundY = y;
            groundZ = z;
            hasGround = true;
            return false;
         }
         // since is -1 while supported. Example: airborne from t=10 at y=5, a call at t=11.5 with
         // y=4.5 returns true, while y=3.9 has fallen more than AIR_DROP and returns false.
         if (since < 0)
         {
            since = time;
            startY = y;
            return false;
         }
         return time - since > AIR_TIME && y > startY - AIR_DROP;
      }
   }

   /** Casts rays downward from the center and two rings around the feet. */
   public boolean nearGround (float x, float y, float z)
   {
      // Rays start 0.3 above y with reach 1.5, so support up to 1.2 below y counts; a returned
      // distance under reach is a hit.
      float feet = y + 0.3f;
      float reach = 1.5f;
      if (mesh.raycast(x, feet, z, 0, -1, 0, reach) < reach) return true;
      for (float radius : RING)
         for (int i = 0; i < 8; i++)
            if (mesh.raycast(x + radius * DIR_X[i], feet, z + radius * DIR_Z[i], 0, -1, 0, reach) < reach)
               return true;
      return false;
   }
}
