/*
 * Keeps 16 floats in column-major order and builds or changes them through android.opengl.Matrix.
 * It serves projections, model transforms and mapping points.
 */
package com.norvero.deleo.data;

import android.opengl.Matrix;

/**
 * A 4×4 matrix held column-major, as glUniformMatrix4fv takes it. translate, rotate and scale
 * multiply on the right, so the last one called acts first on a point.
 */
public class Matrix4 {

  public final float[] values = new float[16];

  public static Matrix4 identity() {
    // A new Matrix4 is all zeros, so factories that modify a matrix instead of overwriting it
    // start from identity.
    Matrix4 m = new Matrix4();
    m.setIdentity();
    return m;
  }

  public static Matrix4 translation(float x, float y, float z) {
    Matrix4 m = identity();
    m.translate(x, y, z);
    return m;
  }

  public static Matrix4 rotation(float degrees, float x, float y, float z) {
    Matrix4 m = new Matrix4();
    // setRotateM fills every entry, so no identity is needed first.
    Matrix.setRotateM(m.values, 0, degrees, x, y, z);
    return m;
  }

  public static Matrix4 ortho(float left, float right, float bottom, float top, float near, float far) {
    Matrix4 m = new Matrix4();
    Matrix.orthoM(m.values, 0, left, right, bottom, top, near, far);
    return m;
  }

  public void setIdentity() {
    Matrix.setIdentityM(values, 0);
  }

  public void translate(float x, float y, float z) {
    Matrix.translateM(values, 0, x, y, z);
  }

  public void rotate(float degrees, float x, float y, float z) {
    Matrix.rotateM(values, 0, degrees, x, y, z);
  }

  public void scale(float x, float y, float z) {
    Matrix.scaleM(values, 0, x, y, z);
  }

  /**
   * Maps the point in place, with w = 1.
   */
  public void transform(Geometry.Vec3 point) {
    float[] result = new float[4];
    // w = 1 makes translation apply; the result's w is dropped with no divide, which is exact for
    // affine matrices such as translate, rotate and scale.
    Matrix.multiplyMV(result, 0, values, 0, new float[] {point.x, point.y, point.z, 1}, 0);
    point.set(result[0], result[1], result[2]);
  }
}
