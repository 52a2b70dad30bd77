/*
 * Clears the bound stroke target to fully transparent black, so the next stroke starts from
 * nothing.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.RenderTarget;

/**
 * Runs inside strokeTarget.render: clears it once the blended strokes are on the mask.
 */
class ClearStrokeCallback implements RenderTarget.Renderable {

  @Override
  public void onDraw() {
    GLES20.glClearColor(0, 0, 0, 0);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
  }
}
