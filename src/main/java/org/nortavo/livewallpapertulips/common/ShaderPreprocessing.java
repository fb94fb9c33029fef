package org.nortavo.livewallpapertulips.common;

/**
 * One substitution applied to shader source before it is compiled.
 */
public class ShaderPreprocessing {
	public String stringToReplace;
	public String valueToReplaceWith;
}
