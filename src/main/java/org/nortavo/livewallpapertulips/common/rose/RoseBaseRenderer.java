/*
 * Renders an OpenGL ES 2.0 live-wallpaper scene: a rose and stem drawn with alpha textures, a
 * textured background sphere, and a multiplicative vignette. Each frame, onDrawFrame damps and
 * clamps the rotation impulse, advances yaw, and updates timers and camera jitter. drawObjects
 * then reloads models and textures if a setter has flagged it, calls the prepare hook, and clears,
 * positions the camera, rebuilds the projection and draws. Color modes are applied when
 * createShaders runs, by pairing fragment-shader marker comments with GLSL snippets. Angles,
 * jitter and matrices live in inherited BaseRenderer fields that the draw methods overwrite in
 * turn.
 */
package org.nortavo.livewallpapertulips.common.rose;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.DateTimeOverlay;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.particles.Dust;
import org.nortavo.livewallpapertulips.common.particles.DustConfig;
import org.nortavo.livewallpapertulips.common.particles.shaders.PointSpriteScaledColoredShader;
import org.nortavo.livewallpapertulips.common.rose.shaders.ExternalATShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.VertexVignetteShader;

public class RoseBaseRenderer extends BaseRenderer implements RendererWithExposedMethods {
	/**
	 * Period of timerCamera, in the units returned by getSystemTime; the constructor multiplies it
	 * by speedMultiplier.
	 */
	protected static final long CAMERA_TIMER_PERIOD = 120000;
	private static final float Z_NEAR = 50.0f;
	private static final float Z_FAR = 2000.0f;
	protected static final float FOV_NORMAL = 1.0f;
	private static final float FOV_LANDSCAPE = 50.0f;
	private static final float FOV_PORTRAIT = 60.0f;
	private static final float DUST_SPEED = 350000f;
	private static final float DUST_FLICKER_SPEED = 10000f;
	private static final float ADDITIONAL_CAMERA_SPEED = 77000f;
	private static final float SMOKE_SPEED = 90333f;

	private static final float DUST_OFFSET_Z = 200.0f;
	protected static final float DUST_SCALE = 0.75f;
	public static final float DUST_SPRITE_SIZE = 0.18f;
    private static final float SMOKE_SOFTNESS = 0.08f;
	protected static final float SMOKE_SCALE = 0.75f;

	private static final Point3D SCENE_SIZE = new Point3D(350.0f, 350.0f, 200.0f);
	private static final GLColor DUST_COLOR = new GLColor(20, 18, 15);
	private static final GLColor SMOKE_COLOR = new GLColor(75, 76, 92);
	private static final GLColor DUST_COLOR_BW = new GLColor(18, 18, 18);
	private static final GLColor SMOKE_COLOR_BW = new GLColor(78, 78, 78);
	protected float dustSpriteSize;

	private Point3D[] dustCoordinates;

	private static final int DUST_COUNT = 8;
	/**
	 * Yaw speed and direction: angleYaw moves by this many degrees per 350 time units. It is
	 * clamped to ±30 every frame and decays toward ±autoRotationSpeed, or toward zero when
	 * auto-rotation is off.
	 */
	private float rotationImpulse;
	/**
	 * When true at surface creation, clearCache runs once and the flag is reset.
	 */
	protected Boolean bCleanUpCache = false;
	private boolean bAutoRotate = true;
	private float autoRotationSpeed = 1.0f;
	private Boolean bRotationImpulse = true;
	/**
	 * Makes the next loadGLData request garbage collection before loading.
	 */
	private boolean bResetScene = false;
	/**
	 * Checked at the start of drawObjects; when set, refreshScene reloads models and textures
	 * within that frame.
	 */
	private Boolean bReloadScene = false;
	/**
	 * Takes the value bRotationImpulse has at construction (true); later changes to either field
	 * do not affect the other.
	 */
	private Boolean bDrawVignette = bRotationImpulse;
	private float distanceToCamera = 1.0f;
    private Point3D cameraPosition = new Point3D();
    private Boolean bClock = false;
	private ColorMode colorMode = ColorMode.Normal;
	private String backgroundTexture = "1";
	private String roseTexture = "1";
	/**
	 * Jitter amplitude in degrees: jitterX swings ±4 and jitterY ±8.
	 */
	private final float CAMERA_JITTER = 8.0f;
	private final float ROSE_PITCH = -25.0f;
	/**
	 * Tilt range around ROSE_PITCH, so setYOffset keeps anglePitch between -40 and -10.
	 */
	private final float ROSE_PITCH_LIMITS = 15.0f;
	/**
	 * Multiplied into the ±50 impulse in changeSpeed, so its sign flips the swipe direction.
	 */
	private int rotationDirection = -1;
	private boolean bTilt = true;
	/**
	 * Like bDrawVignette, this copies the initial value of bRotationImpulse once.
	 */
	private Boolean bDrawDust = bRotationImpulse;

	/**
	 * Read only when timerCamera is constructed; field initializers have already run by then, so
	 * the factor is 1.0 there.
	 */
	protected float speedMultiplier = 1.0f;
	private Dust m_dust;

	protected FullModel fmRose;
	protected FullModel fmStem;
	protected FullModel fmSphere;
	protected FullModel fmVignette;
	protected FullModel fmDustPatch;

	protected DiffuseShader shaderDiffuse;
	protected ExternalATShader shaderEAT;
	protected PointSpriteScaledColoredShader shaderPointSpriteScaledColored;
	protected VertexVignetteShader shaderVertexVignette;

	protected RotatingTimer timerCamera;
	private RotatingTimer timerDustRotation;
	private RotatingTimer timerSmokeRotation;
	private RotatingTimer timerDustFlicker;
	private RotatingTimer timerAdditionalCamera;

	private DateTimeOverlay dateTimeOverlay;

	public RoseBaseRenderer(Context context, IWallpaper wallpaper) {
		super(context, wallpaper);
		bDebug = false;

		fillParticles();

		anglePitch = ROSE_PITCH;

		// With speedMultiplier at 1.0, the camera timer period is 120000.
		timerCamera = new RotatingTimer(speedMultiplier * CAMERA_TIMER_PERIOD);
		timerDustRotation = new RotatingTimer(DUST_SPEED);
		timerSmokeRotation = new RotatingTimer(SMOKE_SPEED);
		timerDustFlicker = new RotatingTimer(DUST_FLICKER_SPEED);
		timerAdditionalCamera = new RotatingTimer(ADDITIONAL_CAMERA_SPEED);

		// Created here, but initialize is called by loadGLData each time GL data is loaded.
		dateTimeOverlay = new DateTimeOverlay(this);
	}

	/**
	 * The anonymous DustConfig subclass sets its fields in an instance initializer, which runs
	 * after the DustConfig constructor. This gives six white particles in a 2×5×5 volume.
	 */
	private void fillParticles() {
		m_dust = new Dust(this, new DustConfig() {{
			dustSpeed = DUST_SPEED;
			dustFlickerSpeed = DUST_FLICKER_SPEED;

			particlesCount = 6;

			sceneSize = new Point3D(2.0f, 5.0f, 5.0f);
			offsetX = 0;
			offsetY = 0;
			offsetZ = 0;
			color = new GLColor(255, 255, 255);
			spriteSize = 0.0880f;
			modelScale = 0.0001f;
		}});
	}

	@Override
	protected void createShaders() {
		// colorMode is read only here, so a new mode reaches the shaders only when createShaders
		// runs again.
		final ShaderPreprocessing[] fshUniformsPreprocessing = getFragmentPreprocessing(colorMode);
		final ShaderPreprocessing[] fshUniformsPreprocessingEAT = getFragmentPreprocessing(ColorMode.HighContrast);

		// In IsolatedColor mode the rose and stem shader gets the HighContrast snippets and keeps
		// its color, while the diffuse sky shader gets the grayscale ones.
		if (colorMode == ColorMode.IsolatedColor) {
			shaderEAT = new ExternalATShader(null, fshUniformsPreprocessingEAT);
		} else {
			shaderEAT = new ExternalATShader(null, fshUniformsPreprocessing);
		}

		shaderDiffuse = new DiffuseShader(null, fshUniformsPreprocessing);
		shaderVertexVignette = new VertexVignetteShader();
		shaderPointSpriteScaledColored = new PointSpriteScaledColoredShader();
	}

	/**
	 * Returns marker/GLSL pairs for the fragment shaders: helper functions go at the UNIFORMS
	 * marker, and a final rewrite of gl_FragColor goes at the POST_FRAGMENT marker. Normal mode
	 * returns no pairs.
	 */
	protected ShaderPreprocessing[] getFragmentPreprocessing(ColorMode colorMode) {
		final String postFragmentMarker = "/*POST_FRAGMENT*/";
		final String uniformsVarMarker = "/*UNIFORMS*/";
		// Luma with the Rec. 601 weights; alpha passes through unchanged.
		final String grayscaleMethod =
			  "vec4 grayscale(in vec4 color) {\n"
				+ "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n"
				+ "  return vec4(y, y, y, color.a);\n"
				+ "}\n";
		// Scales each channel around 0.5 and then adds brightness. With contrast 1.3 and
		// brightness 0, a channel of 0.7 becomes 0.2 × 1.3 + 0.5 = 0.76.
		final String brightnessContrastMethod =
			  "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n"
				+ "{\n"
				+ "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n"
				+ "}\n";
		// Full helper set for the grayscale-based modes; HighContrast and LowContrast insert only
		// brightnessContrast because they never call grayscale.
		final String uniformsBody = grayscaleMethod + brightnessContrastMethod;

		switch (colorMode) {
			case Normal:
				return new ShaderPreprocessing[0];
			case Grayscale:
				return new ShaderPreprocessing[] { new ShaderPreprocessing(uniformsVarMarker, uniformsBody),
					new ShaderPreprocessing(postFragmentMarker, "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 0.0, 1.3));") };
			// Brightness 160 and contrast 500 push each channel far outside 0..1: 0.2 becomes 10.5
			// and 0.15 becomes -14.5. The result is therefore close to pure black or white.
			case BlackAndWhite:
				return new ShaderPreprocessing[] { new ShaderPreprocessing(uniformsVarMarker, uniformsBody),
					new ShaderPreprocessing(postFragmentMarker, "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 160.0, 500.0));") };
			// Multiplies the gray level by a brown tint, so a gray of 1.0 becomes (0.74, 0.55,
			// 0.3).
			case Sepia:
				return new ShaderPreprocessing[] { new ShaderPreprocessing(uniformsVarMarker, uniformsBody),
					new ShaderPreprocessing(postFragmentMarker, "gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));") };
			case HighContrast:
				return new ShaderPreprocessing[] { new ShaderPreprocessing(uniformsVarMarker, brightnessContrastMethod),
					new ShaderPreprocessing(postFragmentMarker, "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.3);") };
			case LowContrast:
				return new ShaderPreprocessing[] { new ShaderPreprocessing(uniformsVarMarker, brightnessContrastMethod),
					new ShaderPreprocessing(postFragmentMarker, "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);") };
			case IsolatedColor:
				return new ShaderPreprocessing[] { new ShaderPreprocessing(uniformsVarMarker, uniformsBody),
					new ShaderPreprocessing(postFragmentMarker, "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 0.0, 0.9));") };
		}

		// Reached only for an enum value without a case; a null colorMode throws
		// NullPointerException at the switch instead.
		return new ShaderPreprocessing[0];
	}

	@Override
	public void freeGLResources() {

	}

	@Override
	public void setXOffset(float xOffset) {
		
	}

	@Override
	protected void clearCache() {
		// After the base cleanup, also requests a Java garbage collection.
		super.clearCache();
		System.gc();
	}

	@Override
	protected void loadTextures() {
	
	}

    @Override
	protected void loadGLData() {
		// Set by setResetScene; the request runs only once because the flag is cleared here.
		if (bResetScene) {
			System.gc();
			bResetScene = false;
		}

		// Each loadModel call receives the current instance; after refreshScene this is null for
		// the sphere and the rose.
		fmSphere = FullModel.loadModel(fmSphere, mWallpaper.getContext(), "models/sphere");
		fmRose = FullModel.loadModel(fmRose, mWallpaper.getContext(), "models/rose");
		fmStem = FullModel.loadModel(fmStem, mWallpaper.getContext(), "models/stem");

		// In BlackAndWhite mode, petal set "1" is loaded regardless of roseTexture.
		if (colorMode == ColorMode.BlackAndWhite) {
			fmRose.setDiffuseID(getGLLoader().loadETC1Texture("textures/petal-1.pkm"));
			fmRose.setAlphaID(getGLLoader().loadETC1Texture("textures/petal-1-alpha.pkm"));
		} else {
			// roseTexture forms the file names, so "2" loads textures/petal-2.pkm and
			// textures/petal-2-alpha.pkm.
			fmRose.setDiffuseID(getGLLoader().loadETC1Texture("textures/petal-" + roseTexture + ".pkm"));
			fmRose.setAlphaID(getGLLoader().loadETC1Texture("textures/petal-" + roseTexture + "-alpha.pkm"));
		}

		fmStem.setDiffuseID(getGLLoader().loadETC1Texture("textures/leaves.pkm"));
		fmStem.setAlphaID(getGLLoader().loadETC1Texture("textures/leaves-alpha.pkm"));

		fmVignette = FullModel.loadModel(fmVignette, mWallpaper.getContext(), "models/vignette-round-vntao");

        fmDustPatch = FullModel.loadModel(fmDustPatch, mWallpaper.getContext(), "models/particles_20");
		fmDustPatch.setDiffuseID(getGLLoader().loadETC1Texture("textures/dust.pkm"));


		// ES 3.2 contexts load the ASTC background; other contexts load the WebP file with the
		// same backgroundTexture suffix.
		if (isES32()) {
			fmSphere.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/sphere-" + backgroundTexture + ".astc"));
		} else {
			fmSphere.setDiffuseID(getGLLoader().loadTexture("textures/sphere-" + backgroundTexture + ".webp", false));
		}

		dateTimeOverlay.initialize();
	}


	@Override
	protected void loadModels() {

	}

    @Override
	public void onDrawFrame(GL10 gl) {
		long diff;
		long currentTime;

		currentTime = getSystemTime();

    	if (!bAutoRotate || (rotationImpulse != 1 && rotationImpulse != -1))
    	{
    		// With auto-rotation on, damping runs only while the impulse is not exactly ±1. The
    		// factor shrinks with frame time: a 60 ms frame scales it by 0.9, and a frame of 600 ms
    		// or longer keeps it just above zero, so the impulse keeps its sign.
    		rotationImpulse *= Math.max(Float.MIN_NORMAL, 1 - (float)(System.currentTimeMillis() - lastFrameTime)/600f);
    		// Once damping brings the impulse below autoRotationSpeed, it snaps back to that speed
    		// with its sign kept. Example: impulse 30, speed 1 and 16 ms frames give a factor of
    		// about 0.973 per frame, so the snap comes after about 126 frames. Because a speed
    		// other than 1 never equals ±1 exactly, it is damped and snapped every frame and stays
    		// steady.
    		if (Math.abs(rotationImpulse) < 1.0f * autoRotationSpeed)
    		{
    			if (bAutoRotate)
    			{
    				if (rotationImpulse < 0)
    					rotationImpulse = -1.0f * autoRotationSpeed;
    				else
    					rotationImpulse = 1.0f * autoRotationSpeed;
    			}
    			else
    			{
    				rotationImpulse = 0;
    			}
    		}
    	}

    	// Caps the swipe impulse, so the ±50 set by changeSpeed acts as ±30.
    	if (Math.abs(rotationImpulse) > 30)
    	{
    		if (rotationImpulse < 0)
    			rotationImpulse = -30;
    		else
    			rotationImpulse = 30;
    	}
		
		// At impulse 30 and a 16 ms frame, yaw advances 30 × 16 / 350 ≈ 1.37 degrees.
		if (bRotate)
			angleYaw += rotationImpulse * ((System.currentTimeMillis() - lastFrameTime)/350f);
		// Java's % keeps the sign, so yaw stays strictly between -360 and 360.
		angleYaw %= 360;

		// The current time goes to updateTimers unchanged.
		diff = currentTime;
		
		updateTimers(diff, lastFrameTime);

		drawObjects();

		framesCount++;

		if (bDebug && ((framesCount % 100) == 0))
		{
			// Integer average since the surface changed: 100 frames over 2000 ms gives 50.
			fps = framesCount * 1000 / (getSystemTime() - startTimeMillis);
			Log.d(TAG, "fps: " + fps);
		}
		
		// Updated only after drawing, so the next frame's damping, yaw and timer steps all measure
		// from this frame.
		lastFrameTime = currentTime;

		// Compares only the day of month with the previous frame. On the first frame prevCalendar
		// is set to the same day, so nothing happens then.
		if (bRandomize)
		{
			Calendar calendar = Calendar.getInstance();
			if (prevCalendar == null)
				prevCalendar = calendar;
			if (calendar.get(Calendar.DAY_OF_MONTH) != prevCalendar.get(Calendar.DAY_OF_MONTH))
			{
				randomizeScene();
				// The reload runs at the next frame's drawObjects, after randomizeScene has
				// changed the settings.
				bReloadScene = true;
			}
			
			prevCalendar = calendar;
		}
	}

    /**
     * Advances every timer by the same interval, and when rotation is on, moves the camera jitter
     * along an ellipse.
     */
    protected void updateTimers(long currentTime, long lastFrameTime) {
		timerCamera.iterate(currentTime, lastFrameTime);
		timerDustRotation.iterate(currentTime, lastFrameTime);
		timerSmokeRotation.iterate(currentTime, lastFrameTime);
		timerDustFlicker.iterate(currentTime, lastFrameTime);
		timerAdditionalCamera.iterate(currentTime, lastFrameTime);
        m_dust.updateTimers(currentTime, lastFrameTime);

		if (bRotate) {
			// One jitter cycle takes 25000 time units; the value wraps into 0..1.
			cameraTimer += (currentTime - lastFrameTime) / 25000.0;
			cameraTimer %= 1;
			// full turn in radians
			jitterX = (float) (Math.sin(cameraTimer * 6.283185005187988) * CAMERA_JITTER) / 2;
			// At cameraTimer 0.25, jitterX is 4 and jitterY is about 0; at 0.5, jitterX is about 0
			// and jitterY is -8.
			jitterY = (float) (Math.cos(cameraTimer * 6.283185005187988) * CAMERA_JITTER);
		} else {
			jitterX = 0;
			jitterY = 0;
		}
	}

    @Override
	protected void drawObjects() {
		long systemTime = getSystemTime();

		// Reloading before prepareDrawObjects lets subclasses see the new models in the same
		// frame.
		if (bReloadScene) {
			bReloadScene = false;
			refreshScene();
		}

        prepareDrawObjects(systemTime);

		performDrawObjects(systemTime);
	}


    protected void prepareDrawObjects(long systemTime) {
		// Hook for subclasses, called before drawing each frame
	}

	/**
	 * Frees the GL resources of the sphere, rose and stem, and drops the sphere and rose. The stem
	 * reference is kept, so the reload branch runs only after loadGLData has loaded the stem at
	 * least once.
	 */
	protected void refreshScene() {
		bReloadScene = false;
		if (fmRose != null) {
			fmSphere.freeGLResources();
			fmRose.freeGLResources();
			fmStem.freeGLResources();
			fmSphere = null;
			fmRose = null;
		}
		if (fmStem != null) {
			clearCache();
			loadGLData();
		}
	}

    /**
     * Draws into the default framebuffer at full screen size, then lets positionCamera run before
     * setFOV rebuilds mProjMatrix for this frame.
     */
    protected void performDrawObjects(long systemTime) {
		GLES20.glClearColor(0, 0, 0, 1.0f);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

		positionCamera(systemTime);

		setFOV();

		drawSceneObjects(systemTime);
	}

	protected void drawSceneObjects(long systemTime) {
        // Rose and stem are drawn with culling off, so both sides of each face show, and with
        // blending off. Their alpha comes from the separate alpha texture.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_BLEND);

		shaderEAT.use();
		drawAT(fmRose);
		drawAT(fmStem);

        // Back-face culling is turned on for the sky sphere and the vignette, which are drawn
        // after this.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

		shaderDiffuse.use();

		// In BlackAndWhite mode the sky is skipped and the black clear color shows behind the
		// rose.
		if (colorMode != ColorMode.BlackAndWhite) {
			drawSky();
		}

		// Drawn last because its blend multiplies whatever is already in the framebuffer.
		drawVignetteObject();
	}

    protected void randomizeScene() {

	}

	protected void positionCamera(double time) {

	}

	/**
	 * Builds mMMatrix = T·S·Rx·Ry·Rz, so a vertex is rotated Z, Y, then X before it is scaled and
	 * moved. The rotations by 0 degrees leave the identity unchanged. The MVP uses whatever view
	 * matrix the last draw left in mVMatrix.
	 */
	@Override
	public void calculateMVPMatrix(float xPos, float yPos, float zPos, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
    	Matrix.setIdentityM(mMMatrix, 0);
    	Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f);
		Matrix.translateM(mMMatrix, 0, xPos, yPos, zPos);
    	Matrix.scaleM(mMMatrix, 0, xScale, yScale, zScale);
        rotateMatrix(mMMatrix, 0, xRot, 1.0f, 0.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, yRot, 0.0f, 1.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, zRot, 0.0f, 0.0f, 1.0f);
    	Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
    	Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
	}

	protected void drawDust() {
		// Setting this to false skips the particle draw call entirely.
		if (!bDrawDust) {
			return;
		}

		m_dust.drawParticles(shaderPointSpriteScaledColored, fmDustPatch);
	}

	@Override
	protected void drawVignette() {
		Matrix.setLookAtM(mVMatrix, 0, 0, 0, 0, 0.0f, 0.0f, 10.0f, 0.0f, 1.0f, 0.0f);
		
	    // mTriangleVerticesVignette holds 5 floats (20 bytes) per vertex. Position 0 starts the
	    // xyz attribute and position 3 starts the texture coordinates. shaderDiffuse must already
	    // be in use.
	    mTriangleVerticesVignette.position(0);
		GLES20.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 20, mTriangleVerticesVignette);
	    mTriangleVerticesVignette.position(3);
		GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_Vertex());
		GLES20.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 20, mTriangleVerticesVignette);
		GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_TexCoord0());

		// Draws with the orthographic matrix, so the four-vertex strip is placed in screen space
		// rather than by the view.
		GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}

	/**
	 * Only rotation is applied to the sphere: half the rose's pitch and jitterX on X, and yaw plus
	 * half of jitterY on Y. The background therefore moves less than the rose in pitch and jitter.
	 */
	protected void drawSky() {
		Matrix.setLookAtM(mVMatrix, 0, 0, 0, 0, 0.0f, 0.0f, 10.0f, 0.0f, 1.0f, 0.0f);
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mVMatrix, 0, (anglePitch / 2) + (jitterX / 2), 1.0f, 0.0f, 0.0f);
		rotateMatrix(mVMatrix, 0, angleYaw + (jitterY / 2), 0.0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);
		
		setTexture2D(0, fmSphere.getDiffuseID(), shaderDiffuse.getSTexture());
		drawDiffuseVBO(shaderDiffuse, fmSphere);

		checkGlError("drawSky");
	}

	protected void drawVignetteObject() {
		if (bDrawVignette) {
			GLES20.glEnable(GLES20.GL_BLEND);
			// Example: a pixel of 0.6 under a vignette color of 0.33 becomes 0.198; a white
			// vignette color leaves the pixel unchanged.
			GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);   // Final value = final value * incoming color
            shaderVertexVignette.use();
            // Sepia uses a darker edge color (0.2 instead of 0.33); color1 is white.
            if (colorMode == ColorMode.Sepia) {
                GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.2f, 0.2f, 0.2f, 1);
            } else {
                GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.33f, 0.33f, 0.33f, 1);
            }

			GLES20.glUniform4f(shaderVertexVignette.getColor1(), 1.0f, 1.0f, 1.0f, 1);
			drawVertexColorVignette(fmVignette);
		}
	}

	/**
	 * Places the camera at z = -5.5 looking at the origin. The model is rotated by pitch plus
	 * jitterX and yaw plus jitterY, then scaled to 0.1. At the default pitch of -25, the translate
	 * of anglePitch/4 moves it -6.25 model units, which is -0.625 after scaling.
	 */
	private void drawAT(FullModel atModelWrapper) {
		Matrix.setLookAtM(mVMatrix, 0, 0, 0, -5.5f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
    	Matrix.setIdentityM(mMMatrix, 0);
    	Matrix.setRotateM(mMMatrix, 0, anglePitch + jitterX, 1.0f, 0.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, angleYaw + jitterY, 0.0f, 1.0f, 0.0f);
    	Matrix.scaleM(mMMatrix, 0, 0.1f, 0.1f, 0.1f);
		Matrix.translateM(mMMatrix, 0, 0.0f, anglePitch/4, 0.0f);
    	Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
    	Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

    	// Diffuse goes in texture unit 0 and alpha in unit 1; both samplers belong to shaderEAT,
    	// which must already be in use.
    	setTexture2D(0, atModelWrapper.getDiffuseID(), shaderEAT.getSTexture());
		setTexture2D(1, atModelWrapper.getAlphaID(), shaderEAT.getSAlpha());
		drawDiffuseVBO(shaderEAT, atModelWrapper);
    	
		checkGlError("drawAT");
	}

	/**
	 * Vertices are 36 bytes (9 floats): position in floats 0–2 and the single AO value at byte 32,
	 * float 8. The element count is three times getNumIndeces, read as unsigned shorts.
	 */
	protected void drawVertexColorVignette(FullModel diffuseModel) {
		bindBuffers(diffuseModel);
		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRM_AO());
		GLES20.glVertexAttribPointer(shaderVertexVignette.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 36, 0);
		GLES20.glVertexAttribPointer(shaderVertexVignette.getRM_AO(), 1, GLES20.GL_FLOAT, false, 36, 32);

		GLES20.glUniformMatrix4fv(shaderVertexVignette.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3*diffuseModel.getNumIndeces(), GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Uses the mMVPMatrix the caller has just built; vertices are 20 bytes, with position at byte
	 * 0 and texture coordinates at byte 12.
	 */
	protected void drawDiffuseVBO(IDiffuseShader shader, FullModel modelWrapper) {
        bindBuffers(modelWrapper);

        GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
		GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 20, 0);
		GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 20, 12);
	
		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3* modelWrapper.getNumIndeces(), GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	protected void drawDiffuseVBOTranslatedRotatedScaled(IDiffuseShader shader, FullModel modelWrapper, float xPos, float yPos, float zPos, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
		calculateMVPMatrix(xPos, yPos, zPos, xRot, yRot, zRot, xScale, yScale, zScale);
    	drawDiffuseVBO(shader, modelWrapper);
	}

	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		clearCache();
		startTimeMillis = getSystemTime();
        framesCount = 0;
        
        float xyRatio = 1.0f;
        // A zero height keeps the ratio at 1 instead of dividing by zero.
        if (height > 0) {
        	xyRatio = (float)width/height;
        }
        
		// performDrawObjects rebuilds mProjMatrix every frame through setFOV(), so this projection
		// lasts only until the first frame is drawn.
		if (width >= height)
			setFOV(mProjMatrix, FOV_LANDSCAPE, xyRatio, 2.0f, 250.0f);
		else
			setFOV(mProjMatrix, FOV_PORTRAIT, xyRatio, 2.0f, 250.0f);
		
		lastFrameTime = getSystemTime();

		screenWidth = width;
		screenHeight = height;

		// Dust sprites are sized from the smaller screen side, so rotating the device does not
		// change them.
		m_dust.updateScreenSize(Math.min(screenHeight, screenWidth));
	}
	
	protected void setFOV() {
		setFOV(screenWidth, screenHeight);		
	}
	
	protected void setFOV(int width, int height) {
		setCameraFOV(FOV_NORMAL, width, height);
	}

	@Override
	public void setTilt(boolean bTilt) {
		this.bTilt = bTilt;

		if (!bTilt) {
			anglePitch = ROSE_PITCH;
		}
	}

	@Override
	public void setYOffset(float offset) {
		if (bTilt) {
			// Swipes count at a quarter of their size. The clamp below keeps yOffset within
			// ±rotationSwipeSize, so half the range up gives 25 - 7.5 pitch, that is -17.5. A
			// rotationSwipeSize of zero would make the pitch NaN or infinite.
			yOffset += ((offset / 4));

			if (yOffset > rotationSwipeSize) {
				yOffset = rotationSwipeSize;
			}
			if (yOffset < -rotationSwipeSize) {
				yOffset = -rotationSwipeSize;
			}

			anglePitch = ROSE_PITCH + (yOffset / rotationSwipeSize) * ROSE_PITCH_LIMITS;
		} else {
			anglePitch = ROSE_PITCH;
		}

	}

	/**
	 * Builds a frustum with half-height 1 at the near plane. A larger near distance narrows the
	 * view: m_zoom 0 gives near 2, about 53 degrees vertically; m_zoom 1 gives near 1.6, about 64
	 * degrees. The aspect ratio falls back to 1 only when screenHeight is zero.
	 */
	protected void setCameraFOV(float k, int width, int height) {
        float xyRatio = 1.0f;
        if (screenHeight > 0) {
        	xyRatio = (float)width/height;
        }
        
		float prefix = 2.0f-m_zoom*0.4f;
		Matrix.frustumM(mProjMatrix, 0, -xyRatio, xyRatio, -1, 1, prefix, 250.0f);
	}		
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);

        // Runs the deferred cache cleanup once per request on a new surface.
        if (bCleanUpCache)
        {
    		clearCache();
        	bCleanUpCache = false;
        }		
	}


    /**
     * Only with auto-rotation on: sets the impulse to ±50 from the sign of currentSpeed and
     * rotationDirection. onDrawFrame then clamps it to 30 and lets it decay back to
     * autoRotationSpeed.
     */
    public void changeSpeed(float currentSpeed) {
		if (bAutoRotate) {
			if (currentSpeed < 0) {
				rotationImpulse = 50 * rotationDirection;
			} else {
				rotationImpulse = -50 * rotationDirection;
			}
		}
	}

	/**
	 * Sets both flags: the next frame reloads the scene, and that load runs garbage collection
	 * first.
	 */
	public void setResetScene(boolean resetScene) {
		bResetScene = resetScene;
		bReloadScene = resetScene;
	}


    /**
     * Sets the level the impulse decays to. With 0, the impulse still shrinks toward zero but
     * never snaps.
     */
    public void setSpeed(float speed) {
		autoRotationSpeed = speed;
	}

	public void setDrawVignette(Boolean bDrawVignette) {
		this.bDrawVignette = bDrawVignette;
	}

	/**
	 * Changes the shader snippets only at the next createShaders and the petal texture only at the
	 * next load. Sky skipping and the sepia vignette follow the new mode on the next frame.
	 */
	public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
	}

	@Override
	public void setRotationDirection(int rotationDirection) {
		this.rotationDirection = rotationDirection;
	}

	/**
	 * Flags a reload, so the new petal textures are loaded at the next frame.
	 */
	public void setRoseTexture(String roseTexture) {
		this.roseTexture = roseTexture;
		bReloadScene = true;
	}

	public void setBackgroundTexture(String backgroundTexture) {
		this.backgroundTexture = backgroundTexture;
		bReloadScene = true;
	}

	@Override
	public void setRandomize(boolean bRandomize) {
		this.bRandomize = bRandomize;
	}

	/**
	 * When off, the impulse decays to zero, so rotation stops after a swipe.
	 */
	public void setAutoRotate(boolean bAutoRotate) {
		this.bAutoRotate = bAutoRotate;
	}

    public void setDrawDust(Boolean bDrawDust) {
        this.bDrawDust = bDrawDust;
    }
}
