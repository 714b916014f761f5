// Flight plan overlay lines: coloured vertices
uniform mat4 uMvpMatrix;
attribute vec4 aPosition;
attribute vec4 aColor;
varying vec4 vColor;

void main() {
    vColor = aColor;
    gl_Position = uMvpMatrix * aPosition;
}
