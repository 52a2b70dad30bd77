/*
 * The lifecycle every effect shares: set up once, draw each frame, and reset.
 */
package com.norvero.deleo.effects;

/**
 * An effect the Renderer creates and initializes on the GL thread and draws in its step.
 */
public interface Effect {
  void initialize();

  void draw();

  void reset();
}
