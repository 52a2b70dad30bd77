/*
 * Holds shared screen figures and animation lengths, plus helpers the renderer and effects use.
 * These cover unit-quad data, rectangle corners, bitmap decoding, texture creation, polygon area,
 * linear remapping, point differences and building one mesh from a triangle list. The texture
 * helpers call GL, so they must run on the GL thread.
 */
package com.norvero.deleo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.norvero.deleo.data.Mesh;
import com.norvero.deleo.triangulation.Triangles;
import com.norvero.deleo.triangulation.Vertex2;

import java.util.List;

public class Utils {

  /**
   * Screen figures in pixels, set by MainActivity from the display before any effect exists.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static int screenSize;
  public static int padding;

  /**
   * Animation lengths in milliseconds.
   */
  public static int flipDuration = 500;
  public static int appearDuration = 1000;

  /**
   * A unit quad centred on the origin, its corners in order around it.
   */
  public static final float[] quadVertices = {
    -0.5f, -0.5f,
    0.5f, -0.5f,
    0.5f, 0.5f,
    -0.5f, 0.5f,
  };
  /**
   * Texture corners matched point for point to quadVertices, so (0,0) goes with the first corner.
   */
  public static final float[] quadTexCoords = {
    0, 0,
    1, 0,
    1, 1,
    0, 1,
  };
  /**
   * Two triangles that share the 0–2 diagonal cover the quad.
   */
  public static final short[] quadIndices = {0, 1, 2, 0, 2, 3};

  /**
   * The rectangle's corners, in quadVertices' order.
   */
  public static float[] rectVertices(RectF rect) {
    // For example, RectF(0, 0, 4, 3) gives (0,0), (4,0), (4,3), (0,3).
    return new float[] {
      rect.left, rect.top,
      rect.right, rect.top,
      rect.right, rect.bottom,
      rect.left, rect.bottom,
    };
  }

  public static Bitmap loadBitmap(Context context, String path) {
    // The context is not used; decodeFile reads the path directly.
    return BitmapFactory.decodeFile(path);
  }

  /**
   * Makes a GL texture, linearly filtered and clamped at its edges, and leaves it bound.
   */
  public static int newTexture() {
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    // Left bound so callers fill it with their next texImage call, as createTexture and
    // RenderTarget.resize do.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
    // Linear filtering without mipmaps, so the texture is complete with level 0 alone.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    return textures[0];
  }

  /**
   * Uploads the bitmap to a new GL texture and returns its id; recycle frees the bitmap after.
   */
  public static int createTexture(Bitmap bitmap, boolean recycle) {
    int texture = newTexture();
    // Uploads into the texture that newTexture left bound; GLUtils takes the size and format from
    // the bitmap.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    if (recycle) {
      // After recycle the bitmap's pixels are released, so the caller must not use it.
      bitmap.recycle();
    }
    return texture;
  }

  /**
   * The polygon's area by the shoelace formula, never negative.
   */
  public static float polygonArea(PointF[] points) {
    float sum = 0;
    for (int i = 0; i < points.length; i++) {
      PointF a = points[i];
      // The modulo wraps the last point back to the first, closing the polygon.
      PointF b = points[(i + 1) % points.length];
      sum += a.x * b.y - b.x * a.y;
    }
    // The square (0,0), (2,0), (2,2), (0,2) sums to 8 and gives 4; listed clockwise it sums to -8
    // and gives the same area. An empty array gives 0.
    return Math.abs(sum) / 2;
  }

  /**
   * Maps value linearly from [inMin, inMax] to [outMin, outMax].
   */
  public static float remap(float inMin, float inMax, float outMin, float outMax, float value) {
    // remap(0, 10, 0, 100, 2.5) is 25; values outside the input range extrapolate, and inMin must
    // differ from inMax.
    return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
  }

  /**
   * a less b.
   */
  public static PointF relativePoint(PointF a, PointF b) {
    return new PointF(a.x - b.x, a.y - b.y);
  }

  /**
   * One mesh that fills all the triangles.
   */
  public static Mesh meshFromTriangles(List<Triangles> triangles) {
    // Each triangle gets its own three vertices with none shared, so two triangles give 12 floats
    // and indices 0 to 5.
    float[] vertices = new float[triangles.size() * 6];
    short[] indices = new short[triangles.size() * 3];
    int i = 0;
    for (Triangles triangle : triangles) {
      for (Vertex2 v : new Vertex2[] {triangle.a, triangle.b, triangle.c}) {
        indices[i] = (short) i;
        vertices[2 * i] = v.x;
        vertices[2 * i + 1] = v.y;
        i++;
      }
    }
    // No texture coordinates, so binding sets only the position attribute.
    return new Mesh(vertices, null, indices);
  }
}
