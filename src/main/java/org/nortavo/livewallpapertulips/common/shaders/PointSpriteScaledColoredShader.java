/*
 * Extends the point-sprite shader so that each sprite shrinks with depth and is tinted by a color
 * uniform; it replaces both parent stages and adds the color location after the parent's lookups.
 */
package org.nortavo.livewallpapertulips.common.shaders;

public class PointSpriteScaledColoredShader extends PointSpriteShader
{
    private int color;

    public int getColor() {
        return color;
    }

    @Override
    protected void fillCode() {
        super.fillCode();

        // Point size is uThickness × (1 − NDC z): a thickness of 20 gives 40 px at the near plane
        // (z −1), 10 px at z 0.5 and 0 at the far plane.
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

        fragmentShaderCode =
"precision mediump float;\n" +
"uniform sampler2D tex0;\n" +
"uniform vec4 color;\n" +
"\n" +
"void main() \n" +
"{\n" +
"   gl_FragColor = texture2D(tex0, gl_PointCoord) * color;\n" +
"}";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        color = getUniform("color");
    }
}
