/*
 * Turns an outline into triangles. The vertices are flattened into an interleaved x, y array, and
 * earcut4j returns vertex indices in triples. Each triple becomes a Triangles holding the
 * outline's own Vertex2 objects.
 */
package com.norvero.deleo.triangulation;

import earcut4j.Earcut;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a simple polygon into triangles, by earcut4j's ear clipping.
 */
public class Triangulator {

  /**
   * @throws IllegalArgumentException when the outline gives no triangle to fill.
   */
  public static ArrayList<Triangles> triangulate(PathList path) {
    List<Vertex2> vertices = path.vertices;
    double[] coordinates = new double[vertices.size() * 2];
    for (int i = 0; i < vertices.size(); i++) {
      coordinates[2 * i] = vertices.get(i).x;
      coordinates[2 * i + 1] = vertices.get(i).y;
    }

    // No hole indices and two numbers per vertex, so the whole array is read as one ring.
    List<Integer> indices = Earcut.earcut(coordinates, null, 2);
    // An outline with no area yields no indices, and it fails here instead of giving an empty
    // list.
    if (indices.isEmpty()) {
      throw new IllegalArgumentException("The outline encloses no area");
    }

    ArrayList<Triangles> triangles = new ArrayList<>();
    for (int i = 0; i < indices.size(); i += 3) {
      triangles.add(new Triangles(
        vertices.get(indices.get(i)),
        vertices.get(indices.get(i + 1)),
        vertices.get(indices.get(i + 2))));
    }
    return triangles;
  }
}
