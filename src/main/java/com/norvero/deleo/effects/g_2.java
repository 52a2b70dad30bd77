package com.norvero.deleo.effects;

import com.norvero.deleo.RenderTarget;
import com.norvero.deleo.Renderer;

/**
 * Runs inside renderTarget.render at the five-stroke cap: draws the oldest stroke over the base
 * already there, so the base keeps what falls out of the history.
 */
class g_2 implements RenderTarget.Renderable {

  final EraserEffect effect;

  /** flushStroke hands in the Renderer too; the oldest stroke needs only the eraser. */
  g_2(EraserEffect eraser, Renderer r) {
    effect = eraser;
  }

  @Override
  public void onDraw() {
    effect.replayStroke(effect.undoStack.getFirst());
  }
}
