#version 300 es
// RainSheet: textured drops that fall down the sheet (the sheet's rotation gives the wind) and
// come back at its top. A drop's fall is fract(start + uData * speed) of its distance; brightness
// greys its colour, uAlpha is the sheet's alpha.
// Attributes in the mesh's order: position, texture coordinates, start, speed, distance, brightness.
#ifdef VERTEX
uniform mat4 uMVMatrix;
uniform float uData;
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec2 a_uv;
layout(location = 2) in float a_start;
layout(location = 3) in float a_speed;
layout(location = 4) in float a_distance;
layout(location = 5) in float a_brightness;
out vec2 v_uv;
out float v_brightness;
void main() {
    float fall = (fract(a_start + uData * a_speed) - 0.5) * a_distance;
    v_uv = a_uv;
    v_brightness = a_brightness;
    gl_Position = uMVMatrix * vec4(a_position.x, a_position.y + fall, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
in vec2 v_uv;
in float v_brightness;
out vec4 fragColor;
void main() {
    vec4 c = texture(uTexture, v_uv);
    fragColor = vec4(c.rgb * v_brightness, c.a * uAlpha);
}
#endif
