#version 300 es
// The batch renderer's quads: a texture tinted by the vertex colour, plus the colour offset.
// Attributes in the batch mesh's order: position, texture coordinates, colour, colour offset.
// Uniform 0 is the projection matrix. PMA: the texture's colours are premultiplied by alpha;
// WITH_DISCARD: fully transparent fragments are dropped.
#ifdef VERTEX
uniform mat4 u_projection;
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec2 a_uv;
layout(location = 2) in vec4 a_color;
layout(location = 3) in vec4 a_offset;
out vec2 v_uv;
out vec4 v_color;
out vec4 v_offset;
void main() {
    v_uv = a_uv;
    v_color = a_color;
    v_offset = a_offset;
    gl_Position = u_projection * vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform sampler2D u_texture;
in vec2 v_uv;
in vec4 v_color;
in vec4 v_offset;
out vec4 fragColor;
void main() {
    vec4 c = texture(u_texture, v_uv) * v_color;
#ifdef PMA
    c.rgb += v_offset.rgb * c.a;
#else
    c.rgb += v_offset.rgb;
#endif
#ifdef WITH_DISCARD
    if (c.a == 0.0) discard;
#endif
    fragColor = c;
}
#endif
