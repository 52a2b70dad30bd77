/*
 * Drives the cut-out step on a 200 × 100 foreground by feeding outline samples straight into the
 * eraser. It then checks the bounds applyMask crops to and when finishCut fills the outline. It
 * also checks how a mask and maskScale change the size.
 */
package com.norvero.deleo.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.norvero.deleo.ProgramTest;
import com.norvero.deleo.RenderTarget;
import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.Geometry;
import com.norvero.deleo.effects.EraserEffect.BrushMode;
import com.norvero.deleo.effects.EraserEffect.Sample;
import com.norvero.deleo.effects.EraserEffect.UpdateMode;

import org.junit.Before;
import org.junit.Test;

public class CutOutTest extends ProgramTest {

  private EraserEffect eraser;
  /**
   * One target reused by every applyMask call in a test.
   */
  private final RenderTarget cut = new RenderTarget();

  /** The cut-out step on a 200×100 image. */
  @Before
  public void cutOutStep() throws Exception {
    renderer.setLayerImage(ImageLayerName.FOREGROUND, image(200, 100));
    StepControl.instance.currentStep = StepControl.Step.CUT_OUT;
    eraser = renderer.eraserEffect;
    frame();
  }

  /**
   * Each pair of consecutive points becomes one segment sample, so n points give n − 1 samples.
   */
  private void outline(float... points) {
    eraser.strokeOpen = true;
    for (int i = 0; i + 3 < points.length; i += 2) {
      eraser.pendingSamples.add(new Sample(new PointF(points[i], points[i + 1]),
          new PointF(points[i + 2], points[i + 3]), 0, 0));
    }
    // NEW makes the next frame draw the pending samples.
    eraser.updateMode = UpdateMode.NEW;
    frame();
  }

  private void assertCorner(float x, float y, Geometry.Vec3 corner) {
    assertEquals(x, corner.x, 0.001f);
    assertEquals(y, corner.y, 0.001f);
  }

  @Test
  public void outlineGrowsTheBoundsAndRecordsNoStamps() {
    eraser.setBrushMode(BrushMode.DRAW);
    outline(50, 40, 100, 60, 80, 90);
    // An outline forces ERASE and a brush size of 25 whatever was set; half of 25 pads the bounds
    // below.
    assertEquals(BrushMode.ERASE, eraser.brushMode);
    assertEquals(25, eraser.brushSize, 0);
    eraser.commitStroke();
    assertTrue(eraser.isUndoEmpty());

    // x 37.5 to 112.5; y 27.5 to 102.5, clamped to 99.
    eraser.applyMask(cut);
    // 112.5 − 37.5 = 75, and 99 − 27.5 = 71.5 truncates to 71.
    assertEquals(75, cut.width);
    assertEquals(71, cut.height);

    outline(5, 40, 30, 40);
    eraser.applyMask(cut);
    // The segment from (5, 40) pulls the left edge to 5 − 12.5, clamped to 0, so the width is
    // 112.5 truncated to 112.
    assertEquals(112, cut.width);
  }

  @Test
  public void finishCutFillsThreeOrMoreSamples() {
    outline(50, 40, 100, 60, 80, 90);
    eraser.finishCut = true;
    frame();
    // Two samples stay for the outline; finishCut is spent.
    assertCorner(0, 0, eraser.cutOutCorners[0]);

    // Appending this sample brings the outline to three samples, enough to fill.
    outline(80, 90, 50, 40);
    eraser.finishCut = true;
    frame();
    // Box from (37.5, 27.5): the starts (50, 40), (100, 60), (80, 90).
    assertCorner(12.5f, 12.5f, eraser.cutOutCorners[0]);
    assertCorner(62.5f, 32.5f, eraser.cutOutCorners[1]);
    assertCorner(12.5f, 12.5f, eraser.cutOutCorners[2]);
    assertCorner(42.5f, 62.5f, eraser.cutOutCorners[3]);

    // The filled outline was cleared, so two new samples are too few to fill.
    outline(150, 20, 160, 30, 170, 20);
    eraser.finishCut = true;
    frame();
    assertCorner(12.5f, 12.5f, eraser.cutOutCorners[0]);

    // A straight outline encloses nothing: the triangulator refuses it and the frame goes on.
    outline(10, 10, 20, 20, 30, 30, 10, 10);
    eraser.finishCut = true;
    frame();
  }

  @Test
  public void applyMaskCutsByTheOutlineOrTheGivenMask() {
    outline(50, 40, 100, 60, 80, 90);
    eraser.maskScale = 0.5f;
    eraser.applyMask(cut);
    // 75 × 0.5 = 37.5 and 71.5 × 0.5 = 35.75 truncate to 37 and 35.
    assertEquals(37, cut.width);
    assertEquals(35, cut.height);

    // A shape mask gives its own 150 px width and a height from y 20 to the last row, 99 − 20 =
    // 79; maskScale goes back to 1.
    renderer.maskCutOutEffect.setMask(MaskCutOutEffect.MaskType.SHAPE, -10, 20, 150, 300);
    eraser.applyMask(cut);
    assertEquals(150, cut.width);
    assertEquals(79, cut.height);
    assertEquals(1, eraser.maskScale, 0);

    eraser.maskScale = 0.5f;
    eraser.keepScale = true;
    // With keepScale the 0.5 stays: 150 × 0.5 = 75, and 79 × 0.5 = 39.5 truncates to 39.
    eraser.applyMask(cut);
    assertEquals(75, cut.width);
    assertEquals(39, cut.height);
  }

  @Test
  public void applyMaskKeepsTheWholeImageWhenNothingIsOutlined() {
    eraser.maskScale = 0.5f;
    eraser.applyMask(cut);
    // With no outline the whole image is kept and maskScale is not applied; the last corner is the
    // last pixel, (199, 99).
    assertEquals(200, cut.width);
    assertEquals(100, cut.height);
    assertCorner(199, 99, eraser.cutOutCorners[3]);
  }
}
