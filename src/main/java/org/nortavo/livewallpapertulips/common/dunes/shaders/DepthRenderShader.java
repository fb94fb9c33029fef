/*
 * Builds a minimal GL program that only transforms vertices by view_proj_matrix and paints every
 * fragment the same opaque green. Its vertex and fragment sources come from fillCode, and its two
 * locations from fillUniformsAttributes.
 */
package org.nortavo.livewallpapertulips.common.dunes.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class DepthRenderShader extends BaseShader
{
  private int view_proj_matrix;
  private int rm_Vertex;

  public int getView_proj_matrix() {
    return view_proj_matrix;
  }

  public int getRm_Vertex() {
    return rm_Vertex;
  }

  @Override
  protected void fillCode() {
    vertexShaderCode = "uniform mat4 view_proj_matrix;\n" +
                        "attribute vec4 rm_Vertex;\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
                        "}";

    fragmentShaderCode = "precision mediump float;\n" +
                         "void main() {\n" +
                         "  gl_FragColor = vec4(0.0, 1.0, 0.0, 1.0);\n" +
                         "}";

  }

  @Override
  protected void fillUniformsAttributes() {
    // The names passed here must match the identifiers in the GLSL above exactly. Until this
    // method runs, both fields hold Java's default 0.
    rm_Vertex = getAttrib("rm_Vertex");
    view_proj_matrix = getUniform("view_proj_matrix");

  }
}
