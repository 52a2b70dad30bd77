/*
 * Draws the background and foreground layers as tilted square previews stacked on screen with a
 * shadow between them. It also animates a layer moving out and back, plays an appear animation,
 * and hit-tests touches against the resting quads. The flags animating, idle and reversing,
 * together with startTime, decide which of animateTransition, drawIdle or drawLayers draw() runs
 * each frame. Each layer is first rendered into the shared previewTarget, then drawn as a quad.
 * applyUniforms builds that quad's transform from the fields alpha, yOffset, scale and textureId,
 * which the caller sets just before. The constructor reads a laid-out view's height, and
 * initialize must run before any draw, since it creates quad.
 */
package com.norvero.deleo.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.norvero.deleo.GraphicalHandler;
import com.norvero.deleo.MainActivity;
import com.norvero.deleo.R;
import com.norvero.deleo.RenderTarget;
import com.norvero.deleo.Renderer;
import com.norvero.deleo.Renderer.ImageLayerName;
import com.norvero.deleo.ShaderLibrary;
import com.norvero.deleo.ShaderProgram;
import com.norvero.deleo.Utils;
import com.norvero.deleo.data.Color3;
import com.norvero.deleo.data.Geometry;
import com.norvero.deleo.data.Matrix4;
import com.norvero.deleo.data.Mesh;

public class LayerFlipEffect implements Effect {

  private Mesh quad;
  private ShaderProgram shader;
  private int textureId;
  private Matrix4 projectionMatrix;
  private Matrix4 xyTransform;
  /**
   * Absolute screen y of the quad centre for the next applyUniforms call.
   */
  private float yOffset;
  private float alpha;
  private float scale;
  private float margin;
  /**
   * Area of one resting quad; the background quad is a translated copy of the foreground one, so
   * the same value serves both hit tests.
   */
  private float cornerArea = 0;
  private PointF[] corners = new PointF[4];
  private PointF[] textureCorners = new PointF[4];
  private RenderTarget previewTarget = new RenderTarget();
  RenderPass drawCall;
  public int foregroundId = -1;
  public int backgroundId = -1;
  public int shadowTexture;
  public long startTime;
  Matrix4 modelMatrix;
  Matrix4 shadowProjection;
  /**
   * baseOffset and targetOffset are screen y positions the moving layer travels between during
   * drawLayers.
   */
  public int baseOffset;
  public int targetOffset = 0;
  public ImageLayerName layerName;
  public boolean idle = true;
  private boolean reversing = false;
  public boolean animating = false;
  /**
   * Side length of a preview. After the 45 degree z rotation its diagonal, size times √2, equals
   * screenWidth minus 1.5 padding.
   */
  int size = (int)((Utils.screenWidth - Utils.padding * 1.5) / Math.sqrt(2));
  public final static Matrix4 xRotationMatrix = Matrix4.rotation(50, 1, 0, 0);
  public final static Matrix4 zRotationMatrix = Matrix4.rotation(45, 0, 0, 1);

  public LayerFlipEffect() {
    shader = ShaderLibrary.getInstance().getShader(ShaderLibrary.LAYER_FLIP);
    // The wide near/far range keeps the depth produced by the 50 degree x rotation of a
    // size-scaled quad inside the clip volume.
    projectionMatrix = Matrix4.ortho(0, Utils.screenWidth, Utils.screenHeight, 0, -10000, 10000);
    shadowProjection = Matrix4.ortho(0, size, size, 0, 0, 1);
    modelMatrix = Matrix4.identity();

    int panelHeight = MainActivity.instance.findViewById(R.id.selectImagesPanel).getHeight();
    margin = panelHeight * 0.1f;

    Bitmap shadow = BitmapFactory.decodeResource(MainActivity.instance.getResources(), R.drawable.shadow);
    shadowTexture = Utils.createTexture(shadow, false);

    initCorners();
  }

  private void drawPreview(Color3 color, int texture, int width, int height, Mesh quad) {
    // Both layers share previewTarget, so each layer's texture must be drawn on screen before the
    // next drawPreview overwrites it.
    previewTarget.render(new LayerPreviewCallback(this, color, texture, width, height, quad));
    // Sets the viewport back to the full screen for the on-screen quads that follow.
    GLES20.glViewport(0, 0, Utils.screenWidth, Utils.screenHeight);
  }

  private void drawLayers(float elapsed) {
    float timeRatio = 0;
    float phaseRatio = 0;
    Renderer r = Renderer.instance;

    // When idle, timeRatio stays 0, so phaseRatio is 1 if reversing and 0 otherwise, and
    // offsetDiff is the full distance.
    if (!idle) {
      timeRatio = elapsed / Utils.flipDuration;
      phaseRatio = reversing ? 1 - timeRatio : timeRatio;
    }

    float offsetDiff = idle
            ? targetOffset - baseOffset
            : (targetOffset - baseOffset) * timeRatio;

    // render background elements
    drawPreview(r.backgroundLayer.getColor(),  layerName == ImageLayerName.BACKGROUND ? -1 : backgroundId, r.backgroundWidth, r.backgroundHeight, r.backgroundMesh);
    // The selected layer fades between 1 and 0.75 while the other layer uses phaseRatio times
    // 0.75. At phaseRatio 0.5 these give 0.875 and 0.375.
    alpha = layerName == ImageLayerName.BACKGROUND
            ? reversing ? 0.75f + (1 - phaseRatio) * 0.25f : 1 - phaseRatio * 0.25f
            : phaseRatio * 0.75f;
    yOffset = layerName == ImageLayerName.BACKGROUND
      ? baseOffset + offsetDiff
      : Utils.screenHeight / 2.0f + margin + margin * 0.2f;
    textureId = previewTarget.textureId;
    applyUniforms();
    quad.bind(shader.getProgram());
    quad.draw();

    // render shadow
    alpha = phaseRatio;
    scale = 1.5f;
    yOffset = Utils.screenHeight / 2.0f;
    textureId = shadowTexture;
    applyUniforms();
    quad.bind(shader.getProgram());
    quad.draw();

    // render foreground elements
    drawPreview(r.foregroundLayer.getColor(),  layerName == ImageLayerName.FOREGROUND ? -1 : foregroundId, r.foregroundWidth, r.foregroundHeight, r.foregroundMesh);
    alpha = layerName == ImageLayerName.FOREGROUND
            ? reversing ? 0.75f + (1 - phaseRatio) * 0.25f : 1 - phaseRatio * 0.25f
            : phaseRatio * 0.75f;
    yOffset = layerName == ImageLayerName.FOREGROUND
      ? baseOffset + offsetDiff
      : Utils.screenHeight / 2.0f - margin + margin * 0.25f;
    textureId = previewTarget.textureId;
    applyUniforms();
    quad.bind(shader.getProgram());
    quad.draw();

    // startTransition leaves reversing true, so once its flip ends and idle is set, the held frame
    // stops asking for redraws.
    if (!(idle && reversing)) {
      // Request another frame while the animation runs
      GraphicalHandler.instance.requestRender();
    }
  }

  /**
   * Computes the screen-space corners of the foreground and background quads used for hit testing.
   */
  private void initCorners() {
    float[] vertices = Utils.quadVertices;
    Geometry.Vec3[] cornerVecs = new Geometry.Vec3[4];
    cornerVecs[0] = new Geometry.Vec3(vertices[0], vertices[1], 0);
    cornerVecs[1] = new Geometry.Vec3(vertices[2], vertices[3], 0);
    cornerVecs[2] = new Geometry.Vec3(vertices[4], vertices[5], 0);
    cornerVecs[3] = new Geometry.Vec3(vertices[6], vertices[7], 0);

    // Set once here; updateModel later resets modelMatrix for drawing.
    modelMatrix.scale(size, size, size);

    for (int i = 0; i < 4; i++) {
      // Foreground resting centre is screenHeight/2 − 0.75·margin, the same value drawIdle uses.
      yOffset = -margin + 0.25f * margin;
      xyTransform = Matrix4.translation(Utils.screenWidth / 2.0f, Utils.screenHeight / 2.0f + yOffset, 0);
      modelMatrix.transform(cornerVecs[i]);
      zRotationMatrix.transform(cornerVecs[i]);
      xRotationMatrix.transform(cornerVecs[i]);
      xyTransform.transform(cornerVecs[i]);
      corners[i] = new PointF(cornerVecs[i].x, cornerVecs[i].y);

      // Shifts by 0.75·margin + 1.2·margin = 1.95·margin, moving the corners to the background's
      // resting centre at screenHeight/2 + 1.2·margin.
      yOffset = -yOffset + margin + margin * 0.2f;
      xyTransform = Matrix4.translation(0, yOffset, 0);
      xyTransform.transform(cornerVecs[i]);
      textureCorners[i] = new PointF(cornerVecs[i].x, cornerVecs[i].y);
    }

    cornerArea = Utils.polygonArea(corners);
  }

  private void updateModel() {
    modelMatrix.setIdentity();

    // Only the shadow uses the scale field; layer previews always use size.
    float s = textureId == shadowTexture ? scale : 1;
    modelMatrix.scale(size * s, size * s, size * s);
    xyTransform = Matrix4.translation(Utils.screenWidth / 2.0f, yOffset, 0);
  }

  /**
   * Draws both layers in their resting positions.
   */
  private void drawIdle() {
    Renderer r = Renderer.instance;

    drawPreview(
      r.backgroundLayer.getColor(),
      backgroundId,
      r.backgroundWidth, r.backgroundHeight,
      r.backgroundMesh);

    alpha = 0.75f;
    yOffset = Utils.screenHeight / 2.0f + margin + margin * 0.2f;
    textureId = previewTarget.textureId;
    applyUniforms();
    quad.bind(shader.getProgram());
    quad.draw();

    alpha = 1;
    scale = 1.5f;
    yOffset = Utils.screenHeight / 2.0f;
    textureId = shadowTexture;
    applyUniforms();
    quad.bind(shader.getProgram());
    quad.draw();

    drawPreview(
      r.foregroundLayer.getColor(),
      foregroundId,
      r.foregroundWidth,
      r.foregroundHeight,
      r.foregroundMesh);

    alpha = 0.75f;
    yOffset = Utils.screenHeight / 2.0f - margin + margin * 0.25f;
    textureId = previewTarget.textureId;
    applyUniforms();
    quad.bind(shader.getProgram());
    quad.draw();
  }

  /**
   * Callers set textureId, alpha, yOffset and scale first. The shadow is recognised by its texture
   * id and drawn flat, without the tilt rotations.
   */
  private void applyUniforms() {
    updateModel();

    shader.use();
    shader.setTexture("Texture", 0, textureId);
    shader.setUniform("projM", projectionMatrix);
    shader.setUniform("modelM", modelMatrix);

    if (textureId == shadowTexture) {
      Matrix4 identity = Matrix4.identity();
      shader.setUniform("xRotM", identity);
      shader.setUniform("zRotM", identity);
    } else {
      shader.setUniform("xRotM", xRotationMatrix);
      shader.setUniform("zRotM", zRotationMatrix);
    }

    shader.setUniform("xyTransM", xyTransform);
    shader.setUniform("alpha", alpha);
  }

  /**
   * Finds the image layer at a location in screen space.
   * @param inputX
   * @param inputY
   * @return the layer under the point, or NONE.
   */
  public ImageLayerName layerAt(float inputX, float inputY) {
    PointF inputPoint = new PointF(inputX, inputY);
    boolean background = false;
    boolean foreground = false;

    // A point lies inside a quad when the triangles it forms with the edges add up to the quad's area.

    // Check for foreground image
    float check = 0;

    // Walks the four edges, closing the last edge from corner 3 back to corner 0. The test holds
    // because the quad is convex, and the tolerance of 1 square pixel absorbs float error.
    for (int i = 0; i < 4; i++) {
      float area;

      if (i != 3) {
        PointF[] triangle = {corners[i], corners[i + 1], inputPoint};
        area = Utils.polygonArea(triangle);
      } else {
        PointF[] triangle = {corners[i], corners[0], inputPoint};
        area = Utils.polygonArea(triangle);
      }

      check += area;
    }

    foreground = Math.abs(cornerArea - check) < 1;

    // Check for background image
    check = 0;

    for (int i = 0; i < 4; i++) {
      float area;

      if (i != 3) {
        PointF[] triangle = {textureCorners[i], textureCorners[i + 1], inputPoint};
        area = Utils.polygonArea(triangle);
      } else {
        PointF[] triangle = {textureCorners[i], textureCorners[0], inputPoint};
        area = Utils.polygonArea(triangle);
      }

      check += area;
    }

    background = Math.abs(cornerArea - check) < 1;

    // Where the quads overlap, the foreground wins.
    if (foreground) {
      return ImageLayerName.FOREGROUND;
    }

    return background ? ImageLayerName.BACKGROUND : ImageLayerName.NONE;
  }

  @Override
  public void draw() {
    // Every branch below times itself from startTime, which startTransition, reverseTransition and
    // beginCompletion reset.
    float elapsed = System.currentTimeMillis() - startTime;

    // When the appear animation ends, notifies GraphicalHandler once and returns to idle drawing.
    if (elapsed >= Utils.appearDuration && animating) {
      GraphicalHandler.instance.sendEvent(4);
      animating = false;
      idle = true;
    }

    if (elapsed >= Utils.flipDuration && !animating) {
      idle = true;
    }

    if (animating) {
      animateTransition(elapsed);
    }

    else if (idle && !reversing) {
      drawIdle();
    }

    else {
      drawLayers(elapsed);
    }
  }

  public void animateTransition(float elapsed) {
    Renderer r = Renderer.instance;
    float timeRatio = elapsed / Utils.appearDuration;
    // invt falls from 1 to 0 as (1 − t)^4; t = 0.5 gives 0.0625, so the motion it drives is mostly
    // done by halfway.
    float invt = (float) Math.pow(1 - timeRatio, 4);
    float finalOffset = Utils.screenHeight / 2.0f - margin + 0.25f * margin;

    // background
    drawPreview(
            r.backgroundLayer.getColor(),
            backgroundId,
            r.backgroundWidth, r.backgroundHeight,
            r.backgroundMesh);

    alpha = timeRatio * 0.75f;

    // The first bound reduces to screenHeight/2 + 1.2·margin, the background's resting offset.
    yOffset = Utils.remap(0, 1, Utils.screenHeight - (Utils.screenHeight - (Utils.screenHeight / 2.0f + margin + margin * 0.2f)), Utils.screenHeight, invt);
    textureId = previewTarget.textureId;
    applyUniforms();
    quad.bind(shader.getProgram());
    quad.draw();

    // shadow
    alpha = timeRatio;
    scale = 1.5f * timeRatio;
    // The first bound reduces to screenHeight/2, the shadow's resting offset.
    yOffset = Utils.remap(0, 1, Utils.screenHeight - (margin * 0.2f + margin) - (Utils.screenHeight / 2.0f - (margin * 0.2f + margin)), Utils.screenHeight - (margin + 0.2f * margin), invt);
    textureId = shadowTexture;
    applyUniforms();
    quad.bind(shader.getProgram());
    quad.draw();

    // foreground
    drawPreview(
            r.foregroundLayer.getColor(),
            foregroundId,
            r.foregroundWidth,
            r.foregroundHeight,
            r.foregroundMesh);

    alpha = timeRatio * 0.75f;
    yOffset = Utils.remap(0, 1, finalOffset, 0, invt);
    textureId = previewTarget.textureId;
    applyUniforms();
    quad.bind(shader.getProgram());
    quad.draw();

    GraphicalHandler.instance.requestRender();
  }

  /**
   * Starts moving the named layer from its resting offset to offset. Background rests at
   * screenHeight/2 + 1.2·margin and foreground at screenHeight/2 − 0.75·margin, truncated to int.
   */
  public void startTransition(ImageLayerName name, int offset) {
    reversing = true;
    targetOffset = offset;
    idle = false;
    layerName = name;
    int fromOffset = Utils.screenHeight / 2;
    fromOffset += (int) (name == ImageLayerName.BACKGROUND
            ? margin + margin * 0.2f
            : -margin + margin * 0.25f);
    baseOffset = fromOffset;
    startTime = System.currentTimeMillis();

    GraphicalHandler.instance.requestRender();
  }

  /**
   * Runs animateTransition for appearDuration, after which draw() sends the completion event.
   */
  public void beginCompletion() {
    animating = true;
    idle = false;
    startTime = System.currentTimeMillis();
  }

  /**
   * Swaps the ends: the layer travels from its last target back to its resting offset, and
   * drawIdle takes over once flipDuration passes.
   */
  public void reverseTransition() {
    reversing = false;
    baseOffset = targetOffset;
    int fromOffset = Utils.screenHeight / 2;
    fromOffset += (int) (layerName == ImageLayerName.BACKGROUND
            ? margin + margin * 0.2f
            : -margin + margin * 0.25f);
    targetOffset = fromOffset;
    idle = false;

    startTime = System.currentTimeMillis();

    GraphicalHandler.instance.requestRender();
  }

  @Override
  public void initialize() {
    // Creates the quad and sizes previewTarget; every draw path needs both.
    drawCall = Renderer.instance.renderPass;
    quad = new Mesh(Utils.quadVertices, Utils.quadTexCoords, Utils.quadIndices);
    previewTarget.resize(size, size);
  }

  @Override
  public void reset() {

  }
}
