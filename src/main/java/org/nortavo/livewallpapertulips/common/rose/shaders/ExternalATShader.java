/*
 * Draws cut-out geometry whose coverage comes from the red channel of a second texture, while its
 * color comes from sTexture. It implements IDiffuseShader by mapping that interface's getters onto
 * its own locations, so code written against the interface can feed it the matrix, vertices,
 * texture coordinates and color sampler; the coverage sampler is reached through getSAlpha. Each
 * lookup queries GL directly and throws if the name is not found, so setup fails loudly.
 */
package org.nortavo.livewallpapertulips.common.rose.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;

// Alpha test against a separate alpha texture, two samplers
public class ExternalATShader extends BaseShader
        implements IDiffuseShader
{
    private int uMVPMatrix;
    private int aPosition;
    private int aTextureCoord;
    private int sTexture;
    private int sAlpha;

    /**
     * The interface names differ from the GLSL names: the view/projection getter returns the
     * uMVPMatrix location, and the next two return aPosition and aTextureCoord.
     */
    @Override
    public int getView_proj_matrix(){
        return uMVPMatrix;
    }
    @Override
    public int getRm_Vertex(){
        return aPosition;
    }
    @Override
    public int getRm_TexCoord0(){
        return aTextureCoord;
    }
    @Override
    public int getSTexture(){
        return sTexture;
    }
    public int getSAlpha(){
        return sAlpha;
    }

    public ExternalATShader() {
        super();
    }

    public ExternalATShader(ShaderPreprocessing[] vertexPreprocessings, ShaderPreprocessing[] fragmentPreprocessings) {
        super(vertexPreprocessings, fragmentPreprocessings);
    }

    @Override
    protected void fillCode() {
        vertexShaderCode = "uniform highp mat4 uMVPMatrix;\n" +
                "attribute highp vec4 aPosition;\n" +
                "attribute highp vec2 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "/*UNIFORMS*/\n" +

                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = aTextureCoord;\n" +
                "  /*POST_VERTEX*/;\n" +
                "}";

        // The test ignores the alpha of sTexture: a coverage red of 0.3 discards the fragment,
        // while 0.7 keeps it and writes base unchanged, alpha included.
        fragmentShaderCode = "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sAlpha;\n" +

                "/*UNIFORMS*/\n" +

                "void main() {\n" +
                " vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                " if(texture2D(sAlpha, vTextureCoord).r < 0.5){ discard; }\n" +
                " gl_FragColor = base;\n" +
                "  /*POST_FRAGMENT*/;\n" +
                "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        // GL returns -1 for a name that is not an active uniform or attribute, which includes a
        // variable the shader compiler removed as unused, so each check turns a silent miss into
        // an exception naming the variable.
        uMVPMatrix = GLES20.glGetUniformLocation(programID, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (uMVPMatrix == -1)
        {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }
        aPosition = GLES20.glGetAttribLocation(programID, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (aPosition == -1)
        {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        aTextureCoord = GLES20.glGetAttribLocation(programID, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (aTextureCoord == -1)
        {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }
        sTexture = GLES20.glGetUniformLocation(programID, "sTexture");
        checkGlError("glGetUniformLocation sTexture");
        if (sTexture == -1)
        {
            throw new RuntimeException("Could not get attrib location for sTexture");
        }

        // sAlpha stays active only because the discard test reads it; if that read went away, this
        // lookup would throw.
        sAlpha = GLES20.glGetUniformLocation(programID, "sAlpha");
        checkGlError("glGetUniformLocation sAlpha");
        if (sAlpha == -1)
        {
            throw new RuntimeException("Could not get attrib location for sAlpha");
        }
    }
}
