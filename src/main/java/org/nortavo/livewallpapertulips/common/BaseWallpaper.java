/*
 * Hosts a GLES 2 renderer in a wallpaper engine. onCreate builds a GLSurfaceView that draws on the
 * engine's own surface and gives it the subclass's renderer. The engine then forwards visibility
 * changes as resume and pause, the horizontal scroll offset to the renderer, and queued work to
 * the GL thread. Preference listening starts in the constructor and ends in onDestroy.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A live wallpaper drawn by a GLSurfaceView on the engine's surface; the subclass's engine makes
 * the renderer and answers preference changes.
 */
public abstract class BaseWallpaper extends WallpaperService {

	public abstract class WallpaperEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		protected SharedPreferences mPreferences;
		protected BaseRenderer renderer;
		private WallpaperGLSurfaceView glSurfaceView;

		/**
		 * A GLSurfaceView that draws on this engine's surface instead of a window of its own.
		 */
		class WallpaperGLSurfaceView extends GLSurfaceView {
			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				// GLSurfaceView makes its EGL surface on the engine's surface through this holder.
				return getSurfaceHolder();
			}

			public void onDestroy() {
				// The view is not added to any window here, so the detach is called by hand to end
				// the GL thread.
				super.onDetachedFromWindow();
			}
		}

		public WallpaperEngine(SharedPreferences prefs) {
			mPreferences = prefs;
			mPreferences.registerOnSharedPreferenceChangeListener(this);
		}

		protected abstract BaseRenderer getRenderer();

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			glSurfaceView = new WallpaperGLSurfaceView(BaseWallpaper.this);
			// This must come before setRenderer, which starts the GL thread.
			glSurfaceView.setEGLContextClientVersion(2);
			renderer = getRenderer();
			glSurfaceView.setRenderer(renderer);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);
			glSurfaceView.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				onResume();
			} else {
				onPause();
			}
		}

		public void onResume() {
			glSurfaceView.onResume();
		}

		public void onPause() {
			glSurfaceView.onPause();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
									 float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			renderer.setXOffset(xOffset);
		}

		protected void queueEvent(Runnable event) {
			// The event runs on the GL thread, and this is valid only after onCreate has made the
			// view.
			glSurfaceView.queueEvent(event);
		}
	}
}
