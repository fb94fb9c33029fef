/*
 * Plain holder of a model, its shadow animation, and the OpenGL buffer and texture ids plus index
 * count used to draw them.
 */
package org.nortavo.livewallpaperlotusfree;

import org.nortavo.livewallpapertulips.common.AnimationContainer;
import org.nortavo.livewallpapertulips.common.ModelContainer;

public class FullModel {
	public ModelContainer model;
	// Pointers to OpenGL Buffers
	public int bufferCoordsID;
	public int bufferIndecesID;
	public int numIndeces;
	public AnimationContainer shadow;
	public int shadowID;
	public int textureID;
	public int lightMapID;

}
