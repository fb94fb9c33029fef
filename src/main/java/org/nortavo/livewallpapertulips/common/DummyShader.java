/*
 * Supplies the plain textured GLSL program: the MVP transform, the UVs passed through, and the
 * texture's colour as it is. Subclasses replace the fragment source and add uniforms.
 */
package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;

public class DummyShader extends BaseShader {
    public int uMVPMatrix;
    public int aPosition;
    public int aTextureCoord;
    public int sTexture;

    @Override protected void fillCode() {
        vertexShaderCode =
                "uniform highp mat4 uMVPMatrix;\n" +
                "attribute highp vec4 aPosition;\n" +
                "attribute highp vec2 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = aTextureCoord;\n" +
                "}";
        fragmentShaderCode =
                "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "void main() {\n" +
                "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}";
    }

    @Override protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        uMVPMatrix = GLES20.glGetUniformLocation(programID, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (uMVPMatrix == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "uMVPMatrix");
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
    }
}
