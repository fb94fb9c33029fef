/*
 * Keeps DummyShader's vertex shader and replaces only the fragment shader, so the texture colour
 * is multiplied component-wise by uBlendColor.
 */
package org.nortavo.livewallpaperlotusfree.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.DummyShader;

public class DummyColoredShader extends DummyShader {
    public int uBlendColor;

    @Override protected void fillCode() {
        // super.fillCode must run first so the vertex source is filled; the fragment source it
        // sets is then overwritten.
        super.fillCode();

        fragmentShaderCode =
                "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform vec4 uBlendColor;\n" +
                "void main() {\n" +
                "  vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                "  gl_FragColor = base;\n" +
                "  gl_FragColor *= uBlendColor;\n" +
                "}\n";
    }

    @Override protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        // The base lookups have already run in super, so only the added tint uniform is looked up
        // here.
        uBlendColor = GLES20.glGetUniformLocation(programID, "uBlendColor");
        checkGlError("glGetUniformLocation uBlendColor");
        if (uBlendColor == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "uBlendColor");
        }

    }
}
