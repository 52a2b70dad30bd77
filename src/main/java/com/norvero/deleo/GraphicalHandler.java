/*
 * Relays work from the GL thread to the UI thread. The handler is bound to the main looper, so the
 * renderer can call sendEvent while handleMessage runs on the UI thread. There it tells the
 * eraser's listener about list changes or enables the image panel. Any other event number is
 * ignored.
 */
package com.norvero.deleo;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvero.deleo.effects.EraserEffect;

/**
 * Carries requests and events from the GL thread to the main thread. Event 0: an eraser list
 * changed (arg1 the ListName's ordinal, arg2 1 when it became empty). Event 4: the layer cards
 * have appeared.
 */
public class GraphicalHandler extends Handler {

  /**
   * Set by the constructor and used by Renderer.setLayerImage to request frames; it stays null
   * until MainActivity builds the handler.
   */
  public static GraphicalHandler instance;

  private final GLSurfaceView surfaceView;

  GraphicalHandler(GLSurfaceView view) {
    super(Looper.getMainLooper());
    surfaceView = view;
    instance = this;
  }

  public void requestRender() {
    surfaceView.requestRender();
  }

  public void sendEvent(int what) {
    sendMessage(obtainMessage(what));
  }

  public void sendEvent(int what, int arg1, int arg2) {
    sendMessage(obtainMessage(what, arg1, arg2));
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == 0) {
      EraserEffect eraser = Renderer.instance.eraserEffect;
      if (eraser.listener != null) {
        // arg1 indexes ListName.values(), so arg1 1 names the second constant; any arg2 other than
        // 1 means the list still has entries.
        eraser.listener.onListChanged(EraserEffect.ListName.values()[msg.arg1], msg.arg2 == 1);
      }
    } else if (msg.what == 4) {
      MainActivity.instance.findViewById(R.id.selectImagesPanel).setEnabled(true);
    }
  }
}
