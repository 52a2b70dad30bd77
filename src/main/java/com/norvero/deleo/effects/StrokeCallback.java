/*
 * Holds one stroke's stamps together with the eraser that replays them, for a single pass into the
 * stroke target.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.RenderTarget;

import java.util.List;

/**
 * Runs inside strokeTarget.render: clears it, then replays one stroke into it, so the stroke can
 * be blended onto the mask in one pass.
 */
class StrokeCallback implements RenderTarget.Renderable {

  final EraserEffect effect;
  final List<EraserEffect.Stamp> stamps;

  StrokeCallback(EraserEffect eraser, List<EraserEffect.Stamp> stroke) {
    effect = eraser;
    stamps = stroke;
  }

  @Override
  public void onDraw() {
    // Clearing to transparent first keeps earlier strokes out of this pass.
    GLES20.glClearColor(0, 0, 0, 0);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    effect.replayStroke(stamps);
  }
}
