/*
 * Keeps a closed outline's vertices in order, holding the caller's list itself rather than a copy.
 */
package com.norvero.deleo.triangulation;

import java.util.List;

/**
 * A closed outline: its vertices in order.
 */
public class PathList {
  public final List<Vertex2> vertices;

  public PathList(List<Vertex2> vertices) {
    this.vertices = vertices;
  }
}
