/*
 * Replays the stroke at the front of the eraser's undoStack into whatever target is bound when
 * render runs it.
 */
package com.norvero.deleo.effects;

import com.norvero.deleo.RenderTarget;

/**
 * Runs inside renderTarget.render at the five-stroke cap: draws the oldest stroke over the base
 * already there, so the base keeps what falls out of the history.
 */
class OldestStrokeCallback implements RenderTarget.Renderable {

  final EraserEffect effect;

  OldestStrokeCallback(EraserEffect eraser) {
    effect = eraser;
  }

  @Override
  public void onDraw() {
    effect.replayStroke(effect.undoStack.getFirst());
  }
}
