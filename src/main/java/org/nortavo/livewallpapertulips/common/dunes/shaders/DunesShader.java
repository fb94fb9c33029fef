/*
 * Builds the sand-dune program: the vertex stage derives slope weights, scrolling wind and spot
 * coordinates, a detail fade and a fog amount per vertex. The fragment stage combines a diffuse
 * map, a dust texture and a detail texture into the final color. fillCode writes both stages
 * itself, and fillUniformsAttributes looks up every extra attribute and uniform by name. The
 * getters then hand those locations to the drawing code, which must set them after this lookup.
 */
package org.nortavo.livewallpapertulips.common.dunes.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

public class DunesShader extends DiffuseShader
{
  private int rm_Normal;

  private int sDust;
  private int uTime;
  private int uDustOpacity;
  private int sDetail1;
  private int uColor;
  private int uFogColor;
  private int uShadowColor;
  private int uWavesColor;
  private int detailStartDistance;
  private int fogStartDistance;
  private int fogDistance;
  private int detailDistance;

  /**
   * Each getter returns a location stored by fillUniformsAttributes; before that runs, they all
   * return 0.
   */
  public int getuTime() {
    return uTime;
  }

  public int getsDust() {
    return sDust;
  }

  public int getuDustOpacity() {
    return uDustOpacity;
  }

  public int getsDetail1() {
    return sDetail1;
  }

  public int getuColor() {
    return uColor;
  }

  public int getuFogColor() {
    return uFogColor;
  }

  public int getuShadowColor() {
    return uShadowColor;
  }

  public int getuWavesColor() {
    return uWavesColor;
  }

  public int getFogStartDistance() {
    return fogStartDistance;
  }

  public int getFogDistance() {
    return fogDistance;
  }

  public int getDetailStartDistance() {
    return detailStartDistance;
  }

  public int getDetailDistance() {
    return detailDistance;
  }

  public int getRm_Normal() {
    return rm_Normal;
  }

  /**
   * There is no no-argument constructor, so callers must pass both preprocessing arrays.
   */
  public DunesShader(ShaderPreprocessing[] vertex_preprocessings, ShaderPreprocessing[] fragment_preprocessings) {
    super(vertex_preprocessings, fragment_preprocessings);
  }

  @Override
  protected void fillCode() {
    // Slope weights are a dot product with a fixed direction, scaled and clamped. A normal facing
    // straight along SLOPE_1_ANGLE gives 4 × 1, clamped to 1, and a dot of 0.1 gives 0.4. SLOPE_2
    // scales by 14, so a dot of 0.05 already gives 0.7, and any normal facing away gives 0. uTime
    // scrolls the upwind v, the leeward w and, at a tenth of the rate, the spot u. Fog and the
    // detail fade use the clip-space length: with a fog start of 1000 and a span of 45000, a
    // length of 23500 gives fog 0.5.
    vertexShaderCode =
        "uniform mat4 view_proj_matrix;\n" +
        "attribute vec4 rm_Vertex;\n" +
        "attribute vec2 rm_TexCoord0;\n" +
        "attribute vec3 rm_Normal;\n" +
        "varying vec4 vWindTexCoord; // xy - upwind, zw - leeward\n" +
        "varying vec2 vSlopeCoeff; // x: windward slope coefficient; y: leeward slope coefficient\n" +
        "varying vec4 vDetailAndFog; // xy: detail tex coordinate; z: detail fade; w: fog amount\n" +
        "varying vec4 vDiffuseAndSpotsTexCoord; // xy - diffuse, zw - wind spots tex coordinates\n" +
        "\n" +
        "uniform float fogDistance;\n" +
        "uniform float fogStartDistance;\n" +
        "uniform float detailDistance;\n" +
        "uniform float detailStartDistance;\n" +
        "uniform float uTime;\n" +
        "/*UNIFORMS*/\n" +
        "\n" +
        "const float ONE = 1.0;\n" +
        "const float ZERO = 0.0;\n" +
        "const vec2 DETAIL_SCALE = vec2(100.0, 100.0);\n" +
        "const vec2 UPWIND_SCALE = vec2(100.0, 10.0);\n" +
        "const vec2 LEEWARD_SCALE = vec2(20.0, 30.0);\n" +
        "const vec3 SLOPE_1_ANGLE = vec3(0.9916556, 0.0, 0.1289152);\n" +
        "const vec3 SLOPE_2_ANGLE = vec3(-0.9805806, 0.0, -0.1961161);\n" +
        "const float SLOPE_1_COEFF = 4.0;\n" +
        "const float SLOPE_2_COEFF = 14.0;\n" +
        "const vec2 SPOTS_SCALE = vec2(1.5, 1.5);\n" +
        "const float SPOTS_TIME_SCALE = 0.1;\n" +
        "\n" +
        "void main() {\n" +
        "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
        "  vDiffuseAndSpotsTexCoord.xy = rm_TexCoord0;\n" +
        "  vSlopeCoeff.x = clamp(SLOPE_1_COEFF * dot(rm_Normal, SLOPE_1_ANGLE), ZERO, ONE);\n" +
        "  vSlopeCoeff.y = clamp(SLOPE_2_COEFF * dot(rm_Normal, SLOPE_2_ANGLE), ZERO, ONE);\n" +
        "  vWindTexCoord.xy = vDiffuseAndSpotsTexCoord.xy * UPWIND_SCALE;\n" +
        "  vWindTexCoord.xy.y += uTime;\n" +
        "\n" +
        "  vDetailAndFog.xy = rm_TexCoord0 * DETAIL_SCALE;\n" +
        "\n" +
        "  vWindTexCoord.zw = vDiffuseAndSpotsTexCoord.xy * LEEWARD_SCALE;\n" +
        "  vWindTexCoord.w += uTime;\n" +
        "\n" +
        "  vDiffuseAndSpotsTexCoord.zw = vDiffuseAndSpotsTexCoord.xy * SPOTS_SCALE;\n" +
        "  vDiffuseAndSpotsTexCoord.zw.x += uTime * SPOTS_TIME_SCALE;\n" +
        "  float length = length(gl_Position);\n" +
        "  vDetailAndFog.w = clamp((length - fogStartDistance) / fogDistance, ZERO, ONE);\n" +
        "  vDetailAndFog.z = ONE - clamp((length - detailStartDistance) / detailDistance, ZERO, ONE);\n" +
        "}\n";

    // The detail channels are shifted by 0.5 into signed offsets from -0.5 to 0.5 and faded out
    // with distance. The waves are dust weighted by slope and opacity, then masked by the spot
    // texture: a spot red of 0.1 gives 1 - 0.5 = 0.5, and 0.2 or more removes them. The LM_INDEX
    // marker must be replaced by a component index before compiling, because empty brackets do not
    // compile. Lightmap 0 multiplies by uShadowColor and lightmap 1 keeps the color. Fog is
    // blended last, so shadow and detail never tint it.
    fragmentShaderCode =
        "precision mediump float;\n" +
        "varying vec2 vSlopeCoeff;\n" +
        "varying vec4 vWindTexCoord; // xy - upwind, zw - leeward\n" +
        "varying vec4 vDetailAndFog; // xy: detail tex coordinate; z: detail fade; w: fog amount\n" +
        "varying vec4 vDiffuseAndSpotsTexCoord; // xy - diffuse, zw - wind spots tex coordinates\n" +
        "\n" +
        "uniform sampler2D sTexture;\n" +
        "uniform sampler2D sDust;\n" +
        "uniform sampler2D sDetail1;\n" +
        "uniform float uDustOpacity;\n" +
        "uniform vec4 uColor;\n" +
        "uniform vec4 uFogColor;\n" +
        "uniform vec4 uShadowColor;\n" +
        "uniform vec4 uWavesColor;\n" +
        "/*UNIFORMS*/\n" +
        "\n" +
        "const float ONE = 1.0;\n" +
        "const float ZERO = 0.0;\n" +
        "const float HALF = 0.5;\n" +
        "const vec4 WHITE = vec4(1.0, 1.0, 1.0, 1.0);\n" +
        "const float WAVES_INTENSITY = 5.0;\n" +
        "\n" +
        "void main() {\n" +
        "  vec4 windward = texture2D(sDust, vWindTexCoord.xy);\n" +
        "  vec4 leeward2 = texture2D(sDust, vWindTexCoord.zw);\n" +
        "  vec4 detailColor = texture2D(sDetail1, vDetailAndFog.xy);\n" +
        "  float detail1 = detailColor.g - HALF;\n" +
        "  float detail2 = detailColor.r - HALF;\n" +
        "\n" +
        "  detail1 *= vDetailAndFog.z;\n" +
        "  detail2 *= vDetailAndFog.z;\n" +
        "\n" +
        "  vec4 textureData = texture2D(sTexture, vDiffuseAndSpotsTexCoord.xy);\n" +
        "  gl_FragColor = textureData.r * uColor;\n" +
        "  vec4 waves = windward * uDustOpacity * vSlopeCoeff.x;\n" +
        "  waves += leeward2 * uDustOpacity * vSlopeCoeff.y;\n" +
        "  waves *= ONE - clamp(texture2D(sDust, vDiffuseAndSpotsTexCoord.zw).r * WAVES_INTENSITY, ZERO, ONE);\n" +
        "  gl_FragColor += waves * uWavesColor;\n" +
        "  gl_FragColor.rgb += mix(detail2, detail1, vSlopeCoeff.y);\n" +
        "  gl_FragColor *= mix(uShadowColor, WHITE, textureData[/*LM_INDEX*/]);\n" +
        "  gl_FragColor = mix(gl_FragColor, uFogColor, vDetailAndFog.w);\n" +
        "  /*POST_FRAGMENT*/;\n" +
        "}";
  }

  @Override
  protected void fillUniformsAttributes() {
    // The parent call runs first so its inherited handles come from this program too. The rest
    // follow, each name matching its GLSL declaration exactly.
    super.fillUniformsAttributes();
    rm_Normal = getAttrib("rm_Normal");
    sDust = getUniform("sDust");
    uTime = getUniform("uTime");
    uDustOpacity = getUniform("uDustOpacity");
    sDetail1 = getUniform("sDetail1");
    uColor = getUniform("uColor");
    uFogColor = getUniform("uFogColor");
    uShadowColor = getUniform("uShadowColor");
    uWavesColor = getUniform("uWavesColor");
    fogStartDistance = getUniform("fogStartDistance");
    fogDistance = getUniform("fogDistance");
    detailStartDistance = getUniform("detailStartDistance");
    detailDistance = getUniform("detailDistance");
  }
}
