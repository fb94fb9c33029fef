/*
 * Reuses the parent diffuse shader's vertex stage and swaps in a fragment stage that takes
 * coverage from the red channel of a second texture, then looks up that extra sampler once the
 * parent's locations are resolved.
 */
package org.nortavo.livewallpapertulips.common.museum.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

public class DiffuseAlphaShader extends DiffuseShader
{
    private int sAlphaTexture;

    public int getAlphaTexture(){
        return sAlphaTexture;
    }

    public DiffuseAlphaShader(ShaderPreprocessing[] vertexPreprocessings, ShaderPreprocessing[] fragmentPreprocessings) {
        super(vertexPreprocessings, fragmentPreprocessings);
    }

    @Override
    protected void fillCode() {
        super.fillCode();
        // The color is multiplied by the red coverage after the POST_FRAGMENT marker, so the
        // output is premultiplied: texel (0.8, 0.4, 0.2, 1.0) with coverage 0.5 becomes (0.4, 0.2,
        // 0.1, 0.5).
        fragmentShaderCode =
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sAlphaTexture;\n" +
                "/*UNIFORMS*/\n" +
                "void main() {\n" +
                "    float alpha = texture2D(sAlphaTexture, vTextureCoord).r;\n" +

                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "    /*POST_FRAGMENT*/;\n" +

                "    gl_FragColor.rgb *= alpha;\n" +
                "    gl_FragColor.a = alpha;\n" +
                "}\n";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        sAlphaTexture = getUniform("sAlphaTexture");
    }
}
