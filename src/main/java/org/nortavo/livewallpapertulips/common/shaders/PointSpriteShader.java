/*
 * Draws each vertex as a square point sprite of fixed pixel size covered by tex0. The vertex stage
 * transforms the position by uMvp and sets gl_PointSize from uThickness, and the fragment stage
 * samples at gl_PointCoord, which spans 0 to 1 across the square. The getters return locations
 * filled by fillUniformsAttributes, which subclasses reuse through super.
 */
package org.nortavo.livewallpapertulips.common.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class PointSpriteShader extends BaseShader
{
    private int uMvp;
    private int uThickness;
    private int aPosition;
    private int tex0;

    public int getuMvp() {
        return uMvp;
    }

    public int getuThickness() {
        return uThickness;
    }

    public int getaPosition() {
        return aPosition;
    }

    public int getTex0() {
        return tex0;
    }

    @Override
    protected void fillCode() {
        vertexShaderCode = "uniform mat4 uMvp;\n" +
                "uniform float uThickness;\n" +
                "\n" +
                "attribute vec3 aPosition;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 position = uMvp * vec4(aPosition.xyz, 1.0);\n" +
                "    gl_Position =  position;  \n" +
                "    gl_PointSize = uThickness;\n" +
                "}";

      fragmentShaderCode =

"precision highp float;\n" +
"uniform sampler2D tex0;\n" +
"\n" +
"void main() \n" +
"{\n" +
"   gl_FragColor = texture2D(tex0, gl_PointCoord);\n" +
"}";
    }

    @Override
    protected void fillUniformsAttributes() {

        // These four lookups are the ones every subclass inherits through its super call.
        uMvp = getUniform("uMvp");
        uThickness = getUniform("uThickness");
        aPosition = getAttrib("aPosition");
        tex0 = getUniform("tex0");
    }
}
