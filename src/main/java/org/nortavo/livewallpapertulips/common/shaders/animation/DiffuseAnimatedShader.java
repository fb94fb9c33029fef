/*
 * Renders a textured model whose positions blend between two position sets stored in one
 * interleaved vertex buffer. fillCode supplies GLSL that mixes aPosition1 and aPosition2 by the
 * uniform m. fillUniformsAttributes caches the attribute and uniform locations, and the getters
 * expose them through the shader interfaces. drawModel binds the model buffers, points the three
 * attributes into the buffer, uploads the matrix and the clamped blend factor, then issues an
 * indexed triangle draw.
 */
package org.nortavo.livewallpapertulips.common.shaders.animation;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.MathUtils;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;

/**
 * Texturing shader that morphs between two vertex positions
 */
public class DiffuseAnimatedShader extends BaseShader implements IBaseAnimatedShader,
        IDiffuseShader, IDrawableAnimatedShader {

    public DiffuseAnimatedShader() {
    }

    public DiffuseAnimatedShader(ShaderPreprocessing[] preProcessings,
            ShaderPreprocessing[] postProcessings) {
        super(preProcessings, postProcessings);
    }

    @Override
    protected void fillCode() {
        // With m = 0 the output is exactly aPosition1, and with m = 1 it is aPosition2. For
        // example, m = 0.25 gives 0.75*aPosition1 + 0.25*aPosition2 before the MVP transform.
        vertexShaderCode = "uniform highp mat4 uMVPMatrix;\n"
                + "attribute highp vec4 aPosition1;\n"
                + "attribute highp vec4 aPosition2;\n"
                + "uniform float m;\n"
                + "attribute highp vec2 aTextureCoord;\n"
                + "varying mediump vec2 vTextureCoord;\n"
                + "/*UNIFORMS*/\n"
                + "void main() {\n"
                + "  gl_Position = uMVPMatrix * mix(aPosition1, aPosition2, m);\n"
                + "  vTextureCoord = aTextureCoord;\n" + "}\n";
        fragmentShaderCode = "precision mediump float;\n" + "varying mediump vec2 vTextureCoord;\n"
                + "uniform sampler2D sTexture;\n" + "/*UNIFORMS*/\n"
                + "void main() {\n"
                + "  vec4 base = texture2D(sTexture, vTextureCoord);\n"
                + "  gl_FragColor = base;\n"
                + "  /*POST_FRAGMENT*/;\n" // placeholder for post-processing code
                + "}\n";
    }

    /**
     * These locations hold 0 until fillUniformsAttributes assigns them, so the getters below
     * depend on it having run.
     */
    private int maPosition1Handle;
    private int maPosition2Handle;
    private int maTextureHandle;
    private int muMVPMatrixHandle;
    private int msTextureHandle;
    private int mMHandle;

    @Override
    protected void fillUniformsAttributes() {

        // getting handles for uniforms and attributes that will be used in this shader
        maPosition1Handle = getAttrib("aPosition1");
        maPosition2Handle = getAttrib("aPosition2");
        maTextureHandle = getAttrib("aTextureCoord");
        muMVPMatrixHandle = getUniform("uMVPMatrix");
        msTextureHandle = getUniform("sTexture");
        mMHandle = getUniform("m");
    }

    @Override
    public int getRm_Vertex2() {
        return maPosition2Handle;
    }

    @Override
    public int getView_proj_matrix() {
        return muMVPMatrixHandle;
    }

    /**
     * Returns the same handle as getRm_Vertex1, so callers using the single-position accessor get
     * the first morph source.
     */
    @Override
    public int getRm_Vertex() {
        return maPosition1Handle;
    }

    @Override
    public int getRm_Vertex1() {
        return maPosition1Handle;
    }

    @Override
    public int getRm_TexCoord0() {
        return maTextureHandle;
    }

    @Override
    public int getSTexture() {
        return msTextureHandle;
    }

    @Override
    public int getM() {
        return mMHandle;
    }

    @Override
    public void drawModel(RendererWithExposedMethods renderer, FullModel geometry, int coordsOffset,
            int indecesOffset, int indecesOffset2, float gMorphProgressRatio, float x, float y,
            float z, float rotation, float scale, float tX, float tY, float tZ, float alphaTestRef) {

        // Binding comes first because the int offsets passed to glVertexAttribPointer and
        // glDrawElements below refer to whichever buffers are bound at call time.
        geometry.bindBuffers();

        // With coordsOffset = 2, the stride is (2*3 + 2)*4 = 32 bytes per vertex.
        int bytesPerFloat = 4;
        // each vertex holds coordsOffset positions (3 floats each) followed by 2 texture coords
        int vertexStrideBytes = (coordsOffset * 3 + 2) * bytesPerFloat;

        GLES20.glEnableVertexAttribArray(this.getRm_Vertex1());
        GLES20.glEnableVertexAttribArray(this.getRm_Vertex2());
        GLES20.glEnableVertexAttribArray(this.getRm_TexCoord0());

        // Offsets count whole 3-float positions inside a vertex. With indecesOffset = 0 the first
        // source starts at byte 0, and with indecesOffset2 = 1 the second starts at byte 12.
        GLES20.glVertexAttribPointer(this.getRm_Vertex1(), 3, GLES20.GL_FLOAT, false,
                vertexStrideBytes,
                indecesOffset * 3 * bytesPerFloat/* offset */);

        GLES20.glVertexAttribPointer(this.getRm_Vertex2(), 3, GLES20.GL_FLOAT, false,
                vertexStrideBytes,
                indecesOffset2 * 3 * bytesPerFloat/* offset */);

        // Texture coordinates follow all positions. With coordsOffset = 2 they start at byte 2*3*4
        // = 24.
        GLES20.glVertexAttribPointer(this.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false,
                vertexStrideBytes, coordsOffset * 3 * bytesPerFloat/* offset */);

        // The matrix must be computed here before getMVPMatrix reads it on the next line.
        renderer.calculateMVPMatrix(x, y, z, rotation, scale, tX, tY, tZ, alphaTestRef);

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(this.getView_proj_matrix(), 1, false, renderer.getMVPMatrix(), 0);

        // Clamping keeps the mix inside the two shapes. For example, 1.3 becomes 1 (pure
        // aPosition2) and -0.2 becomes 0 (pure aPosition1).
        GLES20.glUniform1f(this.getM(), MathUtils.clamp(gMorphProgressRatio, 0f, 1f));

        // Draws getNumIndeces()*3 unsigned-short indices as triangles, starting at byte 0 of the
        // bound element buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, geometry.getNumIndeces() * 3,
                GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");

    }
}
