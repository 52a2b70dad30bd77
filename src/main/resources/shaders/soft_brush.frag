#version 100
precision mediump float;
// A disc around center whose edge fades out from hardness · radius; in pointerMode only its rim.
uniform float hardness;
uniform float opacity;
uniform float radius;
uniform vec2 center;
uniform int pointerMode;
varying vec2 vPosition;

void main() {
  float dist = length(vPosition - center) / radius;
  if (pointerMode == 1) {
    if (dist > 1.0 || dist < 1.0 - 2.0 / radius) {
      discard;
    }
    gl_FragColor = vec4(opacity);
  } else {
    gl_FragColor = vec4(opacity * (1.0 - smoothstep(hardness, 1.0, dist)));
  }
}
