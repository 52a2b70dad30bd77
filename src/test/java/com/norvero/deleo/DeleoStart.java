/*
 * Runs the started program for three frames and waits for the time sync. It then prints the screen
 * size, the current step, the layer cards' size, margin and state, and the sync's outcome,
 * asserting nothing.
 */
package com.norvero.deleo;

import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.effects.LayerFlipEffect;

import org.junit.Test;

import java.lang.reflect.Field;

/**
 * The program's start under Robolectric, Android's host here: ProgramTest launches MainActivity
 * with DeleoApplication and makes the GL thread's calls; this runs a few frames and prints what the
 * program then holds. Run it with the README's start command.
 */
public class DeleoStart extends ProgramTest {

  /**
   * Reads a non-public field by reflection; only fields declared on the object's own class are
   * found, not inherited ones.
   */
  private static Object read(Object owner, String name) throws ReflectiveOperationException {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test
  public void start() throws Exception {
    for (int i = 0; i < 3; i++) {
      frame();
    }
    // Without this wait the stored time could still be missing because the sync task had not run
    // yet.
    TimeSyncTest.awaitSync();

    LayerFlipEffect cards = renderer.layerFlipEffect;
    long time = TimeSyncTest.storedTime();
    System.out.println("Deleo started on a " + Utils.screenWidth + "x" + Utils.screenHeight + " screen");
    System.out.println("  step: " + StepControl.instance.currentStep);
    System.out.println("  layer cards: size " + read(cards, "size") + " px, margin " + read(cards, "margin")
        + " px, " + (cards.animating ? "appearing" : "at rest"));
    System.out.println("  time sync with " + System.getProperty("deleo.ntp.host") + ": "
        + (time == -1 ? "ran, no time stored" : "stored " + new java.util.Date(time)));
  }
}
