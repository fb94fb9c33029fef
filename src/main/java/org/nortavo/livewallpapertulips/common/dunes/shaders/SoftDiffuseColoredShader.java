/*
 * Draws a tinted texture that fades where it nears already-drawn geometry, by comparing its own
 * depth with a depth texture sampled at the same screen pixel. The IDepthReadShader getters expose
 * the depth-related locations, and getColor exposes the tint.
 */
package org.nortavo.livewallpapertulips.common.dunes.shaders;

import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.IDepthReadShader;

public class SoftDiffuseColoredShader extends DiffuseShader implements IDepthReadShader
{
  private int cameraRange;
  private int sDepth;
  private int invViewportSize;
  private int uTransitionSize;
  private int color;

  @Override
  protected void fillCode() {
    super.fillCode();
    // calc_depth treats uCameraRange.x and .y as near and far. With near 1 and far 100, depth 0
    // maps to 2/101 ≈ 0.02 and depth 1 maps to 1. uInvViewportSize must be the reciprocal of the
    // viewport size: pixel 960 × 1/1920 samples u = 0.5. A fragment behind the stored depth gets a
    // = 0 and vanishes, and one further in front than uTransitionSize is not faded. All four
    // channels are then scaled by pow(1 - z, 0.3), so z = 0.5 keeps about 0.81.
    fragmentShaderCode =
        "precision highp float;\n" +
        "uniform vec2 uCameraRange;\n" +
        "uniform vec2 uInvViewportSize;\n" +
        "uniform float uTransitionSize;\n" +
        "float calc_depth(in float z)\n" +
        "{\n" +
        "  return (2.0 * uCameraRange.x) / (uCameraRange.y + uCameraRange.x - z*(uCameraRange.y - uCameraRange.x));\n" +
        "}\n" +
        "uniform sampler2D sDepth;\n" +
        "varying vec2 vTextureCoord;\n" +
        "uniform sampler2D sTexture;\n" +
        "uniform vec4 color;\n" +
        "\n" +
        "void main() {\n" +
        "   vec4 diffuse = texture2D(sTexture, vTextureCoord) * color;\n" +
        "   vec2 coords = gl_FragCoord.xy * uInvViewportSize;\n" +
        "   float geometryZ = calc_depth(texture2D(sDepth, coords).r);\n" +
        "   float sceneZ = calc_depth(gl_FragCoord.z);\n" +
        "   float a = clamp(geometryZ - sceneZ, 0.0, 1.0);\n" +
        "   float b = smoothstep(0.0, uTransitionSize, a);\n" +
        "   gl_FragColor = diffuse * b;\n" +
        "   gl_FragColor *= pow(1.0 - gl_FragCoord.z, 0.3);\n" +
        "}";
  }

  @Override
  protected void fillUniformsAttributes() {
    // The parent call fetches the inherited handles first. The GLSL names uCameraRange,
    // uInvViewportSize and uTransitionSize differ from the Java field names, so the string
    // arguments are what must match.
    super.fillUniformsAttributes();
    cameraRange = getUniform("uCameraRange");
    sDepth = getUniform("sDepth");
    invViewportSize = getUniform("uInvViewportSize");
    uTransitionSize = getUniform("uTransitionSize");
    color = getUniform("color");
  }

  @Override
  public int getsDepth() {
    return sDepth;
  }

  @Override
  public int getInvViewportSize() {
    return invViewportSize;
  }

  @Override
  public int getCameraRange() {
    return cameraRange;
  }

  @Override
  public int getTransitionSize() {
    return uTransitionSize;
  }

  public int getColor() {
    return color;
  }
}
