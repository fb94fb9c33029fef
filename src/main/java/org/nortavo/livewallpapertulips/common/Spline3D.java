package org.nortavo.livewallpapertulips.common;

/**
 * A smooth closed curve (Catmull-Rom) through its control points; t runs from 0 to 1 once around
 * the loop, and a t outside that range wraps.
 */
public class Spline3D {
	private Point3D[] points;

	public Spline3D(Point3D[] points) {
		this.points = points;
	}

	public Point3D getCurrentPoint(double t) {
		int count = points.length;
		double position = (t - Math.floor(t)) * count;
		int index = (int) position;
		float u = (float) (position - index);

		Point3D p0 = points[(index + count - 1) % count];
		Point3D p1 = points[index % count];
		Point3D p2 = points[(index + 1) % count];
		Point3D p3 = points[(index + 2) % count];

		return new Point3D(interpolate(p0.x, p1.x, p2.x, p3.x, u),
				interpolate(p0.y, p1.y, p2.y, p3.y, u),
				interpolate(p0.z, p1.z, p2.z, p3.z, u));
	}

	private float interpolate(float p0, float p1, float p2, float p3, float u) {
		return 0.5f * ((2 * p1) + (p2 - p0) * u
				+ (2 * p0 - 5 * p1 + 4 * p2 - p3) * u * u
				+ (3 * p1 - p0 - 3 * p2 + p3) * u * u * u);
	}
}
