/*
 * Supplies a per-vertex lit, textured GLSL program pair and the handles of its inputs. Lighting is
 * computed once per vertex into vDiffuseColor. The fragment stage interpolates that colour and
 * multiplies it by the base texture. fillCode sets the source strings, fillUniformsAttributes
 * stores a handle for each named uniform and attribute, and the getters expose those handles.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class VertexLitShader extends BaseShader
{
	public VertexLitShader()
	{
		super();
	}

	public VertexLitShader(ShaderPreprocessing[] vertexPreprocessor, ShaderPreprocessing[] fragmentPreprocessor)
	{
		super(vertexPreprocessor, fragmentPreprocessor);
	}

	/**
	 * These handles are shared with subclasses, and each stays zero until fillUniformsAttributes
	 * runs.
	 */
	protected int view_matrix;
	protected int view_proj_matrix;
	protected int rm_Vertex;
	protected int rm_Normal;
	protected int rm_TexCoord0;
	protected int diffuse;
	protected int ambient;
	protected int baseMap;
	protected int lightDir;
	protected int diffuseCoef;
	protected int diffuseExponent;

	public int getLightDir()
	{
		return lightDir;
	}

	public int getView_matrix()
	{
		return view_matrix;
	}

	public int getView_proj_matrix()
	{
		return view_proj_matrix;
	}

	public int getDiffuse()
	{
		return diffuse;
	}

	public int getAmbient()
	{
		return ambient;
	}

	public int getRm_TexCoord0()
	{
		return rm_TexCoord0;
	}

	public int getRm_Vertex()
	{
		return rm_Vertex;
	}

	public int getRm_Normal()
	{
		return rm_Normal;
	}

	public int getBaseMap()
	{
		return baseMap;
	}

	public int getDiffuseCoef()
	{
		return diffuseCoef;
	}

	public int getDiffuseExponent()
	{
		return diffuseExponent;
	}

	@Override
	protected void fillCode()
	{
		// The normal is given w 0, so view_matrix moves it without translation; lightDir gets the
		// same treatment only if its w is 0, as the GLSL comment suggests. The lit factor is the
		// clamped cosine between the two vectors raised to diffuseExponent, then scaled by
		// diffuseCoef to give the mix weight from ambient to diffuse. For example, cosine 0.5 with
		// exponent 2 and coefficient 1 gives weight 0.25, a quarter of the way to diffuse. Faces
		// turned away clamp to 0 and show ambient alone.
		vertexShaderCode = 
			  "// vertex-lit for trunk\n" 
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
			+ "}\n";

		// Output alpha is vDiffuseColor's alpha times the texture alpha, so the alpha values of
		// ambient and diffuse scale transparency.
		fragmentShaderCode = 
			"precision mediump float;\n" 
			+ "uniform sampler2D baseMap;\n" 
			+ "\n" 
			+ "varying vec2 vTexCoord;\n" 
			+ "varying vec4 vDiffuseColor;\n" 
			+ "/*UNIFORMS*/\n" 
			+ "\n" 
			+ "void main(void)\n" 
			+ "{\n" 
			+ "   gl_FragColor = vDiffuseColor * texture2D(baseMap, vTexCoord);\n" 
			+ "   /*POST_FRAGMENT*/;\n" 
			+ "}\n";
	}

	/**
	 * The parent's lookups run first, then this class fills its own handles by the names declared
	 * in fillCode's source.
	 */
	@Override
	protected void fillUniformsAttributes()
	{
		super.fillUniformsAttributes();
		view_matrix = getUniform("view_matrix");
		view_proj_matrix = getUniform("view_proj_matrix");
		rm_Vertex = getAttrib("rm_Vertex");
		rm_TexCoord0 = getAttrib("rm_TexCoord0");
		rm_Normal = getAttrib("rm_Normal");

		ambient = getUniform("ambient");
		diffuse = getUniform("diffuse");
		baseMap = getUniform("baseMap");
		lightDir = getUniform("lightDir");
		diffuseCoef = getUniform("diffuseCoef");
		diffuseExponent = getUniform("diffuseExponent");
	}
}
