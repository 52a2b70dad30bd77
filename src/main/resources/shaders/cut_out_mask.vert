#version 100
// The output rectangle in its own pixels; no model matrix.
uniform mat4 projM;
attribute vec2 position;

void main() {
  gl_Position = projM * vec4(position, 0.0, 1.0);
}
