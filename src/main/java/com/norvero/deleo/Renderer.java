/*
 * Draws each frame on the GL thread for the step that StepControl holds, and owns the GL state the
 * effects share: layer images, projections, meshes and render targets. The effects are built in
 * onSurfaceCreated. Image paths given from other threads are only stored, then decoded and
 * uploaded at the start of the next frame. A foreground image resizes the image, mask and stroke
 * targets and the eraser; a background image replaces the flip effect's background texture.
 */
package com.norvero.deleo;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.norvero.deleo.controllers.StepControl;
import com.norvero.deleo.data.Color3;
import com.norvero.deleo.data.Geometry;
import com.norvero.deleo.data.Matrix4;
import com.norvero.deleo.data.Mesh;
import com.norvero.deleo.effects.BlendLayerEffect;
import com.norvero.deleo.effects.EraserEffect;
import com.norvero.deleo.effects.LayerFlipEffect;
import com.norvero.deleo.effects.MaskCutOutEffect;
import com.norvero.deleo.effects.RenderPass;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the current step of StepControl on the GL thread, and holds the layer images and the
 * targets the effects draw into.
 */
public class Renderer implements GLSurfaceView.Renderer {

  /**
   * Ordinals index pendingImagePaths, so FOREGROUND is 0 and BACKGROUND is 1; NONE has no slot.
   */
  public enum ImageLayerName {
    FOREGROUND, BACKGROUND, NONE
  }

  /**
   * A drawn layer: its transform (the canvas zoom) and the colour shown while it has no image.
   */
  public static class Layer {
    public final Geometry transform = new Geometry();
    private final Color3 color;

    Layer(Color3 color) {
      this.color = color;
    }

    public Color3 getColor() {
      return color;
    }
  }

  public static class BlendState {
    /** Set when a texture is loaded: the blend's inputs are readied on the next frame. */
    public boolean dirty;
  }

  public static Renderer instance;

  public final Layer canvas = new Layer(new Color3(1, 1, 1));
  public final Layer foregroundLayer = new Layer(new Color3(0.9f, 0.55f, 0.2f));
  public final Layer backgroundLayer = new Layer(new Color3(0.2f, 0.45f, 0.8f));
  public boolean previewing = false;

  // The foreground image, which the eraser and the cut-out work on.
  public int foregroundWidth;
  public int foregroundHeight;
  public Mesh foregroundMesh;
  public int imageWidth;
  public int imageHeight;
  /**
   * -1 means no foreground image yet; deleteTexture skips that value.
   */
  public int imageTexture = -1;
  /** Over the image, y up. */
  public Matrix4 projection;
  public Mesh screenQuad;

  public int backgroundWidth;
  public int backgroundHeight;
  public Mesh backgroundMesh;
  /** Over the background area, y down: the layer the blend is drawn into. */
  public Matrix4 screenProjection;

  public final RenderPass renderPass = new RenderPass();
  /**
   * It is never resized, so its framebuffer stays 0 and render draws to the screen at the size
   * onSurfaceChanged gives it.
   */
  public final RenderTarget screen = new RenderTarget();
  public final RenderTarget imageTarget = new RenderTarget();
  public final RenderTarget maskTarget = new RenderTarget();
  public final RenderTarget strokeTarget = new RenderTarget();
  public final RenderTarget blendTarget = new RenderTarget();
  public final RenderTarget blendForegroundTarget = new RenderTarget();
  public final RenderTarget blendBackgroundTarget = new RenderTarget();
  public final BlendState blendState = new BlendState();

  public LayerFlipEffect layerFlipEffect;
  public EraserEffect eraserEffect;
  public BlendLayerEffect blendLayerEffect;
  public MaskCutOutEffect maskCutOutEffect;

  /** Image files waiting for the GL thread, by ImageLayerName ordinal. */
  private final String[] pendingImagePaths = new String[2];

  public Renderer() {
    instance = this;
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    GLES20.glEnable(GLES20.GL_BLEND);
    // Blending for premultiplied alpha: the source is added as it is and the destination is scaled
    // by one minus the source alpha.
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    // The constructors compile shaders and make textures, so they run on the GL thread.
    layerFlipEffect = new LayerFlipEffect();
    eraserEffect = new EraserEffect();
    blendLayerEffect = new BlendLayerEffect();
    maskCutOutEffect = new MaskCutOutEffect();
    // MaskCutOutEffect only stores mask bounds and has no initialize.
    layerFlipEffect.initialize();
    eraserEffect.initialize();
    blendLayerEffect.initialize();

    layerFlipEffect.beginCompletion();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    GLES20.glViewport(0, 0, width, height);
    // The size is set directly rather than through resize, so screen keeps drawing to the default
    // framebuffer.
    screen.width = width;
    screen.height = height;
  }

  /**
   * Gives the image file for FOREGROUND or BACKGROUND. Only records the path; it is loaded on the
   * next frame.
   */
  public void setLayerImage(ImageLayerName layer, String path) {
    // Only the latest path for each layer is kept; a second call before the next frame replaces
    // the first.
    pendingImagePaths[layer.ordinal()] = path;
    // The surface draws only on request, so this frame is the one that loads the image.
    GraphicalHandler.instance.requestRender();
  }

  private void loadLayerImages() {
    for (ImageLayerName layer : new ImageLayerName[] {ImageLayerName.FOREGROUND, ImageLayerName.BACKGROUND}) {
      String path = pendingImagePaths[layer.ordinal()];
      if (path == null) {
        continue;
      }
      // Cleared before loading so the same file is not loaded again on the next frame.
      pendingImagePaths[layer.ordinal()] = null;

      Bitmap image = Utils.loadBitmap(MainActivity.instance, path);
      int width = image.getWidth();
      int height = image.getHeight();
      // true recycles the bitmap once it is uploaded, so image must not be used after this.
      int texture = Utils.createTexture(image, true);
      // A quad in image pixels; an 800 × 600 image gives corners (0,0), (800,0), (800,600),
      // (0,600).
      Mesh mesh = new Mesh(Utils.rectVertices(new RectF(0, 0, width, height)), Utils.quadTexCoords, Utils.quadIndices);

      if (layer == ImageLayerName.BACKGROUND) {
        // The old background texture is freed before its id is replaced.
        deleteTexture(layerFlipEffect.backgroundId);
        layerFlipEffect.backgroundId = texture;
        backgroundWidth = width;
        backgroundHeight = height;
        backgroundMesh = mesh;
        // bottom is height and top is 0, so y grows downward across the background.
        screenProjection = Matrix4.ortho(0, width, height, 0, 0, 1);
      } else {
        // Frees the previous foreground texture; imageTexture and layerFlipEffect.foregroundId
        // always receive the same id here.
        deleteTexture(imageTexture);
        layerFlipEffect.foregroundId = texture;
        imageTexture = texture;
        // The image and foreground sizes, and the two meshes below, always hold the same values.
        foregroundWidth = imageWidth = width;
        foregroundHeight = imageHeight = height;
        foregroundMesh = screenQuad = mesh;
        // bottom is 0 and top is height, so y grows upward, the reverse of screenProjection.
        projection = Matrix4.ortho(0, width, 0, height, 0, 1);
        // The three image-sized targets are remade at the new size, which discards what they held.
        imageTarget.resize(width, height);
        maskTarget.resize(width, height);
        strokeTarget.resize(width, height);

        eraserEffect.setSize(width, height);
        eraserEffect.textureId = texture;
        eraserEffect.projection = projection;
      }
    }
  }

  private static void deleteTexture(int texture) {
    if (texture != -1) {
      GLES20.glDeleteTextures(1, new int[] {texture}, 0);
    }
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // Runs first so a newly set image is in place before anything draws.
    loadLayerImages();
    GLES20.glClearColor(0, 0, 0, 1);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    // CUT_OUT paints into maskTarget and ERASER into imageTarget; only ERASER sets activeShader
    // here, and CUT_OUT leaves it as it was.
    switch (StepControl.instance.currentStep) {
      case LAYERS:
        layerFlipEffect.draw();
        break;
      case CUT_OUT:
        drawEraser(maskTarget);
        break;
      case ERASER:
        eraserEffect.activeShader = eraserEffect.shaderNormal;
        drawEraser(imageTarget);
        break;
      case BLEND:
        drawBlend();
        break;
    }
  }

  /**
   * Paints the pending input into the mask, then shows the image through the mask on screen.
   */
  private void drawEraser(RenderTarget mask) {
    // Gives the eraser this mask's texture before both the mask pass and the screen pass.
    eraserEffect.maskTextureId = mask.textureId;
    eraserEffect.flushStroke();
    // needsRedraw is true only while the mask pass runs; the screen pass draws with it false.
    eraserEffect.needsRedraw = true;
    mask.render(eraserEffect::draw);
    eraserEffect.needsRedraw = false;
    // screen.render sets the viewport back to the surface size after the mask pass changed it.
    screen.render(eraserEffect::draw);
  }

  private void drawBlend() {
    BlendLayerEffect blend = blendLayerEffect;
    // Called on every blend frame.
    blend.loadTexture();

    if (blendState.dirty) {
      // Readied once a texture: the picked texture goes into foregroundBuffer, over the foreground
      // image.
      renderPass.mesh = blend.textureQuad;
      renderPass.modelMatrix = Matrix4.identity();
      renderPass.projectionMatrix = blend.projectionMatrix;
      renderPass.textureId = blend.textureId;
      blend.foregroundBuffer.draw(renderPass);
      blend.backgroundTextureId = imageTexture;
      // offset gets the foreground image size in pixels.
      blend.offset.set(imageWidth, imageHeight);
      // Cleared so later frames reuse the prepared inputs until a new texture sets the flag again.
      blendState.dirty = false;
    }

    // setUniforms needs textureType, so nothing is blended without a texture.
    if (blend.textureId != -1) {
      blend.draw();
      blend.renderTo(screen);
    }
  }
}
