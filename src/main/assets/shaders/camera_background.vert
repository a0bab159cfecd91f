#version 300 es
// Passes the full-screen quad through and hands the camera texture coordinates on.
in vec4 a_Position;
in vec2 a_TexCoord;
out vec2 v_TexCoord;

void main() {
    gl_Position = a_Position;
    v_TexCoord = a_TexCoord;
}
