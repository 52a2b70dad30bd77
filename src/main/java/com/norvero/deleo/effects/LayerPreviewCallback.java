/*
 * Carries everything one layer card's face needs: colour, texture, image size and quad. The face
 * can then be redrawn later as a Renderable inside the flip effect's target.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.RenderTarget;
import com.norvero.deleo.data.Color3;
import com.norvero.deleo.data.Matrix4;
import com.norvero.deleo.data.Mesh;

/**
 * Runs inside previewTarget.render: clears to the layer's colour, then, when the layer has an image,
 * draws it stretched over the whole size × size card face.
 */
class LayerPreviewCallback implements RenderTarget.Renderable {

  final LayerFlipEffect effect;
  final Color3 color;
  final int texture;
  final int width;
  final int height;
  final Mesh quad;

  LayerPreviewCallback(LayerFlipEffect layerFlip, Color3 color, int texture, int width, int height, Mesh quad) {
    effect = layerFlip;
    this.color = color;
    this.texture = texture;
    this.width = width;
    this.height = height;
    this.quad = quad;
  }

  @Override
  public void onDraw() {
    GLES20.glClearColor(color.r, color.g, color.b, 1);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    // -1 means the layer has no image, so only the colour shows.
    if (texture != -1) {
      // quad is width × height pixels; this factor fits it to the card face.
      Matrix4 fit = Matrix4.identity();
      // With size 512 and a 1024 × 768 image, the factors are 0.5 and about 0.667, so the card is
      // filled and the aspect ratio is not kept.
      fit.scale((float) effect.size / width, (float) effect.size / height, 1);
      // The effect's own RenderPass is reused, so its fields are overwritten on every card draw.
      RenderPass pass = effect.drawCall;
      pass.mesh = quad;
      pass.modelMatrix = fit;
      pass.projectionMatrix = effect.shadowProjection;
      pass.textureId = texture;
      pass.onDraw();
    }
  }
}
