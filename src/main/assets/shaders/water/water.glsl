#version 300 es
// WaterLayer's shader for liquid water: the water's region, over the quad that the layer
// draws in clip coordinates, in the water's colour (its alpha the layer's). The textures that
// WaterLayer binds and its other uniforms are not read in this plainest form.
// Attributes in the quad's order: position, texture coordinates.
#ifdef VERTEX
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec2 a_uv;
void main() {
    gl_Position = vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform vec4 color;
out vec4 fragColor;
void main() {
    fragColor = color;
}
#endif
