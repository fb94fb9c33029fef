/*
 * Supplies a lightmapped GLSL program pair and the handles of its inputs. fillCode sets the vertex
 * and fragment source strings, fillUniformsAttributes stores the int results of getUniform and
 * getAttrib for each named input, and the getters pass those handles to drawing code. The vertex
 * stage transforms rm_Vertex by view_proj_matrix and passes both texture coordinate sets through.
 * The fragment stage tints the base texture with a colour chosen from the lightmap.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class LightmapShader extends BaseShader
{
	public LightmapShader()
	{
		super();
	}

	public LightmapShader(ShaderPreprocessing[] vertexPreprocessor, ShaderPreprocessing[] fragmentPreprocessor)
	{
		super(vertexPreprocessor, fragmentPreprocessor);
	}

	/**
	 * These handles are set only by fillUniformsAttributes, so each getter returns zero until that
	 * method has run.
	 */
	private int rm_TexCoordLm;
	private int rm_TexCoordDiffuse;
	private int rm_Vertex;
	private int baseMap;
	private int lightMap;
	private int ambient;
	private int diffuse;
	private int view_proj_matrix;

	public int getRm_TexCoordLm()
	{
		return rm_TexCoordLm;
	}

	public int getRm_TexCoordDiffuse()
	{
		return rm_TexCoordDiffuse;
	}

	public int getRm_Vertex()
	{
		return rm_Vertex;
	}

	public int getBaseMap()
	{
		return baseMap;
	}

	public int getLightMap()
	{
		return lightMap;
	}

	public int getAmbient()
	{
		return ambient;
	}

	public int getDiffuse()
	{
		return diffuse;
	}

	public int getView_proj_matrix()
	{
		return view_proj_matrix;
	}

	@Override
	protected void fillCode()
	{
		vertexShaderCode = 
			  "uniform mat4 view_proj_matrix;\n" 
			+ "\n" 
			+ "varying vec2  vTexCoord;\n" 
			+ "varying vec2  vTexCoordLm;\n" 
			+ "\n" 
			+ "attribute vec2 rm_TexCoordLm;\n" 
			+ "attribute vec2 rm_TexCoordDiffuse;\n" 
			+ "attribute vec4 rm_Vertex;\n" 
			+ "/*UNIFORMS*/\n" 
			+ "\n" 
			+ "void main(void)\n" 
			+ "{\n" 
			+ "   gl_Position = view_proj_matrix * rm_Vertex;\n" 
			+ "   vTexCoordLm = rm_TexCoordLm;\n"
			+ "   vTexCoord = rm_TexCoordDiffuse;\n" 
			+ "   /*POST_VERTEX*/;\n"
			+ "}\n";

		// Only the lightmap's red channel is read, and it is doubled to give the mix weight. Red
		// 0.25 gives a colour halfway from ambient to diffuse, red 0.5 gives diffuse itself, and
		// red 0.75 gives weight 1.5, which mix carries past diffuse.
		fragmentShaderCode = 
			  "precision mediump float;\n" 
			+ "uniform sampler2D baseMap;\n" 
			+ "uniform sampler2D lightMap;\n" 
			+ "uniform vec4 diffuse;\n" 
			+ "uniform vec4 ambient;\n" 
			+ "\n" 
			+ "varying vec2 vTexCoord;\n" 
			+ "varying vec2 vTexCoordLm;\n" 
			+ "/*UNIFORMS*/\n" 
			+ "\n" 
			+ "void main(void)\n" 
			+ "{\n" 
			+ "   vec4 lmColor = texture2D(lightMap, vTexCoordLm);\n" 
			+ "   vec4 finalColor = mix(ambient, diffuse, lmColor.r * 2.0);\n" 
			+ "   gl_FragColor = finalColor * texture2D(baseMap, vTexCoord);\n" 
			+ "   /*POST_FRAGMENT*/;\n" 
			+ "}";
	}

	/**
	 * Each name looked up here must match an identifier declared in the source strings set by
	 * fillCode.
	 */
	@Override
	protected void fillUniformsAttributes()
	{
		super.fillUniformsAttributes();
		view_proj_matrix = getUniform("view_proj_matrix");
		rm_Vertex = getAttrib("rm_Vertex");
		rm_TexCoordLm = getAttrib("rm_TexCoordLm");
		rm_TexCoordDiffuse = getAttrib("rm_TexCoordDiffuse");

		ambient = getUniform("ambient");
		diffuse = getUniform("diffuse");
		baseMap = getUniform("baseMap");
		lightMap = getUniform("lightMap");
	}
}
