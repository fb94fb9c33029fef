/*
 * Morphs a mesh between keyframes by linear interpolation into one shared output buffer.
 * addKeyFrame stores each keyframe both as the given FloatBuffer and as a float[] copy, and the
 * first keyframe sizes the output array and a direct native-order FloatBuffer. animate reads
 * interleaved vertices of 5 floats (position xyz, texture uv); animateWithNormals reads 8 floats
 * (position, normal, uv) or 3 (position only). At least two keyframes must be added before any
 * animate call, since every call reads a pair of adjacent frames.
 */
package org.nortavo.livewallpapertulips.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class Animation {
	private static final int FLOAT_SIZE_BYTES = 4;

	private FloatBuffer buffer;
	private float[] triangleVerticesData;
	private ArrayList<FloatBuffer> models = new ArrayList<FloatBuffer>();
	private ArrayList<float[]> arrays = new ArrayList<float[]>();

	public void addKeyFrame(FloatBuffer model) {
		// Null or empty models are ignored; every later keyframe must match the first one's float
		// count or a RuntimeException is thrown.
		if ((model != null) && (model.capacity() > 0)) {
			if ((models.size() > 0) && (models.get(0).capacity() != model.capacity()))
				throw new RuntimeException("Keyframe does not have the same polycount as previous one");

			if (models.size() == 0) {
				triangleVerticesData = new float[model.capacity()];
				buffer = ByteBuffer.allocateDirect(triangleVerticesData.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
			}

			models.add(model);

			// Plain-array copy read by the non-temp path of animate.
			float[] array = new float[model.capacity()];
			for (int j = 0; j < model.capacity(); j++) {
				array[j] = model.get(j);
			}
			arrays.add(array);
		}
	}

	protected float clamp(float value, float min, float max) {
		return Math.max(Math.min(value, max), min);
	}

	public void animate(float value) {
		animate(value, false, false);
	}

	/**
	 * With useTempArray, positions and uv are all interpolated from the FloatBuffers and V is
	 * flipped; otherwise positions are interpolated from the arrays, uv is copied from the earlier
	 * keyframe, and V is flipped only if invertV.
	 */
	public void animate(float value, boolean useTempArray, boolean invertV) {
		value = clamp(value, 0f, 1f);
		// Picks the lower keyframe of the pair. Example with 5 keyframes and value 0.6: model1 =
		// (int)(4 * 0.6) = 2, model2 = 3, and the local weight becomes 2.4 - 2 = 0.4.
		int model1 = (int) ((models.size() - 1) * value);
		// At value 1 the index would be the last frame with no successor; stepping back one gives
		// the last pair with weight 4 - 3 = 1.
		if (model1 == models.size() - 1) {
			model1 = models.size() - 2;
		}

		int model2 = model1 + 1;

		value = value * (models.size() - 1) - model1;

		int length = 0;

		FloatBuffer current = models.get(model1);
		FloatBuffer next = models.get(model2);

		float[] currentA = arrays.get(model1);
		float[] nextA = arrays.get(model2);

		if (useTempArray) {
			for (int vertice = 0; vertice < current.capacity() / 5; vertice++) {
				float pointX = current.get(length + 0) + (next.get(length + 0) - current.get(length + 0)) * value;
				float pointY = current.get(length + 1) + (next.get(length + 1) - current.get(length + 1)) * value;
				float pointZ = current.get(length + 2) + (next.get(length + 2) - current.get(length + 2)) * value;

				triangleVerticesData[length + 0] = pointX;
				triangleVerticesData[length + 1] = pointY;
				triangleVerticesData[length + 2] = pointZ;

				float pointU = current.get(length + 3) + (next.get(length + 3) - current.get(length + 3)) * value;
				// Algebraically equals 1 - (vc + (vn - vc) * t), the interpolated V flipped.
				float pointV = 1 - current.get(length + 4) + ((1 - next.get(length + 4)) - (1 - current.get(length + 4))) * value;
				triangleVerticesData[length + 3] = pointU;
				triangleVerticesData[length + 4] = pointV;

				length += 5;
			}

			buffer.position(0);
			buffer.put(triangleVerticesData).position(0);
		} else {
			float[] currentC;
			// When the output buffer exposes a backing array, results are written straight into
			// it; otherwise into triangleVerticesData and copied into the buffer afterwards.
			if (buffer.hasArray()) {
				currentC = buffer.array();
			} else {
				currentC = triangleVerticesData;
			}

			for (int vertice = 0; vertice < currentC.length / 5; vertice++) {
				float pointX = currentA[length + 0] + (nextA[length + 0] - currentA[length + 0]) * value;
				float pointY = currentA[length + 1] + (nextA[length + 1] - currentA[length + 1]) * value;
				float pointZ = currentA[length + 2] + (nextA[length + 2] - currentA[length + 2]) * value;

				currentC[length + 0] = pointX;
				currentC[length + 1] = pointY;
				currentC[length + 2] = pointZ;

				// Texture coordinates are not blended in this path.
				currentC[length + 3] = currentA[length + 3];
				if (invertV) {
					currentC[length + 4] = 1 - currentA[length + 4];
				} else {
					currentC[length + 4] = currentA[length + 4];
				}

				length += 5;
			}

			if (!buffer.hasArray()) {
				buffer.position(0);
				buffer.put(currentC).position(0);
			}
		}
	}

	/**
	 * Unlike animate, value is not clamped, so it must stay within 0..1 to keep the keyframe
	 * indices in range. Normals are blended linearly without renormalizing, and the result is
	 * always copied into the buffer.
	 */
	public void animateWithNormals(float value, boolean hasTexture) {
		int model1 = (int) ((models.size() - 1) * value);
		if (model1 == models.size() - 1) {
			model1 = models.size() - 2;
		}

		int model2 = model1 + 1;

		value = value * (models.size() - 1) - model1;

		int length = 0;

		FloatBuffer current = models.get(model1);
		FloatBuffer next = models.get(model2);

		if (hasTexture) {
			for (int vertice = 0; vertice < current.capacity() / 8; vertice++) {
				float pointX = current.get(length + 0) + (next.get(length + 0) - current.get(length + 0)) * value;
				float pointY = current.get(length + 1) + (next.get(length + 1) - current.get(length + 1)) * value;
				float pointZ = current.get(length + 2) + (next.get(length + 2) - current.get(length + 2)) * value;

				triangleVerticesData[length + 0] = pointX;
				triangleVerticesData[length + 1] = pointY;
				triangleVerticesData[length + 2] = pointZ;

				float pointNX = current.get(length + 3) + (next.get(length + 3) - current.get(length + 3)) * value;
				float pointNY = current.get(length + 4) + (next.get(length + 4) - current.get(length + 4)) * value;
				float pointNZ = current.get(length + 5) + (next.get(length + 5) - current.get(length + 5)) * value;

				triangleVerticesData[length + 3] = pointNX;
				triangleVerticesData[length + 4] = pointNY;
				triangleVerticesData[length + 5] = pointNZ;

				float pointU = current.get(length + 6) + (next.get(length + 6) - current.get(length + 6)) * value;
				float pointV = 1 - current.get(length + 7) + ((1 - next.get(length + 7)) - (1 - current.get(length + 7))) * value;
				triangleVerticesData[length + 6] = pointU;
				triangleVerticesData[length + 7] = pointV;

				length += 8;
			}
		} else {
			for (int vertice = 0; vertice < current.capacity() / 3; vertice++) {
				float pointX = current.get(length + 0) + (next.get(length + 0) - current.get(length + 0)) * value;
				float pointY = current.get(length + 1) + (next.get(length + 1) - current.get(length + 1)) * value;
				float pointZ = current.get(length + 2) + (next.get(length + 2) - current.get(length + 2)) * value;

				triangleVerticesData[length + 0] = pointX;
				triangleVerticesData[length + 1] = pointY;
				triangleVerticesData[length + 2] = pointZ;

				length += 3;
			}
		}

		buffer.position(0);
		buffer.put(triangleVerticesData).position(0);
	}

	/**
	 * The same buffer is overwritten by each animate call and left at position 0.
	 */
	public FloatBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Holds the latest frame only when the last call wrote into this array, not when it wrote into
	 * the buffer's backing array.
	 */
	public float[] getArray() {
		return triangleVerticesData;
	}
}
