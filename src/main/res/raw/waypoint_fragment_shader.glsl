// The texture's red channel mixes the front colour (dark parts: outlines and texts) and the back
// colour (light parts: the fill); its alpha cuts the shape out
precision mediump float;
uniform sampler2D uTextureSampler;
uniform vec4 uFrontColor;
uniform vec4 uBackColor;
varying vec2 vTexCoord;

void main() {
    vec4 texel = texture2D(uTextureSampler, vTexCoord);
    vec4 color = mix(uFrontColor, uBackColor, texel.r);
    gl_FragColor = vec4(color.rgb, color.a * texel.a);
}
