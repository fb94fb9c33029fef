/*
 * Extends the alpha-tested shader with a tint and a fixed alpha: fragments passing the mask test
 * output base*uBlendColor, with alpha replaced by the alpha uniform.
 */
package org.nortavo.livewallpaperlotusfree.shaders;

import android.opengl.GLES20;

public class ExternalATWithAlphaShader extends ExternalATShader {
    public int alpha;
    public int uBlendColor;

    @Override protected void fillCode() {
        super.fillCode();

        // The alpha is overwritten last, so neither the texture's alpha nor uBlendColor.a reaches
        // the output. For example, with alpha=0.3 every kept fragment has alpha 0.3.
        fragmentShaderCode =
                "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sAlpha;\n" +
                "uniform float alpha;\n" +
                "uniform vec4 uBlendColor;\n" +
                "void main() {\n" +
                " vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                " if(texture2D(sAlpha, vTextureCoord).r < 0.5){ discard; }\n" +
                " gl_FragColor = base;\n" +
                " gl_FragColor *= uBlendColor;\n" +
                " gl_FragColor.a = alpha;\n" +
                "}";
    }

    @Override protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        // This lookup is neither error-checked nor tested for -1. If the location is -1, GLES
        // silently ignores glUniform calls made with it.
        alpha = GLES20.glGetUniformLocation(programID, "alpha");

        uBlendColor = GLES20.glGetUniformLocation(programID, "uBlendColor");
        checkGlError("glGetUniformLocation uBlendColor");
        if (uBlendColor == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "uBlendColor");
        }
    }
}
