/*
 * Supplies the plain textured GLSL program: the MVP transform, the UVs passed through, and the
 * texture's colour as it is. Subclasses replace the fragment source and add uniforms.
 */
package org.nortavo.livewallpapertulips.common;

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

        uMVPMatrix = getUniform("uMVPMatrix");
        aPosition = getAttrib("aPosition");
        aTextureCoord = getAttrib("aTextureCoord");
        sTexture = getUniform("sTexture");
    }
}
