/*
 * Draws textured geometry with a hard cut-out: fragments whose texel alpha is under 0.5 are
 * discarded instead of blended. fillCode supplies both stages, and fillUniformsAttributes then
 * resolves each GLSL name to a location. The getters hand those locations to the draw code for
 * binding the matrix, the two vertex attributes and the sampler.
 */
package org.nortavo.livewallpapertulips.common.rose.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

/**
 * basic shader (attribs: position and texture, sampler sTexture)
 * Simple alpha tested shader
 */
public class ATShader extends BaseShader
{
    /**
     * These locations hold their default 0 until fillUniformsAttributes runs, so the getters are
     * meaningful only after that.
     */
    private int uMVPMatrix;
    private int aPosition;
    private int aTextureCoord;
    private int sTexture;

    public ATShader() {
        super();
    }

    public ATShader(ShaderPreprocessing[] vertexPreprocessings, ShaderPreprocessing[] fragmentPreprocessings) {
        super(vertexPreprocessings, fragmentPreprocessings);
    }

    //Uniform and attribute locations
    public int getuMVPMatrix(){
        return uMVPMatrix;
    }
    public int getaPosition(){
        return aPosition;
    }
    public int getaTextureCoord(){
        return aTextureCoord;
    }
    public int getsTexture(){
        return sTexture;
    }

    @Override
    protected void fillCode() {
        vertexShaderCode =
                        "uniform highp mat4 uMVPMatrix;\n" +
                        "attribute highp vec4 aPosition;\n" +
                        "attribute highp vec2 aTextureCoord;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "/*UNIFORMS*/\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * aPosition;\n" +
                        "  vTextureCoord = aTextureCoord;\n" +
                        "  /*POST_VERTEX*/;\n" +
                        "}\n";
        // A texel alpha of 0.49 is dropped while 0.5 is kept and written with its alpha unchanged;
        // discarded fragments write neither color nor depth.
        fragmentShaderCode =
                        "precision mediump float;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "/*UNIFORMS*/\n" +
                        "void main() {\n" +
                        "  vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                        "  if(base.a < 0.5){ discard; }\n" +
                        "  gl_FragColor = base;\n" +
                        "  /*POST_FRAGMENT*/;\n" +
                        "}\n";
    }

    @Override
    protected void fillUniformsAttributes() {
        // The base lookups run first, and the strings passed below must match the names declared
        // in the GLSL above.
        super.fillUniformsAttributes();

        uMVPMatrix = getUniform("uMVPMatrix");
        aPosition = getAttrib("aPosition");
        aTextureCoord = getAttrib("aTextureCoord");

        sTexture = getUniform("sTexture");
    }
}
