/*
 * Builds the GLSL source for textured terrain that is tinted by a lightmap and faded into a fog
 * color with distance, then looks up the locations of the uniforms it declares. fillCode writes
 * both shader texts after the superclass call, and fillUniformsAttributes reads the handles by
 * name afterwards, which the getters pass on to drawing code.
 */
package org.nortavo.livewallpapertulips.common.mountains.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

public class TerrainShader extends DiffuseShader {
    /**
     * Location of the uniform that sets over how much distance past the fog start the fog ramps
     * from none to full.
     */
    protected int fogDistance;
    public int getFogDistance() {
        return fogDistance;
    }

    protected int fogStartDistance;
    public int getFogStartDistance() {
        return fogStartDistance;
    }

    /**
     * Sampler location for the lightmap; one of its channels picks a color from the gradient
     * texture held at sGradient.
     */
    protected int sLM;
    public int getsLM() {
        return sLM;
    }

    protected int sGradient;
    public int getsGradient() {
        return sGradient;
    }

    protected int uFogColor;
    public int getuFogColor() {
        return uFogColor;
    }

    public TerrainShader(ShaderPreprocessing[] vertexPreprocessings, ShaderPreprocessing[] fragmentPreprocessings) {
        super(vertexPreprocessings, fragmentPreprocessings);
    }

    @Override
    protected void fillCode() {
        super.fillCode();

        // Fog comes from the length of the clip-space position: with fogStartDistance 10 and
        // fogDistance 40, a length of 30 gives (30 - 10) / 40 = 0.5, and any length under 10
        // clamps to 0.
        vertexShaderCode =
                "uniform mat4 view_proj_matrix;\n" +
                "attribute vec4 rm_Vertex;\n" +
                "attribute vec2 rm_TexCoord0;\n" +
                "varying vec2 vTextureCoord;\n" +

                "\n" +
                "uniform float fogDistance;\n" +
                "uniform float fogStartDistance;\n" +
                "varying float vFogAmount;\n" +
                "/*UNIFORMS*/\n" +

                "\n" +
                "const float ZERO = 0.0;\n" +
                "const float ONE = 1.0;\n" +

                "\n" +
                "void main() {\n" +
                    "    gl_Position = view_proj_matrix * rm_Vertex;\n" +
                    "    vTextureCoord = rm_TexCoord0;\n" +
                    "    vFogAmount = clamp((length(gl_Position) - fogStartDistance) / fogDistance, ZERO, ONE);\n" +
                "}";

        // The lightmap channel named at the LM_INDEX marker becomes the horizontal coordinate into
        // the gradient texture at v = 0, and that color multiplies the diffuse texel before
        // vFogAmount blends toward uFogColor; the marker must hold an index for that line to
        // compile.
        fragmentShaderCode =
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sLM;\n" +
                "uniform sampler2D sGradient;\n" +

                "\n" +
                "varying float vFogAmount;\n" +
                "uniform vec4 uFogColor;\n" +
                "/*UNIFORMS*/\n" +

                "\n" +
                "const float ZERO = 0.0;\n" +

                "\n" +
                "void main() {\n" +
                    "    vec4 lmTexture = texture2D(sLM, vTextureCoord);\n" +
                    "    float lmAmount = lmTexture[/*LM_INDEX*/];\n" +
                    "    vec4 lm = texture2D(sGradient, vec2(lmAmount, ZERO));\n" +
                    "    vec4 diffuse = texture2D(sTexture, vTextureCoord);\n" +
                    "    diffuse *= lm;\n" +
                    "    gl_FragColor = mix(diffuse, uFogColor, vFogAmount);\n" +
                    "    /*POST_FRAGMENT*/;\n" +
                "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();
        // These strings must match the uniform identifiers in the shader text; super runs first so
        // the inherited handles are set as well.
        fogDistance = getUniform("fogDistance");
        fogStartDistance = getUniform("fogStartDistance");
        sLM = getUniform("sLM");
        sGradient = getUniform("sGradient");
        uFogColor = getUniform("uFogColor");
    }
}
