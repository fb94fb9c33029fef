/*
 * Extends the terrain shader so that areas marked as water in the lightmap's blue channel get a
 * sun highlight. The vertex stage also passes the vertex position transformed by model_matrix. The
 * fragment stage reflects the light direction about a fixed normal, adds the result to the
 * lightmap-tinted diffuse color in proportion to the water mask, and then applies the same fog
 * blend as the parent. The five added uniform handles are fetched after the inherited ones.
 */
package org.nortavo.livewallpapertulips.common.mountains.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

/**
 * Adds specular highlights on water (blue channel of the lightmap)
 * Has model_matrix uniform
 * Gets one more varying FragPos
 */
public class TerrainWaterShader extends TerrainShader {
    /**
     * Location of the matrix that moves rm_Vertex into the space where viewPos and lightPos are
     * given, since FragPos is subtracted from both.
     */
    protected int model_matrix;
    public int getModel_matrix() {
        return model_matrix;
    }

    protected int viewPos;
    public int getViewPos() {
        return viewPos;
    }

    protected int lightPos;
    public int getLightPos() {
        return lightPos;
    }

    protected int lightColor;
    public int getLightColor() {
        return lightColor;
    }

    /**
     * Location of the scalar that scales the highlight; at 0, waterColor equals diffuse, so water
     * looks the same as dry terrain.
     */
    protected int specularStrength;
    public int getSpecularStrength() {
        return specularStrength;
    }

    public TerrainWaterShader(ShaderPreprocessing[] vertexPreprocessings, ShaderPreprocessing[] fragmentPreprocessings) {
        super(vertexPreprocessings, fragmentPreprocessings);
    }

    @Override
    protected void fillCode() {
        super.fillCode();

        // Replaces the whole text that TerrainShader.fillCode just set; the fog and texture lines
        // are copied from it rather than shared, so edits there do not reach this shader.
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
                        "uniform mat4 model_matrix;\n" +
                        "varying vec3 FragPos;\n" +

                        "\n" +
                        "const float ZERO = 0.0;\n" +
                        "const float ONE = 1.0;\n" +

                        "\n" +
                        "void main() {\n" +
                            "    gl_Position = view_proj_matrix * rm_Vertex;\n" +
                            "    vTextureCoord = rm_TexCoord0;\n" +
                            "    vFogAmount = clamp((length(gl_Position) - fogStartDistance) / fogDistance, ZERO, ONE);\n" +

                            "\n" +
                            "    FragPos = vec3(model_matrix * rm_Vertex);\n" +
                        "}";

        // The normal is fixed at +z, so every fragment is lit as a flat surface. With a dot
        // product of 0.9 between viewDir and reflectDir, spec = 0.9^12 ≈ 0.28, and a negative dot
        // clamps to 0, which gives no highlight. Because mix(diffuse, diffuse + specularColor,
        // water) equals diffuse + water * specularColor, a blue channel of 0.5 adds half the
        // highlight. Fog is blended last, so it also covers the highlight.
        fragmentShaderCode =
                "precision highp float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform sampler2D sLM;\n" +
                        "uniform sampler2D sGradient;\n" +

                        "\n" +
                        "varying float vFogAmount;\n" +
                        "uniform vec4 uFogColor;\n" +

                        "\n" +
                        "uniform vec3 viewPos; // Camera position\n" +
                        "uniform vec3 lightPos; // Sun position\n" +
                        "uniform vec4 lightColor; // Sun color\n" +
                        "uniform float specularStrength;\n" +
                        "varying vec3 FragPos;\n" +

                        "/*UNIFORMS*/\n" +

                        "\n" +
                        "const float SPECULAR_POWER = 12.0;\n" +
                        "const float ZERO = 0.0;\n" +
                        "const vec3 NORMAL = vec3(0.0, 0.0, 1.0);\n" +

                        "\n" +
                        "void main() {\n" +
                            // Specular
                            "    vec3 viewDir = normalize(viewPos - FragPos);\n" +
                            "    vec3 lightDir = normalize(lightPos - FragPos);\n" +
                            "    vec3 reflectDir = reflect(-lightDir, NORMAL);\n" +
                            "    float spec = pow(max(dot(viewDir, reflectDir), ZERO), SPECULAR_POWER);\n" +
                            "    vec4 specularColor = specularStrength * spec * lightColor;\n" +

                            "\n" +
                            "    vec4 lmTexture = texture2D(sLM, vTextureCoord);\n" +
                            "    float lmAmount = lmTexture[/*LM_INDEX*/];\n" +
                            "    vec4 lm = texture2D(sGradient, vec2(lmAmount, ZERO));\n" +
                            "    vec4 diffuse = texture2D(sTexture, vTextureCoord);\n" +
                            "    diffuse *= lm;\n" +
                            "    vec4 waterColor = specularColor + diffuse;\n" +
                            "    float water = lmTexture.b;\n" +
                            "    gl_FragColor = mix(diffuse, waterColor, water);\n" +
                            "    gl_FragColor = mix(gl_FragColor, uFogColor, vFogAmount);\n" +
                            "    /*POST_FRAGMENT*/;\n" +
                        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();
        // Runs after the superclass lookups, so the fog, lightmap and gradient handles are filled
        // before these five lighting handles.
        model_matrix = getUniform("model_matrix");
        viewPos = getUniform("viewPos");
        lightPos = getUniform("lightPos");
        lightColor = getUniform("lightColor");
        specularStrength = getUniform("specularStrength");
    }
}
