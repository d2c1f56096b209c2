#version 300 es
// RainbowArc: the band's colour is the gradient texture read across the band; uColor.a times the
// fade at the arc's ends mixes it in over uColor.rgb (white for the multiplying pass, black for the
// adding one).
// Attributes in the mesh's order: (x, y, position across the band, fade).
#ifdef VERTEX
uniform mat4 uMVMatrix;
layout(location = 0) in vec4 a_vertex;
out vec2 v_band;
void main() {
    v_band = a_vertex.zw;
    gl_Position = uMVMatrix * vec4(a_vertex.xy, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform sampler2D uTexture;
uniform vec4 uColor;
in vec2 v_band;
out vec4 fragColor;
void main() {
    vec3 band = texture(uTexture, vec2(v_band.x, 0.5)).rgb;
    fragColor = vec4(mix(uColor.rgb, band, uColor.a * v_band.y), 1.0);
}
#endif
