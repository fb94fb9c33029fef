/*
 * Draws depth-scaled, tinted point sprites that fade out as they near opaque scene geometry, using
 * a depth texture of the scene. The inherited lookups still resolve the matrix, thickness,
 * position, sprite texture and color. This class adds the depth sampler, camera range, inverse
 * viewport size and transition width, which the caller must set before drawing.
 */
package org.nortavo.livewallpapertulips.common.shaders;

public class SoftPointSpriteScaledColoredShader extends PointSpriteScaledColoredShader
{
    private int sDepth;
    private int invViewportSize;
    private int cameraRange;
    private int uTransitionSize;

    /**
     * calc_depth maps a depth value z to 2x / (y + x − z(y − x)) using uCameraRange (x, y): with
     * (1, 101), z 0 gives about 0.02 and z 1 gives 1. The stored scene depth and the sprite's own
     * depth both go through it. Their gap, clamped to [0, 1], is eased by smoothstep over
     * uTransitionSize and scales the whole color, alpha included, so a gap of 0.05 with width 0.1
     * gives half strength.
     */
    @Override
    protected void fillCode() {
        vertexShaderCode = "uniform mat4 uMvp;\n" +
                "uniform float uThickness;\n" +
                "\n" +
                "attribute vec3 aPosition;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 position = uMvp * vec4(aPosition.xyz, 1.0);\n" +
                "    vec3 ndc = position.xyz / position.w; // perspective divide.\n" +
                "    float zDist = 1.0 - ndc.z; // 1 is close (right up in your face,)\n" +
                "    gl_PointSize = uThickness * zDist;\n" +
                "    gl_Position =  position;  \n" +
                "}";

        // Soft particles: fade sprites out where they get close to the scene depth
        fragmentShaderCode =
"precision highp float;\n" +
"uniform vec2 uCameraRange;\n" +
"uniform vec2 uInvViewportSize;\n" +
"uniform float uTransitionSize;\n" +
"float calc_depth(in float z)\n" +
"{\n" +
"  return (2.0 * uCameraRange.x) / (uCameraRange.y + uCameraRange.x - z*(uCameraRange.y - uCameraRange.x));\n" +
"}\n" +
"uniform sampler2D sDepth;\n" +
"uniform vec2 depthSize;\n" +
"\n" +
"uniform sampler2D tex0;\n" +
"uniform vec4 color;\n" +
"\n" +
"void main() \n" +
"{\n" +
"   vec4 diffuse = texture2D(tex0, gl_PointCoord) * color;\n" +
"\n" +
"   vec2 coords = gl_FragCoord.xy * uInvViewportSize;\n" +
"   float geometryZ = calc_depth(texture2D(sDepth, coords).r);\n" +
"   float sceneZ = calc_depth(gl_FragCoord.z);\n" +
"   float a = clamp(geometryZ - sceneZ, 0.0, 1.0);\n" +
"   float b = smoothstep(0.0, uTransitionSize, a);\n" +
"   gl_FragColor = diffuse * (b);\n" +
"}";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        cameraRange = getUniform("uCameraRange");
        sDepth = getUniform("sDepth");
        // This must hold 1/width and 1/height so gl_FragCoord maps to 0..1 texture coordinates:
        // pixel 540 on a 1080-wide viewport samples u 0.5.
        invViewportSize = getUniform("uInvViewportSize");
        uTransitionSize = getUniform("uTransitionSize");
    }

    public int getsDepth() {
        return sDepth;
    }

    public int getInvViewportSize() {
        return invViewportSize;
    }

    public int getCameraRange() {
        return cameraRange;
    }

    public int getTransitionSize() {
        return uTransitionSize;
    }
}
