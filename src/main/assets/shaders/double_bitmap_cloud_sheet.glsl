#version 300 es
// DoubleBitmapCloudSheet: one cloud texture read twice, each layer scrolled by its offset (uLayer0,
// uLayer1: x, y); the clouds' density d is the mean of the two alphas. The colour runs from the
// cover colour (uBackground) to the cloud colour (uBackground + uData) by d; COVER: the cover
// gradient's alpha, in the vertex colour, turns it back to the cover colour.
// Attributes in the mesh's order: position (x, y, 1), layer 0 and layer 1 texture coordinates,
// cover gradient colour (premultiplied).
#ifdef VERTEX
uniform mat4 uMVMatrix;
layout(location = 0) in vec3 a_position;
layout(location = 1) in vec2 a_uv0;
layout(location = 2) in vec2 a_uv1;
layout(location = 3) in vec4 a_color;
out vec2 v_uv0;
out vec2 v_uv1;
out vec4 v_color;
void main() {
    v_uv0 = a_uv0;
    v_uv1 = a_uv1;
    v_color = a_color;
    gl_Position = uMVMatrix * vec4(a_position.xy, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform sampler2D uTexture;
uniform vec4 uLayer0;
uniform vec4 uLayer1;
uniform vec4 uData;
uniform vec4 uBackground;
in vec2 v_uv0;
in vec2 v_uv1;
in vec4 v_color;
out vec4 fragColor;
void main() {
    float d = 0.5 * (texture(uTexture, v_uv0 + uLayer0.xy).a + texture(uTexture, v_uv1 + uLayer1.xy).a);
#ifdef COVER
    d *= 1.0 - v_color.a;
#endif
    fragColor = uBackground + uData * d;
}
#endif
