#version 300 es
// ParticleSystem's render pass: one instance a particle, the texel of the state texture
// (size.x × size.x) that its instance id names; a quad of the particle texture's size at its
// position, the texture through the colour transform (ct_mul, ct_add). A particle that waits (no
// velocity, see update.glsl) is put outside the view. Samplers in unit order: the state, the
// particle texture.
// Attributes in the quad's order: position (-0.5 to 0.5), texture coordinates.
#ifdef VERTEX
uniform mat4 transform;
uniform vec4 size;
uniform highp sampler2D uState;
uniform sampler2D uTexture;
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec2 a_uv;
out vec2 v_uv;
void main() {
    int n = int(size.x);
    vec4 p = texelFetch(uState, ivec2(gl_InstanceID % n, gl_InstanceID / n), 0);
    v_uv = a_uv;
    gl_Position = p.zw == vec2(0.0) ? vec4(2.0, 2.0, 2.0, 1.0)
        : transform * vec4(p.xy + a_position * vec2(textureSize(uTexture, 0)), 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform vec4 ct_mul;
uniform vec4 ct_add;
uniform sampler2D uTexture;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    fragColor = texture(uTexture, v_uv) * ct_mul + ct_add;
}
#endif
