/*
 * Supplies the GLSL program for a lit, stained bean. fillCode sets the vertex and fragment source
 * strings. fillUniformsAttributes then reads every uniform and attribute location from programID
 * and stores it in the public fields, which draw code uses to bind data. Any location that comes
 * back as -1 throws a RuntimeException, so a shader edit that renames or drops a variable fails at
 * setup rather than when drawing.
 */
package org.nortavo.livewallpaperlotusfree.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class BeanShader extends BaseShader {
    /**
     * Each field holds a GL location for the variable of the same name in the shaders, valid only
     * for the program in programID.
     */
    public int view_proj_matrix;
    public int view_matrix;
    public int rm_Vertex;
    public int rm_Normal;
    public int aTextureCoord;
    public int sTexture;
    public int bean_color;
    public int stain_color;
    public int stain_offset;

    @Override protected void fillCode() {
        // The normal is transformed with w=0 so that the view matrix's translation does not affect
        // it. The position is moved to eye space so the fragment stage can form a view direction.
        // Only the u texture coordinate is shifted by stain_offset: for example, stain_offset=0.25
        // samples the stain map at u+0.25, sliding the stains sideways along the model.
        vertexShaderCode =
                "uniform mat4 view_proj_matrix;\n" +
                        "uniform mat4 view_matrix;\n" +
                        "\n" +
                        "attribute vec4 rm_Vertex;\n" +
                        "attribute vec3 rm_Normal;\n" +
                        "attribute vec2 aTextureCoord;\n" +
                        "\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "varying vec3 vNormal;\n" +
                        "varying vec3 vPositionES;\n" +
                        "\n" +
                        "uniform float stain_offset;\n" +
                        "\n" +
                        "void main(void)\n" +
                        "{\n" +
                        "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
                        "  // Eye-soace lighting\n" +
                        "  vNormal = normalize(vec3(view_matrix * vec4(rm_Normal, 0.0)));\n" +
                        "\n" +
                        "  // Transform position and normal to eye space\n" +
                        "  vPositionES  = vec3(view_matrix * rm_Vertex);\n" +
                        "\n" +
                        "  vTextureCoord = vec2(aTextureCoord.x + stain_offset, aTextureCoord.y);\n" +
                        "}";
        // The red channel of the stain map chooses the colour: 0 gives stain_color, 1 gives
        // bean_color, and values in between blend the two. The diffuse term 0.5*(2+n.z) runs from
        // 0.5 to 1.5; a normal facing the camera (z=1) gives 1.5. The highlight is the clamped dot
        // product of the normal with the direction to the eye, raised to the power 65. It is added
        // equally to all four channels, alpha included.
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying vec3 vNormal;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "varying vec3 vPositionES;\n" +
                        "uniform vec4 bean_color;\n" +
                        "uniform vec4 stain_color;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "void main(void)\n" +
                        "{\n" +
                        "  float stains = texture2D(sTexture, vTextureCoord).r;\n" +
                        "  vec4 color = mix(stain_color, bean_color, stains);\n" +
                        "  float diffuse = 0.5 * (2.0 + vNormal.z);\n" +
                        "  float NdotH = pow(" +
                        "clamp(dot(normalize(vNormal), normalize(-vPositionES)), 0.0, 1.0),65.0);\n" +
                        "  gl_FragColor = vec4(NdotH) + color * diffuse;}";
    }

    /**
     * GLSL compilers may strip variables the shader never uses, and such variables report -1. A
     * shader edit that stops using any of these names therefore makes this method throw.
     */
    @Override protected void fillUniformsAttributes() {
        view_proj_matrix = GLES20.glGetUniformLocation(programID,
                "view_proj_matrix");
        checkGlError("glGetAttribLocation view_proj_matrix");
        if (view_proj_matrix == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "view_proj_matrix");
        }

        view_matrix = GLES20.glGetUniformLocation(programID,
                "view_matrix");
        checkGlError("glGetAttribLocation view_matrix");
        if (view_matrix == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "view_matrix");
        }

        rm_Vertex = GLES20.glGetAttribLocation(programID, "rm_Vertex");
        checkGlError("glGetAttribLocation rm_Vertex");
        if (rm_Vertex == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "rm_Vertex");
        }

        rm_Normal = GLES20.glGetAttribLocation(programID, "rm_Normal");
        checkGlError("glGetAttribLocation rm_Normal");
        if (rm_Normal == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "rm_Normal");
        }

        aTextureCoord = GLES20.glGetAttribLocation(programID, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (aTextureCoord == -1) {
            throw new RuntimeException("Could not get attrib location for " +
                    "aTextureCoord");
        }

        // sTexture is a sampler uniform, so draw code sets it to a texture unit index, not to a
        // texture ID.
        sTexture = GLES20.glGetUniformLocation(programID, "sTexture");
        checkGlError("glGetAttribLocation sTexture");
        if (sTexture == -1) {
            throw new RuntimeException("Could not get uniform location for " +
                    "sTexture");
        }

        bean_color = GLES20.glGetUniformLocation(programID, "bean_color");
        checkGlError("glGetAttribLocation bean_color");
        if (bean_color == -1) {
            throw new RuntimeException("Could not get uniform location for " +
                    "bean_color");
        }

        stain_color = GLES20.glGetUniformLocation(programID, "stain_color");
        checkGlError("glGetAttribLocation stain_color");
        if (stain_color == -1) {
            throw new RuntimeException("Could not get uniform location for " +
                    "stain_color");
        }

        // stain_offset is read only in the vertex shader, but its location is looked up the same
        // way as the fragment uniforms.
        stain_offset = GLES20.glGetUniformLocation(programID, "stain_offset");
        checkGlError("glGetAttribLocation stain_offset");
        if (stain_offset == -1) {
            throw new RuntimeException("Could not get uniform location for " +
                    "stain_offset");
        }
    }
}
