#version 100
precision mediump float;
// A stamp of the mesh's shape at alpha; in pointerMode only the outline of the round or square
// (pointerType 1) brush around center.
uniform float alpha;
uniform float radius;
uniform float pointerAlpha;
uniform vec2 center;
uniform int pointerMode;
uniform int pointerType;
varying vec2 vPosition;

void main() {
  if (pointerMode == 1) {
    vec2 d = abs(vPosition - center);
    float dist = pointerType == 1 ? max(d.x, d.y) : length(d);
    if (dist > radius || dist < radius - 2.0) {
      discard;
    }
    gl_FragColor = vec4(pointerAlpha);
  } else {
    gl_FragColor = vec4(vec3(alpha), 1.0);
  }
}
