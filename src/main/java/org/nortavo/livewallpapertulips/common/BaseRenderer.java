package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the wallpapers' renderers: holds the matrices, the screen size and the frame time, and
 * loads textures and buffers. On surface creation the subclass makes its shaders and loads its
 * data; it draws each frame in onDrawFrame.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {
	protected static String TAG = "Base Renderer";

	protected Context mContext;
	protected Resources resources;

	protected float[] mMVPMatrix = new float[16];
	protected float[] mProjMatrix = new float[16];
	protected float[] mMMatrix = new float[16];
	protected float[] mVMatrix = new float[16];

	protected int screenWidth;
	protected int screenHeight;
	protected long lastFrameTime;

	/**
	 * Home-screen scroll and tilt, 0.5 being the centre.
	 */
	protected float xOffset = 0.5f;
	protected float yOffset = 0.5f;

	public BaseRenderer(Context context, BaseWallpaper wallpaper) {
		mContext = context;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	public void setXOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	public void setYOffset(float yOffset) {
		this.yOffset = yOffset;
	}

	protected abstract void createShaders();

	protected abstract void loadGLData();

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		createShaders();
		loadGLData();
		lastFrameTime = getSystemTime();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * The frame clock: milliseconds since boot.
	 */
	protected long getSystemTime() {
		return SystemClock.uptimeMillis();
	}

	/**
	 * Loads an image from the assets into a new mipmapped, repeating 2D texture.
	 */
	protected int loadTexture(String fileName) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

		Bitmap bitmap;
		try (InputStream stream = resources.getAssets().open(fileName)) {
			bitmap = BitmapFactory.decodeStream(stream);
		} catch (IOException e) {
			throw new RuntimeException("Could not load texture " + fileName, e);
		}
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		checkGlError("loadTexture " + fileName);
		return textures[0];
	}

	protected void unloadTexture(int textureID) {
		GLES20.glDeleteTextures(1, new int[] { textureID }, 0);
	}

	/**
	 * Copies data into a new GL buffer bound to target (GL_ARRAY_BUFFER or
	 * GL_ELEMENT_ARRAY_BUFFER) and returns its id.
	 */
	protected int createBuffer(int target, Buffer data, int sizeInBytes) {
		int[] buffers = new int[1];
		GLES20.glGenBuffers(1, buffers, 0);
		GLES20.glBindBuffer(target, buffers[0]);
		GLES20.glBufferData(target, sizeInBytes, data, GLES20.GL_STATIC_DRAW);
		checkGlError("createBuffer");
		return buffers[0];
	}

	/**
	 * Binds a texture to a texture unit and points the sampler uniform at that unit.
	 */
	protected void setTexture2D(int unit, int textureID, int sampler) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
		GLES20.glUniform1i(sampler, unit);
	}

	protected void checkGlError(String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
		}
	}
}
