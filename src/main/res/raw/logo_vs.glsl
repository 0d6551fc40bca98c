#version 300 es
// Moves the logo quad, sized in pixels, to uPosition in the pixel-space projection.
in vec3 inPosition;
in vec2 inUV;
uniform mat4 uViewProjection;
uniform vec2 uPosition;
out vec2 vUV;

void main() {
    vUV = inUV;
    gl_Position = uViewProjection * vec4(inPosition.xy + uPosition, inPosition.z, 1.0);
}
