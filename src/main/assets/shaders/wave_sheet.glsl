#version 300 es
// WaveSheet: small wave sprites, each playing the texture's strip of uFrameCount frames (uFrameWidth
// wide) once every uPeriodMs from its own time offset, and moving to and fro over
// uWaveShiftXDiameter meanwhile; uColor tints.
// Attributes in the mesh's order: position, texture coordinates (of the first frame), time offset.
#ifdef VERTEX
uniform mat4 uMVMatrix;
uniform float uTime;
uniform float uFrameWidth;
uniform float uFrameCount;
uniform float uPeriodMs;
uniform float uWaveShiftXDiameter;
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec2 a_uv;
layout(location = 2) in float a_offset;
out vec2 v_uv;
void main() {
    float phase = fract((uTime + a_offset) / uPeriodMs);
    v_uv = vec2(a_uv.x + floor(phase * uFrameCount) * uFrameWidth, a_uv.y);
    float shift = 0.5 * uWaveShiftXDiameter * (1.0 - cos(6.2831853 * phase));
    gl_Position = uMVMatrix * vec4(a_position.x + shift, a_position.y, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform sampler2D uTexture;
uniform vec4 uColor;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    fragColor = texture(uTexture, v_uv) * uColor;
}
#endif
