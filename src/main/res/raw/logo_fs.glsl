#version 300 es
// The logo picture, its alpha scaled by the fade-in.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
in vec2 vUV;
out vec4 outColor;

void main() {
    vec4 color = texture(uTexture, vUV);
    outColor = vec4(color.rgb, color.a * uAlpha);
}
