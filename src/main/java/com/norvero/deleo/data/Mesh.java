/*
 * Copies 2D positions, optional texture coordinates and optional 16-bit indices into direct,
 * native-order buffers that GL reads at draw time. bind points a program's position and texCoord
 * attributes at them. draw then issues indexed triangles or a fan, so bind must come first, with
 * the same program in use.
 */
package com.norvero.deleo.data;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * 2D vertex positions with texture coordinates. With indices the mesh is drawn as triangles;
 * without, as a fan around its first vertex (a quad's corners in order, or a disc).
 */
public class Mesh {

  private final FloatBuffer positions;
  private final FloatBuffer texCoords;
  private final ShortBuffer indices;
  private final int vertexCount;

  public Mesh(float[] positions, float[] texCoords, short[] indices) {
    this.positions = floats(positions);
    this.texCoords = texCoords == null ? null : floats(texCoords);
    // put advances the buffer position, so it is reset to 0 before GL reads from it.
    this.indices = indices == null ? null : allocate(indices.length * 2).asShortBuffer().put(indices);
    if (this.indices != null) {
      this.indices.position(0);
    }
    // Two floats per vertex, so 8 floats give 4 vertices.
    vertexCount = positions.length / 2;
  }

  public Mesh(float[] positions, float[] texCoords) {
    this(positions, texCoords, null);
  }

  /**
   * A disc centred on the origin, as a fan: the centre, then segments + 1 points on the rim.
   */
  public static Mesh circle(int segments, float radius) {
    // The centre stays at (0,0) from the zero-filled array; 4 segments give 6 vertices, or 12
    // floats.
    float[] vertices = new float[(segments + 2) * 2];
    // i runs up to segments inclusive, so the last rim point repeats the first and closes the fan.
    for (int i = 0; i <= segments; i++) {
      double angle = 2 * Math.PI * i / segments;
      vertices[2 * i + 2] = (float) Math.cos(angle) * radius;
      vertices[2 * i + 3] = (float) Math.sin(angle) * radius;
    }
    return new Mesh(vertices, null);
  }

  private static ByteBuffer allocate(int bytes) {
    // GLES20 reads client arrays only from direct buffers, and native byte order makes the floats
    // read correctly on the device.
    return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
  }

  private static FloatBuffer floats(float[] data) {
    FloatBuffer buffer = allocate(data.length * 4).asFloatBuffer().put(data);
    buffer.position(0);
    return buffer;
  }

  /**
   * Points the program's position and texCoord attributes at this mesh's data.
   */
  public void bind(int program) {
    attribute(program, "position", positions);
    // Without coordinates, the texCoord attribute is left as it was.
    if (texCoords != null) {
      attribute(program, "texCoord", texCoords);
    }
  }

  private static void attribute(int program, String name, Buffer data) {
    int location = GLES20.glGetAttribLocation(program, name);
    // -1 means the program has no such attribute, such as a shader without texCoord, so it is
    // skipped.
    if (location >= 0) {
      GLES20.glEnableVertexAttribArray(location);
      GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, data);
    }
  }

  public void draw() {
    if (indices != null) {
      // capacity is the index count, for example 6 for a quad's two triangles.
      GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.capacity(), GLES20.GL_UNSIGNED_SHORT, indices);
    } else {
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount);
    }
  }
}
