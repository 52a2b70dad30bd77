/*
 * Holds a mesh and the shader for one cut-out draw, so the pass can be handed to a render target
 * as a Renderable.
 */
package com.norvero.deleo.effects;

import android.opengl.GLES20;

import com.norvero.deleo.RenderTarget;
import com.norvero.deleo.ShaderProgram;
import com.norvero.deleo.data.Mesh;

/**
 * Runs inside rt.render in applyMask: clears rt, then draws the mesh with the cut-out shader,
 * whose uniforms are already set.
 */
class CutOutCallback implements RenderTarget.Renderable {

  final Mesh mesh;
  final ShaderProgram shader;

  CutOutCallback(Mesh msh, ShaderProgram shaderMask) {
    mesh = msh;
    shader = shaderMask;
  }

  @Override
  public void onDraw() {
    GLES20.glClearColor(0, 0, 0, 0);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    // Binds the mesh's attributes against this shader's program, which must be in use for the
    // draw.
    shader.use();
    mesh.bind(shader.getProgram());
    mesh.draw();
  }
}
