/*
 * Defines the blend modes and the texture types; each type pairs a blend mode with a starting
 * opacity.
 */
package com.norvero.deleo.fragments;

/**
 * The texture types a caller hands to BlendLayerEffect.setTexture. There is no picker screen.
 */
public class TexturePickerFragment {

  /**
   * The blend modes of the TEXTURE_BLEND shader; getValue() is its mode uniform.
   */
  public enum BlendMode {
    /**
     * The values are given explicitly rather than taken from ordinal, so reordering the constants
     * keeps the uniform values.
     */
    NORMAL(0), MULTIPLY(1), SCREEN(2), OVERLAY(3);

    private final int value;

    BlendMode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public enum TextureType {
    /**
     * For example, PAPER multiplies at 0.8 opacity and sends mode value 1.
     */
    PAPER(BlendMode.MULTIPLY, 0.8f),
    LIGHT(BlendMode.SCREEN, 0.6f),
    GRUNGE(BlendMode.OVERLAY, 0.5f),
    PATTERN(BlendMode.NORMAL, 1f);

    public final BlendMode blendMode;
    /** The opacity a texture of this type starts at. */
    public final float opacity;

    TextureType(BlendMode blendMode, float opacity) {
      this.blendMode = blendMode;
      this.opacity = opacity;
    }
  }
}
