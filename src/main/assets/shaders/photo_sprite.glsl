#version 300 es
// PhotoSprite: the photo as a textured quad tinted by the vertex colour.
// WITH_DEPTH: the depth texture (0 near, 1 far; from horizonStartDepth on, the horizon) gives each
// pixel's distance in km, and the fog over it, 1 - exp(-visibilityK * metres), mixes in airColor.
// PARALLAX: the mask texture's red, less the focus, moves the photo's pixels by offset.
// PRECISION_ADJUSTMENT_K: metres per distance unit. Samplers in unit order: photo, depth, mask.
// Attributes in the mesh's order: position, texture coordinates, colour.
#ifdef VERTEX
uniform mat4 uMVMatrix;
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec2 a_uv;
layout(location = 2) in vec4 a_color;
out vec2 v_uv;
out vec4 v_color;
void main() {
    v_uv = a_uv;
    v_color = a_color;
    gl_Position = uMVMatrix * vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision highp float;
uniform sampler2D uTexture;
uniform sampler2D depthTexture;
uniform sampler2D maskTexture;
uniform float nearMeters;
uniform float farMeters;
uniform float horizonStartDepth;
uniform float horizonMeters;
uniform float visibilityK;
uniform vec3 airColor;
uniform vec2 offset;
uniform float focus;
in vec2 v_uv;
in vec4 v_color;
out vec4 fragColor;
void main() {
    vec2 uv = v_uv;
#ifdef PARALLAX
    uv += offset * (texture(maskTexture, v_uv).r - focus);
#endif
    vec4 c = texture(uTexture, uv) * v_color;
#ifdef WITH_DEPTH
    float depth = texture(depthTexture, uv).r;
    float km = depth >= horizonStartDepth ? horizonMeters : mix(nearMeters, farMeters, depth);
    float fog = 1.0 - exp(-visibilityK * km * PRECISION_ADJUSTMENT_K);
    c.rgb = mix(c.rgb, airColor, fog);
#endif
    fragColor = c;
}
#endif
