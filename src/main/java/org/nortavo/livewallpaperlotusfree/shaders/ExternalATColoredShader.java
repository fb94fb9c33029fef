/*
 * Extends the alpha-tested textured shader with a tint. Fragments whose mask red channel is below
 * 0.5 are dropped, and the rest output the texture colour multiplied by uBlendColor.
 */
package org.nortavo.livewallpaperlotusfree.shaders;

import android.opengl.GLES20;

public class ExternalATColoredShader extends ExternalATShader {
    public int uBlendColor;

    @Override protected void fillCode() {
        super.fillCode();

        // Example: a mask value of 0.4 discards the fragment, while 0.6 keeps it and outputs
        // base*uBlendColor, including the tint's alpha.
        fragmentShaderCode =
                "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sAlpha;\n" +
                "uniform vec4 uBlendColor;\n" +
                "void main() {\n" +
                " vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                " if(texture2D(sAlpha, vTextureCoord).r < 0.5){ discard; }\n" +
                " else { gl_FragColor = base * uBlendColor; }\n" +
                "}";
    }

    @Override protected void fillUniformsAttributes() {
        // The parent lookups must run first; they throw if this replacement fragment shader stops
        // using sTexture or sAlpha.
        super.fillUniformsAttributes();

        uBlendColor = GLES20.glGetUniformLocation(programID, "uBlendColor");
        checkGlError("glGetUniformLocation uBlendColor");
        if (uBlendColor == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "uBlendColor");
        }
   }
}
