#version 300 es
// ParticleSystem's update pass: one texel of the state texture a particle, (x, y, velocity x, y),
// drawn into the other state texture over a full-screen quad. A particle moves by its velocity
// each frame (time_ex: time, delta, in seconds); one farther than a second's flight (speed) from
// its spawn waits there, and while the system emits (params1.x) it is born again, size.w (intensity)
// times a second on average, at a random point of the spawn area (size.y × size.z about the
// origin) with a random direction of params1.y ± params1.z at that speed. INIT: every particle
// waits. Sampler: unit 0, the previous state.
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
uniform highp sampler2D uState;
uniform vec4 size;
uniform vec4 params1;
uniform vec4 time_ex;
in vec2 v_uv;
out vec4 fragColor;
float random(float n) {
    return fract(sin(dot(vec3(gl_FragCoord.xy, time_ex.x + n), vec3(12.9898, 78.233, 37.719))) * 43758.5453);
}
void main() {
    vec4 p = texture(uState, v_uv);
#ifdef INIT
    p = vec4(params1.w * 2.0 + 1.0, 0.0, 0.0, 0.0);
#else
    p.xy += p.zw * time_ex.y;
    if (length(p.xy) > params1.w) {
        p.zw = vec2(0.0);
        if (params1.x > 0.0 && random(0.0) < size.w * time_ex.y) {
            float angle = params1.y + params1.z * (2.0 * random(1.0) - 1.0);
            p = vec4(size.y * (random(2.0) - 0.5), size.z * (random(3.0) - 0.5), params1.w * cos(angle), params1.w * sin(angle));
        }
    }
#endif
    fragColor = p;
}
#endif
