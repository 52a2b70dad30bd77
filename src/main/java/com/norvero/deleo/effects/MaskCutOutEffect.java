/*
 * Stores the chosen mask type with its minimum and maximum corners and hands them back for the
 * cut-out step. It starts as NONE with both corners at (0,0).
 */
package com.norvero.deleo.effects;

import android.graphics.PointF;
import android.util.Pair;

/**
 * A given mask's type and its bounds in image pixels; applyMask cuts by these bounds when the type
 * is not NONE.
 */
public class MaskCutOutEffect {

  public enum MaskType {
    NONE, SHAPE
  }

  private MaskType maskType = MaskType.NONE;
  private final PointF min = new PointF();
  private final PointF max = new PointF();

  public void setMask(MaskType type, float minX, float minY, float maxX, float maxY) {
    maskType = type;
    min.set(minX, minY);
    max.set(maxX, maxY);
  }

  public MaskType getMaskType() {
    return maskType;
  }

  /**
   * The mask's bounding corners: min, then max.
   */
  public Pair<PointF, PointF> getMaskBounds() {
    // The pair holds this object's own PointF instances, so a later setMask changes bounds that
    // were already handed out.
    return new Pair<>(min, max);
  }
}
