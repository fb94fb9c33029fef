/*
 * Produces a sphere-map shader: the vertex stage projects positions with view_proj_matrix and
 * rotates normals into view space with view_matrix, and the fragment stage bends that normal by a
 * normal-map sample, reads sphereMap at the result, then shapes the colour with an occlusion
 * texture sampled through the second UV set. fillCode writes both strings and
 * fillUniformsAttributes caches each location by the same names the strings declare, which the
 * getters return. The normal map uses rm_TexCoord0 and the occlusion map rm_TexCoord1, so meshes
 * must supply both sets.
 */
package org.nortavo.livewallpapertulips.common.buddha.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

/**
 * renders spherical map
 */
public class SphericalMapLMShader extends BaseShader {
    private int view_matrix;
    private int rm_Normal;
    private int rm_TexCoord1;

    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    public int getView_matrix() {
        return view_matrix;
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

    public int getRm_Normal() {
        return rm_Normal;
    }

    public int getNormalMap() {
        return normalMap;
    }

    public int getSphereMap() {
        return sphereMap;
    }

    public int getAoMap() {
        return aoMap;
    }

    private int view_proj_matrix;

    private int rm_Vertex;
    private int rm_TexCoord0;
    private int normalMap;
    private int sphereMap;
    private int aoMap;

    public SphericalMapLMShader() {
        super();
    }

    public SphericalMapLMShader(ShaderPreprocessing[] vertexPreprocessings, ShaderPreprocessing[] fragmentPreprocessings) {
        super(vertexPreprocessings, fragmentPreprocessings);

    }

    @Override
    protected void fillCode() {
        // The normal is widened with w=0.0, so only the rotation and scale of view_matrix reach it
        // and any translation is ignored; the two UV sets pass through unchanged.
        vertexShaderCode =
                "precision highp float;\r\n" +
                "uniform mat4 view_proj_matrix;\r\n" +
                "uniform mat4 view_matrix;\r\n" +
                "\r\n" +
                "attribute vec4 rm_Vertex;\r\n" +
                "attribute vec2 rm_TexCoord0;\r\n" +
                "attribute vec2 rm_TexCoord1;\r\n" +
                "attribute vec3 rm_Normal;\r\n" +
                "\r\n" +
                "varying vec3 vNormal;\r\n" +
                "varying vec2 vTexCoord0;\r\n" +
                "varying vec2 vTexCoord1;\r\n" +
                "\r\n" +
                "void main( void )\r\n" +
                "{\r\n" +
                "   gl_Position = view_proj_matrix * rm_Vertex;\r\n"+
                "\r\n" +
                "   vTexCoord0 = vec2(rm_TexCoord0);\r\n"+
                "   vTexCoord1 = vec2(rm_TexCoord1);\r\n"+
                "\r\n" +
                "   vNormal = (view_matrix * vec4(rm_Normal, 0.0)).xyz;\r\n" +

                "}";
        // A normal-map texel maps from 0..1 to -1..1 (0.5 gives 0, 1 gives 1), is added to the
        // interpolated normal, normalised and halved, so x and y fall in -0.5..0.5 and are used as
        // sphereMap coordinates as they are. The occlusion green channel sets a gamma exponent of
        // 1/(g+0.01): g=1 leaves colour almost unchanged, g=0.25 raises it to about 3.85 and
        // darkens it, and SMALL_VALUE keeps g=0 from dividing by zero. Blue then scales the colour
        // while alpha is multiplied by 1.
        fragmentShaderCode =
                    "precision highp float;\r\n" +

                    "uniform sampler2D normalMap;\r\n" +
                    "uniform sampler2D sphereMap;\r\n" +
                    "uniform sampler2D aoMap;\r\n" +

                    "varying vec2 vTexCoord0;\r\n" +
                    "varying vec2 vTexCoord1;\r\n" +
                    "varying vec3 vNormal;\r\n" +

                    "const vec4 SMALL_VALUE = vec4(0.01, 0.01, 0.01, 0.01);\r\n" +
                    "const vec4 VEC4_ONE = vec4(1.0, 1.0, 1.0, 1.0);\r\n" +
                    "\r\n" +
                    "/*UNIFORMS*/\n" +

                    "void main()\r\n" +
                    "{\r\n" +
                    "   vec3 normColor = texture2D(normalMap,vTexCoord0).rgb;\r\n" +
                    "   vec4 aoColor = texture2D(aoMap,vTexCoord1);\r\n" +
                    "   vec3 norm = normColor * 2.0 - 1.0;\r\n" +
                    "   \r\n" +
                    "   vec3 vNormal2 = normalize(\r\n" +
                    "      vNormal\r\n" +
                    "      + norm\r\n" +
                    "   ) * 0.5\r\n" +
                    "   ;\r\n" +
                    "\r\n" +
                    "   vec4 sphereColor = texture2D(sphereMap,\r\n" +
                    "      vec2(vNormal2.x, vNormal2.y));\r\n"+
                    "   sphereColor = pow(sphereColor, VEC4_ONE / (vec4(aoColor.g, aoColor.g, aoColor.g, 1.0) + SMALL_VALUE));\r\n" +
                    "   sphereColor *= vec4(aoColor.b, aoColor.b, aoColor.b, 1.0);\r\n" +
                    "     \r\n" +
                    "   gl_FragColor = sphereColor;// * normColor.b;\r\n" +
                    "  /*POST_FRAGMENT*/;\n"+
                    "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        // Base lookups first; every name below must match a declaration in fillCode.
        super.fillUniformsAttributes();
        view_proj_matrix = getUniform("view_proj_matrix");
        view_matrix = getUniform("view_matrix");
        rm_Vertex = getAttrib("rm_Vertex");
        rm_TexCoord0 = getAttrib("rm_TexCoord0");
        rm_TexCoord1 = getAttrib("rm_TexCoord1");
        rm_Normal = getAttrib("rm_Normal");
        normalMap = getUniform("normalMap");
        sphereMap = getUniform("sphereMap");
        aoMap = getUniform("aoMap");
    }

}
