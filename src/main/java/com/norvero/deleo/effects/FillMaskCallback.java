/*
 * Fills whatever target is bound with opaque white, wiping earlier mask contents.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.RenderTarget;

/**
 * Runs inside maskTarget.render: fills the mask white, so the cut-out keeps the whole image.
 */
class FillMaskCallback implements RenderTarget.Renderable {

  @Override
  public void onDraw() {
    // Alpha is 1 as well, so the whole area counts as kept.
    GLES20.glClearColor(1, 1, 1, 1);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
  }
}
