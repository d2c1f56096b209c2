#version 300 es
// GeoWaves: the wave data texture, drawn over a full-screen quad as the mix of two frames of the
// waves' animation (geo_frame_time: 0 the current, 1 the next), moved by the wind's offset
// (offset.zw). params3 is not read in this plainest form.
// Samplers in unit order: the current frame, the next frame.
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
precision mediump float;
uniform sampler2D frame0;
uniform sampler2D frame1;
uniform float geo_frame_time;
uniform vec4 params3;
uniform vec4 offset;
in vec2 v_uv;
out vec4 fragColor;
void main() {
    vec2 uv = v_uv + offset.zw;
    fragColor = mix(texture(frame0, uv), texture(frame1, uv), geo_frame_time);
}
#endif
