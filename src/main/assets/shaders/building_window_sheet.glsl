#version 300 es
// WindowSheet: the windows' quads in their colours through the sheet's colour transform
// (uCtMultiply, uCtAdd); a room is lit when (room + uRoomIndexOffset) mod uRoomCount is at most
// uMaxLitRoomIndex, the others are not drawn.
// Attributes in the mesh's order: position, colour, room.
#ifdef VERTEX
uniform mat4 uMVMatrix;
uniform int uRoomCount;
uniform int uMaxLitRoomIndex;
uniform int uRoomIndexOffset;
layout(location = 0) in vec2 a_position;
layout(location = 1) in vec4 a_color;
layout(location = 2) in float a_room;
out vec4 v_color;
out float v_lit;
void main() {
    int room = (int(a_room) + uRoomIndexOffset) % max(uRoomCount, 1);
    v_color = a_color;
    v_lit = room <= uMaxLitRoomIndex ? 1.0 : 0.0;
    gl_Position = uMVMatrix * vec4(a_position, 0.0, 1.0);
}
#endif
#ifdef FRAGMENT
precision mediump float;
uniform vec4 uCtMultiply;
uniform vec4 uCtAdd;
in vec4 v_color;
in float v_lit;
out vec4 fragColor;
void main() {
    if (v_lit < 0.5) discard;
    fragColor = v_color * uCtMultiply + uCtAdd;
}
#endif
