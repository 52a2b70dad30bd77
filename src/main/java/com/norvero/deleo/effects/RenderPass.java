/*
 * Holds the mesh, matrices and texture for one draw, so the draw can be set up once and run later
 * inside a target's render.
 */
package com.norvero.deleo.effects;

import com.norvero.deleo.RenderTarget;
import com.norvero.deleo.ShaderLibrary;
import com.norvero.deleo.ShaderProgram;
import com.norvero.deleo.data.Matrix4;
import com.norvero.deleo.data.Mesh;

/**
 * One textured draw with the plain texture shader, into whatever target is bound.
 */
public class RenderPass implements RenderTarget.Renderable {

  public Mesh mesh;
  public Matrix4 modelMatrix;
  public Matrix4 projectionMatrix;
  public int textureId;

  @Override
  public void onDraw() {
    // Fetched from the cache on each draw; the first call compiles it.
    ShaderProgram shader = ShaderLibrary.getInstance().getShader(ShaderLibrary.TEXTURE);
    shader.use();
    // Uses texture unit 0; all four fields must be set before onDraw runs.
    shader.setTexture("Texture", 0, textureId);
    shader.setUniform("projM", projectionMatrix);
    shader.setUniform("modelM", modelMatrix);
    mesh.bind(shader.getProgram());
    mesh.draw();
  }
}
