#version 300 es
// InteractiveRipple's spring pass, which it loads beside the liquid pass and draws with nothing: the
// height field (unit 0) eased back to rest by dt.z (decay), over a full-screen quad.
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
uniform sampler2D state;
uniform vec4 dt;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    vec2 h = texture(state, v_uv).rg;
    fragColor = vec4(h.r * dt.z, h.r, 0.0, 1.0);
}
#endif
