#version 300 es
// SmoothGradientCover: a quad of one colour (uColor) whose alpha runs over the cover's height.
// uData: the cover's left and top in window pixels (y from the bottom), its height.
// DIRECTION 3: clear at the top, uColor's alpha at the bottom; 4: the other way.
#ifdef VERTEX
uniform mat4 uMVMatrix;
layout(location = 0) in vec2 a_position;
void main() {
    gl_Position = uMVMatrix * vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform vec4 uColor;
uniform vec4 uData;
out vec4 fragColor;
void main() {
    float t = clamp((uData.y - gl_FragCoord.y) / uData.z, 0.0, 1.0);
#if DIRECTION == 4
    t = 1.0 - t;
#endif
    fragColor = vec4(uColor.rgb, uColor.a * t);
}
#endif
