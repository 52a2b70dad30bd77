/*
 * Sets up the single screen: it records display figures in Utils, inflates the layout and makes
 * the StepControl. It then wires the GL surface to a Renderer that draws only on request, with a
 * GraphicalHandler linking the two threads. onPause and onResume pass the lifecycle on so the
 * surface's GL thread stops and restarts with the activity.
 */
package com.norvero.deleo;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.norvero.deleo.controllers.StepControl;

public class MainActivity extends Activity {

  public static MainActivity instance;

  private GLSurfaceView surfaceView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;

    // The effects size themselves from these, so they are set before any effect exists.
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    Utils.screenWidth = metrics.widthPixels;
    Utils.screenHeight = metrics.heightPixels;
    // The shorter side; a 1080 × 2340 display gives 1080.
    Utils.screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
    // With density 2.0 this is 32 pixels.
    Utils.padding = (int) (16 * metrics.density);

    setContentView(R.layout.activity_main);
    // Usable once the layer cards have appeared: GraphicalHandler enables it on event 4.
    findViewById(R.id.selectImagesPanel).setEnabled(false);
    StepControl.instance = new StepControl();

    surfaceView = findViewById(R.id.surfaceView);
    // GLSurfaceView requires the client version to be set before setRenderer.
    surfaceView.setEGLContextClientVersion(2);
    surfaceView.setRenderer(new Renderer());
    // Frames are drawn only when requestRender is called, so every change must request one.
    surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    new GraphicalHandler(surfaceView);
  }

  @Override
  protected void onPause() {
    super.onPause();
    surfaceView.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    surfaceView.onResume();
  }
}
