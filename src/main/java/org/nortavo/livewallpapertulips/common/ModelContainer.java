package org.nortavo.livewallpapertulips.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Loads one model from the app's assets. The .bin layout is little-endian: an int32 vertex count,
 * an int32 index count, then per vertex X, Y (and Z when has3DCoordinates), U, V as float32, then
 * the indices as uint16 (three per triangle). The vertices are handed out as XYZ UV, Z being 0 for
 * a file without it.
 */
public class ModelContainer {
	private FloatBuffer buffer;
	private ShortBuffer indices;

	public ModelContainer(Context context, String filename, Boolean has3DCoordinates) {
		try (InputStream stream = context.getAssets().open(filename)) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int read; (read = stream.read(chunk)) > 0; ) {
				data.write(chunk, 0, read);
			}
			ByteBuffer file = ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
			int vertexCount = file.getInt();
			int indexCount = file.getInt();

			buffer = ByteBuffer.allocateDirect(vertexCount * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			for (int i = 0; i < vertexCount; i++) {
				buffer.put(file.getFloat());
				buffer.put(file.getFloat());
				buffer.put(has3DCoordinates ? file.getFloat() : 0);
				buffer.put(file.getFloat());
				buffer.put(file.getFloat());
			}
			buffer.position(0);

			indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
			for (int i = 0; i < indexCount; i++) {
				indices.put(file.getShort());
			}
			indices.position(0);
		} catch (IOException e) {
			throw new RuntimeException("Could not load model " + filename, e);
		}
	}

	public FloatBuffer getBuffer() {
		return buffer;
	}

	public ShortBuffer getIndices() {
		return indices;
	}
}
