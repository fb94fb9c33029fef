/*
 * A Dragonfly that starts in the Flying state on its given spline and also carries an alpha
 * texture id beside the inherited diffuse texture.
 */
package org.nortavo.livewallpaperlotusfree;

import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.Spline3D;

public class Butterfly extends Dragonfly {

	public Butterfly(Spline3D spline, long rotationInterval, float scale) {
		super();
		this.currentRotation = new Point3D();
		this.spline = spline;
		this.rotationInterval = rotationInterval;
		this.scale = scale;
		this.currentState = Dragonfly.State.Flying;
	}

	/**
	 * Texture id, 0 until setAlphaTexture is called.
	 */
	private int alphaTexture;

	public int getAlphaTexture() {
		return alphaTexture;
	}

	public void setAlphaTexture(int alphaTexture) {
		this.alphaTexture = alphaTexture;
	}
}
