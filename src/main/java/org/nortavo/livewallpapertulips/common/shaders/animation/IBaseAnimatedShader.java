package org.nortavo.livewallpapertulips.common.shaders.animation;

import org.nortavo.livewallpapertulips.common.shaders.IBaseShader;

/**
 * Adds the handles of the two morph-source position attributes and the blend-factor uniform to the
 * base shader handles.
 */
public interface IBaseAnimatedShader extends IBaseShader {

	int getRm_Vertex1();

	int getRm_Vertex2();

	int getM();

}
