/*
 * Wraps an offscreen texture with the framebuffer that draws into it, or the screen before resize
 * is called. resize builds both at a size and leaves the caller's framebuffer bound. render binds
 * this target, sets the viewport, runs a Renderable and restores the earlier binding, so calls to
 * render can nest.
 */
package com.norvero.deleo;

import android.opengl.GLES20;

import com.norvero.deleo.effects.RenderPass;

/**
 * A texture with its framebuffer. A new RenderTarget makes no GL call; until resize gives it a
 * framebuffer it draws to the default one, the screen, over width × height.
 */
public class RenderTarget {

  public interface Renderable {
    void onDraw();
  }

  public int width;
  public int height;
  public int textureId;
  private int framebuffer;

  /**
   * Makes, or remakes, the texture and framebuffer at w × h.
   */
  public void resize(int w, int h) {
    // A zero framebuffer means nothing was made yet, so the first resize deletes nothing.
    if (framebuffer != 0) {
      GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
      GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
    }
    width = w;
    height = h;

    // newTexture leaves the texture bound, so the next call allocates storage for this one.
    textureId = Utils.newTexture();
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
      GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

    // Saved so that building the framebuffer does not change where the caller is drawing.
    int previous = boundFramebuffer();
    int[] ids = new int[1];
    GLES20.glGenFramebuffers(1, ids, 0);
    framebuffer = ids[0];
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
      GLES20.GL_TEXTURE_2D, textureId, 0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous);
  }

  private static int boundFramebuffer() {
    int[] bound = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
    return bound[0];
  }

  /**
   * Draws into this target over its whole size, then binds again the framebuffer that was bound
   * before. The viewport is left at this target's size.
   */
  public void render(Renderable renderable) {
    int previous = boundFramebuffer();
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
    // The viewport is not restored; the next target's render sets its own.
    GLES20.glViewport(0, 0, width, height);
    renderable.onDraw();
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous);
  }

  public void draw(RenderPass pass) {
    render(pass);
  }
}
