#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
// Shows the video frame (uCrossFade 0) or the backup picture (uCrossFade 1).
precision mediump float;
uniform samplerExternalOES uTexture;
uniform sampler2D uBackupTexture;
uniform float uCrossFade;
in vec2 vUV;
out vec4 outColor;

void main() {
    outColor = mix(texture(uTexture, vUV), texture(uBackupTexture, vUV), uCrossFade);
}
