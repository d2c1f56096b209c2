#version 300 es
// CircleShape: a disc, or a ring when its width is set, drawn over the square that bounds it.
// Uniforms in the order CircleShape indexes them: 0 the square's transform; 1 the texture, which a
// circle doesn't use (CircleShape sets none); 2 two vec4s: the colour (premultiplied by alpha),
// then the centre in window pixels (y from the bottom), the radius and the ring width (0: a disc).
#ifdef VERTEX
uniform mat4 u_transform;
layout(location = 0) in vec2 a_position;
void main() {
    gl_Position = u_transform * vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_params[2];
out vec4 fragColor;
void main() {
    float d = distance(gl_FragCoord.xy, u_params[1].xy);
    float radius = u_params[1].z;
    float ring = u_params[1].w;
    if (d > radius || (ring > 0.0 && d < radius - ring)) discard;
    fragColor = u_params[0];
}
#endif
