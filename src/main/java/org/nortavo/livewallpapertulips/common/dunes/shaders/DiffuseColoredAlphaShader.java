/*
 * Extends the colored diffuse program with a cutout test. A second texture decides per pixel
 * whether the fragment is drawn, while the tint and the vertex stage stay inherited.
 */
package org.nortavo.livewallpapertulips.common.dunes.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class DiffuseColoredAlphaShader extends DiffuseColoredShader
{
  private int sAlphaTexture;

  public int getsAlphaTexture() {
    return sAlphaTexture;
  }

  public DiffuseColoredAlphaShader() {
  }

  public DiffuseColoredAlphaShader(ShaderPreprocessing[] vertex_preprocessings, ShaderPreprocessing[] fragment_preprocessings) {
    super(vertex_preprocessings, fragment_preprocessings);
  }

  @Override
  protected void fillCode() {
    // The parent call sets the vertex source and its own fragment source. The assignment below
    // then replaces only the fragment source.
    super.fillCode();
    // The cutout reads the red channel of sAlphaTexture, not the alpha of sTexture. For example,
    // red 0.4 is discarded and red 0.6 is drawn at the tinted texture color.
    fragmentShaderCode =
        "precision mediump float;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform sampler2D sTexture;\n" +
        "uniform sampler2D sAlphaTexture;\n" +
        "uniform vec4 color;\n" +
        "/*UNIFORMS*/\n" +
        "void main() {\n" +
        "    gl_FragColor = texture2D(sTexture, vTextureCoord) * color;\n" +
        "    vec4 alpha = texture2D(sAlphaTexture, vTextureCoord);\n" +
        "    if (alpha.r < 0.5) discard;\n" +
        "    /*POST_FRAGMENT*/;\n" +
        "}\n";
  }

  @Override
  protected void fillUniformsAttributes() {
    super.fillUniformsAttributes();
    // The parent call runs first so that the inherited locations, including color, are also looked
    // up on this program.
    sAlphaTexture = getUniform("sAlphaTexture");
  }
}
