/*
 * A mutable point in float coordinates; the triangulator widens them to doubles for earcut4j.
 */
package com.norvero.deleo.triangulation;

public class Vertex2 {
  public float x;
  public float y;

  public Vertex2(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
