#version 100
uniform mat4 projM;
uniform mat4 xyTransM;
uniform mat4 xRotM;
uniform mat4 zRotM;
uniform mat4 modelM;
attribute vec2 position;
attribute vec2 texCoord;
varying vec2 vTexCoord;

void main() {
  vTexCoord = texCoord;
  gl_Position = projM * xyTransM * xRotM * zRotM * modelM * vec4(position, 0.0, 1.0);
}
