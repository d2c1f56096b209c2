#version 300 es
// InteractiveRipple's liquid pass: the ripples' height field, (height, previous height) a texel,
// read from the state texture (unit 0) and written to the other one over a full-screen quad. Each
// texel goes on as it moved, pulled towards its four neighbours' mean by dt.x, its motion damped by
// dt.z (decay); is_init: all still. TOUCH: the texels within two of a touch (touch0, touch1, in
// texels; -100: none) are pushed up. RAIN: a few texels, chosen anew with the time (params0.z),
// are. params0: the resolution, the time, the clear value.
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
uniform vec4 params0;
uniform vec4 touch0;
uniform vec4 touch1;
uniform vec4 dt;
uniform int is_init;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    if (is_init != 0) {
        fragColor = vec4(0.0);
        return;
    }
    vec2 texel = 1.0 / params0.xy;
    vec2 h = texture(state, v_uv).rg;
    float mean = 0.25 * (texture(state, v_uv + vec2(texel.x, 0.0)).r + texture(state, v_uv - vec2(texel.x, 0.0)).r
        + texture(state, v_uv + vec2(0.0, texel.y)).r + texture(state, v_uv - vec2(0.0, texel.y)).r);
    float next = h.r + (h.r - h.g) * dt.z + (mean - h.r) * dt.x;
#ifdef TOUCH
    if (distance(gl_FragCoord.xy, touch0.xy) < 2.0 || distance(gl_FragCoord.xy, touch1.xy) < 2.0) next = 1.0;
#endif
#ifdef RAIN
    if (fract(sin(dot(vec3(floor(gl_FragCoord.xy), floor(params0.z * 10.0)), vec3(12.9898, 78.233, 37.719))) * 43758.5453) < 0.0005) next = 1.0;
#endif
    fragColor = vec4(next, h.r, 0.0, 1.0);
}
#endif
