#version 100
precision mediump float;
// Crops Texture (or texColor when useColor is 1) by Mask: the output pixel lies at
// (transX, transY) within the imgW × imgH image, and the image is kept where Mask is light.
uniform sampler2D Texture;
uniform sampler2D Mask;
uniform float imgW;
uniform float imgH;
uniform float transX;
uniform float transY;
uniform int useColor;
uniform vec3 texColor;

void main() {
  vec2 uv = (gl_FragCoord.xy + vec2(transX, transY)) / vec2(imgW, imgH);
  vec4 color = useColor == 1 ? vec4(texColor, 1.0) : texture2D(Texture, uv);
  gl_FragColor = color * texture2D(Mask, uv).r;
}
