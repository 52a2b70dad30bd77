/*
 * Compiles a vertex shader and a fragment shader, links them into one GL program, and sets its
 * uniforms and samplers by name. A compile or link failure throws IllegalStateException carrying
 * GL's info log, so a constructed program is always linked. The setters act on whatever program GL
 * has in use, so use must be called first.
 */
package com.norvero.deleo;

import android.opengl.GLES20;

import com.norvero.deleo.data.Matrix4;

/**
 * One linked GL program made of a vertex and a fragment shader.
 */
public class ShaderProgram {

  private final int program;

  public ShaderProgram(String vertexSource, String fragmentSource) {
    program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
    GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
    GLES20.glLinkProgram(program);

    int[] status = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    // Zero is GL_FALSE, meaning the link failed.
    if (status[0] == 0) {
      throw new IllegalStateException("Link failed: " + GLES20.glGetProgramInfoLog(program));
    }
  }

  private static int compile(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);

    int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0) {
      // The log holds the GL compiler's messages for this source.
      throw new IllegalStateException("Compile failed: " + GLES20.glGetShaderInfoLog(shader));
    }
    return shader;
  }

  public int getProgram() {
    return program;
  }

  public void use() {
    GLES20.glUseProgram(program);
  }

  /**
   * Binds textureId to the unit, then points the named sampler at that unit; unit 0 uses
   * GL_TEXTURE0 and sets the sampler to 0.
   */
  public void setTexture(String name, int unit, int textureId) {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    GLES20.glUniform1i(location(name), unit);
  }

  private int location(String name) {
    // Looked up on every call; an unknown name gives -1, and GL ignores uniform calls at -1.
    return GLES20.glGetUniformLocation(program, name);
  }

  public void setUniform(String name, Matrix4 matrix) {
    // false because Matrix4 already holds the values column-major.
    GLES20.glUniformMatrix4fv(location(name), 1, false, matrix.values, 0);
  }

  public void setUniform(String name, float value) {
    GLES20.glUniform1f(location(name), value);
  }

  public void setUniform(String name, float x, float y) {
    GLES20.glUniform2f(location(name), x, y);
  }

  public void setUniform(String name, float x, float y, float z) {
    GLES20.glUniform3f(location(name), x, y, z);
  }

  public void setUniform(String name, int value) {
    GLES20.glUniform1i(location(name), value);
  }
}
