#version 300 es
// InteractiveRipple's normals pass: the normals of the height field just written (unit 1; unit 0
// holds the state before it), from the slopes between neighbouring texels (resolution), as
// 0.5 + 0.5 × normal, drawn over a full-screen quad.
// Attributes in the quad's order: position, texture coordinates.
#ifdef VERTEX
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec2 a_uv;
out vec2 v_uv;
void main() {
    v_uv = a_uv;
    gl_Position = vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision highp float;
uniform sampler2D previous;
uniform sampler2D current;
uniform vec2 resolution;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    vec2 texel = 1.0 / resolution;
    float dx = texture(current, v_uv + vec2(texel.x, 0.0)).r - texture(current, v_uv - vec2(texel.x, 0.0)).r;
    float dy = texture(current, v_uv + vec2(0.0, texel.y)).r - texture(current, v_uv - vec2(0.0, texel.y)).r;
    fragColor = vec4(0.5 + 0.5 * normalize(vec3(-dx, -dy, 2.0)), 1.0);
}
#endif
