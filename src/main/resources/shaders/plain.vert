#version 100
// Shared by every program but LAYER_FLIP and CUT_OUT_MASK: modelM then projM on a 2D position.
uniform mat4 projM;
uniform mat4 modelM;
attribute vec2 position;
attribute vec2 texCoord;
varying vec2 vTexCoord;
// The position before projection, for shaders that measure from a centre.
varying vec2 vPosition;

void main() {
  vec4 world = modelM * vec4(position, 0.0, 1.0);
  vTexCoord = texCoord;
  vPosition = world.xy;
  gl_Position = projM * world;
}
