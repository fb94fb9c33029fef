/*
 * Holds one sprite's translation and rotation arrays, a color index and a no-dots flag, each read
 * and written through plain accessors.
 */
package org.nortavo.livewallpaperlotusfree;

public class BeanParams implements Comparable {
	private float[] translation;
	private float[] rotation;
	private int colorIndex;
	/**
	 * Boxed flag that stays null until setNoDots is called; colorIndex likewise starts at 0.
	 */
	private Boolean bNoDots;

	public float[] getTranslation() {
		return translation;
	}

	public void setTranslation(float[] translation) {
		this.translation = translation;
	}

	public float[] getRotation() {
		return rotation;
	}

	public void setRotation(float[] rotation) {
		this.rotation = rotation;
	}

	/**
	 * Keeps the caller's arrays themselves rather than copies, so later changes to those arrays
	 * show up here.
	 */
	public BeanParams(float[] translation, float[] rotation) {
		this.translation = translation;
		this.rotation = rotation;
	}

	public int compareTo(Object o) {
		BeanParams params = (BeanParams) o;
		return 0;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	public Boolean getNoDots() {
		return bNoDots;
	}

	public void setNoDots(Boolean bNoDots) {
		this.bNoDots = bNoDots;
	}
}
