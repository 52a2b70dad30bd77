/*
 * Holds the current editing step in one shared instance, which Renderer reads every frame to
 * choose what to draw.
 */
package com.norvero.deleo.controllers;

/**
 * The editing step the Renderer draws. MainActivity makes the instance; the program starts at the
 * layer cards.
 */
public class StepControl {

  public enum Step {
    LAYERS, CUT_OUT, ERASER, BLEND
  }

  public static StepControl instance;

  public Step currentStep = Step.LAYERS;
}
