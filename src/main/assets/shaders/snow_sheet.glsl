#version 300 es
// SnowSheet: textured flakes that fall down the sheet (the sheet's rotation gives the wind) and come
// back at its top; a flake's fall is fract(phase + uConstant * speed) of its distance. uColor tints.
// Attributes in the mesh's order: position, texture coordinates, (phase, speed, distance).
#ifdef VERTEX
uniform mat4 uMVMatrix;
uniform float uConstant;
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec2 a_uv;
layout(location = 2) in vec3 a_motion;
out vec2 v_uv;
void main() {
    float fall = (fract(a_motion.x + uConstant * a_motion.y) - 0.5) * a_motion.z;
    v_uv = a_uv;
    gl_Position = uMVMatrix * vec4(a_position.x, a_position.y + fall, 0.0, 1.0);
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
