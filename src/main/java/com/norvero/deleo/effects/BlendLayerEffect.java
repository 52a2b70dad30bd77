/*
 * Holds one picked image that is blended over a background and placed on screen by a movable,
 * rotatable pose. setTexture only records the image path and asks for a frame. loadTexture later
 * does the GL work: it loads the bitmap, sizes every buffer to the image, builds the quads and
 * projections, creates the texture and fits the pose to the screen. draw renders the blend into
 * sizeBuffer through DrawCallback, which calls setUniforms; renderTo then places sizeBuffer's
 * texture on a layer. screenToTexture maps touches back into image pixels using the same pose.
 */
package com.norvero.deleo.effects;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.norvero.deleo.GraphicalHandler;
import com.norvero.deleo.MainActivity;
import com.norvero.deleo.RenderTarget;
import com.norvero.deleo.Renderer;
import com.norvero.deleo.ShaderLibrary;
import com.norvero.deleo.ShaderProgram;
import com.norvero.deleo.Utils;
import com.norvero.deleo.data.Geometry;
import com.norvero.deleo.data.Matrix4;
import com.norvero.deleo.data.Mesh;
import com.norvero.deleo.fragments.TexturePickerFragment;

public class BlendLayerEffect implements Effect {

  Mesh imageQuad;
  public Mesh textureQuad;
  ShaderProgram shader;
  /**
   * Shared scratch matrix: setUniforms and renderTo each rebuild it from identity, so their
   * results must be used before the other call overwrites it.
   */
  private Matrix4 transform = Matrix4.identity();
  public Matrix4 projectionMatrix, orthoMatrix;
  /**
   * -1 means no GL texture exists; reset and loadTexture check it before deleting.
   */
  public int textureId = -1;
  /**
   * An empty string means nothing is waiting to load; setTexture writes it under the object lock.
   */
  private String pendingTexturePath = "";
  /**
   * Its width and height equal the loaded image's pixel size, and every pose computation reads
   * them for the aspect ratio; draw renders the blend into it.
   */
  public RenderTarget sizeBuffer = new RenderTarget();
  public RenderTarget foregroundBuffer = new RenderTarget();
  public RenderTarget backgroundBuffer = new RenderTarget();
  public RenderTarget maskBuffer = new RenderTarget();
  private Mesh unitQuad;
  public int backgroundTextureId = -1;
  public PointF offset = new PointF();
  /**
   * pose.scale is the drawn length in screen pixels of the image's longer side; pose.position is
   * the image centre on screen.
   */
  public Geometry pose = new Geometry();
  public boolean pending = false;
  public TexturePickerFragment.TextureType textureType;
  public EraserEffect.BrushMode brushMode = null;
  public float opacity;

  public BlendLayerEffect() {
    shader = ShaderLibrary.getInstance().getShader(ShaderLibrary.TEXTURE_BLEND);
    unitQuad = new Mesh(Utils.quadVertices, Utils.quadTexCoords, Utils.quadIndices);
  }

  /**
   * Sets a centred pose that keeps the texture's aspect ratio and covers the whole target area.
   */
  private void fitToScreen() {
    pose.rotation.set(0, 0, 0);

    int screenWidth = Renderer.instance.backgroundWidth;
    int screenHeight = Renderer.instance.backgroundHeight;
    int textureWidth = sizeBuffer.width;
    int textureHeight = sizeBuffer.height;

    pose.scale = Math.max(screenWidth, screenHeight);

    // Example: a 1080x1920 screen and a 2000x1000 image take the else branches, giving aspect 0.5
    // and scale 1920 / 0.5 = 3840, which draws the image at 3840x1920.
    if (screenWidth > screenHeight) {
      if (textureWidth > textureHeight) {
        pose.scale = screenWidth;
      } else {
        float aspect = ((float) textureWidth / textureHeight);
        pose.scale = screenWidth / aspect;
      }
    } else {
      if (textureWidth < textureHeight) {
        pose.scale = screenHeight;
      } else {
        float aspect = ((float) textureHeight / textureWidth);
        pose.scale = screenHeight / aspect;
      }
    }

    float scaleX = 0;
    float scaleY = 0;

    if (sizeBuffer.width > sizeBuffer.height) {
      scaleX = pose.scale;
      scaleY = (float) sizeBuffer.height / sizeBuffer.width * scaleX;
    } else {
      scaleY = pose.scale;
      scaleX = scaleY * ((float) sizeBuffer.width / sizeBuffer.height);
    }

    // If a drawn side still falls short of the screen, scale is recomputed from that screen side.
    // The height check runs second, so it wins when both apply.
    if (scaleX < screenWidth) {
      pose.scale = screenWidth / ((float) sizeBuffer.width / sizeBuffer.height);
    }

    if (scaleY < screenHeight) {
      pose.scale = screenHeight / ((float) sizeBuffer.height / sizeBuffer.width);
    }

    pose.position.set(screenWidth / 2.0f, screenHeight / 2.0f, 0);
  }

  /**
   * Needs loadTexture to have run, for projectionMatrix and the buffer sizes, and textureType to
   * be non-null; releaseTexture sets it to null.
   */
  final void setUniforms() {
    shader.use();
    shader.setTexture("fgTex", 0, foregroundBuffer.textureId);
    shader.setTexture("bgTex", 1, backgroundTextureId);
    shader.setUniform("projM", projectionMatrix);

    float height = 0;
    float width  = 0;

    // The longer image side gets pose.scale and the shorter one follows the aspect ratio: a
    // 1000x500 image with scale 2000 draws at 2000x1000.
    if (sizeBuffer.width > sizeBuffer.height) {
      width = pose.scale;
      height = (float) sizeBuffer.height / sizeBuffer.width * width;
    } else {
      height = pose.scale;
      width = height * ((float) sizeBuffer.width / sizeBuffer.height);
    }

    // Per vertex, the steps apply from the last one up: centre the image on the origin, scale it
    // to the drawn size, rotate it about z, then move it to pose.position. The z scale of 0
    // flattens the quad.
    transform.setIdentity();
    transform.translate(pose.position.x, pose.position.y, 0);
    transform.rotate(pose.rotation.z, 0, 0, 1);
    transform.scale(width / sizeBuffer.width, height / sizeBuffer.height, 0);
    transform.translate(-sizeBuffer.width / 2.0f, -sizeBuffer.height / 2.0f, 0);

    shader.setUniform("modelM", transform);
    shader.setUniform("bgRes", offset.x, offset.y);
    shader.setUniform("mode", textureType.blendMode.getValue());
    shader.setUniform("opacity", opacity);
  }

  @Override
  public void draw() {
    sizeBuffer.render(new DrawCallback(this));
  }

  @Override
  public void reset() {
    if (textureId != -1) {
      releaseTexture();
    }
  }

  /**
   * Adds angle to the current rotation and wraps the result once into [-180, 180]; for example,
   * 170 + 20 gives -170.
   */
  public void rotate(float angle) {
    angle = pose.rotation.z + angle;

    if (angle < -180) {
      angle += 360;
    }

    if (angle > 180) {
      angle -= 360;
    }

    // Snaps values within 1 degree of 0, ±90 or ±180 onto them, keeping the sign: 89.8 becomes 90.
    if (Math.abs(angle) <= 1) {
      angle = 0;
    }

    if (Math.abs(90 - Math.abs(angle)) <= 1) {
      angle = Math.signum(angle) * 90;
    }

    if (Math.abs(180 - Math.abs(angle)) <= 1) {
      angle = Math.signum(angle) * 180;
    }

    pose.rotation.z = angle;
  }

  /**
   * Converts a screen point, in place, into image pixel coordinates measured from the image's
   * top-left corner.
   */
  public void screenToTexture(PointF point) {
    Geometry.Vec3 p = new Geometry.Vec3(point.x, point.y, 0);
    Matrix4 matrix = Matrix4.identity();

    float height = 0;
    float width  = 0;
    float scale = 0;

    if (sizeBuffer.width > sizeBuffer.height) {
      width = pose.scale;
      scale = width / sizeBuffer.width;
      height = (float) (sizeBuffer.height) / sizeBuffer.width * width;
    } else {
      height = pose.scale;
      scale = height / sizeBuffer.height;
      width = height * ((float) (sizeBuffer.width) / sizeBuffer.height);
    }

    // Undoes the pose: remove the position, undo the rotation, then add half the drawn size.
    matrix.translate(width / 2.0f, height / 2.0f, 0);
    matrix.rotate(-pose.rotation.z, 0, 0, 1);
    matrix.translate(-pose.position.x, -pose.position.y, 0);
    matrix.transform(p);

    // Divides by drawn pixels per image pixel. Example: a 1000x500 image with scale 2000 and no
    // rotation, centred at (540, 960). A touch at (540, 960) becomes (1000, 500), then (500, 250),
    // the image centre.
    p.x /= scale;
    p.y /= scale;
    point.set(p.x, p.y);
  }

  /**
   * Places sizeBuffer's texture on the layer by stretching unitQuad to the drawn size, then
   * rotating and positioning it with the pose.
   */
  public void renderTo(RenderTarget layer) {
    float height = 0;
    float width  = 0;

    if (sizeBuffer.width > sizeBuffer.height) {
      width = pose.scale;
      height = (float) (sizeBuffer.height) / sizeBuffer.width * width;
    } else {
      height = pose.scale;
      width = height * ((float) (sizeBuffer.width) / sizeBuffer.height);
    }

    transform.setIdentity();
    transform.translate(pose.position.x, pose.position.y, 0);
    transform.rotate(pose.rotation.z, 0, 0, 1);
    transform.scale(width, height, 0);

    // The renderer's single shared pass object is overwritten field by field, so it describes only
    // this draw.
    RenderPass pass = Renderer.instance.renderPass;
    pass.mesh = unitQuad;
    pass.modelMatrix = transform;
    pass.projectionMatrix = Renderer.instance.screenProjection;
    pass.textureId = sizeBuffer.textureId;
    layer.draw(pass);
  }

  /**
   * Does no GL work here; the path waits in pendingTexturePath until loadTexture runs where the GL
   * context is current.
   */
  public synchronized void setTexture(String texturePath, TexturePickerFragment.TextureType type) {
    pendingTexturePath = texturePath;
    textureType = type;
    opacity = type.opacity;
    GraphicalHandler.instance.requestRender();
  }

  @Override
  public void initialize() {

  }

  /**
   * Loads the pending texture, if any, and resizes the buffers to match it.
   */
  public void loadTexture() {
    // Reads the path once, so a pick made during loading stays pending for a later call.
    String texturePath = pendingTexturePath;
    if (!texturePath.isEmpty()) {

      // Deletes the previous image's texture before the new one replaces textureId.
      if (textureId != -1) {
        int[] textures = {textureId};
        GLES20.glDeleteTextures(1, textures, 0);
      }

      Bitmap image = Utils.loadBitmap(MainActivity.instance, texturePath);
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();

      // All three buffers here and the renderer's three blend targets take the image's pixel size,
      // so blend passes work one-to-one in image pixels.
      sizeBuffer.resize(imageWidth, imageHeight);

      backgroundBuffer.resize(imageWidth, imageHeight);
      foregroundBuffer.resize(imageWidth, imageHeight);
      maskBuffer.resize(imageWidth, imageHeight);

      Renderer.instance.blendTarget.resize(imageWidth, imageHeight);
      Renderer.instance.blendForegroundTarget.resize(imageWidth, imageHeight);
      Renderer.instance.blendBackgroundTarget.resize(imageWidth, imageHeight);

      RectF size = new RectF(0, 0, sizeBuffer.width, sizeBuffer.height);
      float[] textureCoordinates = Utils.rectVertices(size);

      textureQuad = new Mesh(textureCoordinates, Utils.quadTexCoords, Utils.quadIndices);
      Renderer.instance.blendState.dirty = true;

      // Same area, two y directions: projectionMatrix puts y = 0 at the top and orthoMatrix puts
      // it at the bottom.
      projectionMatrix = Matrix4.ortho(
        0,
        sizeBuffer.width,
        sizeBuffer.height,
        0,
        0, 1);

      orthoMatrix = Matrix4.ortho(
              0,
              sizeBuffer.width,
              0,
              sizeBuffer.height,
              0, 1);

      RectF textureSize = new RectF(0, 0, sizeBuffer.width, sizeBuffer.height);
      textureCoordinates = Utils.rectVertices(textureSize);
      imageQuad = new Mesh(
        textureCoordinates,
        Utils.quadTexCoords,
        Utils.quadIndices);

      textureId = Utils.createTexture(image, true);
      // Runs after the buffers are resized, because fitToScreen reads sizeBuffer's size.
      fitToScreen();
      // Cleared so the next frame does not load the same texture again, unless a new one was picked
      // while this one loaded.
      synchronized (this) {
        if (pendingTexturePath.equals(texturePath)) pendingTexturePath = "";
      }
    }
  }

  /**
   * Deletes the texture and shrinks the buffers.
   */
  public void releaseTexture() {
    // Only reset calls this, and only when textureId is set, so it never deletes -1 from there.
    int[] textures = {textureId};
    GLES20.glDeleteTextures(1, textures, 0);
    textureId      = -1;
    // Buffers shrink to 1x1 instead of keeping image-sized memory; the renderer's blend targets
    // keep their size.
    sizeBuffer.resize(1, 1);

    backgroundBuffer.resize(1, 1);
    foregroundBuffer.resize(1, 1);
    maskBuffer.resize(1, 1);

    textureType = null;
  }
}
