/*
 * Gives each test a freshly started program. Before every test the activity is built and set up,
 * and the renderer's surface calls are made by hand. frame() then stands in for one GL draw
 * followed by draining the main looper.
 */
package com.norvero.deleo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Starts the program as a device would: MainActivity, then the GL thread's calls, which
 * GLSurfaceView does not make under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgramTest {

  /**
   * A new folder for each test, deleted afterwards, holds the images that image() writes.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  protected MainActivity activity;
  protected Renderer renderer;

  @Before
  public void startProgram() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    renderer = Renderer.instance;
    // The GL and config arguments are null, so these calls must not rely on them.
    renderer.onSurfaceCreated(null, null);
    renderer.onSurfaceChanged(null, Utils.screenWidth, Utils.screenHeight);
  }

  /** One frame, then the main thread handles what the frame sent it. */
  protected void frame() {
    renderer.onDrawFrame(null);
    idle();
  }

  protected void idle() {
    // Runs the tasks queued on the main looper, such as posts made during a frame.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A PNG file of the given size. */
  protected String image(int width, int height) throws IOException {
    File file = folder.newFile();
    // A fresh all-black RGB image; only its size matters to the tests.
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    return file.getPath();
  }
}
