/*
 * Compiles each shader program on first request and caches it by key, so later calls return the
 * same ShaderProgram. A key always selects key.frag as its fragment source. Sources are read as
 * UTF-8 text from the /shaders resources on the class path.
 */
package com.norvero.deleo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds each shader program once, on the GL thread, from the sources in /shaders, and hands it
 * back after. A key names its fragment shader; LAYER_FLIP and CUT_OUT_MASK have their own vertex
 * shader, the rest share plain.vert.
 */
public class ShaderLibrary {

  public static final String TEXTURE = "texture";
  public static final String TEXTURE_BLEND = "texture_blend";
  public static final String LAYER_FLIP = "layer_flip";
  public static final String MASK = "mask";
  public static final String INVERSE_MASK = "inverse_mask";
  public static final String BRUSH = "brush";
  public static final String SOFT_BRUSH = "soft_brush";
  public static final String CUT_OUT_MASK = "cut_out_mask";

  private static final ShaderLibrary instance = new ShaderLibrary();
  private final Map<String, ShaderProgram> programs = new HashMap<>();

  public static ShaderLibrary getInstance() {
    return instance;
  }

  public ShaderProgram getShader(String key) {
    ShaderProgram program = programs.get(key);
    if (program == null) {
      // For example, MASK builds from plain.vert and mask.frag, and CUT_OUT_MASK builds from
      // cut_out_mask.vert and cut_out_mask.frag.
      String vertex = key.equals(LAYER_FLIP) || key.equals(CUT_OUT_MASK) ? key : "plain";
      program = new ShaderProgram(read(vertex + ".vert"), read(key + ".frag"));
      // A program is stored only after compile and link succeed; a failure throws and caches
      // nothing, so the next call tries again.
      programs.put(key, program);
    }
    return program;
  }

  private static String read(String name) {
    try (InputStream in = ShaderLibrary.class.getResourceAsStream("/shaders/" + name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // An unreadable source stops the build with an unchecked error that names the file.
      throw new IllegalStateException("Cannot read shader " + name, e);
    }
  }
}
