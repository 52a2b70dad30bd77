/*
 * A mutable pose for a drawn layer, with position and rotation as vectors and one scale factor.
 */
package com.norvero.deleo.data;

/**
 * A pose: position, rotation in degrees about each axis, and a uniform scale.
 */
public class Geometry {

  public static class Vec3 {
    public float x;
    public float y;
    public float z;

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
      set(x, y, z);
    }

    public void set(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
    }
  }

  /**
   * A new pose starts at the origin with no rotation and scale 1.
   */
  public Vec3 position = new Vec3();
  public Vec3 rotation = new Vec3();
  public float scale = 1;
}
