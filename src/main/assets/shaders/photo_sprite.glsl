// Photo landscape sprite. Vertex attributes: 0 position, 1 texture coordinates, 2 colour multipliers.
// Samplers: 0 photo (alpha: land), 1 depth map, 2 parallax map. Defines: PRECISION_ADJUSTMENT_K,
// PARALLAX, WITH_DEPTH.
#ifdef VERTEX
uniform mat3 uMVMatrix;
attribute vec2 aPosition;
attribute vec2 aTexCoord;
attribute vec4 aColor;
varying vec2 vTexCoord;
varying vec4 vColor;
void main() {
    gl_Position = vec4((uMVMatrix * vec3(aPosition, 1.0)).xy, 0.0, 1.0);
    vTexCoord = aTexCoord;
    vColor = aColor;
}
#else
precision mediump float;
uniform sampler2D uPhoto;
uniform sampler2D uDepth;
uniform sampler2D uParallax;
uniform float nearMeters;
uniform float farMeters;
uniform float horizonStartDepth;
uniform float horizonMeters;
uniform float visibilityK;
uniform vec3 airColor;
uniform vec2 offset;
uniform float focus;
varying vec2 vTexCoord;
varying vec4 vColor;
void main() {
    vec2 uv = vTexCoord;
#ifdef PARALLAX
    float d = texture2D(uParallax, uv).r;
    uv += offset * (d - focus);
#endif
    vec4 c = texture2D(uPhoto, uv) * vColor;
#ifdef WITH_DEPTH
    float z = texture2D(uDepth, uv).r;
    float km = z < horizonStartDepth ? mix(nearMeters, farMeters, z / horizonStartDepth) : horizonMeters;
    float fog = clamp(km * PRECISION_ADJUSTMENT_K / visibilityK, 0.0, 1.0);
    c.rgb = mix(c.rgb, airColor * c.a, fog);
#endif
    gl_FragColor = c;
}
#endif
