/*
 * Leaf variant of the vertex-lit shader. It uses the same per-vertex lighting and adds a second
 * texture, alphaMap, as a cutout mask. It inherits all of the parent's handles and getters,
 * replaces both source strings in fillCode, and adds the alphaMap handle after the parent's
 * lookups in fillUniformsAttributes.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class VertexLitLeavesShader extends VertexLitShader

{
	public VertexLitLeavesShader()
	{
		super();
	}
	
	public VertexLitLeavesShader(ShaderPreprocessing[] vertexPreprocessor, ShaderPreprocessing[] fragmentPreprocessor)
	{
		super(vertexPreprocessor, fragmentPreprocessor);
	}

	/**
	 * Sampler uniform handle for the cutout mask, filled in by fillUniformsAttributes.
	 */
	protected int alphaMap;

	public int getAlphaMap()
	{
		return alphaMap;
	}
	
	@Override
	protected void fillCode()
	{
		// The lighting matches VertexLitShader line for line; only the leading GLSL comments
		// differ.
		vertexShaderCode = 
			  "// this is for leaves. same as vertex-lit for trunk, but with removed multiplication by 2.0 for subtle shadows\n" 
			+ "// multiplication can be uncommented and adjusted to 1.5 etc.\n" 
			+ "\n" 
			+ "// alphaMap added\n" 
			+ "\n" 
			+ "// ambient = RGBA 206, 206, 205, 255\n" 
			+ "// diffuse = RGBA 105, 125, 152, 255\n" 
			+ "// lightDir - normalized light direction\n" 
			+ "// lightDir = 0.57735, -0.57735, -0.57735, 0.0\n" 
			+ "\n" 
			+ "uniform vec4 lightDir;\n" 
			+ "uniform mat4 view_matrix;\n" 
			+ "uniform mat4 view_proj_matrix;\n" 
			+ "uniform vec4 diffuse;\n" 
			+ "uniform vec4 ambient;\n" 
			+ "uniform float diffuseCoef;\n" 
			+ "uniform float diffuseExponent;\n" 
			+ "\n" 
			+ "varying vec2 vTexCoord;\n" 
			+ "varying vec4 vDiffuseColor;\n" 
			+ "\n" 
			+ "attribute vec2 rm_TexCoord0;\n" 
			+ "attribute vec4 rm_Vertex;\n" 
			+ "attribute vec3 rm_Normal;\n" 
			+ "/*UNIFORMS*/\n" 
			+ "\n" 
			+ "void main(void)\n" 
			+ "{\n" 
			+ "   gl_Position = view_proj_matrix * rm_Vertex;\n" 
			+ "\n" 
			+ "   vec3 vLightVec = (view_matrix * lightDir).xyz;\n" 
			+ "   vec3 vNormal = normalize( view_matrix * vec4(rm_Normal, 0.0)).xyz;\n" 
			+ "   float d = pow(max(0.0, dot(normalize(vNormal), normalize(vLightVec))), diffuseExponent);\n" 
			+ "   vDiffuseColor = mix(ambient, diffuse, d * diffuseCoef);\n" 
			+ "\n" 
			+ "   vTexCoord = vec2(rm_TexCoord0);\n" 
			+ "   /*POST_VERTEX*/;\n" 
			+ "}";

		// The mask is sampled with the same coordinates as baseMap, and only its red channel is
		// tested. A red value below 0.5 discards the fragment, so nothing is written for it even
		// though a colour was set on the line above.
		fragmentShaderCode = 
			  "precision mediump float;\n" 
			+ "uniform sampler2D baseMap;\n" 
			+ "uniform sampler2D alphaMap;\n" 
			+ "\n" 
			+ "varying vec2  vTexCoord;\n" 
			+ "varying vec4 vDiffuseColor;\n" 
			+ "/*UNIFORMS*/\n" 
			+ "\n" 
			+ "void main(void)\n" 
			+ "{\n" 
			+ "   gl_FragColor = vDiffuseColor * texture2D(baseMap, vTexCoord);\n" 
			+ "   /*POST_FRAGMENT*/;\n"
			+ "   if(texture2D(alphaMap, vTexCoord).r < 0.5) {discard;}\n"
			+ "}";
	}

	@Override
	protected void fillUniformsAttributes()
	{
		super.fillUniformsAttributes();
		alphaMap = getUniform("alphaMap");
	}
}
