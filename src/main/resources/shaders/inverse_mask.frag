#version 100
precision mediump float;
// Shows Texture, or texColor when useColor is 1, where Mask is light.
uniform sampler2D Texture;
uniform sampler2D Mask;
uniform int useColor;
uniform vec3 texColor;
varying vec2 vTexCoord;

void main() {
  vec4 color = useColor == 1 ? vec4(texColor, 1.0) : texture2D(Texture, vTexCoord);
  gl_FragColor = color * texture2D(Mask, vTexCoord).r;
}
