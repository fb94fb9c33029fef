/*
 * Loads a numbered series of keyframe files through ModelContainer and feeds their buffers into
 * one Animation, then forwards animate calls and output buffer access to it.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;

import java.nio.FloatBuffer;

public class AnimationContainer {
	private ModelContainer[] models;
	private Animation animation;

	public AnimationContainer() {
		animation = new Animation();
	}

	public void loadKeyframes(Context context, Boolean has3DCoordinates, String filenameBase, int numberOfModels) {
		loadKeyframes(context, has3DCoordinates, filenameBase, numberOfModels, false);
	}

	/**
	 * Files are named filenameBase plus a 1-based index plus ".bin". With first set, the last slot
	 * reuses the first model, so numberOfModels 4 loads files 1 to 3 and adds file 1 again as
	 * frame 4, making the cycle end where it began.
	 */
	public void loadKeyframes(Context context, Boolean has3DCoordinates, String filenameBase, int numberOfModels, boolean first) {
		models = new ModelContainer[numberOfModels];

		for (int index = 0; index < numberOfModels; index++) {
			if (first && (index + 1 == numberOfModels)) {
				animation.addKeyFrame(models[0].getBuffer());
			} else {
				models[index] = new ModelContainer(context, filenameBase + (index + 1) + ".bin", has3DCoordinates);
				animation.addKeyFrame(models[index].getBuffer());
			}
		}
		// Fills the output buffer with the first keyframe so it holds valid data before any caller
		// animates; this needs at least two keyframes.
		animation.animate(0f);
	}

	public void animate(float value) {
		animation.animate(value);
	}

	public void animate(float value, Boolean tempArray) {
		animation.animate(value, tempArray, false);
	}

	public void animate(float value, Boolean tempArray, Boolean flip) {
		animation.animate(value, tempArray, flip);
	}

	public void animateWithNormals(float value, Boolean hasTexture) {
		animation.animateWithNormals(value, hasTexture);
	}

	public FloatBuffer getBuffer() {
		return animation.getBuffer();
	}

	public float[] getArray() {
		return animation.getArray();
	}
}
