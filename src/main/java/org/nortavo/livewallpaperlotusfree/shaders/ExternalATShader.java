/*
 * Supplies a textured GLSL program with an alpha test taken from a separate mask texture. fillCode
 * sets both sources, and fillUniformsAttributes stores the locations of the matrix, position, UV
 * and both samplers, throwing on any -1. Subclasses call both methods and then replace the
 * fragment source or add uniforms.
 */
package org.nortavo.livewallpaperlotusfree.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class ExternalATShader extends BaseShader {
    /**
     * These locations are shared with subclasses, which rely on them after calling
     * super.fillUniformsAttributes.
     */
    public int uMVPMatrix;
    public int aPosition;
    public int aTextureCoord;
    public int sTexture;
    public int sAlpha;

    @Override protected void fillCode() {
        // highp is requested for the matrix and position so that vertex transforms keep full
        // precision, while the UVs are passed on as mediump.
        vertexShaderCode =
                "uniform highp mat4 uMVPMatrix;\n" +
                "attribute highp vec4 aPosition;\n" +
                "attribute highp vec2 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = aTextureCoord;\n" +
                "}";
        // Coverage comes only from the red channel of sAlpha, with a threshold of 0.5. The colour
        // texture's own alpha passes through unchanged to the output.
        fragmentShaderCode =
                "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sAlpha;\n" +
                "void main() {\n" +
                " vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                " if(texture2D(sAlpha, vTextureCoord).r < 0.5){ discard; }\n" +
                " gl_FragColor = base;\n" +
          "}";
    }

    /**
     * Any subclass fragment shader must still use sTexture and sAlpha, and the vertex shader must
     * keep the three names it uses, because each lookup below throws on -1.
     */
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
        // sAlpha needs its own texture unit, distinct from sTexture's, when draw code binds the
        // two maps.
        sAlpha = GLES20.glGetUniformLocation(programID, "sAlpha");
        checkGlError("glGetUniformLocation sAlpha");
        if (sAlpha == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "sAlpha");
        }
    }
}
