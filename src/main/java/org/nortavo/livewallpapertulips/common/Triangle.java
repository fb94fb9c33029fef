package org.nortavo.livewallpapertulips.common;

import java.util.Arrays;

/**
 * Ray/triangle test on three shared vertex arrays; the constructors store the given arrays without
 * copying, so later edits to them move the triangle.
 */
public class Triangle
{
	/**
	 * Tolerance for the parallel test: a |n·dir| below this is treated as zero, so near-parallel
	 * rays report 0 or 2 rather than a huge r.
	 */
	private static final float SMALL_NUM = (float) 0.00000001;

	public float[] V0;
	public float[] V1;
	public float[] V2;

	public Triangle(float[] v0, float[] v1, float[] v2)
	{
		V0 = v0;
		V1 = v1;
		V2 = v2;
	}

	/**
	 * Only this constructor allocates the scratch vectors; a triangle built with the three-array
	 * constructor leaves them null, so the memory-saving test must be called on an instance made
	 * here.
	 */
	public Triangle()
	{
		V0 = new float[3];
		V1 = new float[3];
		V2 = new float[3];
		u = new float[3];
		v = new float[3];
		n = new float[3];
		dir = new float[3];
		w0 = new float[3];
		w = new float[3];
		tempI = new float[3];
		sp = new float[3];
		empty = new float[] { 0, 0, 0 };
	}

	/**
	 * @param ray
	 * @param triangle
	 * @param intersection - return value holder; watch out for direction in Ray!
	 * @return 1=intersect in unique point I1, 0= they are disjoint, 2= are in the same plane, -1=are segment/point/empty
	 */
	public static int intersectRayAndTriangle(Ray ray, Triangle triangle, float[] intersection)
	{
		float[] u, v, n; // triangle vectors
		float[] dir, w0, w; // ray vectors
		float r, a, b; // params to calc ray-plane intersect

		// get triangle edge vectors and plane normal
		u = Vector.minus(triangle.V1, triangle.V0);
		v = Vector.minus(triangle.V2, triangle.V0);
		n = Vector.crossProduct(u, v);
		// A zero normal means the edges are collinear or a vertex repeats; the exact comparison
		// lets almost-degenerate triangles through.
		if (Arrays.equals(n, new float[] { 0, 0, 0 }))
		{
			return -1; // triangle is degenerate
		}

		dir = Vector.minus(ray.P1, ray.P0); // ray direction vector
		w0 = Vector.minus(ray.P0, triangle.V0);
		a = -Vector.dot(n, w0);
		b = Vector.dot(n, dir);
		// b is zero when dir is perpendicular to the normal, so r = a / b below would divide by
		// zero.
		if (Math.abs(b) < SMALL_NUM)
		{ // ray is parallel to triangle plane
			// Exact float compare: a ray only slightly off the plane counts as disjoint.
			if (a == 0) // ray lies in triangle plane
			{
				return 2;
			}
			else
			{
				return 0; // ray disjoint from plane
			}
		}

		// get intersect point of ray with triangle plane
		r = a / b;
		// P0 to P1 fixes the direction; hits behind P0 are rejected, hits past P1 are not, so this
		// is a ray, not a segment.
		if (r < 0)
		{ // ray goes away from triangle
			return 0; // => no intersect
		}

		float[] intersectionPoint = Vector.addition(ray.P0, Vector.scalarProduct(r, dir));
		// The point is written before the inside test, so intersection is also filled when 0 is
		// returned for a point outside the triangle.
		intersection[0] = intersectionPoint[0];
		intersection[1] = intersectionPoint[1];
		intersection[2] = intersectionPoint[2];

		// is I inside T?
		final float uu, uv, vv, wu, wv, D;
		uu = Vector.dot(u, u);
		uv = Vector.dot(u, v);
		vv = Vector.dot(v, v);
		w = Vector.minus(intersection, triangle.V0);
		wu = Vector.dot(w, u);
		wv = Vector.dot(w, v);
		// D is negative for any non-degenerate triangle, since uv² < uu·vv; with u=(1,0,0),
		// v=(0,1,0) it is -1.
		D = uv * uv - uu * vv;

		final float s, t;
		// s, t are parametric coords with I = V0 + s·u + t·v; e.g. unit legs and w=(0.25,0.5,0)
		// give s=0.25, t=0.5, inside.
		s = (uv * wv - vv * wu) / D;
		if (s < 0 || s > 1) { return 0; }// I is outside

		t = (uv * wu - uu * wv) / D;
		if (t < 0 || (s + t) > 1)
		{
			return 0; // I is outside T
		}

		return 1; // I is in T
	}

	// Helper fields
	float[] u;
	float[] v;
	float[] n;
	float[] dir;
	float[] w0;
	float[] w;
	float[] tempI;
	float[] sp;
	float[] empty;

	/**
	 * Same as the one above, but with memory-saving and speed-up features.
	 * 
	 * @param ray
	 * @param triangle
	 * @param intersection - return value holder; watch out for direction in Ray!
	 * @return 1=intersect in unique point I1, 0= they are disjoint, 2= are in the same plane, -1=are segment/point/empty
	 */
	public int intersectRayAndTriangleMemorySaving(Ray ray, Triangle triangle, float[] intersection)
	{
		// Same steps as the static version, writing into this instance's scratch arrays, so one
		// instance must not run two tests at once.
		float r, a, b; // params to calc ray-plane intersect

		// get triangle edge vectors and plane normal
		Vector.minus(triangle.V1, triangle.V0, u);
		Vector.minus(triangle.V2, triangle.V0, v);
		Vector.crossProduct(u, v, n);
		if (Arrays.equals(n, empty))
		{
			return -1; // triangle is degenerate
		}

		Vector.minus(ray.P1, ray.P0, dir); // ray direction vector
		Vector.minus(ray.P0, triangle.V0, w0);
		a = -Vector.dot(n, w0);
		b = Vector.dot(n, dir);
		if (Math.abs(b) < SMALL_NUM)
		{ // ray is parallel to triangle plane
			if (a == 0) // ray lies in triangle plane
			{
				return 2;
			}
			else
			{
				return 0; // ray disjoint from plane
			}
		}

		// get intersect point of ray with triangle plane
		r = a / b;
		if (r < 0)
		{ // ray goes away from triangle
			return 0; // => no intersect
		}

		Vector.scalarProduct(r, dir, sp);
		Vector.addition(ray.P0, sp, tempI);
		intersection[0] = tempI[0];
		intersection[1] = tempI[1];
		intersection[2] = tempI[2];

		// is I inside T?
		final float uu, uv, vv, wu, wv, D;
		uu = Vector.dot(u, u);
		uv = Vector.dot(u, v);
		vv = Vector.dot(v, v);
		Vector.minus(intersection, triangle.V0, w);
		wu = Vector.dot(w, u);
		wv = Vector.dot(w, v);
		D = uv * uv - uu * vv;

		final float s, t;
		s = (uv * wv - vv * wu) / D;
		if (s < 0 || s > 1) { return 0; }// I is outside

		t = (uv * wu - uu * wv) / D;
		if (t < 0 || (s + t) > 1)
		{
			return 0; // I is outside T
		}

		return 1; // I is in T
	}
}
