/*
 * Draws a museum-room scene with OpenGL ES, using the current entry of Presets.presets for room
 * models, camera paths, flame spots and dust clusters. Each frame, onDrawFrame decays the yaw
 * impulse and advances three looping timers. drawObjects then clears the screen and builds the
 * view matrix by interpolating between a pair of camera poses. It sets the projection and draws
 * the opaque room, then blended flames, then additive dust. loadGLData must fill the models and
 * texture ids before anything is drawn. The colour mode is baked into the diffuse shaders as GLSL
 * text when createShaders runs.
 */
package org.nortavo.livewallpapertulips.common.museum;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.museum.shaders.DiffuseAlphaShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.PointSpriteScaledColoredShader;
import org.nortavo.livewallpapertulips.common.shaders.PointSpriteShader;

/**
 * Renders OpenGL scene
 */
public class MuseumRenderer extends BaseRenderer implements RendererWithExposedMethods {
	
	/**
	 * Per-frame yaw factor. Exactly 1 or -1 is kept as is; any other value decays each frame
	 * toward plus or minus autoRotationSpeed, or toward 0 when auto-rotation is off.
	 */
	private float rotationImpulse;
	private boolean bAutoRotate = true;
	private float autoRotationSpeed = 1.0f;
	private Boolean bRotationImpulse = true;
	private boolean bResetScene = false;
	private Boolean bDrawDust = true;
	/**
	 * Read only by getFragmentPreprocessing, so a change shows only after the shaders are created
	 * again.
	 */
	private ColorMode colorMode = ColorMode.Normal;

	/**
	 * Index into Presets.presets; it selects the room files, camera pairs, flame positions and
	 * dust positions, so it must stay in range.
	 */
	private int currentPreset = 0;

	// Vectors
	private Point3D cameraPosition;
	/**
	 * Scratch vectors that positionCamera overwrites every frame, so no vector is allocated per
	 * frame.
	 */
	private Point3D tempVec3Position = new Point3D();
	private Point3D tempVec3Rotation = new Point3D();
	
	// models and textures
	private FullModel[] models = new FullModel[MODELS_COUNT];
	/**
	 * One flame model and one dust model, drawn once per flame or dust position of the preset.
	 */
	private FullModel fmFlame, fmDust;
	/**
	 * Room texture id, bound once and shared by all MODELS_COUNT room models.
	 */
	private int textureModel;

	/**
	 * getTimer on these is read as a 0..1 phase that wraps back to a smaller value at the end of
	 * each period; updateTimers relies on that drop.
	 */
	private RotatingTimer timerDustRotation;
	private RotatingTimer timerRandomCamera;
	private RotatingTimer timerFlamesFlicker;
	/**
	 * Index into the preset's cameras, changed only by randomizeCamera.
	 */
	private int currentRandomCamera = 0;
	
	//Shaders
	protected DiffuseShader shaderDiffuse;
	protected PointSpriteScaledColoredShader shaderPointSprite;
	protected DiffuseAlphaShader shaderDiffuseAlpha;

	protected float speedMultiplier = 1.0f;

	/**
	 * Point-sprite size in pixels; onSurfaceChanged sets it to DUST_SPRITE_SIZE of the shorter
	 * screen side, e.g. 1080x1920 gives 356.4.
	 */
	protected float dustSpriteSize;

	public static final float DUST_SPRITE_SIZE = 0.33f;
	private static final float DUST_SCALE = 3.75f;

	private static final float Z_NEAR = 20f;
	private static final float Z_FAR = 20000f;


	/**
	 * Count of the models that compose the room
	 */
	private static final int MODELS_COUNT = 10;

	/**
	 * Dust rotation speed
	 */
	private static final float DUST_ROTATION_SPEED = 8003.333f*1000;
	
	/**
	 * The time interval between changing camera position gradually
	 */
	private static final float RANDOM_CAMERA_PERIOD = 10000f;
	private static final float FLAME_FLICKER_SPEED = 700f;
	
	
	protected static final float FOV_NORMAL = 1.0f;
	private static final float FOV_LANDSCAPE = 60.0f;
	private static final float FOV_PORTRAIT = 70.0f;

	
	/**
	 * When true, the next onSurfaceCreated clears the cache once and resets the flag.
	 */
	protected Boolean bCleanUpCache = false;
    
	
	public MuseumRenderer(Context context, IWallpaper wallpaper) {
		super(context, wallpaper);
		
		cameraPosition = new Point3D(0, 0, 800);

		bDebug = false;

		timerDustRotation = new RotatingTimer(DUST_ROTATION_SPEED);
		// Built with speedMultiplier still at 1.0; setSpeed changes the interval later.
		timerRandomCamera = new RotatingTimer(RANDOM_CAMERA_PERIOD * speedMultiplier);
		timerFlamesFlicker = new RotatingTimer(FLAME_FLICKER_SPEED);
		
		// Needs a valid currentPreset, because it reads that preset's camera count.
		randomizeCamera();
	}
	
	/**
	 * Each entry pairs a marker in the shader source with GLSL text. The UNIFORMS text adds helper
	 * functions, and the POST_FRAGMENT text rewrites gl_FragColor after the shader's own output.
	 */
	protected ShaderPreprocessing[] getFragmentPreprocessing() {
		ShaderPreprocessing[] postProcessing;
		switch(this.colorMode) {
		case Grayscale:
			// Luma-weighted gray; pure red (1,0,0) becomes 0.299 in each channel, and alpha is
			// kept.
			postProcessing = new ShaderPreprocessing[] {
				new ShaderPreprocessing("/*UNIFORMS*/",""
						+ "vec4 grayscale(in vec4 color) {\n"
						+ "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n"
						+ "  return vec4(y, y, y, color.a);\n"
						+ "}\n"
						),
				new ShaderPreprocessing("/*POST_FRAGMENT*/",""
						+ "gl_FragColor = grayscale(gl_FragColor);"
						)
			};
			break;

		case BlackAndWhite:
			// Contrast 600 with brightness 100 maps a channel c to (c-0.5)*600+100.5. That is zero
			// at about c=0.3325, so channels just either side end far above 1 or far below 0, and
			// the output is nearly black or white.
			postProcessing = new ShaderPreprocessing[] {
					new ShaderPreprocessing("/*UNIFORMS*/",""
							+ "vec4 grayscale(in vec4 color) {\n"
							+ "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n"
							+ "  return vec4(y, y, y, color.a);\n"
							+ "}\n"
							+ "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n"
							+ "{\n"
							+ "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n"
							+ "}\n"
							),
					new ShaderPreprocessing("/*POST_FRAGMENT*/",""
							+ "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 100.0, 600.0));"
							)
				};
			break;

		case Sepia:
			// Mid-gray 0.5 becomes (0.5-0.5)*0.9+0.5+0.3 = 0.8, and the tint then gives (0.592,
			// 0.44, 0.24).
			postProcessing = new ShaderPreprocessing[] {
					new ShaderPreprocessing("/*UNIFORMS*/",""
							+ "vec4 grayscale(in vec4 color) {\n"
							+ "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n"
							+ "  return vec4(y, y, y, color.a);\n"
							+ "}\n"
							+ "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n"
							+ "{\n"
							+ "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n"
							+ "}\n"
							),
					new ShaderPreprocessing("/*POST_FRAGMENT*/",""
							+ "gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));"
							)
				};
			break;

		case HighContrast:
			// Contrast 1.33 around 0.5; e.g. 0.75 becomes 0.25*1.33+0.5 = 0.8325.
			postProcessing = new ShaderPreprocessing[] {
					new ShaderPreprocessing("/*UNIFORMS*/",""
							+ "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n"
							+ "{\n"
							+ "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n"
							+ "}\n"
							),
					new ShaderPreprocessing("/*POST_FRAGMENT*/",""
							+ "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.33);"
							)
				};
			break;

		case LowContrast:
			// Contrast 0.8 around 0.5; e.g. 0.75 becomes 0.7.
			postProcessing = new ShaderPreprocessing[] {
					new ShaderPreprocessing("/*UNIFORMS*/",""
							+ "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n"
							+ "{\n"
							+ "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n"
							+ "}\n"
							),
					new ShaderPreprocessing("/*POST_FRAGMENT*/",""
							+ "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);"
							)
				};
			break;

		default:
			// Normal mode injects nothing, so the shaders keep their plain output.
			postProcessing = new ShaderPreprocessing[] {
			};
		}
		
		return postProcessing;
	}
	
	@Override
	protected void createShaders() {
		ShaderPreprocessing[] postProcessing = getFragmentPreprocessing();  
		shaderDiffuse = new DiffuseShader(null, postProcessing);
		shaderDiffuseAlpha = new DiffuseAlphaShader(null, postProcessing);
		shaderPointSprite = new PointSpriteScaledColoredShader();
	}
	
	
	/**
	 * Calls the base cleanup, then asks the JVM for a garbage collection.
	 */
	protected void clearCache() {
		super.clearCache();
		System.gc();
	}

	
    private Presets.Preset getPreset() {
    	return Presets.presets[currentPreset];
    }

	
	/**
	 * Room parts load from "models/<roomName>/1" to "/10". The flame's alpha comes from a second
	 * texture because GL_COMPRESSED_RGB8_ETC2 has no alpha channel. With ES 3.2 the room uses an
	 * RGBA ASTC texture; otherwise it uses ETC2 RGB.
	 */
	@Override
    protected void loadGLData() {
		
		Presets.Preset preset = getPreset();
		
		for (int i = 0; i < MODELS_COUNT; i++)
			models[i] = FullModel.loadModel(models[i], mWallpaper.getContext(), "models/" + preset.roomName + "/" + (i + 1), true);

		fmFlame = FullModel.loadModel(fmFlame, mWallpaper.getContext(), "models/flame-single");
		fmDust = FullModel.loadModel(fmDust, mWallpaper.getContext(), "models/particles_20");

		fmFlame.setDiffuseID(getGLLoader().loadETC2Texture("textures/flame.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
		fmFlame.setAlphaID(getGLLoader().loadETC2Texture("textures/flame-alpha.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
		fmDust.setDiffuseID(getGLLoader().loadETC2Texture("textures/dust.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));

		if (isES32()) {
			this.textureModel = getGLLoader().loadAstcRgbaTexture("textures/" + preset.roomName + ".astc");		
		}
		else {
			this.textureModel = getGLLoader().loadETC2Texture("textures/" + preset.roomName + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2);		
		}
    }

	
    /**
     * All time steps here use the gap since lastFrameTime, so lastFrameTime is updated only after
     * the timers and drawing have used it.
     */
    public void onDrawFrame(GL10 unused) {
		long now = getSystemTime();
		
		if (!bAutoRotate || (rotationImpulse != 1 && rotationImpulse != -1)) {
			// Linear decay by elapsed time: at 16 ms the impulse is multiplied by 1-16/600, about
			// 0.973. At 600 ms or more the factor stays just above zero, so the sign is kept.
			rotationImpulse = rotationImpulse * Math.max(Float.MIN_NORMAL, 1f - (float)(System.currentTimeMillis() - lastFrameTime) / 600f);
			// Below the auto speed, the impulse snaps to plus or minus autoRotationSpeed with its
			// sign kept, or to 0 when bAutoRotate is false.
			if (Math.abs(rotationImpulse) < 1f * autoRotationSpeed) {	
				if (bAutoRotate) {
					if (rotationImpulse < 0)
						rotationImpulse = -1f * autoRotationSpeed;
					else
						rotationImpulse = 1f * autoRotationSpeed;
				}
				else
					rotationImpulse = 0;
			}
		}
		// Caps the impulse at plus or minus 30 whatever the input.
		if (Math.abs(rotationImpulse)  > 30f) {
			if (rotationImpulse < 0)
				rotationImpulse = -30f;
			else
				rotationImpulse = 30f;
		}
		
		// Impulse 1 over 16 ms adds 16/350, about 0.046 to the yaw. The modulo keeps the yaw
		// within -360..360.
		angleYaw = angleYaw + (float)(System.currentTimeMillis() - lastFrameTime) / 350f * rotationImpulse;
		angleYaw = angleYaw % 360f;

		updateTimers(now, lastFrameTime);

		drawObjects();
		
		framesCount++;
		if (bDebug && (framesCount % 100 == 0)) { 
			// Average fps since startTimeMillis, which onSurfaceChanged resets; logged every 100
			// frames in debug only.
			fps = framesCount * 1000 / (getSystemTime() - startTimeMillis);
		    Log.d(TAG, "fps: " + fps);
		}

		lastFrameTime = now;
				
		syncFPS();
	}

	/**
	 * The camera timer is read before and after iterate. A smaller value means its period wrapped,
	 * and a new camera pair is picked just as interpolation restarts from the start pose.
	 */
	protected void updateTimers(long now, long lastFrameTime) {
		float previousRandomTimer = timerRandomCamera.getTimer();
		timerDustRotation.iterate(now, lastFrameTime);
		timerRandomCamera.iterate(now, lastFrameTime);
		timerFlamesFlicker.iterate(now, lastFrameTime);
		
		if (timerRandomCamera.getTimer() < previousRandomTimer) {
			randomizeCamera();
		}
	}
	
    /**
     * Lerps position and rotation by the camera timer. With start x 0, end x 100 and timer 0.25, x
     * is 25. Rotations are radians, converted to degrees by 57.2958. The view rotates first and
     * then translates by the negated position, so the world moves opposite to the camera.
     */
    protected void positionCamera(double now) {
    	Presets.CameraPositionsPair cameraPositions = getPreset().cameras[currentRandomCamera]; 
    	
    	float timer = timerRandomCamera.getTimer();
    	tempVec3Position.x = cameraPositions.start.position.x + (cameraPositions.end.position.x - cameraPositions.start.position.x) * timer;
    	tempVec3Position.y = cameraPositions.start.position.y + (cameraPositions.end.position.y - cameraPositions.start.position.y) * timer;
    	tempVec3Position.z = cameraPositions.start.position.z + (cameraPositions.end.position.z - cameraPositions.start.position.z) * timer;
    	
    	// Kept in cameraPosition so getFlameAngle can turn the flames toward the viewer.
    	this.cameraPosition.x = tempVec3Position.x;
    	this.cameraPosition.y = tempVec3Position.y;
    	this.cameraPosition.z = tempVec3Position.z;

    	tempVec3Rotation.x = cameraPositions.start.rotation.x + (cameraPositions.end.rotation.x - cameraPositions.start.rotation.x) * timer;
    	tempVec3Rotation.y = cameraPositions.start.rotation.y + (cameraPositions.end.rotation.y - cameraPositions.start.rotation.y) * timer;
    	tempVec3Rotation.z = cameraPositions.start.rotation.z + (cameraPositions.end.rotation.z - cameraPositions.start.rotation.z) * timer;
    	
        Matrix.setIdentityM(mVMatrix, 0);
        Matrix.rotateM(mVMatrix, 0, (tempVec3Rotation.x - (float)(Math.PI / 2f)) * 57.2958f, 1f, 0f, 0f);
        Matrix.rotateM(mVMatrix, 0, tempVec3Rotation.y * 57.2958f, 0f, 0f, 1f);
        Matrix.rotateM(mVMatrix, 0, tempVec3Rotation.z * 57.2958f, 0f, 1f, 0f);
        Matrix.translateM(mVMatrix, 0, -tempVec3Position.x, -tempVec3Position.y, -tempVec3Position.z);
    }

    /**
     * prepareDrawObjects is empty here; subclasses can override it to update objects before the
     * draw.
     */
    protected void drawObjects() {
        long now = getSystemTime();
    	
    	// Run-time objects recalculations
        prepareDrawObjects(now);

    	// Actual draw
        performDrawObjects(now);
    }
    
    protected void prepareDrawObjects(long now) {
    }

	/**
	 * Binds the default framebuffer and clears colour and depth over the full screen.
	 * positionCamera and setFOV run before drawSceneObjects so the view and projection are current
	 * for every draw call.
	 */
	protected void performDrawObjects(long now) {
		GLES20.glClearColor(0.26f, 0.14f, 0.09f, 1.0f);
		GLES20.glColorMask(true, true, true, true);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		positionCamera(now);
		setFOV();
		drawSceneObjects(now);
	}

	/**
	 * The opaque room is drawn first with depth writes on. Flames and dust follow with depth
	 * writes off, so they are hidden by the room but never hide each other.
	 */
	protected void drawSceneObjects(long now) {
		Presets.Preset preset = getPreset(); 

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
		
		shaderDiffuse.use();
		setTexture2D(0, textureModel, shaderDiffuse.getSTexture());
		for (int i = 0; i < models.length; i++) {
			// Every room part shares the origin, has no rotation and is scaled by 200 on all axes.
			drawDiffuseVBOTranslatedRotatedScaled(shaderDiffuse, models[i], 0, 0, 0, 0, 0, 0, 200f, 200f, 200f);
		}


		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glDepthMask(false);
		// ONE, ONE_MINUS_SRC_ALPHA expects colour premultiplied by alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		shaderDiffuseAlpha.use();
		setTexture2D(0, fmFlame.getDiffuseID(), shaderDiffuseAlpha.getSTexture());
		setTexture2D(1, fmFlame.getAlphaID(), shaderDiffuseAlpha.getAlphaTexture());
		for (int i = 0; i < preset.flames.length; i++) {
			drawFlame(preset.flames[i], i);
		}

		if (bDrawDust) {
			// ONE, ONE adds the dust to what is already drawn, so overlapping sprites only get
			// brighter.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
			shaderPointSprite.use();
			setTexture2D(0, fmDust.getDiffuseID(), shaderPointSprite.getTex0());
			GLES20.glUniform1f(shaderPointSprite.getuThickness(), dustSpriteSize);
			GLES20.glUniform4f(shaderPointSprite.getColor(), 0.09f, 0.09f, 0.09f, 1.0f);
			float dustRotation0 = timerDustRotation.getTimer() * 360f * 57.2958f;
			float dustRotation1 = timerDustRotation.getTimer() * 360f * 57.2958f;
			
			for (int i = 0; i < preset.dust.length; i++) {
				drawPointSpritesVBOTranslatedRotatedScaled(shaderPointSprite, fmDust, preset.dust[i].x, preset.dust[i].y, preset.dust[i].z, 
															dustRotation0, dustRotation1, dustRotation0,
															DUST_SCALE, DUST_SCALE, DUST_SCALE);
			}
		}
		
		// Restoring the depth mask matters: glClear does not clear depth while the mask is false,
		// so the next frame's clear would fail.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
	}


    /**
     * flicker = (sin t + 2 + cos 3.31t)/4 stays within 0..1, so the flame height scale runs from
     * 110 to 160. The timer phase covers two sine cycles per timer period. The flame index passed
     * as phaseShift puts each flame out of step with the others. The Z rotation turns the flame
     * toward the camera.
     */
    private void drawFlame(Point3D position, float phaseShift) {
    	double flameTimer = timerFlamesFlicker.getTimer() * (float)(Math.PI * 2) * 2f + phaseShift;
    	float flicker = (float)(Math.sin(flameTimer) + 2.0 + Math.cos(flameTimer * 3.31)) / 4f;
		shaderDiffuseAlpha.drawModel(this, fmFlame, position.x, position.y, position.z, 0, 0, (this.getFlameAngle(position.x, position.y) + (float)(Math.PI / 2f)) * 57.2958f, 100f, 100f, 110f + 50f * flicker);
    }
    
    /**
     * Angle in the XY plane from the flame to the camera; camera at (0,0) and flame at (100,0)
     * give atan2(0,-100) = pi.
     */
    private float getFlameAngle(float objectX, float objectY) {
    	float dx = cameraPosition.x - objectX;
    	float dy = cameraPosition.y - objectY;

    	return (float)Math.atan2(dy, dx);
    }

	/**
	 * Vertices are interleaved half floats, 12 bytes each: position in bytes 0-5 and UV in bytes
	 * 6-9. The element count is getNumIndeces()*3, so that method returns a triangle count, read
	 * with 16-bit indices.
	 */
	protected void drawDiffuseVBOTranslatedRotatedScaled(DiffuseShader shader, FullModel m, float x, float y, float z, float rx, float ry, float rz, float sx, float sy, float sz) {
		bindBuffers(m);

		GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());

		GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 12, 0);
		GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_HALF_FLOAT, false, 12, 3 * 2);

		calculateMVPMatrix(x, y, z, rx, ry, rz, sx, sy, sz);

		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
		
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, m.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Only positions are read, as floats with a 20-byte stride (three position floats plus two
	 * more), and each index is drawn as a point sprite.
	 */
	protected void drawPointSpritesVBOTranslatedRotatedScaled(PointSpriteShader shader, FullModel m, float x, float y, float z, float rx, float ry, float rz, float sx, float sy, float sz) {
		bindBuffers(m);

		GLES20.glEnableVertexAttribArray(shader.getaPosition());
		GLES20.glVertexAttribPointer(shader.getaPosition(), 3, GLES20.GL_FLOAT, false, 4 * 3 + 4 * 2, 0);

		calculateMVPMatrix(x, y, z, rx, ry, rz, sx, sy, sz);
	    GLES20.glUniformMatrix4fv(shader.getuMvp(), 1, false, mMVPMatrix, 0);

	    GLES20.glDrawElements(GLES20.GL_POINTS, m.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Home-screen scroll offsets are ignored, so the camera moves only by its own timer.
	 */
	@Override
	public void setXOffset(float offset) {
	}

   /**
    * Resets the fps counters. The projection is set right away, and a zero height falls back to
    * aspect 1.0. lastFrameTime is reset so the first frame after a resize doesn't see a long
    * elapsed time.
    */
   @Override
    public void onSurfaceChanged(GL10 unused, int width, int height)
    {
    	super.onSurfaceChanged(unused, width, height);
    	
    	clearCache();		
		startTimeMillis = getSystemTime();
		framesCount = 0;
		
        float aspectRatio = (height > 0) ? (float) width / height : 1.0f;
        
		if (width >= height) { 
			this.setFOV(mProjMatrix, FOV_LANDSCAPE, aspectRatio, Z_NEAR, Z_FAR);
		}
		else {
			this.setFOV(mProjMatrix, FOV_PORTRAIT, aspectRatio, Z_NEAR, Z_FAR);
		}
		
		screenWidth = width;
		screenHeight = height;
		
        dustSpriteSize = Math.min(screenHeight, screenWidth) * DUST_SPRITE_SIZE;
            	
        lastFrameTime = getSystemTime(); 
    }
    
	/**
	 * Rebuilt every frame from the screen size and the inherited m_zoom.
	 */
	protected void setFOV() {
		this.setFOV(this.screenWidth, this.screenHeight);
	}
	
	protected void setFOV(int width, int height) {
	    this.setCameraFOV(FOV_NORMAL, width, height);
	}
	
	/**
	 * Adds m_zoom*10 to the base angle; m_zoom 0.5 in portrait gives 70*1+5 = 75.
	 */
	protected void setCameraFOV(float factor, int width, int height) {
        float aspectRatio = (this.screenHeight > 0) ? (float) width / height : 1.0f;
	    
		if (width >= height) { 
		    this.setFOV(mProjMatrix, FOV_LANDSCAPE * factor + this.m_zoom * 10f, aspectRatio, Z_NEAR, Z_FAR);
		}
		else {
		    this.setFOV(mProjMatrix, FOV_PORTRAIT * factor + this.m_zoom * 10f, aspectRatio, Z_NEAR, Z_FAR);
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)	{
		super.onSurfaceCreated(unused, config);

		if (this.bCleanUpCache) {
    		this.clearCache();
    		this.bCleanUpCache = false;
		}
	}
	
	public void setResetScene(boolean b) {
		bResetScene = b;
	}
	
	/**
	 * Larger values mean slower camera moves; 2 makes each camera pair last 20000 timer units.
	 */
	public void setSpeed(float value) {
		speedMultiplier = value;
		timerRandomCamera.setInterval(RANDOM_CAMERA_PERIOD * speedMultiplier);
	}

	public void setDrawDust(Boolean b) {
		bDrawDust = b;
	}
	
	/**
	 * Only stored; the shaders pick it up the next time createShaders runs.
	 */
	public void setColorMode(ColorMode cm) {
		this.colorMode = cm;
	}
	
	/**
	 * Replaces the model array with an empty one and clears the cache, so the next loadGLData
	 * reads the new room's files.
	 */
	public void setPreset(int preset) {
		currentPreset = preset;
		models = new FullModel[MODELS_COUNT];
		this.clearCache();
	}
	
	/**
	 * Steps forward 1 to count-2 places, wrapping. With 5 cameras and current 0, the random part
	 * is 0, 1 or 2, so the next index is 1, 2 or 3. With 2 cameras it always alternates.
	 */
	private void randomizeCamera() {
		int camerasCount = getPreset().cameras.length;
		
		this.currentRandomCamera = (1 + currentRandomCamera + ((int)(Math.random() * (camerasCount - 2))) ) % camerasCount;
	}
	
	@Override
	public void freeGLResources() {
	}
	
	/**
	 * Textures and models are loaded in loadGLData, so these hooks do nothing here.
	 */
	@Override
	protected void loadTextures() {
	}
	@Override
	protected void loadModels() {
	}
}
