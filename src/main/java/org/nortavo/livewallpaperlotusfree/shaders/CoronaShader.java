/*
 * Supplies a GLSL program that draws a glow quad always facing the camera. The quad keeps a
 * roughly constant on-screen size because the vertex shader scales it by its clip-space distance.
 * The fragment shader paints a flat glowColor and takes alpha from the texture's green channel.
 * fillUniformsAttributes runs the base lookups first, then stores each location here and throws on
 * any -1.
 */
package org.nortavo.livewallpaperlotusfree.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class CoronaShader extends BaseShader {
    public int projection;
    public int worldView;
    public int aPosition;
    public int aTextureCoord;
    public int sTexture;
    public int glowScale;
    public int glowColor;

    @Override protected void fillCode() {
        // worldView[3].xyz is the matrix's translation column. Adding it to the raw vertex skips
        // the rotation part, so the quad stays parallel to the screen. The scale is glowScale ×
        // the clip-space length / 5000. Example: with glowScale=1 and a length of 2500, the quad
        // is drawn at half size. The scale grows with distance, which offsets the perspective
        // shrink.
        vertexShaderCode =
                "uniform mat4 projection;\n" +
                "uniform mat4 worldView;\n" +
                "\n" +
                "attribute vec2 aTextureCoord;\n" +
                "attribute vec4 aPosition;\n" +
                "uniform float glowScale;\n" +
                "\n" +
                "varying vec2 vTextureCoord;\n" +
                "varying float vGlowScale;\n" +
                "\n" +
                "void main() {\n" +
                "  const float MAX_DISTANCE = 5000.0;\n" +
                " \n" +
                "  float scale = glowScale *\n" +
                "     length(\n" +
                "        projection * (aPosition + vec4(worldView[3].xyz, 0))\n" +
                "     ) / MAX_DISTANCE;\n" +
                " \n" +
                "  gl_Position = projection *\n" +
                "    (aPosition * scale + vec4(worldView[3].xyz, 0));\n" +
                "  vTextureCoord = aTextureCoord;\n" +
                "  vGlowScale = glowScale;\n" +
                "}";
        // RGB always comes from glowColor; only the alpha follows the texture's green channel, so
        // green=0 gives alpha 0 and green=1 gives alpha 1.
        fragmentShaderCode =
                "precision mediump float;\n" +
                "\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform vec4 glowColor;\n" +
                "\n" +
                "varying vec2 vTextureCoord;\n" +
                "varying float vGlowScale;\n" +
                "\n" +
                "void main(void)\n" +
                "{\n" +
                "  vec4 base = glowColor;\n" +
                "  base.a = texture2D(sTexture, vTextureCoord).g;\n" +
                "  gl_FragColor = base;\n" +
                "}";
    }

    /**
     * The super call runs before the lookups below, so any locations the base class fills are
     * ready first.
     */
    @Override protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        projection = GLES20.glGetUniformLocation(programID, "projection");
        checkGlError("glGetUniformLocation projection");
        if (projection == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "projection");
        }

        // Only the translation column of worldView is read by the shader, but the whole matrix
        // must still be uploaded to this location.
        worldView = GLES20.glGetUniformLocation(programID, "worldView");
        checkGlError("glGetUniformLocation worldView");
        if (worldView == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "worldView");
        }

        aPosition = GLES20.glGetAttribLocation(programID, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (aPosition == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "aPosition");
        }
        aTextureCoord = GLES20.glGetAttribLocation(programID, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (aTextureCoord == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "aTextureCoord");
        }

        sTexture = GLES20.glGetUniformLocation(programID, "sTexture");
        checkGlError("glGetUniformLocation sTexture");
        if (sTexture == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "sTexture");
        }

        glowScale = GLES20.glGetUniformLocation(programID, "glowScale");
        checkGlError("glGetUniformLocation glowScale");
        if (glowScale == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "glowScale");
        }

        glowColor = GLES20.glGetUniformLocation(programID, "glowColor");
        checkGlError("glGetUniformLocation glowColor");
        if (glowColor == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "glowColor");
        }
    }
}
