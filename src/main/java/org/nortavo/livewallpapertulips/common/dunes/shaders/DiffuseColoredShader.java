/*
 * Reuses DiffuseShader's vertex stage but swaps in a fragment stage that multiplies the sampled
 * texture by a uniform vec4 tint. It exposes the tint's location for the caller to set.
 */
package org.nortavo.livewallpapertulips.common.dunes.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

public class DiffuseColoredShader extends DiffuseShader
{
  private int color;

  public int getColor() {
    return color;
  }

  public DiffuseColoredShader() {
  }

  public DiffuseColoredShader(ShaderPreprocessing[] vertex_preprocessings, ShaderPreprocessing[] fragment_preprocessings) {
    super(vertex_preprocessings, fragment_preprocessings);
  }

  @Override
  protected void fillCode() {
    // Keeps the parent's vertex source. That source must output vTextureCoord, because the
    // fragment stage below reads it under that name when the program links.
    super.fillCode();
    // The UNIFORMS and POST_FRAGMENT markers are GLSL comments, so they compile to nothing unless
    // a preprocessing step replaces them. For example, a texel of (1, 0.5, 0.5, 1) times a tint of
    // (0.5, 0.5, 0.5, 1) gives (0.5, 0.25, 0.25, 1).
    fragmentShaderCode =
        "precision mediump float;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform sampler2D sTexture;\n" +
        "uniform vec4 color;\n" +
        "/*UNIFORMS*/\n" +
        "\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(sTexture, vTextureCoord) * color;\n" +
        "    /*POST_FRAGMENT*/;\n" +
        "}";
  }

  @Override
  protected void fillUniformsAttributes() {
    // The parent call fetches the inherited handles from this same program before the tint
    // location is added.
    super.fillUniformsAttributes();
    color = getUniform("color");
  }
}
