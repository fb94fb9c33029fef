/*
 * Supplies GLSL source for a surface whose diffuse texture is darkened and made translucent by a
 * lightmap, then caches the attribute and uniform locations that callers bind before drawing.
 * fillCode writes both shader strings and fillUniformsAttributes looks up handles by the exact
 * names those strings declare, so renaming a variable in the GLSL means renaming the lookup too.
 * The getters only return those cached integers.
 */
package org.nortavo.livewallpapertulips.common.buddha.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class LMTableShader extends BaseShader {
    private int view_proj_matrix;
    private int rm_Vertex;
    private int rm_TexCoord0;
    private int rm_TexCoord1;
    private int sTexture;
    private int sLM;
    private int diffuseScale;

    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    public int getRm_Vertex() {
        return rm_Vertex;
    }

    public int getRm_TexCoord0() {
        return rm_TexCoord0;
    }

    public int getRm_TexCoord1() {
        return rm_TexCoord1;
    }

    public int getsTexture() {
        return sTexture;
    }

    public int getsLM() {
        return sLM;
    }

    public int getDiffuseScale() {
        return diffuseScale;
    }

    public LMTableShader() {
        super();
    }

    public LMTableShader(ShaderPreprocessing[] vertexPreprocessings, ShaderPreprocessing[] fragmentPreprocessings) {
        super(vertexPreprocessings, fragmentPreprocessings);
    }

    @Override
    protected void fillCode() {
        // Only the diffuse coordinates are multiplied by diffuseScale, so with a value of 4 a 0..1
        // UV range becomes 0..4 while the lightmap coordinates stay 0..1 and keep one lightmap
        // texel per surface spot.
        vertexShaderCode =
                "uniform mat4 view_proj_matrix;\n" +
                        "attribute vec4 rm_Vertex;\n" +
                        "attribute vec2 rm_TexCoord0;\n" +
                        "attribute vec2 rm_TexCoord1;\n" +

                        "varying vec2 vTextureCoord;\n" +
                        "varying vec2 vTextureCoordLM;\n" +

                        "uniform float diffuseScale;\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
                        "  vTextureCoord = rm_TexCoord0 * diffuseScale;\n" +
                        "  vTextureCoordLM = rm_TexCoord1;\n" +
                        "}";
        // The lightmap's red and green channels both scale the diffuse colour, and green alone
        // becomes alpha: with r=0.5 and g=0.8 the colour is multiplied by 0.4 and alpha is 0.8.
        // The UNIFORMS and POST_FRAGMENT markers are GLSL comments, so the source compiles
        // unchanged if nothing replaces them.
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "varying vec2 vTextureCoordLM;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform sampler2D sLM;\n" +
                        "/*UNIFORMS*/\n" +
                        "\n" +
                        "void main() {\n" +
                        "  vec4 lmColor = texture2D(sLM, vTextureCoordLM);\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord) * lmColor.r * lmColor.g;\n" +
                        "  gl_FragColor.a = lmColor.g;\n"+
                        "  /*POST_FRAGMENT*/;\n" +
                        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        // The base lookups run first, then each name here must match a declaration in the strings
        // above.
        super.fillUniformsAttributes();
        view_proj_matrix = getUniform("view_proj_matrix");
        rm_Vertex = getAttrib("rm_Vertex");
        rm_TexCoord0 = getAttrib("rm_TexCoord0");
        rm_TexCoord1 = getAttrib("rm_TexCoord1");
        sTexture = getUniform("sTexture");
        sLM = getUniform("sLM");
        diffuseScale = getUniform("diffuseScale");
    }
}
