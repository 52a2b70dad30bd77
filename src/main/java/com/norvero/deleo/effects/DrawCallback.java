/*
 * Renderable that clears the bound target to opaque green, then draws the effect's imageQuad with
 * the blend shader after setUniforms binds its textures and matrices.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.RenderTarget;

class DrawCallback implements RenderTarget.Renderable {

  final BlendLayerEffect effect;

  DrawCallback(BlendLayerEffect blendLayer) {
    effect = blendLayer;
  }

  @Override
  public void onDraw() {
    GLES20.glClearColor(0, 1, 0, 1);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    effect.setUniforms();
    effect.imageQuad.bind(effect.shader.getProgram());
    effect.imageQuad.draw();
  }
}
