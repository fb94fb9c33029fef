/*
 * Renders a live-wallpaper scene of a statue on a table under a sky, with light shafts, drifting
 * dust, soft smoke puffs, a vignette and an optional clock, using OpenGL ES. Each onDrawFrame
 * advances a yaw angle from a decaying rotation impulse, steps several RotatingTimer phases, then
 * runs drawObjects. On ES 3, drawObjects first makes a depth-only pass of statue and table into an
 * offscreen framebuffer, then draws the full scene to the screen, where smoke samples that depth
 * texture. Setters change shared fields read on later frames, and the statue and material setters
 * raise bResetScene, which loadGLData consumes by freeing and reloading resources. The
 * version-name suffix chooses texture formats and packed vertex layouts, and the color mode both
 * injects GLSL into three shaders and gates which effects are drawn.
 */
package org.nortavo.livewallpapertulips.common.buddha;

import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.AppBuildVariant;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.DateTimeOverlay;
import org.nortavo.livewallpapertulips.common.FrameBufferObject;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.buddha.shaders.LMTableShader;
import org.nortavo.livewallpapertulips.common.buddha.shaders.SphericalMapLMShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.IDepthReadShader;
import org.nortavo.livewallpapertulips.common.shaders.LightShaftShader;
import org.nortavo.livewallpapertulips.common.shaders.PointSpriteScaledColoredShader;
import org.nortavo.livewallpapertulips.common.shaders.PointSpriteShader;
import org.nortavo.livewallpapertulips.common.shaders.SoftDiffuseColoredShader;
import org.nortavo.livewallpapertulips.common.shaders.SoftPointSpriteScaledColoredShader;
import org.nortavo.livewallpapertulips.common.shaders.VertexVignetteShader;

public class BuddhaBaseRenderer extends BaseRenderer implements RendererWithExposedMethods {
	private static final float ADDITIONAL_CAMERA_SPEED = 77000f;
	/**
	 * Period handed to timerCamera in the constructor, multiplied by speedMultiplier at that
	 * moment only; later changes to speedMultiplier do not reach the timer.
	 */
	protected static final long CAMERA_TIMER_PERIOD = 120000; // 120 sec period
	private static final float DUST_FLICKER_SPEED = 10000f;
	/**
	 * Fraction of the shorter screen side used as dust point size; onSurfaceChanged turns a
	 * 1080×2400 surface into 0.18×1080 = 194.4.
	 */
	public static final float DUST_SPRITE_SIZE = 0.18f;
	private static final float SMOKE_SPEED = 90333;
	protected static final float SMOKE_SCALE = 0.75f;
	public static final float SMOKE_SPRITE_SIZE = 15000f;
	protected static final float DUST_SCALE = 0.75f;
	protected static final float FOV_NORMAL = 1.0f;
	/**
	 * Added to each dust patch's random z; with SCENE_SIZE.z of 200 the patches land between 100
	 * and 300.
	 */
	private static final float DUST_OFFSET_Z = 200;
	private static final int DUST_COUNT = 8;
	private static final float DUST_SPEED = 350000;
	/**
	 * Portrait surfaces get the wider 40 and landscape ones 25, each multiplied by the fov factor
	 * in onSurfaceChanged and setCameraFOV.
	 */
	private static final float FOV_PORTRAIT = 40;
	private static final float FOV_LANDSCAPE = 25;
	/**
	 * Near and far planes of the per-frame projection; initDepthReadShader sends the same pair so
	 * the smoke shader reads the depth texture against the range that produced it.
	 */
	private static final float Z_NEAR = 50f;
	private static final float Z_FAR = 2000f;
	/**
	 * Sent as the transition size uniform of the smoke's depth-reading shader.
	 */
	private static final float SMOKE_SOFTNESS = 0.08f;
	
	protected FrameBufferObject fboOffscreen;
	

	/**
	 * Signed yaw speed: onDrawFrame adds elapsedMs/350 times this to angleYaw, decays it toward
	 * ±autoRotationSpeed and clamps it to ±30; changeSpeed kicks it to ±10×autoRotationSpeed.
	 */
	private float rotationImpulse;
	protected float speedMultiplier = 1.0f;

	private static final Point3D SCENE_SIZE = new Point3D(350, 350, 200);
	protected Boolean bCleanUpCache = false;

	protected FullModel fmSky;
	/**
	 * Dust patch centers, randomized once in fillParticles and kept for the renderer's whole life.
	 */
	private Point3D[] dustCoordinates;
	private static final GLColor DUST_COLOR = new GLColor(20, 18, 15);
	private static final GLColor SMOKE_COLOR = new GLColor(75, 76, 92);
	private static final GLColor DUST_COLOR_BW = new GLColor(18, 18, 18);
	private static final GLColor SMOKE_COLOR_BW = new GLColor(78, 78, 78);

	protected FullModel fmTable;
	private boolean bAutoRotate = true;
	private float autoRotationSpeed = 1.0f;

	protected FullModel fmShafts;
	
	private Point3D cameraPosition;

	protected FullModel fmBuddha;

	private Boolean bRotationImpulse = true;

	private boolean bResetScene = false;

	protected FullModel fmDustPatch;

	protected FullModel fmVignette;
	
	
	private Boolean bReloadScene = false;
	private String m_buddhaStatue = "";
	private String m_buddhaMaterial = "";
	private String m_tableMaterial = "";
	protected int textureSphericalMap;
	private String m_skyMaterial = "";
	
	private Boolean bDrawVignette = true;
	private Boolean bDrawDust = true;
	private float distanceToCamera = 1.0f;
	
	protected FullModel fmQuad;

	protected SphericalMapLMShader shaderSphericalMapLM;
	protected LightShaftShader shaderShaft;
	protected DiffuseShader shaderDiffuse;
	protected LMTableShader shaderLMTable;
	protected float dustSpriteSize;
	/**
	 * Both stay -1 until initOffscreen first creates the textures; initOffscreen tests for -1 to
	 * know whether old textures must be unloaded first.
	 */
	private int textureOffscreenColorID = -1;
	private int textureOffscreenDepthID = -1;
	/**
	 * Eighteen x,y,z smoke puff centers; drawSmoke scales x and y by 1.6, rotates them together
	 * about the vertical axis and compresses z to z×0.2+20.
	 */
	private float[][] m_smokeCoordinates= new float[][] {{-219.18832f,-77.76588f,-32.00013f},{-164.91728f,-155.53175f,-3.268164f},{-74.09345f,-109.37942f,-100.97982f},{-54.972435f,-218.31369f,-125.00683f},{68.940094f,-109.37942f,-57.75187f},{54.972427f,-218.31369f,-46.009144f},{209.9123f,-77.76588f,-144.10669f},{164.91728f,-155.53175f,37.45209f},{-237.27867f,-9e-06f,63.92569f},{224.9106f,-9e-06f,69.07658f},{-219.18832f,77.76587f,-143.54585f},{-74.09345f,107.15379f,-18.438652f},{68.94011f,107.15382f,9.984768f},{209.9123f,77.76587f,-87.094765f},{-164.9173f,155.53175f,-42.64765f},{-54.972443f,214.75269f,36.233562f},{54.972427f,214.75269f,29.778637f},{164.91728f,155.53175f,-194.97696f}};
	private Boolean bClock = false;
	protected SoftPointSpriteScaledColoredShader shaderSoftPointSpriteScaledColored;
	private ColorMode colorMode = ColorMode.Normal;
	protected PointSpriteScaledColoredShader shaderPointSpriteScaledColored;
	protected VertexVignetteShader shaderVertexVignette;
	protected RotatingTimer timerCamera;
	protected SoftDiffuseColoredShader shaderSoftDiffuseColored;
	private RotatingTimer timerDustRotation;
	private RotatingTimer timerSmokeRotation;
	private RotatingTimer timerDustFlicker;
	private RotatingTimer timerAdditionalCamera;
	private DateTimeOverlay dateTimeOverlay;

	/**
	 * super runs first so mWallpaper is ready for getVersionName inside fillBuildVersion; the dust
	 * layout and all timer periods are fixed here and not rebuilt later.
	 */
	public BuddhaBaseRenderer(Context context, IWallpaper wallpaper) {
		super(context, wallpaper);
		cameraPosition = new Point3D();
		fillBuildVersion();
		bDebug = false;
		fillParticles();
		timerCamera = new RotatingTimer(CAMERA_TIMER_PERIOD*speedMultiplier);
		timerDustRotation = new RotatingTimer(DUST_SPEED);
		timerSmokeRotation = new RotatingTimer(SMOKE_SPEED);
		timerDustFlicker = new RotatingTimer(DUST_FLICKER_SPEED);
		timerAdditionalCamera = new RotatingTimer(ADDITIONAL_CAMERA_SPEED);
		dateTimeOverlay = new DateTimeOverlay(this);
	}
	
	private void fillParticles() {
		// Each coordinate is (0.5 - random) × size, so x and y fall in [-175, 175) and z in [-100,
		// 100) shifted by DUST_OFFSET_Z to [100, 300).
		dustCoordinates = new Point3D[DUST_COUNT];
		for(int i=0; i < DUST_COUNT; i++) {
			dustCoordinates[i] = new Point3D(
					(float)((0.5 - Math.random()) * SCENE_SIZE.x),
					(float)((0.5 - Math.random()) * SCENE_SIZE.y),
					(float)((0.5 - Math.random()) * SCENE_SIZE.z) + DUST_OFFSET_Z);
			Log.d(TAG, dustCoordinates[i].x + " " + dustCoordinates[i].y + " " + dustCoordinates[i].z);
		}
	}
	
	protected ShaderPreprocessing[] getFragmentPreprocessing() {
		switch (colorMode) {
		case Grayscale:
			// Luminance from fixed weights 0.299, 0.587, 0.114 is copied into all three channels
			// with alpha kept; pure red becomes 0.299 grey.
			return new ShaderPreprocessing[] { new ShaderPreprocessing("/*UNIFORMS*/", 
					"vec4 grayscale(in vec4 color) {\n" +
					"  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
					"  return vec4(y, y, y, color.a);\n" +
					"}\n"), 
					new ShaderPreprocessing("/*POST_FRAGMENT*/", "gl_FragColor = grayscale(gl_FragColor);")};
		// Each darker luminance band adds another family of 2-pixel diagonal lines every 16 window
		// pixels: below 1.0 one direction, below 0.75 the crossing one, below 0.5 and 0.3 both
		// again shifted half a cell. A luminance of 0.6 gets two crossing families on white; full
		// white gets none.
		case Crosshatch:
			return new ShaderPreprocessing[] { new ShaderPreprocessing("/*UNIFORMS*/", 
					"float luminance(in vec4 color) {\n" +
					"  return 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
					"}\n" +
					"void crosshatch(in float lum, in float gridSize, in float lineWidth, out vec4 color) {" 
					+ "   color = vec4(1.0, 1.0, 1.0, 1.0);\n" 
					+ "   if (lum < 1.00) {\n" 
					+ "       if (mod(gl_FragCoord.x + gl_FragCoord.y, gridSize) <= lineWidth) {\n"
					+ "           color = vec4(0.0, 0.0, 0.0, 1.0);\n"
					+ "       }\n"
					+ "   }\n"
					+ "   if (lum < 0.75) {\n"
					+ "       if (mod(gl_FragCoord.x - gl_FragCoord.y, gridSize) <= lineWidth) {\n"
					+ "           color = vec4(0.0, 0.0, 0.0, 1.0);\n"
					+ "       }\n"
					+ "   }\n"
					+ "   if (lum < 0.50) {\n"
					+ "       if (mod(gl_FragCoord.x + gl_FragCoord.y - gridSize / 2.0, gridSize) <= lineWidth) {\n"
					+ "           color = vec4(0.0, 0.0, 0.0, 1.0);\n"
					+ "       }\n"
					+ "   }\n"
					+ "   if (lum < 0.3) {\n"
					+ "       if (mod(gl_FragCoord.x - gl_FragCoord.y - gridSize / 2.0, gridSize) <= lineWidth) {\n"
					+ "           color = vec4(0.0, 0.0, 0.0, 1.0);\n"
					+ "       }\n"
					+ "   }"
					+ "}"), 
					new ShaderPreprocessing(
					"/*POST_FRAGMENT*/", 
					"crosshatch(luminance(gl_FragColor), 16.0, 2.0, gl_FragColor);")};
		// Contrast 600 with brightness 100 pushes each channel far outside 0..1 around a cut near
		// 0.33: a channel of 0.5 becomes 100.5 and 0.2 becomes -79.5, so after grayscale and
		// output clamping most pixels end up black or white.
		case BlackAndWhite:
			return new ShaderPreprocessing[] { new ShaderPreprocessing("/*UNIFORMS*/", 
					"vec4 grayscale(in vec4 color) {\n" +
					"  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
					"  return vec4(y, y, y, color.a);\n" +
					"}\n" +
					"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
					"{\n" +
					"  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
					"}\n"), 
					new ShaderPreprocessing(
					"/*POST_FRAGMENT*/", 
					"gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 100.0, 600.0));")};
			
		// Mid grey 0.5 becomes (0.5-0.5)×0.9+0.5+0.3 = 0.8, then the tint multiply gives (0.592,
		// 0.44, 0.24).
		case Sepia:
			return new ShaderPreprocessing[] { new ShaderPreprocessing("/*UNIFORMS*/", 
					"vec4 grayscale(in vec4 color) {\n" +
					"  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
					"  return vec4(y, y, y, color.a);\n" +
					"}\n" +
					"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
					"{\n" +
					"  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
					"}\n"), 
					new ShaderPreprocessing(
					"/*POST_FRAGMENT*/", 
					"gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));")};
			
		// Stretches each channel around 0.5 by 1.3: 0.8 becomes 0.89 and 0.2 becomes 0.11.
		case HighContrast:
			return new ShaderPreprocessing[] { new ShaderPreprocessing("/*UNIFORMS*/", 
					"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
					"{\n" +
					"  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
					"}\n"), 
					new ShaderPreprocessing(
					"/*POST_FRAGMENT*/", 
					"gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.3);")};

		// Squeezes each channel toward 0.5 by 0.8: 0.8 becomes 0.74 and 0.2 becomes 0.26.
		case LowContrast:
			return new ShaderPreprocessing[] { new ShaderPreprocessing("/*UNIFORMS*/", 
					"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
					"{\n" +
					"  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
					"}\n"), 
					new ShaderPreprocessing(
					"/*POST_FRAGMENT*/", 
					"gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);")};

		// Normal and any value not listed inject nothing, leaving shader sources unchanged.
		case Normal:
		default:
			return new ShaderPreprocessing[] {};
		}
	}
	
	@Override
	protected void createShaders() {
		// One array is shared by the diffuse, table and statue shaders; the shaft, sprite, soft
		// and vignette shaders get no color-mode code, which is why drawSceneObjects skips or
		// recolors those effects per mode.
		ShaderPreprocessing[] preprocessing = getFragmentPreprocessing(); 
		shaderDiffuse = new DiffuseShader(null, preprocessing);
		shaderSoftDiffuseColored = new SoftDiffuseColoredShader();
		shaderLMTable = new LMTableShader(null, preprocessing);
		shaderSphericalMapLM = new SphericalMapLMShader(null, preprocessing);
		shaderShaft = new LightShaftShader();
		shaderPointSpriteScaledColored = new PointSpriteScaledColoredShader();
		shaderSoftPointSpriteScaledColored = new SoftPointSpriteScaledColoredShader();
		shaderVertexVignette = new VertexVignetteShader();
	}


	@Override
	protected void clearCache() {
		// The base cache is emptied before System.gc, which only requests a collection.
		super.clearCache();
		System.gc();
	}

	
	/**
	 * Models and textures are all loaded in loadGLData, so this hook and loadTextures stay empty.
	 */
	@Override
	protected void loadModels() {
	}

	@Override
	protected void loadTextures() {
	}

	@Override
	protected void loadGLData() {
		String apkVersionName = getVersionName();

		// The statue model is freed and nulled because its path includes m_buddhaStatue, while sky
		// and table keep their fixed-path models and only drop textures, whose files depend on the
		// chosen materials; the spherical map depends on m_buddhaMaterial and is always unloaded
		// here.
		if (bResetScene) {
			clearCache();
			if (fmBuddha != null) {
				fmBuddha.freeGLResources();
				fmBuddha = null;
			}
			if (fmSky != null) {
				fmSky.unloadTextures();
			}
			if (fmTable != null) {
				fmTable.unloadTextures();
			}
			unloadTexture(textureSphericalMap);

			System.gc();
			bResetScene = false;
		}
		
		
		// Each loadModel call receives the current field, which is null on the first load and, for
		// the statue, after a reset.
		fmSky = FullModel.loadModel(fmSky, mWallpaper.getContext(), "models/sky");
		fmTable = FullModel.loadModel(fmTable, mWallpaper.getContext(), "models/table");
		fmShafts = FullModel.loadModel(fmShafts, mWallpaper.getContext(), "models/shafts");
		fmBuddha = FullModel.loadModel(fmBuddha, mWallpaper.getContext(), "models/buddha" + m_buddhaStatue);
		fmDustPatch = FullModel.loadModel(fmDustPatch, mWallpaper.getContext(), "models/particles_20");
		fmVignette = FullModel.loadModel(fmVignette, mWallpaper.getContext(), "models/vignette-round-vntao");
		fmQuad = FullModel.loadModel(fmQuad, mWallpaper.getContext(), "models/smoke100");
		
		// Light maps
		fmTable.setLightMapID(getGLLoader().loadETC1Texture("textures/table/table_lm_buddha" + m_buddhaStatue + ".pkm", true));
		fmBuddha.setLightMapID(getGLLoader().loadETC1Texture("textures/buddha/buddha" + m_buddhaStatue + "_lm.pkm"));

		// Dust
		fmDustPatch.setDiffuseID(getGLLoader().loadETC1Texture("textures/dust.pkm"));
		// Spherical map
		textureSphericalMap = getGLLoader().loadTextureNonPremultiplied("textures/spheres/sphere_" + m_buddhaMaterial + ".png", false, false, false);
		
		// Texture formats follow the version-name suffix and context version: '.5' with ES 3.2
		// reads ASTC files with sizes from getSkySize and getTableSize, '.4' with ES 3.0 reads
		// ETC2 plus PNG, and '.1' reads ETC1 plus PNG.
		if(isES32() && apkVersionName.endsWith(".5")) {
			// Shaft
			fmShafts.setDiffuseID(getGLLoader().loadASTCTexture("textures/astc/shafts.astc", 37812, 32, 256));
			// Buddha
			fmBuddha.setNormalMapID(getGLLoader().loadASTCTexture("textures/buddha/astc/buddha" + m_buddhaStatue + "_normal.astc", 37812, 512, 512, false, true));
			// Sky
			int[] size = getSkySize();
			fmSky.setDiffuseID(getGLLoader().loadASTCTexture("textures/sky/astc/sky" + m_skyMaterial + ".astc", 37815, size[0], size[1]));
			// Table
			int size2[] = getTableSize();
			fmTable.setDiffuseID(getGLLoader().loadASTCTexture("textures/table/astc/" + m_tableMaterial + ".astc", 37815, size2[0], size2[1]));
			// Smoke
			fmQuad.setDiffuseID(getGLLoader().loadASTCTexture("textures/astc/smoke.astc", 37812, 128, 128));
		} else if(isES30() && apkVersionName.endsWith(".4")) {
			// Shaft
			fmShafts.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/shafts.pkm", 37492));
			// Buddha
			int textureNormalBuddha = getGLLoader().loadTextureNonPremultiplied("textures/buddha/buddha" + m_buddhaStatue + "_normal.png", false, false, false);
			fmBuddha.setNormalMapID(textureNormalBuddha);
			// Sky
			fmSky.setDiffuseID(getGLLoader().loadETC2Texture("textures/sky/etc2/sky" + m_skyMaterial + ".pkm", 37492));
			// Table
			fmTable.setDiffuseID(getGLLoader().loadETC2Texture("textures/table/etc2/" + m_tableMaterial + ".pkm", 37492));
			// Smoke
			int textureGLwedsplashessmoke = getGLLoader().loadTextureNonPremultiplied("textures/smoke.png", false, false, false);
			fmQuad.setDiffuseID(textureGLwedsplashessmoke);
		} else if(apkVersionName.endsWith(".1")) {
			// Shaft
			fmShafts.setDiffuseID(getGLLoader().loadETC1Texture("textures/shafts.pkm"));
			// Buddha
			int textureNormalBuddha = getGLLoader().loadTextureNonPremultiplied("textures/buddha/buddha" + m_buddhaStatue + "_normal.png", false, false, false);
			fmBuddha.setNormalMapID(textureNormalBuddha);
			// Sky
			fmSky.setDiffuseID(getGLLoader().loadETC1Texture("textures/sky/sky" + m_skyMaterial + ".pkm"));
			// Table 
			fmTable.setDiffuseID(getGLLoader().loadETC1Texture("textures/table/" + m_tableMaterial + ".pkm"));
			// Smoke
			int textureGLwedsplashessmoke = getGLLoader().loadTextureNonPremultiplied("textures/smoke.png", false, false, false);
			fmQuad.setDiffuseID(textureGLwedsplashessmoke);
		}
		
		dateTimeOverlay.initialize();
	}

	private AppBuildVariant buildVariant;

	/**
	 * The versionName suffix picks the variant: '.5' gives GLES32, '.4' GLES30, anything else
	 * Generic. The statue and diffuse draw helpers test it to pick packed vertex layouts,
	 * separately from the branch loadGLData takes.
	 */
	private void fillBuildVersion() {
		String apkVersionName = getVersionName();

		// Determine build variant
		if(apkVersionName.endsWith(".5")) {
			buildVariant = AppBuildVariant.GLES32;
		} else if(apkVersionName.endsWith(".4")) {
			buildVariant = AppBuildVariant.GLES30;
		} else {
			buildVariant = AppBuildVariant.Generic;
		}
	}
	
	/**
	 * Sky material "1" uses a 256×128 ASTC texture; every other sky uses 512×256.
	 */
	private int[] getSkySize() {
		if(m_skyMaterial.equals("1")) {
			return new int[] {256, 128};
		} else {
			return new int[] {512, 256};
		}
	}
	/**
	 * Tile and plank materials use 512×512 ASTC textures; granite, marble, wood3 and any unlisted
	 * name use 256×256. The default label's place among the cases does not change which case
	 * matches.
	 */
	private int[] getTableSize() {
		switch(m_tableMaterial) {
			case "granite": return new int[]{256,256};
			case "marble": return new int[]{256,256};
			case "wood3": return new int[]{256,256};
			default: return new int[]{256,256};
			case "tiles-blue-1":return new int[]{512,512};
			case "tiles-blue-2":return new int[]{512,512};
			case "tiles-circles":return new int[]{512,512};
			case "tiles-blue-ornament":return new int[]{512,512};
			case "planks1":return new int[]{512,512};
			case "tiles-green":return new int[]{512,512};
			case "tiles-2":return new int[]{512,512};
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// timeNow becomes lastFrameTime at the end, so the next frame's timers measure from this
		// frame.
		long timeNow = getSystemTime();

		// With auto-rotation on, decay runs only while the impulse is not exactly ±1. It shrinks
		// linearly with elapsed time: a 16 ms frame multiplies it by 1 - 16/600, about 0.973, and
		// a gap of 600 ms or more keeps the factor just above zero. Once it falls below
		// autoRotationSpeed, it snaps to ±autoRotationSpeed and keeps its sign, or to 0 when
		// auto-rotation is off.
		if (!bAutoRotate || ((rotationImpulse != 1) && (rotationImpulse != -1))) {
			rotationImpulse = rotationImpulse * Math.max(Float.MIN_NORMAL, 1 - (float) (System.currentTimeMillis() - lastFrameTime) / 600f);
			if (Math.abs(rotationImpulse) < 1 * autoRotationSpeed) {
				if (bAutoRotate) {
					if (rotationImpulse < 0) {
						rotationImpulse = -1 * autoRotationSpeed;
					} else {
						rotationImpulse = 1 * autoRotationSpeed;
					}
				} else {
					rotationImpulse = 0;
				}
			}
		}

		// At ±30 a 16 ms frame moves angleYaw by 16/350×30, about 1.37, which bounds the swing
		// after repeated kicks.
		if (Math.abs(rotationImpulse) > 30) {
			if (rotationImpulse < 0) {
				rotationImpulse = -30;
			} else {
				rotationImpulse = 30;
			}
		}

		// At impulse 1 a 16 ms frame adds about 0.046; positionCamera doubles the angle, so a full
		// orbit needs 180 units, about 63 s at autoRotationSpeed 1. The modulo keeps angleYaw
		// within (-360, 360).
		angleYaw += (((float) (System.currentTimeMillis() - lastFrameTime) / 350f) * rotationImpulse);
		angleYaw %= 360f;

		// Timers advance before drawing, so every draw in this frame reads the same phases.
		updateTimers(timeNow, lastFrameTime);

		drawObjects();

		framesCount++;
		if (bDebug) {
			// fps is frames since startTimeMillis per second of elapsed time: 600 frames over
			// 10000 ms gives 60.
			if (framesCount % 100 == 0) {
				fps = (framesCount * 1000) / (getSystemTime() - startTimeMillis);
				Log.d(TAG, "fps: " + fps);
			}
		}

		lastFrameTime = timeNow;
	}

	protected void updateTimers(long timeNow, long lastFrameTime) {
		timerCamera.iterate(timeNow, lastFrameTime);
		timerDustRotation.iterate(timeNow, lastFrameTime);
		timerSmokeRotation.iterate(timeNow, lastFrameTime);
		timerDustFlicker.iterate(timeNow, lastFrameTime);
		timerAdditionalCamera.iterate(timeNow, lastFrameTime);
	}

	/**
	 * The yaw is doubled before conversion to radians, so angleYaw 45 puts the eye at x =
	 * 460×distance, y = 0. With distanceToCamera 1 the eye height sways between 200 and 300 and
	 * the look-at height between 35 and 95. Results go to mVMatrix and cameraPosition.
	 */
	protected void positionCamera(double timeWrap) {
		double cameraWave = Math.sin(timerAdditionalCamera.getTimer() * (2 * Math.PI));
		double yawSin = Math.sin(angleYaw * 2f / 360.0 * (2 * Math.PI));
		double yawCos = Math.cos(angleYaw * 2f / 360.0 * (2 * Math.PI));

		// The eye circles around the statue, scaled by distanceToCamera.
		float eyeX = (float) (yawSin * 460.0 * distanceToCamera);
		float eyeY = (float) (yawCos * 460.0 * distanceToCamera);
		float eyeZ = (float) (50.0 * cameraWave + 100.0 + 150f * distanceToCamera);

		// Look at a point on the vertical axis whose height sways with the camera.
		float lookX = 0.0f;
		float lookY = 0.0f;
		float lookZ = (float) (1.0 + cameraWave) * -10f * distanceToCamera + 75f + (float) (yawSin * 20.0);

		cameraPosition.x = eyeX;
		cameraPosition.y = eyeY;
		cameraPosition.z = eyeZ;
		
		// Set our up vector.
		float upX = 0.0f;
		float upY = 0.0f;
		float upZ = 1.0f;

		// Z is up, matching the vertical axis the eye orbits around.
		Matrix.setLookAtM(mVMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
	}

	@Override
	protected void drawObjects() {
		// One timestamp is shared by the prepare hook and both render passes.
		long timerTimeNow = getSystemTime();

		prepareDrawObjects(timerTimeNow);
		performDrawObjects(timerTimeNow);
	}

	/**
	 * On ES 3 a pre-pass draws statue and table into fboOffscreen with color writes masked,
	 * filling the depth texture that drawSmoke reads for soft edges; off ES 3 there is no such
	 * texture, which is why drawSmoke returns early there. Camera and projection are set before
	 * each pass.
	 */
	protected void performDrawObjects(long timerTimeNow) {
		if(isES3()) {
			GLES20.glColorMask(false, false, false, false);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboOffscreen.getFramebufferHandle());
			GLES20.glViewport(0, 0, fboOffscreen.getWidth(), fboOffscreen.getHeight());
	
			GLES20.glDepthMask(true);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	
			GLES20.glClearColor(0.f, 1.f, 0.f, 1.f);
			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
	
			positionCamera(timerTimeNow);
			setFOV();
			drawDepthObjects(timerTimeNow);
		}
		
		invalidateColorAttachment();
		
		// Color writes must be re-enabled after the masked pre-pass or nothing would reach the
		// screen; framebuffer 0 is the window surface.
		GLES20.glColorMask(true, true, true, true);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_BLEND);
		// Back faces are culled for the whole screen pass.
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		positionCamera(timerTimeNow);
		setFOV();

		drawSceneObjects(timerTimeNow);
	}

	/**
	 * Order matters: opaque statue and sky first, then the alpha-blended table still writing
	 * depth, then additive and multiplicative effects with depth writes off so they never hide
	 * each other. BlackAndWhite and Crosshatch skip shafts, dust and smoke; Crosshatch also skips
	 * the vignette.
	 */
	protected void drawSceneObjects(long timerTimeNow) {
		GLES20.glDepthMask(true);

		GLES20.glDisable(GLES20.GL_BLEND);
		drawBuddha();
		drawSky();
		
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		drawTable();
		
		GLES20.glDepthMask(false);
		if((colorMode != ColorMode.BlackAndWhite) && (colorMode != ColorMode.Crosshatch)) {
			drawShafts();
			drawDust();
			drawSmoke();
		}
		if(colorMode != ColorMode.Crosshatch) {
			drawVignetteObject();
		}
		if(bClock) {
			dateTimeOverlay.drawDateOverlay(shaderDiffuse);
		}
		// Depth writes are restored and blending turned off so the next frame's passes start from
		// the same state.
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Only statue and table go into the depth texture, so only they cut into the smoke; their
	 * shaders run, but the color mask set by performDrawObjects discards the color.
	 */
	protected void drawDepthObjects(long timerTimeNow) {
		GLES20.glDepthMask(true);
		
		GLES20.glDisable(GLES20.GL_BLEND);
		
		drawBuddha();
		drawTable();
	}
	
	@Override
	protected void drawVignette() {
		Matrix.setLookAtM(mVMatrix, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 10f, 0.0f, 1.0f, 0.0f);

		mTriangleVerticesVignette.position(0);
		GLES20.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, (3 + 2) * 4, mTriangleVerticesVignette);
		// The buffer's position marks where glVertexAttribPointer starts reading, so it moves to
		// float 3 (after xyz) before the uv pointer is set; the 20-byte stride spans 3 position
		// and 2 uv floats.
		mTriangleVerticesVignette.position(3);
		GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_Vertex());
		GLES20.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, (3 + 2) * 4, mTriangleVerticesVignette);
		GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_TexCoord0());

		GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}
	
	/**
	 * Normal map goes to unit 0, spherical map to unit 1 and the light map to the shader's AO
	 * sampler on unit 2; the statue is drawn at the origin, unrotated, at scale 1.
	 */
	protected void drawBuddha() {
		// Buddha
		shaderSphericalMapLM.use();

		setTexture2D(0, fmBuddha.getNormalMapID(), shaderSphericalMapLM.getNormalMap());
		setTexture2D(1, textureSphericalMap, shaderSphericalMapLM.getSphereMap());
		setTexture2D(2, fmBuddha.getLightMapID(), shaderSphericalMapLM.getAoMap());
		drawBuddhaVBOTranslatedRotatedScaled(shaderSphericalMapLM, fmBuddha, 0, 0f, 0.0f, 0, 0, 0, 1, 1, 1);
	}
	
	protected void drawShafts() {
		// Shafts
		shaderShaft.use();

		setTexture2D(0, fmShafts.getDiffuseID(), shaderShaft.getDiffuseMap());

		// Grayscale and Sepia get equal RGB shafts, other modes a bluer tint; alpha is 0.22 either
		// way.
		if((colorMode == ColorMode.Grayscale) || (colorMode == ColorMode.Sepia)) {
			GLES20.glUniform4f(shaderShaft.getShaftColor(), 0.713725501f, 0.713725501f, 0.713725501f, 0.22f);
		} else {
			GLES20.glUniform4f(shaderShaft.getShaftColor(), 0.705882370f, 0.705882370f, 0.784313738f, 0.22f);
		}
		
		drawShaftVBOTranslatedRotatedScaled(shaderShaft, fmShafts, 0, 0f, 0.0f, 0, 0, 0, 1, 1, 1);
	}
	
	
	protected void drawSky() {
		shaderDiffuse.use();

		setTexture2D(0, fmSky.getDiffuseID(), shaderDiffuse.getSTexture());

		// The sky is scaled 7× on x and y and 3.5× on z around the origin.
		drawDiffuseVBOTranslatedRotatedScaled(shaderDiffuse, fmSky, 0, 0f, 0.0f, 0, 0, 0, 7, 7, 3.5f);
	}
	
	protected void drawTable() {
		shaderLMTable.use();
		
		setTexture2D(0, fmTable.getDiffuseID(), shaderLMTable.getsTexture());
		setTexture2D(1, fmTable.getLightMapID(), shaderLMTable.getsLM());
		GLES20.glUniform1f(shaderLMTable.getDiffuseScale(), 5.0f);
		drawLMVBOTranslatedRotatedScaled(shaderLMTable, fmTable, 0, 0f, 0.0f, 0, 0, 0, 1, 1, 1);
	}
	
	/**
	 * Additive blending (ONE, ONE) with depth writes off makes overlapping dust brighten and never
	 * occlude. Both intensities swing between 0 and 1 a quarter period apart: at phase 0
	 * intensity1 is 1 and intensity2 is 0.5.
	 */
	protected void drawDust() {
		if(!bDrawDust) return;
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glDepthMask(false);

		float intensity1 = 0.5f + 0.5f*(float)Math.cos(timerDustFlicker.getTimer()*(2*Math.PI));
		float intensity2 = 0.5f + 0.5f*(float)Math.sin(timerDustFlicker.getTimer()*(2*Math.PI));

		shaderPointSpriteScaledColored.use();
		this.setTexture2D(0, fmDustPatch.getDiffuseID(), shaderPointSpriteScaledColored.getTex0());
		GLES20.glUniform1f(shaderPointSpriteScaledColored.getuThickness(), dustSpriteSize);
		
		if((colorMode == ColorMode.Grayscale) || (colorMode == ColorMode.Sepia)) {
			GLES20.glUniform4f(shaderPointSpriteScaledColored.getColor(), 
					DUST_COLOR_BW.r*intensity1, DUST_COLOR_BW.g*intensity1, DUST_COLOR_BW.b*intensity1, DUST_COLOR_BW.a);
		} else {
			GLES20.glUniform4f(shaderPointSpriteScaledColored.getColor(), 
					DUST_COLOR.r*intensity1, DUST_COLOR.g*intensity1, DUST_COLOR.b*intensity1, DUST_COLOR.a);
		}

		// The first half of the patches takes angles (r, -r, r) and the rest (-r, r, -r), so the
		// two groups turn in opposite directions; with DUST_COUNT 8 the split is at index 4.
		float dustRotation1 = timerDustRotation.getTimer() * 360f;
		float dustRotation2 = -timerDustRotation.getTimer() * 360f;
		for(int i=0; i < dustCoordinates.length; i++) {
			
			if(i < dustCoordinates.length/2) {
				
				drawPointSpritesVBOTranslatedRotatedScaled(shaderPointSpriteScaledColored, fmDustPatch, 
						dustCoordinates[i].x, dustCoordinates[i].y, dustCoordinates[i].z, 
						dustRotation1, dustRotation2, dustRotation1,  DUST_SCALE, DUST_SCALE, DUST_SCALE);
			} else {
				drawPointSpritesVBOTranslatedRotatedScaled(shaderPointSpriteScaledColored, fmDustPatch, 
						dustCoordinates[i].x, dustCoordinates[i].y, dustCoordinates[i].z, 
						dustRotation2, dustRotation1, dustRotation2, DUST_SCALE, DUST_SCALE, DUST_SCALE);
			}

			// The color uniform switches to intensity2 after the patch at index length/2 is drawn,
			// so it applies to the patches after that one.
			if(i == (dustCoordinates.length/2)) {
				if((colorMode == ColorMode.Grayscale) || (colorMode == ColorMode.Sepia)) {
					GLES20.glUniform4f(shaderPointSpriteScaledColored.getColor(), 
							DUST_COLOR_BW.r*intensity2, DUST_COLOR_BW.g*intensity2, DUST_COLOR_BW.b*intensity2, DUST_COLOR_BW.a);
				} else {
					GLES20.glUniform4f(shaderPointSpriteScaledColored.getColor(), 
							DUST_COLOR.r*intensity2, DUST_COLOR.g*intensity2, DUST_COLOR.b*intensity2, DUST_COLOR.a);
				}
			}
		}
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
	}
	
	/**
	 * Hidden by the same flag as dust, and needs the depth texture that exists only on ES 3.
	 */
	protected void drawSmoke() {
		if (!bDrawDust) return;
		if(!isES3()) return;
		
		GLES20.glEnable(GLES20.GL_BLEND); 
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glDepthMask(false);
	
		// cos and sin of the smoke phase form one 2D rotation applied to every puff about the
		// vertical axis.
		float flicker1 = (float)Math.cos(timerSmokeRotation.getTimer()*(2*Math.PI));
		float flicker2 = (float)Math.sin(timerSmokeRotation.getTimer()*(2*Math.PI));
		
		shaderSoftDiffuseColored.use();
		initDepthReadShader(shaderSoftDiffuseColored);
		setTexture2D(0, fmQuad.getDiffuseID(), shaderSoftDiffuseColored.getSTexture());
		
		if((colorMode == ColorMode.Grayscale) || (colorMode == ColorMode.Sepia)) {
			GLES20.glUniform4f(shaderSoftDiffuseColored.getColor(), SMOKE_COLOR_BW.r, SMOKE_COLOR_BW.g, SMOKE_COLOR_BW.b, 1f);
		} else {
			GLES20.glUniform4f(shaderSoftDiffuseColored.getColor(), SMOKE_COLOR.r, SMOKE_COLOR.g, SMOKE_COLOR.b, 1f);
		}
		
		// Smoke puffs are rotated around the vertical axis as a whole.
		for(int i=0; i < m_smokeCoordinates.length; i++) {
			float scale = 2.3f;
			// For puff 0 at phase 0 (cos 1, sin 0): x = -219.19×1.6 = -350.7, y = -77.77×1.6 =
			// -124.4, z = -32.0×0.2+20 = 13.6. The on-screen spin is i×35° plus three turns per
			// dust-rotation period, in opposite directions for even and odd indices.
			drawDiffuseVBOFacingCamera(shaderSoftDiffuseColored, fmQuad, 
					m_smokeCoordinates[i][0]*1.6f*flicker1 - m_smokeCoordinates[i][1]*1.6f*flicker2, 
					m_smokeCoordinates[i][0]*1.6f*flicker2 + m_smokeCoordinates[i][1]*1.6f*flicker1, 
					m_smokeCoordinates[i][2]*0.2f + 20f, 
					scale, scale, scale, 
					(i * 35 + 3*timerDustRotation.getTimer() * ((i % 2 == 0) ? 360f : -360f)));
		}
		
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
	}
	
	/**
	 * Blending (ZERO, SRC_COLOR) multiplies the framebuffer by the shader output, so an output of
	 * 1 leaves a pixel unchanged and 0.4 darkens it to 40%; the vignette can only darken.
	 */
	protected void drawVignetteObject() {
		if(bDrawVignette) {
			GLES20.glEnable(GLES20.GL_BLEND); 
			GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);

			shaderVertexVignette.use();
			if(colorMode == ColorMode.Sepia) {
				GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.2f, 0.2f, 0.2f, 1f);
			} else {
				GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.4f, 0.4f, 0.4f, 1f);
			}
			GLES20.glUniform4f(shaderVertexVignette.getColor1(), 1, 1, 1f, 1f);
			drawVertexColorVignette(fmVignette);
		}
	}
	
	/**
	 * Vertices are 36 bytes apart with position at offset 0 and one float at offset 32 for the AO
	 * attribute; the orthographic matrix places the model in screen space.
	 */
	protected void drawVertexColorVignette(FullModel model) {
		bindBuffers(model);

		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRM_AO());
		
		GLES20.glVertexAttribPointer(shaderVertexVignette.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 36, 0);
		GLES20.glVertexAttribPointer(shaderVertexVignette.getRM_AO(), 1, GLES20.GL_FLOAT, false, 36, 32);

		GLES20.glUniformMatrix4fv(shaderVertexVignette.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);

		checkGlError("glDrawElements");
	}
	
	
	/**
	 * Two layouts, chosen per model: with half floats 20 bytes (12 position, uv pairs of 4 bytes
	 * at 12 and 16), otherwise 28 bytes (12 position, uv pairs of 8 bytes at 12 and 20). The
	 * layout must match the bytes in the model's buffer.
	 */
	protected void drawLMVBOTranslatedRotatedScaled(LMTableShader shader, FullModel model, float translateX,
			float translateY, float translateZ, float rotateX, float rotateY,
			float rotateZ, float scaleX, float scaleY, float scaleZ) {
	
		bindBuffers(model);
	
		GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord1());
	
		if(model.hasHalfFloats()) {
			GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 20, 0);
			GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GL_HALF_FLOAT_OES, false, 20, 12);
			GLES20.glVertexAttribPointer(shader.getRm_TexCoord1(), 2, GL_HALF_FLOAT_OES, false, 20, 16);
		} else {
			GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 28, 0);
			GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 28, 12);
			GLES20.glVertexAttribPointer(shader.getRm_TexCoord1(), 2, GLES20.GL_FLOAT, false, 28, 20);
		}
	
		calculateMVPMatrix(translateX, translateY, translateZ, rotateX,
				rotateY, rotateZ, scaleX, scaleY, scaleZ);
	
		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false,
				mMVPMatrix, 0);
	
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
	
		checkGlError("glDrawElements");
	
	}

	/**
	 * 40-byte vertices with position at 0, uv at 12 and normal at 28, leaving bytes 20–27 unread;
	 * the view matrix is sent alongside the MVP matrix.
	 */
	protected void drawShaftVBOTranslatedRotatedScaled(LightShaftShader shader, FullModel model, float translateX,
			float translateY, float translateZ, float rotateX, float rotateY,
			float rotateZ, float scaleX, float scaleY, float scaleZ) {
	
		bindBuffers(model);
	
		GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(shader.getRm_Normal());
	
		
		GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 40, 0);
		GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 40, 12);
		GLES20.glVertexAttribPointer(shader.getRm_Normal(), 3, GLES20.GL_FLOAT, false, 40, 28);
		
	
		calculateMVPMatrix(translateX, translateY, translateZ, rotateX,
				rotateY, rotateZ, scaleX, scaleY, scaleZ);
	
		GLES20.glUniformMatrix4fv(shader.getView_matrix(), 1, false,
				mVMatrix, 0);
		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false,
				mMVPMatrix, 0);
	
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
	
		checkGlError("glDrawElements");
	
	}
	
	/**
	 * Only the position is read from each 20-byte vertex, and each index is drawn as one point
	 * sprite.
	 */
	protected void drawPointSpritesVBOTranslatedRotatedScaled(PointSpriteShader shader, FullModel model, float translateX,
			float translateY, float translateZ, float rotateX, float rotateY,
			float rotateZ, float scaleX, float scaleY, float scaleZ) {
	
		bindBuffers(model);
		
		GLES20.glEnableVertexAttribArray(shader.getaPosition());
		GLES20.glVertexAttribPointer(shader.getaPosition(), 3, GLES20.GL_FLOAT, false, 20, 0);
		
		calculateMVPMatrix(translateX, translateY, translateZ, rotateX, rotateY, rotateZ, scaleX, scaleY, scaleZ);
	
		GLES20.glUniformMatrix4fv(shader.getuMvp(), 1, false, mMVPMatrix, 0);
	
		GLES20.glDrawElements(GLES20.GL_POINTS, model.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
	
		checkGlError("glDrawElements");
	
	}

	/**
	 * Packed 16-byte layout when on ES 3 with a GLES30, GLES31 or GLES32 variant: half-float
	 * position (6 bytes), normalized unsigned-byte uv pairs at 6 and 8, normalized signed-byte
	 * normal at 10, bytes 13–15 unread. Otherwise a 40-byte float layout with offsets 0, 12, 20,
	 * 28.
	 */
	protected void drawBuddhaVBOTranslatedRotatedScaled(SphericalMapLMShader shader, FullModel model, float translateX,
			float translateY, float translateZ, float rotateX, float rotateY,
			float rotateZ, float scaleX, float scaleY, float scaleZ) {
	
		bindBuffers(model);
	
		GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord1());
		GLES20.glEnableVertexAttribArray(shader.getRm_Normal());
	
		if(isES3() && ((buildVariant == AppBuildVariant.GLES30) || (buildVariant == AppBuildVariant.GLES31) || (buildVariant == AppBuildVariant.GLES32))) {
			GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 16, 0);
			GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_UNSIGNED_BYTE, true, 16, 6);
			GLES30.glVertexAttribPointer(shader.getRm_TexCoord1(), 2, GLES30.GL_UNSIGNED_BYTE, true, 16, 8);
			GLES30.glVertexAttribPointer(shader.getRm_Normal(), 3, GLES30.GL_BYTE, true, 16, 10);
		} else {
			GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 40, 0);
			GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 40, 12);
			GLES20.glVertexAttribPointer(shader.getRm_TexCoord1(), 2, GLES20.GL_FLOAT, false, 40, 20);
			GLES20.glVertexAttribPointer(shader.getRm_Normal(), 3, GLES20.GL_FLOAT, false, 40, 28);
		}
	
		calculateMVPMatrix(translateX, translateY, translateZ, rotateX,
				rotateY, rotateZ, scaleX, scaleY, scaleZ);

	
		GLES20.glUniformMatrix4fv(shader.getView_matrix(), 1, false,
				mVMatrix, 0);
		
		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false,
				mMVPMatrix, 0);
	
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
	
		checkGlError("glDrawElements");
	
	}
	
	/**
	 * Packed 8-byte layout (half-float position, then two normalized bytes of uv at 6) under the
	 * same test as the statue; otherwise 20-byte float vertices with uv at 12.
	 */
	protected void drawDiffuseVBOTranslatedRotatedScaled(DiffuseShader shader, FullModel model, float translateX,
			float translateY, float translateZ, float rotateX, float rotateY,
			float rotateZ, float scaleX, float scaleY, float scaleZ) {
	
		bindBuffers(model);
	
		GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
	
		
		if(isES3() && ((buildVariant == AppBuildVariant.GLES30) || (buildVariant == AppBuildVariant.GLES31) || (buildVariant == AppBuildVariant.GLES32))) {
			GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 8, 0);
			GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_UNSIGNED_BYTE, true, 8, 6);
		} else {
			GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 20, 0);
			GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 20, 12);
		}
	
		calculateMVPMatrix(translateX, translateY, translateZ, rotateX, rotateY, rotateZ, scaleX, scaleY, scaleZ);
	
		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
	
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
	
		checkGlError("glDrawElements");
	
	}
	
	/**
	 * Depth goes to texture unit 2 so it does not collide with unit 0, which drawSmoke binds to
	 * the smoke texture. The inverse size needs nonzero screen dimensions from onSurfaceChanged; a
	 * 1080-wide screen gives about 0.000926.
	 */
	protected void initDepthReadShader(IDepthReadShader shader) {
		GLES20.glUniform2f(shader.getCameraRange(), Z_NEAR, Z_FAR);
		GLES20.glUniform2f(shader.getInvViewportSize(), 1f / screenWidth, 1f / screenHeight);
		GLES20.glUniform1f(shader.getTransitionSize(), SMOKE_SOFTNESS);
		setTexture2D(2, textureOffscreenDepthID, shader.getsDepth());
	}

	/**
	 * Unlike the helpers above, always reads 20-byte float vertices (position, then uv at 12),
	 * whatever the build variant.
	 */
	protected void drawDiffuseVBOFacingCamera(DiffuseShader shader, FullModel model, 
			float translateX, float translateY, float translateZ, 
			float scaleX, float scaleY, float scaleZ, 
			float angle) {

		bindBuffers(model);
	
		GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
	
		GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 20, 0);
		GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 20, 12);
	
		calculateMVPMatrixForSprite(translateX, translateY, translateZ, scaleX, scaleY, scaleZ, angle);
	
		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
	
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
	
		checkGlError("glDrawElements");
	
	}
	
	/**
	 * The model-view matrix has its rotation stripped so the quad always faces the camera, keeping
	 * only translation and scale, and is then turned by angle in the screen plane.
	 */
	@Override
	protected void calculateMVPMatrixForSprite(float translateX,
			float translateY, float translateZ, float scaleX, float scaleY,
			float scaleZ, float angle) {
		Matrix.setIdentityM(mMMatrix, 0);
	
		Matrix.translateM(mMMatrix, 0, translateX, translateY, translateZ);
		Matrix.scaleM(mMMatrix, 0, scaleX, scaleY, scaleZ);
	
	
		// Model-view matrix
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
	
		// Remove rotation from the matrix
		resetMatrixRotations(mMVPMatrix);
	
		// After the reset the quad lies in the view plane, so turning about Z spins it on screen.
		rotateMatrix(mMVPMatrix, 0, angle, 0.0f, 0.0f, 1.0f);
	
		// Projection is applied last, multiplied on the left.
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
	}

	@Override
	protected void resetMatrixRotations(float[] matrix) {
		// The first column's length recovers the scale from view rotation × scale, since the
		// view's rotation part has unit-length columns; a puff scaled 2.3 gives 2.3. Only this
		// column is measured, so its scale stands in for all three axes.
		float factor = (float) Math.sqrt(matrix[0]*matrix[0] + matrix[1]*matrix[1] + matrix[2]*matrix[2]);

		matrix[0] = factor;
		matrix[1] = 0;
		matrix[2] = 0;

		matrix[4] = 0;
		matrix[5] = factor;
		matrix[6] = 0;

		matrix[8] = 0;
		matrix[9] = 0;
		matrix[10] = factor;

		// Entries 3, 7 and 11 form the bottom row in column-major order; zeroing them and setting
		// 15 to 1 keeps the matrix affine.
		matrix[3] = 0;  
		matrix[7] = 0;  
		matrix[11]= 0;  
		matrix[15]= 1;  
	}
	
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		// The projection built below uses near 20 and far 11000, but each frame's setFOV call
		// rebuilds it with Z_NEAR and Z_FAR. A 1080×2400 surface has ratio 0.45 and takes the
		// portrait angle of 40.
		super.onSurfaceChanged(unused, width, height);
		clearCache();
		startTimeMillis = getSystemTime();
		framesCount = 0;
		float ratio = 1;
		float fov = FOV_NORMAL;
		if (height > 0) ratio = (float) width / height;
		if (width >= height) {
			setFOV(mProjMatrix, FOV_LANDSCAPE * fov, ratio, 20, 11000);
		} else {
			setFOV(mProjMatrix, FOV_PORTRAIT * fov, ratio, 20, 11000);
		}
		
		this.screenWidth = width; 
		this.screenHeight = height; 
		dustSpriteSize = DUST_SPRITE_SIZE*Math.min(this.screenHeight, this.screenWidth);
		
		// Resetting lastFrameTime keeps the first frame after a resize from counting setup time as
		// elapsed motion.
		lastFrameTime = getSystemTime();
		
		// Offscreen textures are recreated at the new size so the depth texture lines up pixel for
		// pixel with the screen that smoke samples.
		initOffscreen(width, height);
	}
	
	protected void setFOV() {
		setFOV(screenWidth, screenHeight);
	}
	protected void setFOV(int width, int height) {
		setCameraFOV(FOV_NORMAL, width, height);
	}
	/**
	 * fov multiplies the orientation's base angle; width ≥ height counts as landscape, so a square
	 * surface uses 25.
	 */
	protected void setCameraFOV(float fov, int width, int height) {
		float ratio = 1;
		if (screenHeight > 0) ratio = (float) width / height;
		if (width >= height) {
			setFOV(mProjMatrix, FOV_LANDSCAPE * fov, ratio, Z_NEAR, Z_FAR);
		} else {
			setFOV(mProjMatrix, FOV_PORTRAIT * fov, ratio, Z_NEAR, Z_FAR);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		// A one-shot request: the flag is cleared after the cache is emptied once.
		if (bCleanUpCache) {
			clearCache();
			bCleanUpCache = false;
		}
	}

	@Override
	public void freeGLResources() {
	}

	/**
	 * Only the sign of mult matters: the impulse jumps to ten times autoRotationSpeed that way and
	 * onDrawFrame decays it back. At speed 1 and 16 ms frames it takes about 85 frames, roughly
	 * 1.4 s, to fall below 1. Ignored while bRotationImpulse is false.
	 */
	public void changeSpeed(float mult) {
		if(bRotationImpulse) {
			if (mult < 0) {
				rotationImpulse = -10*autoRotationSpeed;
			} else {
				rotationImpulse = 10*autoRotationSpeed;
			}
		}
	}

	@Override
	public void setXOffset(float mult) {
	}
	
	/**
	 * loadGLData clears bResetScene after freeing resources, so each request causes one reset on
	 * the next load.
	 */
	public void setResetScene(boolean reset) {
		this.bResetScene = reset;
		this.bReloadScene = reset;
	}

	/**
	 * Statue and material setters force a reset because model and texture paths are built from
	 * these strings; speed, vignette, dust, distance and clock are read during frames and need no
	 * reload.
	 */
	public void setBuddha(String buddhaStatue) {
		this.m_buddhaStatue = buddhaStatue;
		setResetScene(true);
	}
	
	public void setBuddhaMaterial(String buddhaMaterial) {
		this.m_buddhaMaterial = buddhaMaterial;
		setResetScene(true);
	}
	
	/**
	 * Sets both the floor the impulse snaps back to and the size of changeSpeed's kick.
	 */
	public void setSpeed(float speed) {
		this.autoRotationSpeed = speed;
	}

	public void setDrawVignette(Boolean bDrawVignette) {
		this.bDrawVignette = bDrawVignette;
	}

	public void setDrawDust(Boolean bDrawDust) {
		this.bDrawDust = bDrawDust;
	}
	
	public void setTableMaterial(String tableMaterial) {
		this.m_tableMaterial = tableMaterial;
		setResetScene(true);
	}
	
	public void setSkyMaterial(String skyMaterial) {
		this.m_skyMaterial = skyMaterial;
		setResetScene(true);
	}

	/**
	 * Scales the orbit radius (460×d) and part of the eye height (150×d) in positionCamera.
	 */
	public void setDistanceToCamera(float distanceToCamera) {
		this.distanceToCamera = distanceToCamera;
	}
	
	/**
	 * A name lookup failure is printed and not rethrown, and the initial value is returned.
	 */
	protected String getVersionName() {
		String apkVersionName = "";
		try {
			apkVersionName = mWallpaper.getContext().getPackageManager().getPackageInfo(mWallpaper.getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return apkVersionName;
	}
	
	private void initOffscreen(int width, int height) {    
		// The offscreen pass exists only on ES 3; elsewhere the framebuffer and depth texture are
		// never created.
		if(!isES3()) return;
		
	    // The old offscreen textures and framebuffer are released before new ones are created, so
	    // repeated size changes do not accumulate them.
	    if (textureOffscreenColorID != -1) {
	        getGLLoader().unloadTexture(textureOffscreenColorID, "offscreen-color");
	    }
	    if (textureOffscreenDepthID != -1) {
	        getGLLoader().unloadTexture(textureOffscreenDepthID, "offscreen-depth");
	    }

	    textureOffscreenColorID = getGLLoader().createNPOTTexture("offscreen-color", width, height, false);
	    checkGlError("offscreen textures 1");
	    textureOffscreenDepthID = getGLLoader().createDepthTexture("offscreen-depth", width, height);
	    checkGlError("offscreen textures 2");

	    if (fboOffscreen != null) {
	        // The previous framebuffer object is deleted by handle before a new one is made.
	        GLES20.glDeleteFramebuffers(1, new int[] { fboOffscreen.getFramebufferHandle() }, 0);
	    }
	    fboOffscreen = new FrameBufferObject(); 
	    fboOffscreen.setTextureHandle(textureOffscreenColorID);
	    fboOffscreen.setDepthTextureHandle(textureOffscreenDepthID);
	    fboOffscreen.setWidth(width);
	    fboOffscreen.setHeight(height);

	    fboOffscreen.createGLData();
	    checkGlError("offscreen FBO");

	    // Full-screen quad: 4 vertices of position (xyz) and texture coordinates (uv)
        mTriangleVerticesVignette = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVerticesVignette.put(new float[] {
        		-1.0f, -1.0f, -5.0f, 0.0f, 0.0f,
        		1.0f, -1.0f, -5.0f, 1.0f, 0.0f,
        		-1.0f, 1.0f, -5.0f, 0.0f, 1.0f,
        		1.0f, 1.0f, -5.0f, 1.0f, 1.0f}).position(0);
	    
	}
	public void setClock(Boolean bClock) {
		this.bClock = bClock;
	}

	/**
	 * Also read at shader creation through getFragmentPreprocessing; drawSceneObjects and the
	 * effect draws read it every frame.
	 */
	public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
	}

	/**
	 * Hook given the frame's timestamp before both passes; empty here.
	 */
	protected void prepareDrawObjects(long timerTimeNow) {
	}

}
