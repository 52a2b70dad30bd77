/*
 * An RGB colour with float components, as the GL clear colours take them.
 */
package com.norvero.deleo.data;

public class Color3 {
  public float r;
  public float g;
  public float b;

  public Color3(float r, float g, float b) {
    this.r = r;
    this.g = g;
    this.b = b;
  }
}
