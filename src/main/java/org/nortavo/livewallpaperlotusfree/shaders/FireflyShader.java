/*
 * Supplies a GLSL program for fireflies. A mask texture both cuts out the shape through its green
 * channel and weights an added glow through its red channel. fillCode sets the sources, and
 * fillUniformsAttributes stores every location after the base lookups, throwing on any -1.
 */
package org.nortavo.livewallpaperlotusfree.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class FireflyShader extends BaseShader {
    public int uMVPMatrix;
    public int aPosition;
    public int aTextureCoord;
    public int sTexture;
    public int sAlpha;
    public int uBlendColor;
    /**
     * glowScale and glowColor are fragment-only uniforms here; none of the glow data passes
     * through the vertex stage.
     */
    public int glowScale;
    public int glowColor;

    @Override protected void fillCode() {
        // This vertex stage is the same as ExternalATShader's: it applies the MVP transform and
        // passes the UVs through.
        vertexShaderCode =
                "uniform highp mat4 uMVPMatrix;\n" +
                "attribute highp vec4 aPosition;\n" +
                "attribute highp vec2 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = aTextureCoord;\n" +
                "}";
        // The output is base*uBlendColor + mask.r*glowColor*glowScale. Example: with mask.r=0.5,
        // glowScale=2 and glowColor=(1,1,0,1), (1,1,0,1) is added on top of the tinted colour,
        // alpha included. A fragment with mask.g below 0.5 is discarded whatever its glow.
        fragmentShaderCode =
                "precision mediump float;\n" +
                "\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sAlpha;\n" +
                "uniform float glowScale;\n" +
                "uniform vec4 glowColor;\n" +
                "uniform vec4 uBlendColor;\n" +
                "\n" +
                "varying vec2 vTextureCoord;\n" +
                "\n" +
                "void main(void)\n" +
                "{\n" +
                "  vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                "  vec4 mask = texture2D(sAlpha, vTextureCoord);\n" +
                "\n" +
                "  if(mask.g < 0.5) { discard; }\n" +
                "  else { gl_FragColor = base;\n" +
                "    gl_FragColor *= uBlendColor;\n" +
                "    gl_FragColor += mask.r * glowColor * glowScale; }\n" +
                "}";
    }

    /**
     * The super call comes first so the base-class setup has run before these lookups.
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
        sAlpha = GLES20.glGetUniformLocation(programID, "sAlpha");
        checkGlError("glGetUniformLocation sAlpha");
        if (sAlpha == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "sAlpha");
        }

        uBlendColor = GLES20.glGetUniformLocation(programID, "uBlendColor");
        checkGlError("glGetUniformLocation uBlendColor");
        if (uBlendColor == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "uBlendColor");
        }

        // glowScale multiplies the glow linearly, so 0 turns the glow off entirely while keeping
        // the tinted sprite.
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
