#version 100
precision mediump float;
// fgTex is blended over bgTex by mode (0 normal, 1 multiply, 2 screen, 3 overlay) at opacity.
uniform sampler2D fgTex;
uniform sampler2D bgTex;
uniform vec2 bgRes;
uniform int mode;
uniform float opacity;
varying vec2 vTexCoord;

void main() {
  vec4 fg = texture2D(fgTex, vTexCoord);
  vec3 bg = texture2D(bgTex, gl_FragCoord.xy / bgRes).rgb;
  vec3 blended = fg.rgb;
  if (mode == 1) {
    blended = bg * fg.rgb;
  } else if (mode == 2) {
    blended = 1.0 - (1.0 - bg) * (1.0 - fg.rgb);
  } else if (mode == 3) {
    blended = mix(2.0 * bg * fg.rgb, 1.0 - 2.0 * (1.0 - bg) * (1.0 - fg.rgb), step(0.5, bg));
  }
  gl_FragColor = vec4(mix(bg, blended, opacity * fg.a), 1.0);
}
