/*
 * Holds one triangle as three references into the outline's vertices, in the order the
 * triangulator's index triples give them.
 */
package com.norvero.deleo.triangulation;

/**
 * One triangle of a triangulated outline.
 */
public class Triangles {
  public final Vertex2 a;
  public final Vertex2 b;
  public final Vertex2 c;

  public Triangles(Vertex2 a, Vertex2 b, Vertex2 c) {
    this.a = a;
    this.b = b;
    this.c = c;
  }
}
