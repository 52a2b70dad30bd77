/*
 * Checks the layer cards: the entrance animation and the panel it enables, and the textures shown
 * once layer images are set. It also checks which card a screen point hits and a flip out and
 * back. Animations are finished by moving startTime back by their duration instead of waiting.
 */
package com.norvero.deleo.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.norvero.deleo.ProgramTest;
import com.norvero.deleo.R;
import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.Utils;

import org.junit.Test;

public class LayerFlipTest extends ProgramTest {

  /** Lets the entrance animation run out, as its last frame does. */
  private LayerFlipEffect cardsAtRest() {
    LayerFlipEffect cards = renderer.layerFlipEffect;
    // The next frame sees the whole duration as elapsed, so the animation takes its final state.
    cards.startTime -= Utils.appearDuration;
    frame();
    return cards;
  }

  @Test
  public void cardsAtRestShowTheLayerImages() throws Exception {
    LayerFlipEffect cards = cardsAtRest();
    frame();
    assertTrue(cards.idle);
    // Without layer images both cards have no texture, shown as -1.
    assertEquals(-1, cards.foregroundId);
    assertEquals(-1, cards.backgroundId);

    renderer.setLayerImage(ImageLayerName.FOREGROUND, image(60, 40));
    renderer.setLayerImage(ImageLayerName.BACKGROUND, image(30, 50));
    frame();
    // The foreground card shows renderer.imageTexture, while the background card gets a texture of
    // its own.
    assertEquals(renderer.imageTexture, cards.foregroundId);
    assertTrue(cards.backgroundId > 0 && cards.backgroundId != cards.foregroundId);
    // Setting the images also records their sizes in the renderer.
    assertEquals(60, renderer.foregroundWidth);
    assertEquals(50, renderer.backgroundHeight);
    assertTrue(cards.idle);
  }

  @Test
  public void entranceEndsAndEnablesThePanel() {
    View panel = activity.findViewById(R.id.selectImagesPanel);
    LayerFlipEffect cards = renderer.layerFlipEffect;
    frame();
    assertTrue(cards.animating);
    // The panel stays disabled while the entrance runs.
    assertFalse(panel.isEnabled());

    cardsAtRest();
    assertFalse(cards.animating);
    assertTrue(cards.idle);
    assertTrue(panel.isEnabled());
  }

  @Test
  public void hitTestFollowsTheDrawnCards() {
    LayerFlipEffect cards = renderer.layerFlipEffect;
    // Card positions derive from 10% of the panel height: the front card sits 0.75 margins above
    // the screen centre, the back card 1.2 margins below.
    float margin = activity.findViewById(R.id.selectImagesPanel).getHeight() * 0.1f;
    float x = Utils.screenWidth / 2f;
    float front = Utils.screenHeight / 2f - 0.75f * margin;
    float back = Utils.screenHeight / 2f + 1.2f * margin;
    // The card turned 45° is a diamond; tilted 50° its half height is size/√2 · cos 50°.
    float halfHeight = (float) (cards.size / Math.sqrt(2) * Math.cos(Math.toRadians(50)));
    // The panel must have a real laid-out height, or the probes would not separate the cards.
    assertTrue(margin > 5);

    assertEquals(ImageLayerName.FOREGROUND, cards.layerAt(x, front));
    // Probes 2 px inside and outside each card's lower tip: where the cards overlap the front card
    // wins, and outside both nothing is hit.
    assertEquals(ImageLayerName.FOREGROUND, cards.layerAt(x, front + halfHeight - 2));
    assertEquals(ImageLayerName.BACKGROUND, cards.layerAt(x, front + halfHeight + 2));
    assertEquals(ImageLayerName.BACKGROUND, cards.layerAt(x, back + halfHeight - 2));
    assertEquals(ImageLayerName.NONE, cards.layerAt(x, back + halfHeight + 2));
    assertEquals(ImageLayerName.NONE, cards.layerAt(x, front - halfHeight - 2));
  }

  @Test
  public void flipMovesTheCardOutAndBack() {
    LayerFlipEffect cards = cardsAtRest();
    cards.startTransition(ImageLayerName.BACKGROUND, 40);
    frame();
    assertFalse(cards.idle);
    assertEquals(ImageLayerName.BACKGROUND, cards.layerName);
    // The offset the card rests at after the flip, which reversing must return to.
    int restingOffset = cards.baseOffset;

    cards.startTime -= Utils.flipDuration;
    frame();
    assertTrue(cards.idle);

    cards.reverseTransition();
    frame();
    assertFalse(cards.idle);
    // Reversing starts from the offset given to startTransition, 40, and heads back to the resting
    // one.
    assertEquals(40, cards.baseOffset);
    assertEquals(restingOffset, cards.targetOffset);

    cards.startTime -= Utils.flipDuration;
    frame();
    assertTrue(cards.idle);
  }
}
