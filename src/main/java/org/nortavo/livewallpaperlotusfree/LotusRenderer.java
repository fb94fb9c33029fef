/*
 * Renders an animated pond scene with OpenGL ES 2.0 on top of BaseRenderer, which calls
 * createShaders and then loadGLData when a surface is created. Each frame, onDrawFrame first
 * advances the clocks by the time since the previous frame, then draws the scene in a fixed order:
 * bottom, shadows, fish, water, floating plants, beans, insects and fireflies. Every placement
 * goes through calculateMVPMatrix, which overwrites the shared mMMatrix and mMVPMatrix, so each
 * draw must use them before the next call. Setters only store options or flags, and the GL work
 * they imply happens on the next frame.
 */
package org.nortavo.livewallpaperlotusfree;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpaperlotusfree.shaders.BeanShader;
import org.nortavo.livewallpaperlotusfree.shaders.CoronaShader;
import org.nortavo.livewallpaperlotusfree.shaders.DummyColoredShader;
import org.nortavo.livewallpaperlotusfree.shaders.ExternalATColoredShader;
import org.nortavo.livewallpaperlotusfree.shaders.ExternalATShader;
import org.nortavo.livewallpaperlotusfree.shaders.ExternalATWithAlphaShader;
import org.nortavo.livewallpaperlotusfree.shaders.FireflyShader;
import org.nortavo.livewallpapertulips.common.AnimationContainer;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ModelContainer;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.Spline3D;
import org.nortavo.livewallpapertulips.common.dynamictime.DynamicTimeOfDay;
import org.nortavo.livewallpapertulips.common.dynamictime.TimeOfDay;

/**
 * Draws the lotus pond: the water over its bottom, floating leaves with their shadows, lotus
 * flowers, duckweed, beans, and the pond's life (fish, dragonflies, butterflies and fireflies), all
 * tinted by the time of day, with the camera turning around the pond. The world is Z-up with the
 * water at z = 0.
 */
public class LotusRenderer extends BaseRenderer {
	/**
	 * Vertical field of view in degrees given to Matrix.perspectiveM; a narrow screen gets the
	 * wider angle so the pond still fits across it.
	 */
	private static final float FOV_LANDSCAPE = 45.0f;
	private static final float FOV_PORTRAIT = 60.0f;
	/**
	 * Near and far clip planes; the camera stays 16 units from the centre, so the 12-unit pond
	 * lies well inside this range.
	 */
	private static final float Z_NEAR = 1.0f;
	private static final float Z_FAR = 100.0f;

	private static final float CAMERA_DISTANCE = 16.0f;
	// Camera elevation in degrees at yOffset 0 and 1; 0.5 gives the middle.
	private static final float PITCH_MIN = 20.0f;
	private static final float PITCH_MAX = 60.0f;
	// Degrees the view turns across all home-screen pages.
	private static final float X_OFFSET_ANGLE = 90.0f;
	// A swipe turns the view this many times faster than auto-rotation, easing back.
	private static final float ROTATION_IMPULSE = 10.0f;
	// A 60 ms frame keeps 90% of the impulse; a frame of 600 ms or longer ends it.
	private static final float IMPULSE_DAMPING = 600.0f;
	/**
	 * Durations in milliseconds of one cycle of each 0..1 timer; for example, the shadows take
	 * 4000 ms, and pingPong makes that one ripple out and back.
	 */
	private static final float SHADOW_PERIOD = 4000.0f;
	private static final float FISH_PERIOD = 30000.0f;
	private static final float FISH_SWIM_PERIOD = 1500.0f;
	private static final float WINGS_PERIOD = 300.0f;
	private static final float FIREFLIES_PERIOD = 20000.0f;

	/**
	 * Uniform scale for the bottom and water models, so both grow together.
	 */
	private static final float POND_SIZE = 12.0f;
	private static final float BOTTOM_Z = -2.5f;
	private static final float WATER_ALPHA = 0.6f;
	/**
	 * Shadows are moved along world +X only, so they fall the same way whatever the leaf's
	 * rotation.
	 */
	private static final float SHADOW_SHIFT = 0.6f;
	private static final float FISH_ALPHA = 0.7f;
	/**
	 * FIREFLY_DRIFT is the largest offset along X and Y; the Z drift is half of it.
	 */
	private static final float FIREFLY_SIZE = 0.15f;
	private static final float FIREFLY_DRIFT = 0.6f;
	// The corona shader divides by its own distance scale of 5000.
	private static final float GLOW_SCALE = 60.0f;
	// The beans' stain map holds stains in its left half only.
	private static final float STAIN_OFFSET_NO_DOTS = 0.5f;

	/**
	 * Tints by TimeOfDay ordinal: Auto (never resolved), Night, Dawn, Day, Dusk.
	 */
	private static final float[][] TIME_OF_DAY_COLORS = {
			{ 1.0f, 1.0f, 1.0f, 1.0f },
			{ 0.35f, 0.4f, 0.6f, 1.0f },
			{ 1.0f, 0.8f, 0.75f, 1.0f },
			{ 1.0f, 1.0f, 1.0f, 1.0f },
			{ 1.0f, 0.7f, 0.55f, 1.0f } };

	// x, y, rotation around Z in degrees, scale
	private static final float[][] LEAVES = {
			{ -4.0f, 2.0f, 0.0f, 1.2f }, { 3.0f, 4.0f, 70.0f, 1.0f }, { 5.0f, -3.0f, 150.0f, 1.4f },
			{ -2.0f, -5.0f, 220.0f, 1.1f }, { 0.0f, 0.5f, 300.0f, 1.3f }, { -6.5f, -1.0f, 30.0f, 0.9f } };
	/**
	 * Same layout as LEAVES; the first two flowers sit on the first two leaves, and the third sits
	 * near the leaf at 0, 0.5.
	 */
	private static final float[][] FLOWERS = {
			{ -4.0f, 2.3f, 0.0f, 1.0f }, { 3.2f, 4.2f, 40.0f, 0.8f }, { 0.3f, 0.8f, 90.0f, 1.1f } };
	private static final float[][] DUCKWEED = {
			{ 6.0f, 2.0f, 0.0f, 1.5f }, { -1.0f, 6.0f, 120.0f, 1.2f }, { 2.0f, -6.5f, 240.0f, 1.4f } };
	// x, y, z of each firefly before it drifts
	private static final float[][] FIREFLIES = {
			{ -3.0f, 3.0f, 1.5f }, { 2.0f, 5.0f, 2.0f }, { 4.5f, -1.0f, 1.2f },
			{ -1.0f, -4.0f, 2.2f }, { 1.0f, 1.5f, 2.6f }, { -5.5f, -2.5f, 1.8f } };
	/**
	 * Indexed by firefliesColor, which must stay within 0..2.
	 */
	private static final float[][] FIREFLY_COLORS = {
			{ 1.0f, 0.9f, 0.3f, 1.0f }, { 0.5f, 1.0f, 0.3f, 1.0f }, { 0.4f, 0.7f, 1.0f, 1.0f } };
	/**
	 * Picked per bean by its colour index and multiplied by the tint each frame.
	 */
	private static final float[][] BEAN_COLORS = {
			{ 0.55f, 0.35f, 0.2f, 1.0f }, { 0.8f, 0.7f, 0.5f, 1.0f }, { 0.3f, 0.2f, 0.15f, 1.0f } };
	/**
	 * Multiplied by the tint, so the stains darken at night with the rest of the scene.
	 */
	private static final float[] STAIN_COLOR = { 0.15f, 0.1f, 0.05f, 1.0f };

	/**
	 * GL objects made in loadGLData; they stay null until the first surface is created.
	 */
	private FullModel fmWater;
	private FullModel fmBottom;
	private FullModel fmLeaf;
	private FullModel fmLotus;
	private FullModel fmDuckweed;
	private FullModel fmFirefly;
	private FullModel fmCorona;
	private FullModel fmBean;
	/**
	 * Alpha masks bound to texture unit 1 next to the colour texture on unit 0.
	 */
	private int textureLeafAlpha;
	private int texturePetalAlpha;
	private int textureFishAlpha;
	private int textureFireflyAlpha;
	/**
	 * Keyframed meshes; animate() picks the current frame, and drawAnimated reads it from client
	 * memory.
	 */
	private AnimationContainer animationFish;
	private AnimationContainer animationDragonfly;
	private AnimationContainer animationButterfly;

	/**
	 * Built in the constructor, before any GL context exists; loadGLData later gives them their
	 * texture ids.
	 */
	private FishParams[] fish;
	private Dragonfly[] dragonflies;
	private Butterfly[] butterflies;
	private BeanParams[] beans;

	/**
	 * Made in createShaders, which the base class calls before loadGLData.
	 */
	protected DummyColoredShader shaderDummyColored;
	protected ExternalATShader shaderEAT;
	protected ExternalATColoredShader shaderEATColored;
	protected ExternalATWithAlphaShader shaderEATWithAlpha;
	protected FireflyShader shaderFirefly;
	protected CoronaShader shaderCorona;
	protected BeanShader shaderBean;

	private DynamicTimeOfDay dynamicTimeOfDay = new DynamicTimeOfDay();
	/**
	 * Holds a shared row of TIME_OF_DAY_COLORS rather than a copy, so it must only be read. It
	 * shows Day until the first frame picks the real row.
	 */
	private float[] tint = TIME_OF_DAY_COLORS[TimeOfDay.Day.ordinal()];

	/**
	 * Degrees of auto and swipe rotation. Because Java's % keeps the dividend's sign, a backward
	 * spin leaves it between -360 and 0.
	 */
	private float angleYaw;
	/**
	 * angleYaw plus the page offset; the fireflies also read it to turn their sprites.
	 */
	private float cameraYaw;
	/**
	 * Zero, or a decaying multiple of the auto-rotation speed that a swipe sets to plus or minus
	 * ROTATION_IMPULSE.
	 */
	private float rotationImpulse;
	private float timerShadow;
	private float timerFish;
	private float timerFishSwim;
	private float timerWings;
	private float timerFireflies;
	/**
	 * Model-view matrix without projection, for the shaders that need view-space positions.
	 */
	private float[] mMVMatrix = new float[16];

	private boolean bAutoRotate = true;
	/**
	 * Milliseconds for one full auto-rotation; it must not be zero, or angleYaw becomes NaN.
	 */
	private int speed = 110000;
	private boolean bDuckweed = true;
	private String petalName = Prefs.OPT_PETAL_DEF;
	private boolean bReloadPetal = false;
	private boolean bFish = true;
	private boolean bButterflies = true;
	private boolean bDragonflies = true;
	private boolean bFireflies = true;
	private int firefliesColor = 0;

	/**
	 * The pond life is filled here because loadGLData walks these arrays.
	 */
	public LotusRenderer(Context context, Wallpaper wallpaper) {
		super(context, wallpaper);
		fillPondLife();
	}

	/**
	 * Fish swim closed loops under the water; dragonflies and butterflies fly loops that dip below
	 * Dragonfly.HEIGHT_THRESHOLD onto a flower or a leaf, where they land.
	 */
	private void fillPondLife() {
		// Every spline point lies between the bottom at -2.5 and the water at 0, so the fish are
		// drawn under the water layer.
		fish = new FishParams[] {
				new FishParams(new Spline3D(new Point3D[] { new Point3D(-5.0f, -2.0f, -1.2f),
						new Point3D(-1.0f, -6.0f, -1.5f), new Point3D(5.0f, -4.0f, -1.0f),
						new Point3D(4.0f, 3.0f, -1.4f), new Point3D(-2.0f, 4.0f, -1.1f) }), 0, 0.8f),
				new FishParams(new Spline3D(new Point3D[] { new Point3D(3.0f, 6.0f, -0.9f),
						new Point3D(-4.0f, 5.0f, -1.3f), new Point3D(-6.0f, -3.0f, -1.6f),
						new Point3D(1.0f, -2.0f, -1.0f) }), 0, 0.6f),
				new FishParams(new Spline3D(new Point3D[] { new Point3D(0.0f, -3.0f, -1.7f),
						new Point3D(6.0f, 0.0f, -1.2f), new Point3D(0.0f, 5.5f, -1.5f),
						new Point3D(-5.0f, 1.0f, -1.0f) }), 0, 0.7f) };

		// The low points match placed objects. The dips at 0.6 are FLOWERS positions, such as -4,
		// 2.3, and the dips at 0.4 are LEAVES positions, such as 5, -3. Moving a flower or a leaf
		// leaves its dip over open water.
		dragonflies = new Dragonfly[] {
				new Dragonfly(new Spline3D(new Point3D[] { new Point3D(-7.0f, 4.0f, 3.0f),
						new Point3D(-4.0f, 2.3f, 0.6f), new Point3D(0.0f, -2.0f, 3.5f),
						new Point3D(5.0f, -3.0f, 0.4f), new Point3D(6.0f, 3.0f, 3.0f) }), 20000, 0.5f),
				new Dragonfly(new Spline3D(new Point3D[] { new Point3D(4.0f, 6.0f, 2.5f),
						new Point3D(3.2f, 4.2f, 0.6f), new Point3D(-2.0f, 0.0f, 3.0f),
						new Point3D(-2.0f, -5.0f, 0.4f), new Point3D(3.0f, -6.0f, 2.8f) }), 26000, 0.45f) };

		butterflies = new Butterfly[] {
				new Butterfly(new Spline3D(new Point3D[] { new Point3D(-3.0f, -6.0f, 3.0f),
						new Point3D(0.3f, 0.8f, 0.6f), new Point3D(4.0f, 5.0f, 3.5f),
						new Point3D(-6.5f, -1.0f, 0.4f) }), 30000, 0.6f) };

		// Each bean's X and Y lie within about half a unit of a LEAVES centre, such as -4.5, 1.6
		// beside the leaf at -4, 2. Z of 0.15 keeps it above the leaf at 0.05, and only the Z
		// rotation is non-zero.
		beans = new BeanParams[] {
				new BeanParams(new float[] { -4.5f, 1.6f, 0.15f }, new float[] { 0.0f, 0.0f, 30.0f }),
				new BeanParams(new float[] { 5.4f, -2.5f, 0.15f }, new float[] { 0.0f, 0.0f, 100.0f }),
				new BeanParams(new float[] { -1.5f, -4.6f, 0.15f }, new float[] { 0.0f, 0.0f, 200.0f }),
				new BeanParams(new float[] { 0.6f, 0.1f, 0.15f }, new float[] { 0.0f, 0.0f, 300.0f }) };
		// For four beans the colours are 0, 1, 2, 0, and beans 1 and 3 have no dots.
		for (int i = 0; i < beans.length; i++) {
			beans[i].setColorIndex(i % BEAN_COLORS.length);
			beans[i].setNoDots(i % 2 == 1);
		}
	}

	/**
	 * Runs on every surface creation, so each new GL context gets new program objects.
	 */
	protected void createShaders() {
		shaderDummyColored = new DummyColoredShader();
		shaderEAT = new ExternalATShader();
		shaderEATColored = new ExternalATColoredShader();
		shaderEATWithAlpha = new ExternalATWithAlphaShader();
		shaderFirefly = new FireflyShader();
		shaderCorona = new CoronaShader();
		shaderBean = new BeanShader();
	}

	/**
	 * Loads models, textures and keyframes for the current context. The fish textures alternate, i
	 * % 2 + 1 giving fish-1, fish-2, fish-1, while all dragonflies share one texture and all
	 * butterflies share one pair.
	 */
	protected void loadGLData() {
		fmWater = loadModel("models/water.bin", false, "textures/water.png");
		fmBottom = loadModel("models/bottom.bin", false, "textures/bottom.png");
		fmLeaf = loadModel("models/leaf.bin", true, "textures/leaf.png");
		fmLeaf.shadow = new AnimationContainer();
		fmLeaf.shadow.loadKeyframes(mContext, true, "models/leaf-shadow", 3);
		fmLeaf.shadowID = loadTexture("textures/leaf-shadow.png");
		fmLotus = loadModel("models/lotus.bin", true, getPetalTextureName());
		fmDuckweed = loadModel("models/duckweed.bin", false, "textures/duckweed.png");
		textureLeafAlpha = loadTexture("textures/leaf-alpha.png");
		texturePetalAlpha = loadTexture("textures/petal-alpha.png");
		// The petal texture was just loaded with the current petalName, so a pending reload would
		// only load it again.
		bReloadPetal = false;

		animationFish = new AnimationContainer();
		animationFish.loadKeyframes(mContext, true, "models/fish", 3);
		textureFishAlpha = loadTexture("textures/fish-alpha.png");
		for (int i = 0; i < fish.length; i++) {
			fish[i].setTextureID(loadTexture("textures/fish-" + (i % 2 + 1) + ".png"));
		}

		animationDragonfly = new AnimationContainer();
		animationDragonfly.loadKeyframes(mContext, true, "models/dragonfly", 3);
		int textureDragonfly = loadTexture("textures/dragonfly.png");
		for (Dragonfly dragonfly : dragonflies) {
			dragonfly.setDiffuseTexture(textureDragonfly);
		}

		animationButterfly = new AnimationContainer();
		animationButterfly.loadKeyframes(mContext, true, "models/butterfly", 3);
		int textureButterfly = loadTexture("textures/butterfly.png");
		int textureButterflyAlpha = loadTexture("textures/butterfly-alpha.png");
		for (Butterfly butterfly : butterflies) {
			butterfly.setDiffuseTexture(textureButterfly);
			butterfly.setAlphaTexture(textureButterflyAlpha);
		}

		fmFirefly = loadModel("models/firefly.bin", true, "textures/firefly.png");
		textureFireflyAlpha = loadTexture("textures/firefly-alpha.png");
		fmCorona = loadModel("models/corona.bin", true, "textures/corona.png");
		fmBean = loadModel("models/bean.bin", true, "textures/bean-stains.png");
	}

	private String getPetalTextureName() {
		return "textures/petal-" + petalName + ".png";
	}

	/**
	 * Loads a model file (flat ones store XY only) into GL buffers, with its texture.
	 */
	private FullModel loadModel(String modelName, boolean has3DCoordinates, String textureName) {
		// Byte sizes assume 4-byte floats and 2-byte indices, which matches the GL_UNSIGNED_SHORT
		// draws below.
		FullModel fm = new FullModel();
		fm.model = new ModelContainer(mContext, modelName, has3DCoordinates);
		FloatBuffer coords = fm.model.getBuffer();
		fm.bufferCoordsID = createBuffer(GLES20.GL_ARRAY_BUFFER, coords, coords.capacity() * 4);
		fm.numIndeces = fm.model.getIndices().capacity();
		fm.bufferIndecesID = createBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, fm.model.getIndices(), fm.numIndeces * 2);
		fm.textureID = loadTexture(textureName);
		return fm;
	}

	/**
	 * super stores the new size first, and setFOV reads it. Restarting the frame clock keeps the
	 * time until this change from jumping the animations ahead.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		setFOV();
		lastFrameTime = getSystemTime();
	}

	/**
	 * super has already made the shaders and loaded the data. The blend function set here applies
	 * wherever GL_BLEND is later enabled.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * For example, 1080 x 1920 gives a ratio of 0.5625 and a 60-degree vertical field of view.
	 */
	protected void setFOV() {
		// A square surface counts as landscape; a zero height keeps the ratio at 1.
		float xyRatio = screenHeight > 0 ? (float) screenWidth / screenHeight : 1.0f;
		float fov = screenWidth >= screenHeight ? FOV_LANDSCAPE : FOV_PORTRAIT;
		Matrix.perspectiveM(mProjMatrix, 0, fov, xyRatio, Z_NEAR, Z_FAR);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Timers advance before drawing, so each frame shows the state for the current time.
		long currentTime = getSystemTime();
		updateTimers(currentTime, lastFrameTime);
		drawObjects();
		lastFrameTime = currentTime;
	}

	/**
	 * The lastFrameTime parameter hides the field of the same name. For example, with speed 110000
	 * and a 16 ms frame, auto-rotation adds 360 * 16 / 110000 ≈ 0.052 degrees; with a fresh
	 * impulse of 10, turns is 11 and the step is about 0.58 degrees.
	 */
	protected void updateTimers(long currentTime, long lastFrameTime) {
		long elapsed = currentTime - lastFrameTime;

		if (rotationImpulse != 0) {
			rotationImpulse *= Math.max(0.0f, 1.0f - elapsed / IMPULSE_DAMPING);
			// Snapping tiny values to zero ends the decay, since multiplying alone would never
			// reach zero.
			if (Math.abs(rotationImpulse) < 0.01f) {
				rotationImpulse = 0;
			}
		}
		// One full turn takes speed ms, faster or backwards while a swipe's impulse lasts.
		float turns = (bAutoRotate ? 1.0f : 0.0f) + rotationImpulse;
		angleYaw = (angleYaw + 360.0f * turns * elapsed / speed) % 360.0f;

		// Each timer stays in 0..1 as long as elapsed is not negative.
		timerShadow = (timerShadow + elapsed / SHADOW_PERIOD) % 1.0f;
		timerFish = (timerFish + elapsed / FISH_PERIOD) % 1.0f;
		timerFishSwim = (timerFishSwim + elapsed / FISH_SWIM_PERIOD) % 1.0f;
		timerWings = (timerWings + elapsed / WINGS_PERIOD) % 1.0f;
		timerFireflies = (timerFireflies + elapsed / FIREFLIES_PERIOD) % 1.0f;

		// Insects get the absolute time, not the elapsed time.
		for (Dragonfly dragonfly : dragonflies) {
			dragonfly.tick(currentTime);
		}
		for (Butterfly butterfly : butterflies) {
			butterfly.tick(currentTime);
		}
	}

	/**
	 * Runs a 0..1 timer forth and back, for keyframes that loop smoothly.
	 */
	private static float pingPong(float timer) {
		// For example, 0.25 gives 0.5, 0.5 gives 1, and 0.75 gives 0.5 again, so the last keyframe
		// flows back into the first.
		return timer < 0.5f ? timer * 2 : 2 - timer * 2;
	}

	/**
	 * Order matters: everything under the water is drawn before the translucent water, and the
	 * floating things come after it.
	 */
	protected void drawObjects() {
		// The petal swap happens here because GL calls need the context, which only the drawing
		// thread holds.
		if (bReloadPetal) {
			unloadTexture(fmLotus.textureID);
			fmLotus.textureID = loadTexture(getPetalTextureName());
			bReloadPetal = false;
		}

		dynamicTimeOfDay.updateTimeOfDay();
		tint = TIME_OF_DAY_COLORS[dynamicTimeOfDay.getDynamicTimeOfDay().ordinal()];

		// For Day the clear colour is 0.2, 0.3, 0.3.
		GLES20.glClearColor(tint[0] * 0.2f, tint[1] * 0.3f, tint[2] * 0.3f, 1.0f);
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

		positionCamera();

		drawPond();
		drawLeavesAndFlowers();
		drawBeans();
		drawInsects();
		drawFireflies();
	}

	/**
	 * The camera circles the pond's centre; the home-screen page turns it and yOffset sets its
	 * height.
	 */
	protected void positionCamera() {
		// xOffset 0 turns the view by -45 degrees and xOffset 1 by +45 degrees. yOffset 0.5 gives
		// a 40-degree pitch, which puts the eye about 12.26 units out and 10.28 units up.
		cameraYaw = angleYaw + (xOffset - 0.5f) * X_OFFSET_ANGLE;
		double yaw = Math.toRadians(cameraYaw);
		double pitch = Math.toRadians(PITCH_MIN + (PITCH_MAX - PITCH_MIN) * yOffset);
		float horizontal = (float) (CAMERA_DISTANCE * Math.cos(pitch));
		Matrix.setLookAtM(mVMatrix, 0,
				(float) (horizontal * Math.cos(yaw)), (float) (horizontal * Math.sin(yaw)),
				(float) (CAMERA_DISTANCE * Math.sin(pitch)),
				0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f);
	}

	/**
	 * The model matrix scales first, then rotates about X, Y and Z, and then translates. The MVP
	 * is projection * view * model.
	 */
	public void calculateMVPMatrix(float xPos, float yPos, float zPos, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.translateM(mMMatrix, 0, xPos, yPos, zPos);
		Matrix.rotateM(mMMatrix, 0, zRot, 0.0f, 0.0f, 1.0f);
		Matrix.rotateM(mMMatrix, 0, yRot, 0.0f, 1.0f, 0.0f);
		Matrix.rotateM(mMMatrix, 0, xRot, 1.0f, 0.0f, 0.0f);
		Matrix.scaleM(mMMatrix, 0, xScale, yScale, zScale);
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
	}

	/**
	 * The bottom and the leaves' shadows on it, then the half-transparent water over them.
	 */
	protected void drawPond() {
		// The bottom is drawn opaque at 70% brightness, with blending still off.
		shaderDummyColored.use();
		GLES20.glUniform4f(shaderDummyColored.uBlendColor, tint[0] * 0.7f, tint[1] * 0.7f, tint[2] * 0.7f, 1.0f);
		setTexture2D(0, fmBottom.textureID, shaderDummyColored.sTexture);
		drawModel(fmBottom, shaderDummyColored.aPosition, shaderDummyColored.aTextureCoord, shaderDummyColored.uMVPMatrix,
				0, 0, BOTTOM_Z, 0, POND_SIZE);

		// Blending stays on for the shadows, fish and water, and is turned off again before the
		// floating plants.
		GLES20.glEnable(GLES20.GL_BLEND);
		shaderEAT.use();
		setTexture2D(0, fmLeaf.shadowID, shaderEAT.sTexture);
		setTexture2D(1, textureLeafAlpha, shaderEAT.sAlpha);
		// The shadows ripple back and forth with the water.
		fmLeaf.shadow.animate(pingPong(timerShadow));
		for (float[] leaf : LEAVES) {
			// Lifting the shadows 0.01 above the bottom keeps them from fighting the bottom in the
			// depth test.
			calculateMVPMatrix(leaf[0] + SHADOW_SHIFT, leaf[1], BOTTOM_Z + 0.01f, 0, 0, leaf[2], leaf[3], leaf[3], leaf[3]);
			drawAnimated(fmLeaf.shadow, shaderEAT.aPosition, shaderEAT.aTextureCoord, shaderEAT.uMVPMatrix);
		}

		drawFish();
		drawWater();
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Fish swim along their splines, heading where they go, seen through the water.
	 */
	protected void drawFish() {
		if (!bFish) {
			return;
		}
		shaderEATWithAlpha.use();
		GLES20.glUniform4f(shaderEATWithAlpha.uBlendColor, tint[0], tint[1], tint[2], 1.0f);
		GLES20.glUniform1f(shaderEATWithAlpha.alpha, FISH_ALPHA);
		setTexture2D(1, textureFishAlpha, shaderEATWithAlpha.sAlpha);
		animationFish.animate(pingPong(timerFishSwim));
		for (int i = 0; i < fish.length; i++) {
			// Phase-shifts each fish on its loop; with three fish the offsets are 0, 1/3 and 2/3.
			float t = (timerFish + (float) i / fish.length) % 1.0f;
			Point3D point = fish[i].getSpline().getCurrentPoint(t);
			Point3D next = fish[i].getSpline().getCurrentPoint(t + 0.001);
			// The heading is the direction of a tiny step ahead; for example, a step purely along
			// +Y gives 90 degrees around Z.
			float heading = (float) Math.toDegrees(Math.atan2(next.y - point.y, next.x - point.x));
			float scale = fish[i].getScale();
			setTexture2D(0, fish[i].getTextureID(), shaderEATWithAlpha.sTexture);
			calculateMVPMatrix(point.x, point.y, point.z, 0, 0, heading, scale, scale, scale);
			drawAnimated(animationFish, shaderEATWithAlpha.aPosition, shaderEATWithAlpha.aTextureCoord, shaderEATWithAlpha.uMVPMatrix);
		}
	}

	/**
	 * Drawn last among the underwater layers, with alpha 0.6, so 40% of the colour below shows
	 * through.
	 */
	protected void drawWater() {
		shaderDummyColored.use();
		GLES20.glUniform4f(shaderDummyColored.uBlendColor, tint[0], tint[1], tint[2], WATER_ALPHA);
		setTexture2D(0, fmWater.textureID, shaderDummyColored.sTexture);
		drawModel(fmWater, shaderDummyColored.aPosition, shaderDummyColored.aTextureCoord, shaderDummyColored.uMVPMatrix,
				0, 0, 0, 0, POND_SIZE);
	}

	/**
	 * Duckweed floats on the water; the alpha-tested leaves and petals are tinted like the rest.
	 */
	protected void drawLeavesAndFlowers() {
		// Heights are stacked: duckweed at 0.02, leaves at 0.05 and flowers at 0.1, all above the
		// water at 0, so none fights another for depth.
		if (bDuckweed) {
			shaderDummyColored.use();
			GLES20.glUniform4f(shaderDummyColored.uBlendColor, tint[0], tint[1], tint[2], 1.0f);
			setTexture2D(0, fmDuckweed.textureID, shaderDummyColored.sTexture);
			for (float[] patch : DUCKWEED) {
				drawModel(fmDuckweed, shaderDummyColored.aPosition, shaderDummyColored.aTextureCoord, shaderDummyColored.uMVPMatrix,
						patch[0], patch[1], 0.02f, patch[2], patch[3]);
			}
		}

		// Leaves and petals are seen from both sides.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		// Blending is off here, so the alpha texture on unit 1 decides which fragments show.
		shaderEATColored.use();
		GLES20.glUniform4f(shaderEATColored.uBlendColor, tint[0], tint[1], tint[2], 1.0f);
		setTexture2D(0, fmLeaf.textureID, shaderEATColored.sTexture);
		setTexture2D(1, textureLeafAlpha, shaderEATColored.sAlpha);
		for (float[] leaf : LEAVES) {
			drawModel(fmLeaf, shaderEATColored.aPosition, shaderEATColored.aTextureCoord, shaderEATColored.uMVPMatrix,
					leaf[0], leaf[1], 0.05f, leaf[2], leaf[3]);
		}

		setTexture2D(0, fmLotus.textureID, shaderEATColored.sTexture);
		setTexture2D(1, texturePetalAlpha, shaderEATColored.sAlpha);
		for (float[] flower : FLOWERS) {
			drawModel(fmLotus, shaderEATColored.aPosition, shaderEATColored.aTextureCoord, shaderEATColored.uMVPMatrix,
					flower[0], flower[1], 0.1f, flower[2], flower[3]);
		}
	}

	/**
	 * Beans lie on the leaves, lit by their own shader; those without dots show the stain map's
	 * clean half.
	 */
	protected void drawBeans() {
		// Sets up its own vertex attributes instead of using drawBuffers, because this shader also
		// reads a normal.
		shaderBean.use();
		GLES20.glUniform4f(shaderBean.stain_color, STAIN_COLOR[0] * tint[0], STAIN_COLOR[1] * tint[1], STAIN_COLOR[2] * tint[2], 1.0f);
		setTexture2D(0, fmBean.textureID, shaderBean.sTexture);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fmBean.bufferCoordsID);
		GLES20.glEnableVertexAttribArray(shaderBean.rm_Vertex);
		GLES20.glEnableVertexAttribArray(shaderBean.rm_Normal);
		GLES20.glEnableVertexAttribArray(shaderBean.aTextureCoord);
		GLES20.glVertexAttribPointer(shaderBean.rm_Vertex, 3, GLES20.GL_FLOAT, false, 20, 0);
		// The bean is centred on its origin, so a vertex's position points along its normal.
		GLES20.glVertexAttribPointer(shaderBean.rm_Normal, 3, GLES20.GL_FLOAT, false, 20, 0);
		GLES20.glVertexAttribPointer(shaderBean.aTextureCoord, 2, GLES20.GL_FLOAT, false, 20, 12);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, fmBean.bufferIndecesID);
		for (BeanParams bean : beans) {
			float[] color = BEAN_COLORS[bean.getColorIndex()];
			float[] t = bean.getTranslation();
			float[] r = bean.getRotation();
			GLES20.glUniform4f(shaderBean.bean_color, color[0] * tint[0], color[1] * tint[1], color[2] * tint[2], 1.0f);
			GLES20.glUniform1f(shaderBean.stain_offset, bean.getNoDots() ? STAIN_OFFSET_NO_DOTS : 0.0f);
			// Beans are scaled to 0.3. mMMatrix from this call feeds the model-view matrix on the
			// next line.
			calculateMVPMatrix(t[0], t[1], t[2], r[0], r[1], r[2], 0.3f, 0.3f, 0.3f);
			Matrix.multiplyMM(mMVMatrix, 0, mVMatrix, 0, mMMatrix, 0);
			// The view_proj_matrix uniform receives the full MVP, including the model matrix.
			GLES20.glUniformMatrix4fv(shaderBean.view_proj_matrix, 1, false, mMVPMatrix, 0);
			GLES20.glUniformMatrix4fv(shaderBean.view_matrix, 1, false, mMVMatrix, 0);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, fmBean.numIndeces, GLES20.GL_UNSIGNED_SHORT, 0);
		}
		checkGlError("drawBeans");
	}

	/**
	 * Dragonflies and butterflies at their place on the spline, heading along it, flapping.
	 */
	protected void drawInsects() {
		// All wings share timerWings, so every insect of a kind flaps in step.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		if (bDragonflies) {
			shaderDummyColored.use();
			GLES20.glUniform4f(shaderDummyColored.uBlendColor, tint[0], tint[1], tint[2], 1.0f);
			animationDragonfly.animate(pingPong(timerWings));
			for (Dragonfly dragonfly : dragonflies) {
				setTexture2D(0, dragonfly.getDiffuseTexture(), shaderDummyColored.sTexture);
				drawInsect(dragonfly, animationDragonfly, shaderDummyColored.aPosition, shaderDummyColored.aTextureCoord, shaderDummyColored.uMVPMatrix);
			}
		}
		if (bButterflies) {
			shaderEATColored.use();
			GLES20.glUniform4f(shaderEATColored.uBlendColor, tint[0], tint[1], tint[2], 1.0f);
			animationButterfly.animate(pingPong(timerWings));
			for (Butterfly butterfly : butterflies) {
				setTexture2D(0, butterfly.getDiffuseTexture(), shaderEATColored.sTexture);
				setTexture2D(1, butterfly.getAlphaTexture(), shaderEATColored.sAlpha);
				drawInsect(butterfly, animationButterfly, shaderEATColored.aPosition, shaderEATColored.aTextureCoord, shaderEATColored.uMVPMatrix);
			}
		}
	}

	/**
	 * Butterflies are passed in as well, so Butterfly is a subtype of Dragonfly.
	 */
	private void drawInsect(Dragonfly insect, AnimationContainer animation, int aPosition, int aTextureCoord, int uMVPMatrix) {
		Point3D point = insect.getCurrentPoint();
		float scale = insect.getScale();
		calculateMVPMatrix(point.x, point.y, point.z, 0, 0, insect.getCurrentRotation().z, scale, scale, scale);
		drawAnimated(animation, aPosition, aTextureCoord, uMVPMatrix);
	}

	/**
	 * Fireflies drift above the water, each a sprite facing the camera with a glow around it,
	 * blended from the farthest to the nearest.
	 */
	protected void drawFireflies() {
		// Each firefly's X, Y and Z follow sine and cosine at one, two and three times the base
		// rate, and adding i to the phase keeps them out of step.
		if (!bFireflies) {
			return;
		}
		// x, y, z and the depth in view space, where the farthest is the most negative
		Float[][] sprites = new Float[FIREFLIES.length][];
		float[] eye = new float[4];
		for (int i = 0; i < FIREFLIES.length; i++) {
			double phase = 2 * Math.PI * timerFireflies + i;
			float[] world = { FIREFLIES[i][0] + (float) Math.sin(phase) * FIREFLY_DRIFT,
					FIREFLIES[i][1] + (float) Math.cos(phase * 2) * FIREFLY_DRIFT,
					FIREFLIES[i][2] + (float) Math.sin(phase * 3) * FIREFLY_DRIFT * 0.5f, 1.0f };
			Matrix.multiplyMV(eye, 0, mVMatrix, 0, world, 0);
			sprites[i] = new Float[] { world[0], world[1], world[2], eye[2] };
		}
		// Sorted on element 3, the view-space depth.
		Arrays.sort(sprites, new SpriteParamsComparator<Float>(3));

		// Uniforms stay with their program, so only what changes per sprite is set in the loop.
		float[] color = FIREFLY_COLORS[firefliesColor];
		// Both programs get their uniforms once, before the loop.
		shaderFirefly.use();
		GLES20.glUniform4f(shaderFirefly.uBlendColor, tint[0], tint[1], tint[2], 1.0f);
		GLES20.glUniform4f(shaderFirefly.glowColor, color[0], color[1], color[2], color[3]);
		GLES20.glUniform1f(shaderFirefly.glowScale, 1.0f);
		setTexture2D(1, textureFireflyAlpha, shaderFirefly.sAlpha);
		shaderCorona.use();
		GLES20.glUniformMatrix4fv(shaderCorona.projection, 1, false, mProjMatrix, 0);
		GLES20.glUniform1f(shaderCorona.glowScale, GLOW_SCALE);
		GLES20.glUniform4f(shaderCorona.glowColor, color[0], color[1], color[2], color[3]);

		// Depth writes are off so overlapping glows blend instead of hiding each other, but depth
		// testing still lets nearer objects cover the sprites.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glDepthMask(false);
		for (Float[] sprite : sprites) {
			shaderFirefly.use();
			setTexture2D(0, fmFirefly.textureID, shaderFirefly.sTexture);
			// The upright sprite turns with the view to face the camera.
			drawModel(fmFirefly, shaderFirefly.aPosition, shaderFirefly.aTextureCoord, shaderFirefly.uMVPMatrix,
					sprite[0], sprite[1], sprite[2], cameraYaw + 90.0f, FIREFLY_SIZE);

			shaderCorona.use();
			// Only the model-view matrix is used by the corona shader; the projection was given
			// separately above.
			calculateMVPMatrix(sprite[0], sprite[1], sprite[2], 0, 0, 0, 1, 1, 1);
			Matrix.multiplyMM(mMVMatrix, 0, mVMatrix, 0, mMMatrix, 0);
			GLES20.glUniformMatrix4fv(shaderCorona.worldView, 1, false, mMVMatrix, 0);
			setTexture2D(0, fmCorona.textureID, shaderCorona.sTexture);
			// The corona shader projects the glow far behind the firefly, beyond the pond.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			drawBuffers(fmCorona, shaderCorona.aPosition, shaderCorona.aTextureCoord);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
		// Restores depth writes and turns blending off, because the next frame draws the bottom
		// opaque.
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
		checkGlError("drawFireflies");
	}

	/**
	 * Draws a model from its GL buffers, turned around Z and scaled evenly.
	 */
	protected void drawModel(FullModel fm, int aPosition, int aTextureCoord, int uMVPMatrix, float x, float y, float z, float zRot, float scale) {
		// Overwrites the shared matrices, so any per-model matrix read must happen before the next
		// draw.
		calculateMVPMatrix(x, y, z, 0, 0, zRot, scale, scale, scale);
		GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mMVPMatrix, 0);
		drawBuffers(fm, aPosition, aTextureCoord);
		checkGlError("drawModel");
	}

	/**
	 * Draws a model's triangles from its GL buffers with the matrices already set.
	 */
	private void drawBuffers(FullModel fm, int aPosition, int aTextureCoord) {
		// Expects 5 floats per vertex and 16-bit indices, which caps a model at 65536 addressable
		// vertices.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fm.bufferCoordsID);
		GLES20.glEnableVertexAttribArray(aPosition);
		GLES20.glEnableVertexAttribArray(aTextureCoord);
		// 5 floats a vertex: XYZ, then UV from byte 12.
		GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 20, 0);
		GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 20, 12);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, fm.bufferIndecesID);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.numIndeces, GLES20.GL_UNSIGNED_SHORT, 0);
	}

	/**
	 * Draws the current frame of an animation, whose keyframes are plain triangle lists, with the
	 * matrix that calculateMVPMatrix last made.
	 */
	protected void drawAnimated(AnimationContainer animation, int aPosition, int aTextureCoord, int uMVPMatrix) {
		// Unbinding the array buffer makes the pointers below read from the Java buffer in client
		// memory.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		FloatBuffer buffer = animation.getBuffer();
		GLES20.glEnableVertexAttribArray(aPosition);
		GLES20.glEnableVertexAttribArray(aTextureCoord);
		buffer.position(0);
		GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 20, buffer);
		// Position 3 is three floats in, the same 12-byte UV offset that the GL buffers use.
		buffer.position(3);
		GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 20, buffer);
		buffer.position(0);
		GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mMVPMatrix, 0);
		// The frame holds plain triangles of 5 floats per vertex, so the vertex count is the
		// capacity divided by 5.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buffer.capacity() / 5);
		checkGlError("drawAnimated");
	}

	public void changeSpeed(float dx) {
		// Only the sign of dx counts. For example, dx = -3 gives -10, and with auto-rotation on,
		// turns becomes -9, a nine-times backward spin that eases off.
		rotationImpulse = dx < 0 ? -ROTATION_IMPULSE : ROTATION_IMPULSE;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setAutoRotate(boolean bAutoRotate) {
		this.bAutoRotate = bAutoRotate;
	}

	/**
	 * Prefs and the clock rule share the five names; Auto follows the device clock.
	 */
	public void setTimeOfDay(Prefs.TimeOfDay timeOfDay) {
		// Enum.valueOf throws IllegalArgumentException if a name has no match in TimeOfDay.
		dynamicTimeOfDay.setTimeOfDay(TimeOfDay.valueOf(timeOfDay.name()));
	}

	public void setDuckweed(boolean bDuckweed) {
		this.bDuckweed = bDuckweed;
	}

	/**
	 * The new petal texture is loaded on the next frame, on the GL thread.
	 */
	public void setPetalName(String petalName) {
		this.petalName = petalName;
		// The flag is cleared in drawObjects after the swap, or in loadGLData.
		bReloadPetal = true;
	}

	public void setFish(boolean bFish) {
		this.bFish = bFish;
	}

	public void setButterflies(boolean bButterflies) {
		this.bButterflies = bButterflies;
	}

	public void setDragonflies(boolean bDragonflies) {
		this.bDragonflies = bDragonflies;
	}

	public void setFireflies(boolean bFireflies) {
		this.bFireflies = bFireflies;
	}

	public void setFirefliesColor(int firefliesColor) {
		// Used directly as an index into FIREFLY_COLORS.
		this.firefliesColor = firefliesColor;
	}
}
