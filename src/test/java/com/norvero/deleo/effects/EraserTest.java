/*
 * Drives the eraser step on a 200 × 100 foreground. stroke() feeds a point and a segment, draws
 * them on one frame and commits them. The tests check the stamps recorded for every brush, the
 * five-stroke undo limit, undo and redo through updateMode, restore, and reset. The listener's
 * calls are logged in heard, which shows it is told only when a list turns empty or filled.
 */
package com.norvero.deleo.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.norvero.deleo.ProgramTest;
import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.effects.EraserEffect.BrushMode;
import com.norvero.deleo.effects.EraserEffect.BrushType;
import com.norvero.deleo.effects.EraserEffect.ListName;
import com.norvero.deleo.effects.EraserEffect.Sample;
import com.norvero.deleo.effects.EraserEffect.UpdateMode;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EraserTest extends ProgramTest {

  private EraserEffect eraser;
  /**
   * Each entry is the list name plus whether that list is now empty.
   */
  private final List<String> heard = new ArrayList<>();

  @Before
  public void eraserStep() throws Exception {
    renderer.setLayerImage(ImageLayerName.FOREGROUND, image(200, 100));
    StepControl.instance.currentStep = StepControl.Step.ERASER;
    eraser = renderer.eraserEffect;
    eraser.listener = (list, isEmpty) -> heard.add(list + (isEmpty ? " empty" : " filled"));
    frame();
  }

  /** One stroke of a point and a segment, drawn on the next frame and committed. */
  private List<EraserEffect.Stamp> stroke() {
    eraser.strokeOpen = true;
    eraser.pendingSamples.add(new Sample(new PointF(20, 30)));
    eraser.pendingSamples.add(new Sample(new PointF(20, 30), new PointF(60, 10), 26.6f, 44.7f));
    eraser.updateMode = UpdateMode.NEW;
    frame();
    eraser.commitStroke();
    idle();
    // The newest undo entry; if nothing was recorded, this is still the previous stroke.
    return eraser.undoStack.getLast();
  }

  @Test
  public void samplesAreDrawnAndRecordedWithEachBrush() {
    renderer.canvas.transform.scale = 2;
    eraser.scale = 2;
    eraser.brushSettings.setSize(1);
    for (BrushType type : BrushType.values()) {
      for (BrushMode mode : BrushMode.values()) {
        eraser.setBrushType(type);
        eraser.setBrushMode(mode);
        List<EraserEffect.Stamp> stamps = stroke();
        assertTrue(eraser.pendingSamples.isEmpty());
        // The point, then the segment capped by a point at each end.
        assertEquals(4, stamps.size());
        assertEquals(EraserEffect.LineType.POINT, stamps.get(0).lineType);
        assertEquals(EraserEffect.LineType.LINE, stamps.get(1).lineType);
        // The fourth stamp caps the segment's end, at x 60.
        assertEquals(60, stamps.get(3).position.x, 0);
        for (EraserEffect.Stamp stamp : stamps) {
          assertEquals(type, stamp.brushType);
          assertEquals(mode, stamp.brushMode);
          assertEquals(EraserEffect.BrushSettings.defaultSize / 4f, stamp.size, 0.001f);
        }
      }
    }
    assertEquals(EraserEffect.BrushSettings.defaultSize / 4f, eraser.brushSize, 0.001f);

    eraser.brushSettings.setSize(0);
    eraser.brushSettings.setOpacity(0);
    // setSize and setOpacity clamp at 1 and 0.01, so zero never reaches the brush.
    assertEquals(1, eraser.brushSettings.size, 0);
    assertEquals(0.01f, eraser.brushSettings.opacity, 0);
  }

  @Test
  public void historyKeepsTheLastFiveStrokes() {
    List<EraserEffect.Stamp> first = stroke();
    assertEquals(List.of("UNDO filled"), heard);
    // A commit with nothing pending adds no entry.
    eraser.commitStroke();
    assertEquals(1, eraser.undoStack.size());

    for (int i = 0; i < 5; i++) {
      stroke();
    }
    // Six strokes leave five: the oldest is dropped, so the first stroke is gone.
    assertEquals(5, eraser.undoStack.size());
    assertNotSame(first, eraser.undoStack.getFirst());
    // No new call is made: the listener fires only when the undo list changes between empty and
    // filled.
    assertEquals(List.of("UNDO filled"), heard);

    // A stroke drawn while previewing is shown but not recorded.
    List<EraserEffect.Stamp> last = eraser.undoStack.getLast();
    renderer.previewing = true;
    // The stroke is drawn, but the undo stack's last entry is unchanged.
    assertSame(last, stroke());
  }

  @Test
  public void undoAndRedoMoveStrokesBetweenTheLists() {
    List<EraserEffect.Stamp> first = stroke();
    stroke();
    heard.clear();

    eraser.updateMode = UpdateMode.UNDO;
    frame();
    // Each undo moves the newest stroke to redo; the first undo fills redo, and the second leaves
    // undo empty.
    assertEquals(List.of("REDO filled"), heard);
    eraser.updateMode = UpdateMode.UNDO;
    frame();
    assertEquals(List.of("REDO filled", "UNDO empty"), heard);
    assertTrue(eraser.isUndoEmpty());
    assertFalse(eraser.isRedoEmpty());
    // The stroke undone last sits at the end of redo, ready to come back first.
    assertSame(first, eraser.redoStack.getLast());

    heard.clear();
    eraser.updateMode = UpdateMode.REDO;
    frame();
    eraser.updateMode = UpdateMode.REDO;
    frame();
    // Redo reverses this: undo turns filled on the first step, and redo empty on the second.
    assertEquals(List.of("UNDO filled", "REDO empty"), heard);
    assertEquals(2, eraser.undoStack.size());
    assertTrue(eraser.isRedoEmpty());

    // A new stroke after an undo drops the undone one.
    eraser.updateMode = UpdateMode.UNDO;
    frame();
    heard.clear();
    stroke();
    // Only REDO empty is heard, because the one stroke left kept the undo list filled.
    assertEquals(List.of("REDO empty"), heard);
    assertTrue(eraser.isRedoEmpty());
  }

  @Test
  public void restoreRedrawsAndResetClearsEverything() {
    eraser.setBrushType(BrushType.SOFT);
    eraser.setBrushMode(BrushMode.DRAW);
    eraser.brushSettings.setOpacity(0.4f);
    stroke();
    eraser.updateMode = UpdateMode.RESTORE;
    eraser.forceRedraw = true;
    frame();
    // The frame consumes RESTORE and forceRedraw, returns to NONE and leaves the history as it
    // was.
    assertFalse(eraser.forceRedraw);
    assertEquals(UpdateMode.NONE, eraser.updateMode);
    assertEquals(1, eraser.undoStack.size());

    eraser.reset();
    // Reset puts back the defaults: ERASE, CIRCLE, full opacity, 0.3 of the default size and empty
    // lists, and it sets needsClear.
    assertEquals(BrushMode.ERASE, eraser.brushMode);
    assertEquals(BrushType.CIRCLE, eraser.currentBrush.type);
    assertEquals(1f, eraser.brushSettings.opacity, 0);
    assertEquals(EraserEffect.BrushSettings.defaultSize * 0.3f, eraser.brushSettings.size, 0.001f);
    assertTrue(eraser.isUndoEmpty() && eraser.isRedoEmpty());
    assertTrue(eraser.needsClear);
  }
}
