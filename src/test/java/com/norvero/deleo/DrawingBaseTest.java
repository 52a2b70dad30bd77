/*
 * Checks drawing helpers against hand-worked numbers: how the blend texture's placement matrix
 * composes and inverts, that polygon area ignores winding, and that remap interpolates linearly
 * even onto a falling range.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.Geometry;
import com.norvero.deleo.data.Matrix4;
import com.norvero.deleo.effects.BlendLayerEffect;
import com.norvero.deleo.fragments.TexturePickerFragment.TextureType;
import com.norvero.deleo.Renderer.ImageLayerName;

import org.junit.Test;

public class DrawingBaseTest extends ProgramTest {

  @Test
  public void lastMatrixStepActsFirstAndScreenToTextureUndoesIt() throws Exception {
    renderer.setLayerImage(ImageLayerName.BACKGROUND, image(1000, 800));
    BlendLayerEffect blend = renderer.blendLayerEffect;
    blend.setTexture(image(500, 1000), TextureType.PAPER);
    // The step is set before the frame so that the frame runs the blend step over the new layer
    // and texture.
    StepControl.instance.currentStep = StepControl.Step.BLEND;
    frame();
    blend.rotate(30);

    // As setUniforms places the texture: centred, scaled by 2, turned, moved to the pose.
    Matrix4 place = Matrix4.identity();
    // The last step written, the centring translate, acts on a point first: (0, 0) becomes (-250,
    // -500), then (-500, -1000) after scaling, then it is turned and moved.
    place.translate(blend.pose.position.x, blend.pose.position.y, 0);
    place.rotate(blend.pose.rotation.z, 0, 0, 1);
    place.scale(2, 2, 0);
    place.translate(-250, -500, 0);

    Geometry.Vec3 corner = new Geometry.Vec3(0, 0, 0);
    place.transform(corner);
    double angle = Math.toRadians(30);
    // With cos 30° ≈ 0.866 and sin 30° = 0.5 this is about (567, -716): the turned corner plus the
    // pose position (500, 400).
    assertEquals(500 + (-500 * Math.cos(angle) + 1000 * Math.sin(angle)), corner.x, 0.01);
    assertEquals(400 + (-500 * Math.sin(angle) - 1000 * Math.cos(angle)), corner.y, 0.01);

    PointF back = new PointF(corner.x, corner.y);
    // screenToTexture must undo the whole placement, bringing the corner back to texture (0, 0).
    blend.screenToTexture(back);
    assertEquals(0, back.x, 0.01f);
    assertEquals(0, back.y, 0.01f);
  }

  @Test
  public void polygonAreaIsPositiveEitherWayRound() {
    PointF[] counterClockwise = {new PointF(0, 0), new PointF(4, 0), new PointF(4, 3)};
    PointF[] clockwise = {new PointF(0, 0), new PointF(4, 3), new PointF(4, 0)};
    // A right triangle with legs 4 and 3 has area 6; listing it clockwise must not give -6.
    assertEquals(6, Utils.polygonArea(counterClockwise), 0);
    assertEquals(6, Utils.polygonArea(clockwise), 0);
  }

  @Test
  public void remapIsLinearAlsoOntoAFallingRange() {
    // Read as input range, output range, then value: 0.5 gives 1 + 0.5 × 99 = 50.5, and 0.75 onto
    // 300..0 gives 300 − 225 = 75.
    assertEquals(1, Utils.remap(0, 1, 1, 100, 0), 0);
    assertEquals(50.5f, Utils.remap(0, 1, 1, 100, 0.5f), 0);
    assertEquals(75, Utils.remap(0, 1, 300, 0, 0.75f), 0);
  }
}
