/*
 * Drives the blend step over a 1000 × 800 background and a 600 × 400 foreground. It checks what
 * picking a texture sets: buffer sizes, opacity, covering scale and centred position. It also
 * checks rotation's wrapping and snapping, reset, and mapping a screen point into the turned
 * texture.
 */
package com.norvero.deleo.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import com.norvero.deleo.ProgramTest;
import com.norvero.deleo.RenderTarget;
import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.fragments.TexturePickerFragment.TextureType;

import org.junit.Before;
import org.junit.Test;

public class BlendLayerTest extends ProgramTest {

  private BlendLayerEffect blend;

  /** The blend step over a 1000×800 background and a 600×400 foreground. */
  @Before
  public void blendStep() throws Exception {
    renderer.setLayerImage(ImageLayerName.BACKGROUND, image(1000, 800));
    renderer.setLayerImage(ImageLayerName.FOREGROUND, image(600, 400));
    // The step is chosen before the frame so that the frame runs the blend step with both layers
    // set.
    StepControl.instance.currentStep = StepControl.Step.BLEND;
    frame();
    blend = renderer.blendLayerEffect;
  }

  private static void assertSize(int width, int height, RenderTarget target) {
    assertEquals(width, target.width);
    assertEquals(height, target.height);
  }

  @Test
  public void pickedTextureLoadsOnceAndCoversTheArea() throws Exception {
    blend.setTexture(image(500, 1000), TextureType.PAPER);
    frame();
    // The next frame must keep the same texture id, which shows the texture is loaded only once.
    int texture = blend.textureId;
    frame();
    assertEquals(texture, blend.textureId);
    // Every blend buffer and target takes the texture's own size.
    for (RenderTarget target : new RenderTarget[] {blend.sizeBuffer, blend.foregroundBuffer,
        blend.backgroundBuffer, blend.maskBuffer, renderer.blendTarget,
        renderer.blendForegroundTarget, renderer.blendBackgroundTarget}) {
      assertSize(500, 1000, target);
    }
    assertEquals(TextureType.PAPER.opacity, blend.opacity, 0);
    // Covering 1000 × 800 needs max(1000/500, 800/1000) = 2, giving 1000 × 2000; the asserted
    // scale matches that longer side.
    assertEquals(2000, blend.pose.scale, 0.01f);
    // The texture centres on the 1000 × 800 background.
    assertEquals(500, blend.pose.position.x, 0);
    assertEquals(400, blend.pose.position.y, 0);
    assertFalse(renderer.blendState.dirty);
    assertEquals(renderer.imageTexture, blend.backgroundTextureId);
    // 600 matches the foreground's width.
    assertEquals(600, blend.offset.x, 0);

    blend.setTexture(image(800, 400), TextureType.LIGHT);
    frame();
    // 1600 × 800 covers 1000 × 800.
    assertEquals(1600, blend.pose.scale, 0.01f);
    assertEquals(TextureType.LIGHT.opacity, blend.opacity, 0);
  }

  @Test
  public void resetStopsTheBlend() throws Exception {
    blend.setTexture(image(40, 30), TextureType.GRUNGE);
    frame();
    frame();
    blend.reset();
    frame();
    assertEquals(-1, blend.textureId);
    assertNull(blend.textureType);
    assertSize(1, 1, blend.sizeBuffer);
    assertSize(1, 1, blend.foregroundBuffer);
  }

  @Test
  public void rotationWrapsAndSnaps() {
    // Worked trace: 89.4 snaps to 90; 90 + 90.5 = 180.5 wraps to -179.5 and snaps to -180; -180 +
    // 30 = -150; -150 − 40 = -190 wraps to 170; 170 − 169.5 = 0.5 snaps to 0.
    blend.rotate(89.4f);
    assertEquals(90, blend.pose.rotation.z, 0);
    blend.rotate(90.5f);
    assertEquals(-180, blend.pose.rotation.z, 0);
    blend.rotate(30);
    assertEquals(-150, blend.pose.rotation.z, 0);
    blend.rotate(-40);
    assertEquals(170, blend.pose.rotation.z, 0);
    blend.rotate(-169.5f);
    assertEquals(0, blend.pose.rotation.z, 0);
  }

  @Test
  public void screenPointMapsOntoTheTurnedTexture() throws Exception {
    blend.setTexture(image(500, 1000), TextureType.PAPER);
    frame();
    blend.rotate(90);

    // The screen centre is the pose position, so it lands on the texture centre (250, 500)
    // whatever the turn.
    PointF centre = new PointF(500, 400);
    blend.screenToTexture(centre);
    assertEquals(250, centre.x, 0.01f);
    assertEquals(500, centre.y, 0.01f);

    // 100 px below the centre on screen is 50 texture px along the texture's x after a 90° turn
    // at scale 2.
    PointF below = new PointF(500, 500);
    blend.screenToTexture(below);
    assertEquals(300, below.x, 0.01f);
    assertEquals(500, below.y, 0.01f);
  }
}
