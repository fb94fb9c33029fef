package org.nortavo.livewallpapertulips.common;

/**
 * A point or a set of three angles in 3D space.
 */
public class Point3D {
	public float x;
	public float y;
	public float z;

	public Point3D() {
	}

	public Point3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Point3D(double x, double y, double z) {
		this((float) x, (float) y, (float) z);
	}
}
