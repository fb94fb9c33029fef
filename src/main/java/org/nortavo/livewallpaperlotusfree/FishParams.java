/*
 * Holds a fish's spline path, texture id and scale; spline and scale are fixed at construction,
 * while the texture id can be replaced later.
 */
package org.nortavo.livewallpaperlotusfree;

import org.nortavo.livewallpapertulips.common.Spline3D;

public class FishParams {
	public FishParams(Spline3D spline, int textureID, float scale) {
		this.spline = spline;
		this.textureID = textureID;
		this.scale = scale;
	}

	private Spline3D spline;
	private int textureID;
	private float scale;

	public Spline3D getSpline() {
		return this.spline;
	}

	public float getScale() {
		return this.scale;
	}

	public void setTextureID(int textureID) {
		this.textureID = textureID;
	}

	public int getTextureID() {
		return this.textureID;
	}
}
