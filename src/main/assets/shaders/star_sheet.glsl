#version 300 es
// StarSheet: one textured quad a star, its alpha times the sheet's; each star goes dark for
// uBlinkPeriod ms at the end of its cycle of `speed` ms, which `start` shifts.
// Attributes in the mesh's order: position, texture coordinates, start, speed, alpha.
#ifdef VERTEX
uniform mat4 uMVMatrix;
uniform int uTime;
uniform int uBlinkPeriod;
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec2 a_uv;
layout(location = 2) in float a_start;
layout(location = 3) in float a_speed;
layout(location = 4) in float a_alpha;
out vec2 v_uv;
out float v_alpha;
void main() {
    float phase = mod(float(uTime) + a_start, a_speed);
    v_uv = a_uv;
    v_alpha = phase > a_speed - float(uBlinkPeriod) ? 0.0 : a_alpha;
    gl_Position = uMVMatrix * vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
in vec2 v_uv;
in float v_alpha;
out vec4 fragColor;
void main() {
    vec4 c = texture(uTexture, v_uv);
    fragColor = vec4(c.rgb, c.a * v_alpha * uAlpha);
}
#endif
