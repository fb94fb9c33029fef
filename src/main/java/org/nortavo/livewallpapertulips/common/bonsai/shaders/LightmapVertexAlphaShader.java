/*
 * Extends the lightmap shader with a per-vertex float, rm_AO, that becomes the output alpha.
 * fillCode replaces both parent source strings instead of appending to them, so the shared lines
 * are repeated here. fillUniformsAttributes adds the rm_AO handle after the inherited lookups.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class LightmapVertexAlphaShader extends LightmapShader
{
	/**
	 * Attribute handle for rm_AO; it stays zero until fillUniformsAttributes runs.
	 */
	private int rm_AO;

	public LightmapVertexAlphaShader()
	{
		super();
	}
	
	public LightmapVertexAlphaShader(ShaderPreprocessing[] vertexPreprocessor, ShaderPreprocessing[] fragmentPreprocessor)
	{
		super(vertexPreprocessor, fragmentPreprocessor);
	}
	
	@Override
	protected void fillCode()
	{
		vertexShaderCode = "uniform mat4 view_proj_matrix;\n"
				+ "\n"
				+ "varying vec2  vTexCoord;\n"
				+ "varying vec2  vTexCoordLm;\n" 
				+ "varying float vAO;\n"
				+ "\n"
				+ "attribute vec2 rm_TexCoordLm;\n"
				+ "attribute vec2 rm_TexCoordDiffuse;\n" 
				+ "attribute vec4 rm_Vertex;\n"
				+ "attribute float rm_AO;\n"
				+ "/*UNIFORMS*/\n"
				+ "\n"
				+ "void main(void)\n"
				+ "{\n"
				+ "   gl_Position = view_proj_matrix * rm_Vertex;\n"
				+ "   vTexCoordLm = rm_TexCoordLm;\n"
				+ "   vTexCoord = rm_TexCoordDiffuse;\n"
				+ "   vAO = rm_AO;\n"
				+ "   /*POST_VERTEX*/;\n"
				+ "}\n";

		// Colour is computed as in the parent, then alpha is overwritten with the interpolated
		// vAO. As a result, the alpha of the base texture, ambient and diffuse has no effect on
		// the output.
		fragmentShaderCode = "precision mediump float;\n"
				+ "uniform sampler2D baseMap;\n"
				+ "uniform sampler2D lightMap;\n"
				+ "uniform vec4 diffuse;\n"
				+ "uniform vec4 ambient;\n"
				+ "\n"
				+ "varying vec2 vTexCoord;\n"
				+ "varying vec2 vTexCoordLm;\n"
				+ "varying float vAO;\n" 
				+ "/*UNIFORMS*/\n"
				+ "\n"
				+ "void main(void)\n"
				+ "{\n"
				+ "   vec4 lmColor = texture2D(lightMap, vTexCoordLm);\n"
				+ "   vec4 finalColor = mix(ambient, diffuse, lmColor.r * 2.0);\n"
				+ "   gl_FragColor = finalColor * texture2D(baseMap, vTexCoord);\n"
				+ "   gl_FragColor.a = vAO;\n"
				+ "   /*POST_FRAGMENT*/;\n"
				+ "}";
	}

	public int getRm_AO()
	{
		return rm_AO;
	}

	@Override
	protected void fillUniformsAttributes()
	{		
		super.fillUniformsAttributes();
		rm_AO = getAttrib("rm_AO");
	}
}
