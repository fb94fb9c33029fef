/*
 * Renders an animated 3D bonsai scene for a live wallpaper on OpenGL ES. The constructor sets up
 * timers, particle systems and the build variant. After that, the base renderer's GL callbacks
 * drive everything. createShaders compiles shaders with colour-mode post-processing, and
 * loadGLData loads the models and the texture set for the current tree, landscape and pot. Each
 * onDrawFrame advances yaw and timers, then reaches drawObjects, which reloads the scene when
 * bReloadScene is set and renders either straight to the screen or through a blurred offscreen
 * pass. Setters called from outside only store options or raise bReloadScene, so all GL work stays
 * inside the frame callbacks.
 */
package org.nortavo.livewallpapertulips.common.bonsai;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.Buffer;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.AppBuildVariant;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.BlurredRenderPass;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.MatrixUtils;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.LightmapShader;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.LightmapSnowShader;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.LightmapVertexAlphaShader;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.ScreenSpaceGradientShader;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.SolidColorAlphaShader;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.SolidColorDiscardShader;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.SolidColorShader;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.VertexLitLeavesShader;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.VertexLitShader;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.VertexLitShaderGlitter;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.VertexLitSnowShader;
import org.nortavo.livewallpapertulips.common.particles.Dust;
import org.nortavo.livewallpapertulips.common.particles.DustConfig;
import org.nortavo.livewallpapertulips.common.particles.Snow;
import org.nortavo.livewallpapertulips.common.particles.SnowConfig;
import org.nortavo.livewallpapertulips.common.particles.shaders.PointSpriteScaledColoredOffsetShader;
import org.nortavo.livewallpapertulips.common.particles.shaders.PointSpriteScaledColoredShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.LightShaftShader;
import org.nortavo.livewallpapertulips.common.shaders.VertexVignetteShader;

/**
 * Subclasses extend this renderer through hooks that are left empty here: loadModels,
 * loadTextures, freeGLResources, randomizeScene and prepareDrawObjects. The model, shader and
 * timer fields are protected so that subclasses can draw with the same state.
 */
public class BonsaiBaseRenderer extends BaseRenderer implements RendererWithExposedMethods
{

  /**
   * Base field-of-view angles for screens where width >= height and for taller ones. setCameraFOV
   * multiplies them by FOV_BW, FOV_NORMAL or FOV_RANDOM_CAMERA and then adds the zoom term.
   */
  protected static final float FOV_LANDCAPE = 30.0f;
  protected static final float FOV_PORTRAIT = 45.0f;
  protected static final float FOV_BW = 1.3f;
  protected static final float FOV_NORMAL = 1.0f;
  /**
   * Interval for timerCamera, which drives one random-camera flight. setSpeed multiplies it by
   * cameraSpeed, so a speed of 2 gives 42000 and a slower flight.
   */
  protected static final long CAMERA_TIMER_PERIOD = 21000;
  protected static final float FOV_RANDOM_CAMERA = 0.66f;
  /**
   * Horizontal distance of both random camera endpoints from the scene's vertical axis.
   */
  protected static final float RANDOM_CAMERA_RADIUS = 130.0f;
  /**
   * Petals start on a ring whose radius lies between PETALS_MIN_RADIUS and PETALS_MIN_RADIUS +
   * PETALS_RADIUS (30..55). Their height lies between PETALS_FLOOR and PETALS_FLOOR +
   * PETALS_CEILING (0..90), and they fall through that height once per timerPetals cycle.
   */
  protected static final int PETALS_COUNT = 15;
  protected static final int PETALS_FLOOR = 0;
  protected static final int PETALS_CEILING = 90;
  protected static final int PETALS_RADIUS = 25;
  protected static final float PETALS_MIN_RADIUS = 30.0f;
  protected static final long PETALS_TIMER_PERIOD = 30000;
  protected static final long PETALS_ROTATION_PERIOD = 10000;
  /**
   * Radius of the circle each petal traces around its start point while falling.
   */
  protected static final float PETALS_WANDER_RADIUS = 20.0f;
  protected static final float PETALS_SHRINK_COEFF = 40.0f;
  /**
   * Interval of timerAdditionalCamera, which makes the rotating camera's eye and target heights
   * bob.
   */
  private static final float ADDITIONAL_CAMERA_SPEED = 46000;

  /**
   * Set once by fillBuildVariant from the app's version-name suffix; read by canUseHalfFloats to
   * pick vertex attribute formats.
   */
  private AppBuildVariant buildVariant;

  /**
   * Offscreen target that the scene is drawn into when isBlurredMode() is true; its blurred
   * texture is then drawn to the screen.
   */
  protected BlurredRenderPass blurredRenderPass;

  protected SharedPreferences m_preferences;

  protected RotatingTimer timerCamera;
  protected RotatingTimer timerAdditionalCamera;

  protected RotatingTimer timerPetals;
  protected RotatingTimer timerPetalsRotation;

  /**
   * Particle systems; drawDust uses m_snow when the tree has snow and m_dust otherwise, and both
   * get timer and screen-size updates every frame or resize.
   */
  private Dust m_dust;
  private Snow m_snow;

  /**
   * When true, onDrawFrame compares the day of month between frames and calls randomizeScene on a
   * change.
   */
  protected boolean bRandomize;

  /**
   * Raised by the tree, landscape and pot setters and by the daily randomizer; drawObjects
   * consumes it by calling refreshScene on the next frame.
   */
  protected Boolean bReloadScene = false;
  protected Boolean bCleanUpCache = false;
  /**
   * Indices into Trees.configs and Landscapes.configs; an index outside those arrays makes getTree
   * or getLandscape throw.
   */
  protected int currentTreeIndex = 0;
  protected int currentLandscapeIndex = 0;
  /**
   * Inserted into pot texture file names together with the landscape's potTextureSuffix.
   */
  protected String currentPot = "1";

  /**
   * Models of the current scene. They are null until loadGLData runs, and refreshScene sets them
   * back to null. Trunk, plant ground, shaft, snow and flower models are loaded only when the tree
   * config asks for them, so drawing code checks for null or for the matching config flag.
   */
  protected FullModel fmPlantGround;
  protected FullModel fmPot;
  protected FullModel fmStones;
  protected FullModel fmGroundOpaque;
  protected FullModel fmGroundTransparent;
  protected FullModel fmSky;
  protected FullModel fmLeaves;
  protected FullModel fmGrass;
  protected FullModel fmPetal;
  protected FullModel fmDustPatch;
  protected FullModel fmTrunk1;
  protected FullModel fmTrunk2;
  protected FullModel fmTrunk2VertexLit;
  protected FullModel fmVignette;

  protected FullModel fmShafts;
  protected FullModel fmSnow;
  protected FullModel fmFlowers;

  /**
   * Random start positions of the falling petals, filled once by fillParticles; drawPetals offsets
   * them by the petal timer each frame.
   */
  private Point3D[] petalCoordinates;
  /**
   * Signed yaw speed multiplier. Swipes set it to ±10/cameraSpeed, onDrawFrame decays it toward
   * ±1/cameraSpeed (or 0) and clamps it to ±30.
   */
  private float rotationImpulse;
  /**
   * Divides the rotation impulse and multiplies the random-camera interval; it is 1.0 until
   * setSpeed is called.
   */
  private float cameraSpeed = 1.0f;
  private Boolean bRotationImpulse = true;
  private Boolean bDrawVignette = true;
  private Boolean bDrawDust = true;
  private Boolean bRays = true;

  private CameraMode cameraMode = CameraMode.RandomPositions;
  /**
   * Last timerCamera value seen by positionRandomCamera. It starts at 10 so that the first call
   * already sees a smaller timer value and picks a path.
   */
  private float previousCameraCoeff = 10.0f;
  /**
   * Endpoints of the current random-camera flight; the camera moves linearly from start to end as
   * timerCamera advances.
   */
  private Point3D randomCameraStart = new Point3D();
  private Point3D randomCameraEnd = new Point3D();
  // silhouette (black-and-white) rendering mode
  protected boolean isBW = true;
  // size of the offscreen buffer used by BlurredRenderPass
  protected int blurredWidth = 240;
  protected int blurredHeight = 320;
  // blurred mode lock status
  private boolean bBlurredLock = true;
  /**
   * 3x3 normal matrix derived from the view matrix in positionCamera, uploaded to the snow
   * lightmap shader.
   */
  protected float[] mNormalMatrix = new float[9];
  // background color: used for solid color rendering
  private GLColor colorBackground = new GLColor();
  /**
   * Read by createShaders when it builds the shaders and by drawShafts and drawVignetteObject on
   * every frame. A change therefore reaches the compiled shaders only the next time createShaders
   * runs.
   */
  private ColorMode colorMode = ColorMode.Normal;

  /**
   * When false, a decaying swipe impulse settles to zero and the scene stops rotating instead of
   * falling back to the slow automatic spin.
   */
  private boolean bAutoRotate = true;

  /**
   * Diffuse shader built without colour-mode post-processing, used to draw the already processed
   * blurred texture to the screen.
   */
  protected DiffuseShader shaderDiffuseNotProcessed;
  protected DiffuseShader shaderDiffuse;
  protected LightmapShader shaderLightmap;
  protected LightmapVertexAlphaShader shaderLightmapVertexAlpha;
  protected VertexLitShader shaderVertexLit;
  protected VertexLitLeavesShader shaderVertexLitLeaves;
  protected VertexLitShaderGlitter shaderVertexLitGlitter;
  protected VertexLitSnowShader shaderVertexLitSnow;
  protected LightmapSnowShader shaderLightmapSnow;
  protected PointSpriteScaledColoredShader shaderPointSpriteScaledColored;
  protected VertexVignetteShader shaderVertexVignette;
  protected LightShaftShader shaderShaft;
  protected PointSpriteScaledColoredOffsetShader shaderPointSpriteScaledColoredOffset;
  protected SolidColorShader shaderSolidColor;
  protected SolidColorAlphaShader shaderSolidColorAlpha;
  protected SolidColorDiscardShader shaderSolidColorDiscard;
  protected ScreenSpaceGradientShader shaderScreenSpaceGradient;

  /**
   * The base constructor must run first because getVersionName, called through fillBuildVariant,
   * reads the context through mWallpaper.
   */
  public BonsaiBaseRenderer(Context context, IWallpaper wallpaper)
  {
    super(context, wallpaper);

    bDebug = false;
    // Timers are created before any frame. The camera interval already includes cameraSpeed, which
    // is still 1.0 at this point.
    timerCamera = new RotatingTimer(CAMERA_TIMER_PERIOD * cameraSpeed);
    timerAdditionalCamera = new RotatingTimer(ADDITIONAL_CAMERA_SPEED);
    timerPetals = new RotatingTimer(PETALS_TIMER_PERIOD);
    timerPetalsRotation = new RotatingTimer(PETALS_ROTATION_PERIOD);

    // Dust particle tuning; these values are passed to the Dust instance, which uses them when
    // drawing.
    m_dust = new Dust(this, new DustConfig()
    {{
      dustSpeed = 350000;
      dustFlickerSpeed = 10000;
      particlesCount = 8;
      sceneSize = new Point3D(60, 60, 40);
      offsetZ = 20.0f;
      color = new GLColor(20, 18, 15);
      spriteSize = 0.044f;
      modelScale = 0.1f;
    }});

    // Snow particle tuning, used instead of dust for trees whose config has hasSnow set.
    m_snow = new Snow(this, new SnowConfig()
    {{

      particlesCount = 10;
      sceneSize = new Point3D(40, 40, 80);
      offsetZ = 35.0f;
      color = new GLColor(40, 40, 50);
      spriteSize = 0.09f;
      modelScale = 0.12f;

      snowFallSpeed = 26000;
      snowRotateSpeed = 130000;
      spritesCount = 8;
      spriteRotateSpeed = 8000;

    }});

    fillParticles();
    fillBuildVariant();
  }

  /**
   * Returns the versionName of this app's package, or an empty string when the package lookup
   * fails. An empty string matches no suffix, so the build variant becomes Generic.
   */
  protected String getVersionName()
  {
    String version;
    try
    {
      PackageInfo pinfo = mWallpaper.getContext().getPackageManager()
          .getPackageInfo(mWallpaper.getContext().getPackageName(), 0);
      version = pinfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      version = "";
    }

    return version;
  }

  /*
   *   the suffix of the version name (.5, .4, other) selects the build variant
   */
  private void fillBuildVariant()
  {
    String version = getVersionName();

    // Example: a version name ending in ".4" gives GLES30 and one ending in ".5" gives GLES32. Any
    // other suffix, including the ".1" accepted by loadGLData, gives Generic.
    if (version.endsWith(".5"))
      buildVariant = AppBuildVariant.GLES32;
    else if (version.endsWith(".4"))
      buildVariant = AppBuildVariant.GLES30;
    else
      buildVariant = AppBuildVariant.Generic;
  }

  /**
   * Half floats are used only on an ES3 context and an ES3-class build variant. Every draw helper
   * that calls this must agree with the packed layout of the model data, so the same answer is
   * used for all of them.
   */
  protected boolean canUseHalfFloats()
  {
    boolean canWe = isES3() && (
        buildVariant == AppBuildVariant.GLES30 ||
            buildVariant == AppBuildVariant.GLES31 ||
            buildVariant == AppBuildVariant.AEP ||
            buildVariant == AppBuildVariant.GLES32);

    return canWe;
  }

  @Override
  protected void createShaders()
  {
    // All scene shaders get the post-fragment snippet of the current colour mode; the particle,
    // vignette, shaft and solid-colour shaders are built without it.
    ShaderPreprocessing[] processings = getFragmentPreprocessing(colorMode);
    ShaderPreprocessing[] highContrast = getFragmentPreprocessing(ColorMode.HighContrast);

    shaderDiffuseNotProcessed = new DiffuseShader();
    shaderDiffuse = new DiffuseShader(null, processings);
    shaderLightmap = new LightmapShader(null, processings);
    shaderLightmapVertexAlpha = new LightmapVertexAlphaShader(null, processings);
    shaderVertexLit = new VertexLitShader(null, processings);
    // In IsolatedColor mode the rest of the scene is turned grey while leaves get only the
    // high-contrast pass, so the foliage keeps its colour.
    shaderVertexLitLeaves = colorMode == ColorMode.IsolatedColor ?
        new VertexLitLeavesShader(null, highContrast) :
        new VertexLitLeavesShader(null, processings);
    shaderVertexLitGlitter = new VertexLitShaderGlitter(null, processings);
    shaderVertexLitSnow = new VertexLitSnowShader(null, processings);
    shaderLightmapSnow = new LightmapSnowShader(null, processings);
    shaderPointSpriteScaledColored = new PointSpriteScaledColoredShader();
    shaderVertexVignette = new VertexVignetteShader();
    shaderShaft = new LightShaftShader();
    shaderPointSpriteScaledColoredOffset = new PointSpriteScaledColoredOffsetShader();
    // The blurred pass is built here because it needs a current GL context. Its offscreen size
    // comes from blurredWidth and blurredHeight, which must be set before this call to take
    // effect.
    blurredRenderPass = new BlurredRenderPass(this, blurredWidth, blurredHeight, getGLLoader());
    blurredRenderPass.createGLData();
    shaderSolidColor = new SolidColorShader();
    shaderSolidColorAlpha = new SolidColorAlphaShader();
    shaderSolidColorDiscard = new SolidColorDiscardShader();
    shaderScreenSpaceGradient = new ScreenSpaceGradientShader();
  }

  /**
   * GLSL helpers that are put at the uniforms marker. grayscale uses the weights
   * 0.299/0.587/0.114. brightnessContrast computes (rgb - 0.5) * contrast + 0.5 + brightness, so a
   * channel of 0.8 with contrast 1.3 and brightness 0 becomes 0.89.
   */
  protected static final String shaderGrayscaleUniforms =
      "vec4 grayscale(in vec4 color) {\n" +
          "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
          "  return vec4(y, y, y, color.a);\n" +
          "}\n" +
          "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
          "{\n" +
          "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
          "}\n";

  protected static final String shaderContrastUniforms =
      "float luminance(in vec4 color) {\n" +
          "  return 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
          "}\n" +
          "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
          "{\n" +
          "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
          "}\n";

  protected static final String shaderBrightnessContrastUniforms =
      "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
          "{\n" +
          "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
          "}\n";

  protected static final ShaderPreprocessing[] grayscalePostFragment = {
      new ShaderPreprocessing("/*UNIFORMS*/",
          shaderGrayscaleUniforms),
      new ShaderPreprocessing("/*POST_FRAGMENT*/",
          "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 0.0, 1.3));")
  };

  /**
   * Lifts dark pixels, then flattens contrast. A black pixel gets a = 0.25 * (1 - 0)^2.5 = 0.25;
   * with brightness -0.1 and contrast 0.85 it ends at (0.25 - 0.5) * 0.85 + 0.5 - 0.1 = 0.1875.
   */
  protected static final ShaderPreprocessing[] lowContrastPostFragment = {
      new ShaderPreprocessing("/*UNIFORMS*/",
          shaderContrastUniforms),
      new ShaderPreprocessing("/*POST_FRAGMENT*/",
          "float a = 0.25 * pow(1.0 - luminance(gl_FragColor), 2.5); gl_FragColor.rgb += a; gl_FragColor = brightnessContrast(gl_FragColor, -0.1, 0.85);")
  };

  protected static final ShaderPreprocessing[] highContrastPostFragment = {
      new ShaderPreprocessing("/*UNIFORMS*/",
          shaderBrightnessContrastUniforms),
      new ShaderPreprocessing("/*POST_FRAGMENT*/",
          "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.25);")
  };

  protected static final ShaderPreprocessing[] wetColorPostFragment = {
      new ShaderPreprocessing("/*UNIFORMS*/",
          shaderGrayscaleUniforms),
      new ShaderPreprocessing("/*POST_FRAGMENT*/",
          "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 0.0, 0.92));")
  };

  /**
   * Grey is computed after a +0.3 brightness and 0.9 contrast step, then multiplied by a warm
   * tint. Mid grey 0.5 becomes 0.8 before the tint is applied.
   */
  protected static final ShaderPreprocessing[] sepiaPostFragment = {
      new ShaderPreprocessing("/*UNIFORMS*/",
          shaderGrayscaleUniforms),
      new ShaderPreprocessing("/*POST_FRAGMENT*/",
          "gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));")
  };

  /**
   * An empty array stands for Normal mode, where shader sources are left without a post step.
   */
  protected static final ShaderPreprocessing[] noPostFragment = {};

  /**
   * Maps a colour mode to a shared static preset array; every shader gets the same array
   * instances. Unknown and Normal modes both give noPostFragment.
   */
  protected ShaderPreprocessing[] getFragmentPreprocessing(ColorMode colorMode)
  {
    ShaderPreprocessing[] preprocessing;

    switch (colorMode)
    {
      case Grayscale:
        preprocessing = grayscalePostFragment;
        break;
      case IsolatedColor:
        preprocessing = wetColorPostFragment;
        break;
      case LowContrast:
        preprocessing = lowContrastPostFragment;
        break;
      case HighContrast:
        preprocessing = highContrastPostFragment;
        break;
      case Sepia:
        preprocessing = sepiaPostFragment;
        break;
      case Normal:
      default:
        preprocessing = noPostFragment;
        break;
    }

    return preprocessing;
  }

  /**
   * Each petal gets a random angle and a radius between 30 and 55. Its height is drawn uniformly
   * from 0 to 90.
   */
  private void fillParticles()
  {
    petalCoordinates = new Point3D[PETALS_COUNT];
    for (int i = 0; i < PETALS_COUNT; i++)
    {
      double angle = Math.random() * 2 * Math.PI;
      double dist = PETALS_MIN_RADIUS + Math.random() * PETALS_RADIUS;
      petalCoordinates[i] = new Point3D(
          Math.cos(angle) * dist,
          Math.sin(angle) * dist,
          PETALS_FLOOR + Math.random() * PETALS_CEILING
      );
    }
  }

  /**
   * Empty in this class; all model and texture loading happens in loadGLData.
   */
  @Override
  protected void loadModels()
  {

  }

  @Override
  protected void loadTextures()
  {

  }

  @Override
  public void freeGLResources()
  {

  }

  /**
   * Requests a garbage collection after the base cache is cleared, so that model buffers freed by
   * a scene reload can be reclaimed.
   */
  @Override
  protected void clearCache()
  {
    super.clearCache();
    System.gc();
  }

  /**
   * Tree settings for the current index. Most load and draw branches depend on its flags: trunks,
   * ground, shafts, snow and flower.
   */
  protected TreeConfig getTree()
  {
    return Trees.configs[currentTreeIndex];
  }

  protected LandscapeConfig getLandscape()
  {
    return Landscapes.configs[currentLandscapeIndex];
  }

  /**
   * Loads every model and texture of the current tree, landscape and pot. Models must be loaded
   * before their texture IDs are assigned. The texture format set is chosen from the GL version
   * together with the version-name suffix: ASTC for ES 3.2 with ".5", ETC2 with PNG alpha for ES
   * 3.0 with ".4", and ETC1 for ".1". Any other combination ends the process.
   */
  @Override
  protected void loadGLData()
  {
    boolean bLogging = bDebug;
    long startTime = getSystemTime();

    String version;
    try
    {
      PackageInfo pinfo = mWallpaper.getContext().getPackageManager()
          .getPackageInfo(mWallpaper.getContext().getPackageName(), 0);
      version = pinfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      version = "";
    }

    // Cache clearing requested earlier (for example before the surface existed) is done here,
    // before new models are loaded.
    if (bCleanUpCache)
    {
      clearCache();
      bCleanUpCache = false;
      System.gc();
    }

    // A trunk model is loaded only when the tree has that part. Each remaining FullModel.loadModel
    // call receives the current field value, which refreshScene has set to null when a reload is
    // in progress.
    if (getTree().hasTrunk1())
    {
      fmTrunk1 = FullModel.loadModel(fmTrunk1, mWallpaper.getContext(), "models/plant" + getTree().name + "_trunk1_diffuse");
    }
    if (getTree().hasTrunk2())
    {
      fmTrunk2 = FullModel.loadModel(fmTrunk2, mWallpaper.getContext(), "models/plant" + getTree().name + "_trunk2_diffuse");
      fmTrunk2VertexLit = FullModel.loadModel(fmTrunk2VertexLit, mWallpaper.getContext(), "models/plant" + getTree().name + "_trunk2_vertexlit");
    }
    fmLeaves = FullModel.loadModel(fmLeaves, mWallpaper.getContext(), "models/plant" + getTree().name + "_leaves");
    fmSky = FullModel.loadModel(fmSky, mWallpaper.getContext(), "models/sky");
    fmGroundOpaque = FullModel.loadModel(fmGroundOpaque, mWallpaper.getContext(), "models/ground_flat_opaque_diffuse");
    if (getTree().hasGround)
    {
      fmPlantGround = FullModel.loadModel(fmPlantGround, mWallpaper.getContext(), "models/plant" + getTree().name + "_ground_diffuse");
    }
    fmPot = FullModel.loadModel(fmPot, mWallpaper.getContext(), "models/plant" + getTree().name + "_pot_diffuse");
    fmGroundTransparent = FullModel.loadModel(fmGroundTransparent, mWallpaper.getContext(), "models/ground_flat_transparent-vttr");

    if (getTree().hasShafts)
    {
      fmShafts = FullModel.loadModel(fmShafts, mWallpaper.getContext(), "models/shafts_plant" + getTree().name);
    }
    fmStones = FullModel.loadModel(fmStones, mWallpaper.getContext(), "models/stones1");

    // Leaves get their colour texture from ETC1 in every build. The normal-map slot holds the
    // texture from full-alpha.png, which drawSceneObjectsNormal binds as the alpha map in blurred
    // mode.
    fmLeaves.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/plant" + getTree().getLeafDiffuse()));
    fmLeaves.setNormalMapID(getGLLoader().loadTextureNonPremultiplied("textures/full-alpha.png", false, false, false));

    fmGrass = FullModel.loadModel(fmGrass, mWallpaper.getContext(), "models/grass1");
    fmGrass.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/grass.pkm"));

    fmDustPatch = FullModel.loadModel(fmDustPatch, mWallpaper.getContext(), "models/particles_20");
    // Snowy trees reuse the dust patch model with a snowflake texture instead of the dust texture.
    fmDustPatch.setDiffuseID(getGLLoader().loadETC1Texture(getTree().hasSnow ? "textures/snowflake.pkm" : "textures/dust.pkm"));

    fmPetal = FullModel.loadModel(fmPetal, mWallpaper.getContext(), "models/petal");
    if (getTree().hasSnow)
    {
      fmSnow = FullModel.loadModel(fmSnow, mWallpaper.getContext(), "models/plant" + getTree().name + "_snow");
    }
    // Flowering trees get their own flower model and diffuse texture, chosen by the tree's
    // flowerTexture value.
    if (getTree().hasFlower())
    {
      fmFlowers = FullModel.loadModel(fmFlowers, mWallpaper.getContext(), "models/plant" + getTree().name + "_flowers");
      fmFlowers.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/plant" + getTree().name + "_flower_diffuse_" + getTree().flowerTexture + ".pkm"));
    }
    fmVignette = FullModel.loadModel(fmVignette, mWallpaper.getContext(), "models/vignette-round-vntao");

    // preload textures
    if (isES32() && version.endsWith(".5"))
    {
      // ASTC textures for GLES 3.2 builds
      fmLeaves.setAlphaID(getGLLoader().loadAstcRgbaTexture("textures/astc/plant" + getTree().getLeafAlpha() + ".astc"));
      // The ground's normal-map slot holds a second ground texture with suffix "_7";
      // getGroundTexture returns it in blurred mode instead of the diffuse one.
      fmGroundOpaque.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/" + getLandscape().groundTexture + ".astc", 9));
      fmGroundOpaque.setNormalMapID(getGLLoader().loadAstcRgbaTexture("textures/astc/" + getLandscape().groundTexture + "_7.astc"));
      fmStones.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/rocks_atlas.astc"));
      fmGroundOpaque.setLightMapID(getGLLoader().loadAstcRgbaTexture("textures/astc/lm_ground_flat_plant" + getTree().name + ".astc"));

      // The shared lightmap goes on trunk1 when it exists and otherwise on trunk2;
      // drawSceneObjectsNormal reads it back with the same fallback.
      if (getTree().hasTrunk1())
      {
        fmTrunk1.setLightMapID(getGLLoader().loadAstcRgbaTexture("textures/astc/plant" + getTree().name + "_lm.astc"));
      }
      else
      {
        fmTrunk2.setLightMapID(getGLLoader().loadAstcRgbaTexture("textures/astc/plant" + getTree().name + "_lm.astc"));
      }
      if (getTree().hasGround)
      {
        fmPlantGround.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/plant" + getTree().name + "_ground.astc"));
      }
      fmSky.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/" + getLandscape().backgroundTexture + ".astc"));
      fmPot.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/pot_diffuse_" + currentPot + getLandscape().potTextureSuffix + ".astc"));
      if (getTree().hasTrunk1())
      {
        fmTrunk1.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/plant" + getTree().name + "_1.astc"));
      }
      if (getTree().hasTrunk2())
      {
        fmTrunk2.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/plant" + getTree().name + "_2.astc"));
      }
      if (getTree().hasShafts)
      {
        fmShafts.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/shafts.astc"));
      }
      // Trees without flowers load the petal textures of plant 3 instead of a flower alpha map.
      if (getTree().hasFlower())
      {
        fmFlowers.setAlphaID(getGLLoader().loadAstcRgbaTexture("textures/astc/plant" + getTree().name + "_flower_alpha.astc"));
      }
      else
      {
        fmPetal.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/plant3_flower_diffuse_1.pkm"));
        fmPetal.setAlphaID(getGLLoader().loadAstcRgbaTexture("textures/astc/plant3_flower_alpha.astc"));
      }
    }
    else if (isES30() && version.endsWith(".4"))
    {
      // ETC2 textures for GLES 3.0 builds
      fmLeaves.setAlphaID(getGLLoader().loadTextureNonPremultiplied("textures/plant" + getTree().getLeafAlpha() + ".png", false, false, false));
      // ES 3.0 build: ETC2 for most colour textures, with the format code passed explicitly, and
      // PNG for alpha maps and shafts. The branch requires both an ES 3.0 context and a ".4"
      // version suffix.
      fmGroundOpaque.setDiffuseID(getGLLoader().loadETC1TextureWithMipmaps("textures/etc1/" + getLandscape().groundTexture + ".pkm", 9));
      fmGroundOpaque.setNormalMapID(getGLLoader().loadETC1Texture("textures/etc1/" + getLandscape().groundTexture + "_7.pkm"));
      fmStones.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/rocks_atlas.pkm", 37492));
      fmGroundOpaque.setLightMapID(getGLLoader().loadETC2Texture("textures/etc2/lm_ground_flat_plant" + getTree().name + ".pkm", 37488));
      if (getTree().hasTrunk1())
      {
        fmTrunk1.setLightMapID(getGLLoader().loadETC2Texture("textures/etc2/plant" + getTree().name + "_lm.pkm", 37488));
      }
      else
      {
        fmTrunk2.setLightMapID(getGLLoader().loadETC2Texture("textures/etc2/plant" + getTree().name + "_lm.pkm", 37488));
      }
      if (getTree().hasGround)
      {
        fmPlantGround.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/plant" + getTree().name + "_ground.pkm", 37492));
      }
      fmSky.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/" + getLandscape().backgroundTexture + ".pkm", 37492));
      fmPot.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/pot_diffuse_" + currentPot + getLandscape().potTextureSuffix + ".pkm", 37492));
      if (getTree().hasTrunk1())
      {
        fmTrunk1.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/plant" + getTree().name + "_1.pkm", 37492));
      }
      if (getTree().hasTrunk2())
      {
        fmTrunk2.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/plant" + getTree().name + "_2.pkm", 37492));
      }
      if (getTree().hasShafts)
      {
        fmShafts.setDiffuseID(getGLLoader().loadTextureNonPremultiplied("textures/shafts.png", false, false, false));
      }
      if (getTree().hasFlower())
      {
        fmFlowers.setAlphaID(getGLLoader().loadTextureNonPremultiplied("textures/plant" + getTree().name + "_flower_alpha.png", false, false, false));
      }
      else
      {
        fmPetal.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/plant3_flower_diffuse_1.pkm"));
        fmPetal.setAlphaID(getGLLoader().loadTextureNonPremultiplied("textures/plant3_flower_alpha.png", false, false, false));
      }
    }
    else if (version.endsWith(".1"))
    {
      // ETC1 textures for generic builds
      fmLeaves.setAlphaID(getGLLoader().loadTextureNonPremultiplied("textures/plant" + getTree().getLeafAlpha() + ".png", false, false, false));
      // Generic ES 2.0 path: every colour texture is ETC1 and alpha maps are PNG.
      fmGroundOpaque.setDiffuseID(getGLLoader().loadETC1TextureWithMipmaps("textures/etc1/" + getLandscape().groundTexture + ".pkm", 9));
      fmGroundOpaque.setNormalMapID(getGLLoader().loadETC1Texture("textures/etc1/" + getLandscape().groundTexture + "_7.pkm"));
      fmStones.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/rocks_atlas.pkm"));
      fmGroundOpaque.setLightMapID(getGLLoader().loadETC1Texture("textures/etc1/lm_ground_flat_plant" + getTree().name + ".pkm"));
      if (getTree().hasTrunk1())
      {
        fmTrunk1.setLightMapID(getGLLoader().loadETC1Texture("textures/etc1/plant" + getTree().name + "_lm.pkm"));
      }
      else
      {
        fmTrunk2.setLightMapID(getGLLoader().loadETC1Texture("textures/etc1/plant" + getTree().name + "_lm.pkm"));
      }
      if (getTree().hasGround)
      {
        fmPlantGround.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/plant" + getTree().name + "_ground.pkm"));
      }
      fmSky.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/" + getLandscape().backgroundTexture + ".pkm"));
      fmPot.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/pot_diffuse_" + currentPot + getLandscape().potTextureSuffix + ".pkm"));
      if (getTree().hasTrunk1())
      {
        fmTrunk1.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/plant" + getTree().name + "_1.pkm"));
      }
      if (getTree().hasTrunk2())
      {
        fmTrunk2.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/plant" + getTree().name + "_2.pkm"));
      }
      if (getTree().hasShafts)
      {
        fmShafts.setDiffuseID(getGLLoader().loadTextureNonPremultiplied("textures/shafts.png", false, false, false));
      }
      if (getTree().hasFlower())
      {
        fmFlowers.setAlphaID(getGLLoader().loadTextureNonPremultiplied("textures/plant" + getTree().name + "_flower_alpha.png", false, false, false));
      }
      else
      {
        fmPetal.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/plant3_flower_diffuse_1.pkm"));
        fmPetal.setAlphaID(getGLLoader().loadTextureNonPremultiplied("textures/plant3_flower_alpha.png", false, false, false));
      }
    }
    else
    {
      // Reached when the GL version and version-name suffix match none of the branches above, for
      // example a ".5" build on an ES 3.0 device. The process exits rather than drawing with
      // textures that were never assigned.
      System.exit(0);
    }

    // Load timing is logged only in debug mode.
    if (bLogging)
    {
      long endTime = getSystemTime();
      Log.d(TAG, ":" + (endTime - startTime) + " ms.");
    }

    checkGlError("loadGLData");
  }

  /**
   * Launcher page offsets are ignored; the scene turns only through rotationImpulse.
   */
  @Override
  public void setXOffset(float xOffset)
  {
  }

  /**
   * Per-frame driver. It runs the daily randomize check, updates yaw from the rotation impulse and
   * elapsed time, advances the timers, draws, updates the fps counters and finally stores this
   * frame's time for the next delta.
   */
  @Override
  public void onDrawFrame(GL10 gl)
  {
    // The day of month is compared with the previous frame's calendar, so a reshuffle happens on
    // the first frame after a date change. Only a flag is set here; drawObjects does the reload
    // later in the same frame.
    if (bRandomize)
    {
      Calendar cl = Calendar.getInstance();
      if (prevCalendar == null)
      {
        prevCalendar = cl;
      }
      int day_next = cl.get(Calendar.DAY_OF_MONTH);
      int day_prev = prevCalendar.get(Calendar.DAY_OF_MONTH);
      if (day_next != day_prev)
      {
        randomizeScene();
        bReloadScene = true;
      }
      prevCalendar = cl;
    }

    long elapsedMillis = getSystemTime();

    // Decay is skipped only when auto-rotation is on and the impulse is exactly ±1. Example: with
    // a 16 ms frame, an impulse of 10 becomes 10 * (1 - 16/600) ≈ 9.73. A gap of 600 ms or more
    // keeps the factor just above zero, so the impulse keeps its sign.
    if (!bAutoRotate || (rotationImpulse != 1.0f && rotationImpulse != -1.0f))
    {
      rotationImpulse = rotationImpulse * Math.max(Float.MIN_NORMAL, 1 - ((System.currentTimeMillis() - lastFrameTime) / 600.0f));
      // Once the impulse falls below 1/cameraSpeed, it snaps to ±1/cameraSpeed with its sign kept
      // when auto-rotation is on, and to 0 otherwise. The field starts at 0, so on the first frame
      // it decays to 0 and becomes +1/cameraSpeed. With cameraSpeed 2 the floor is 0.5.
      if (Math.abs(rotationImpulse) < 1.0f * (1 / cameraSpeed))
      {
        if (bAutoRotate)
        {
          if (rotationImpulse < 0.0f)
          {
            rotationImpulse = -1.0f * (1 / cameraSpeed);
          }
          else
          {
            rotationImpulse = +1.0f * (1 / cameraSpeed);
          }
        }
        else
        {
          rotationImpulse = 0;
        }
      }
    }
    // Caps the spin rate in both directions at 30.
    if (Math.abs(rotationImpulse) > 30.0f)
    {
      if (rotationImpulse < 0.0f)
      {
        rotationImpulse = -30.0f;
      }
      else
      {
        rotationImpulse = +30.0f;
      }
    }

    // Yaw advances by impulse degrees per 350 ms. At impulse 1 and 16 ms frames that is about
    // 0.046° per frame, or a full turn in roughly 126 s. The % keeps the angle inside (-360, 360).
    angleYaw += (float) ((System.currentTimeMillis() - lastFrameTime) / 350.0f * rotationImpulse);
    angleYaw = angleYaw % 360.0f;

    // Timers and particles advance before drawing so that this frame's camera and petal positions
    // use the new time.
    updateTimers(elapsedMillis, lastFrameTime);
    drawObjects();
    framesCount++;
    if (bDebug && (framesCount % 100) == 0)
    {
      fps = framesCount * 1000 / (getSystemTime() - startTimeMillis);
      Log.d(TAG, "fps: " + fps);
    }

    lastFrameTime = elapsedMillis;
    syncFPS();
  }

  /**
   * Advances every time source with the same current and previous timestamps so that camera,
   * petals, dust and snow stay in step.
   */
  protected void updateTimers(long elapsedMillis, long lastFrameTime)
  {
    // timers
    timerCamera.iterate(elapsedMillis, lastFrameTime);
    timerAdditionalCamera.iterate(elapsedMillis, lastFrameTime);

    // timersParticles
    timerPetals.iterate(elapsedMillis, lastFrameTime);

    // timers rotation
    timerPetalsRotation.iterate(elapsedMillis, lastFrameTime);

    m_dust.updateTimers(elapsedMillis, lastFrameTime);
    m_snow.updateTimers(elapsedMillis, lastFrameTime);
  }

  /**
   * Silhouette mode always uses the fixed BW camera and ignores cameraMode. The normal matrix is
   * then rebuilt from the final view matrix whichever mode was used.
   */
  @Override
  protected void positionCamera()
  {
    if (isBW)
    {
      positionCameraBW();
    }
    else
    {
      if (cameraMode == CameraMode.Rotating)
      {
        positionRotatingCamera();
      }
      else
      if (cameraMode == CameraMode.RandomPositions)
      {
        positionRandomCamera();
      }
    }
    MatrixUtils.mat3normalFromMat4(mNormalMatrix, mVMatrix);
  }

  /**
   * Orbits at radius 80 around the Z axis using angleYaw. The additional timer moves the eye
   * height between 20 and 30 and the look-at height between 15 and 25, out of phase with each
   * other.
   */
  protected void positionRotatingCamera()
  {
    double camera_speed_compensation = 1.0f;

    // A timer value of 0.25 gives additional_x = sin(π/2) = 1, so the eye is at z = 30 and the
    // target at z = 25 - 5 * 2 = 15.
    float angle = (float) timerAdditionalCamera.getTimer();
    double additional_x = Math.sin(angle * 2 * Math.PI);
    double x = Math.sin(angleYaw / 360.0 * 2 * Math.PI) * 80 * camera_speed_compensation;
    double y = Math.cos(angleYaw / 360.0 * 2 * Math.PI) * 80 * camera_speed_compensation;
    Matrix.setLookAtM(mVMatrix, 0, (float) x, (float) y, (float) (25 + 5 * additional_x), 0f, 0f, 25 + (float) (-5 * (additional_x + 1) * camera_speed_compensation), 0.0f, 0.0f, 1.0f);
    // The view matrix is also rotated about Z by angleYaw, on top of the eye position that was
    // already placed on the orbit.
    rotateMatrix(mVMatrix, 0, angleYaw, 0.0f, 0.0f, 1.0f);
  }

  /**
   * Fixed low viewpoint at distance 80 looking slightly upward (eye z 7.5, target z 18). Only the
   * yaw rotation moves it, which keeps the silhouette's horizon steady.
   */
  protected void positionCameraBW()
  {
    float delta = 80f;
    Matrix.setLookAtM(mVMatrix, 0, delta, 0f, 7.5f, 0f, 0f, 18.0f, 0.0f, 0.0f, 1.0f);
    rotateMatrix(mVMatrix, 0, angleYaw, 0.0f, 0.0f, 1.0f);
  }

  /**
   * Blurred rendering happens only when the option is enabled and the base class reports the lock
   * screen as visible.
   */
  protected boolean isBlurredMode()
  {
    return bBlurredLock && isLockScreenVisible();
  }

  /**
   * Moves the camera along a straight line between two random points on a radius-130 circle, both
   * aimed at (0, 0, 25). A new line is chosen each time the camera timer drops below its previous
   * value, that is, when it wraps.
   */
  protected void positionRandomCamera()
  {
    double x, y, z;
    float timer = (float) timerCamera.getTimer();

    // timer wrapped around: pick a new camera path
    if (timer < previousCameraCoeff)
    {
      double angle = Math.random() * 2 * Math.PI;
      // The end point lies 2π/(4..7) radians from the start, about 51° to 90°, clockwise or
      // counter-clockwise at random.
      double delta_angle = 2 * Math.PI / (4 + Math.random() * 3);
      if (Math.random() > 0.5)
      {
        delta_angle += angle;
      }
      else
      {
        delta_angle = angle - delta_angle;
      }
      randomCameraStart.x = (float) Math.sin(angle) * RANDOM_CAMERA_RADIUS;
      randomCameraStart.y = (float) Math.cos(angle) * RANDOM_CAMERA_RADIUS;
      // Heights are 30 + (r - 0.6) * 40 for r in [0, 1), which places them between 6 and 46.
      randomCameraStart.z = 30 + (float) (Math.random() - 0.6) * 40;
      randomCameraEnd.x = (float) Math.sin(delta_angle) * RANDOM_CAMERA_RADIUS;
      randomCameraEnd.y = (float) Math.cos(delta_angle) * RANDOM_CAMERA_RADIUS;
      randomCameraEnd.z = 30 + (float) (Math.random() - 0.6) * 40;
    }

    // Linear interpolation using the timer as the fraction. Example: start x = 0, end x = 130 and
    // timer 0.25 give x = 32.5.
    x = randomCameraStart.x + (randomCameraEnd.x - randomCameraStart.x) * timer;
    y = randomCameraStart.y + (randomCameraEnd.y - randomCameraStart.y) * timer;
    z = randomCameraStart.z + (randomCameraEnd.z - randomCameraStart.z) * timer;

    Matrix.setLookAtM(mVMatrix, 0, (float) x, (float) y, (float) z, 0.0f, 0.0f, 25, 0.0f, 0.0f, 1.0f);

    // Stored after drawing so that the next call can detect a wrap.
    previousCameraCoeff = timerCamera.getTimer();
  }

  /**
   * A pending reload runs before anything is drawn, so a frame never mixes freed models with
   * drawing.
   */
  @Override
  protected void drawObjects()
  {
    long elapsedMillis = getSystemTime();

    if (bReloadScene)
    {
      bReloadScene = false;
      refreshScene();
    }

    prepareDrawObjects(elapsedMillis);
    performDrawObjects(elapsedMillis);
  }

  /**
   * Frees the GL resources of the current scene and loads the scene again from the current
   * indices. The guard on fmGroundOpaque skips freeing when no scene has been loaded yet.
   */
  protected void refreshScene()
  {
    bReloadScene = false;
    if (fmGroundOpaque != null)
    {
      if (fmTrunk1 != null)
        fmTrunk1.freeGLResources();
      if (fmTrunk2 != null)
        fmTrunk2.freeGLResources();
      if (fmTrunk2VertexLit != null)
        fmTrunk2VertexLit.freeGLResources();
      fmLeaves.freeGLResources();
      if (fmPlantGround != null)
      {
        fmPlantGround.freeGLResources();
      }
      fmPot.freeGLResources();
      fmStones.freeGLResources();

      fmGrass.freeGLResources();

      fmGroundOpaque.freeGLResources();
      fmGroundTransparent.freeGLResources();

      fmPetal.freeGLResources();
      if (fmShafts != null)
      {
        fmShafts.freeGLResources();
      }
      if (fmSnow != null)
      {
        fmSnow.freeGLResources();
      }
      fmVignette.freeGLResources();
      if (fmFlowers != null)
      {
        fmFlowers.freeGLResources();
      }

      // fmSky is freed but its reference is not cleared below. The fmSky check further down
      // therefore still sees that a scene existed and reloads it.
      fmSky.freeGLResources();

      // Optional models are set to null so that loadGLData reloads them from scratch, and so that
      // draw code that checks for null skips parts the next tree lacks.
      fmTrunk1 = null;
      fmTrunk2 = null;
      fmTrunk2VertexLit = null;

      fmLeaves = null;
      fmPlantGround = null;
      fmPot = null;
      fmStones = null;
      fmGrass = null;
      fmGroundOpaque = null;
      fmGroundTransparent = null;
      fmShafts = null;
      fmSnow = null;
      fmVignette = null;
      fmFlowers = null;
    }

    // The reload runs only after a scene has been loaded once; before that, the normal surface
    // startup is relied upon to call loadGLData.
    if (fmSky != null)
    {
      clearCache();

      loadGLData();
    }
  }

  /**
   * Chooses between drawing straight to the default framebuffer and the blurred path. The blurred
   * path draws the scene into the smaller offscreen FBO, blurs it, then draws the result as a
   * textured full-screen quad. Camera and FOV are set inside each branch because both depend on
   * the viewport in use.
   */
  protected void performDrawObjects(long elapsedMillis)
  {
    GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
    if (!isBlurredMode())
    {
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      GLES20.glViewport(0, 0, screenWidth, screenHeight);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glCullFace(GLES20.GL_BACK);

      positionCamera();
      setFOV();
      drawSceneObjects(elapsedMillis);
    }
    else
    {
      // The offscreen FBO is activated before clearing, so the clear and all following scene draws
      // go to the blur target.
      blurredRenderPass.activateOffscreenFBO();
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glCullFace(GLES20.GL_BACK);

      positionCamera();
      setFOV();

      drawSceneObjects(elapsedMillis);
      // After the blur, the default framebuffer is bound again with the full screen viewport, and
      // the screen is cleared before the quad is drawn.
      blurredRenderPass.blur(0.92f, 2, 3.2f);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      GLES20.glViewport(0, 0, screenWidth, screenHeight);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glCullFace(GLES20.GL_BACK);

      // The unprocessed diffuse shader is used because the blurred texture already holds the
      // colour-mode result.
      shaderDiffuseNotProcessed.use();
      setTexture2D(0, blurredRenderPass.getTextureID(), shaderDiffuseNotProcessed.getSTexture());

      // move us to vertex array
      unbindBuffers();
      // The blurred texture is drawn as a screen quad built from client-side vertex data, so any
      // VBO must be unbound first.
      drawVignette(shaderDiffuseNotProcessed);
    }
  }

  /**
   * Silhouette mode replaces the whole lit scene with flat black shapes over a gradient.
   */
  protected void drawSceneObjects(long elapsedMillis)
  {
    if (isBW)
      drawSceneObjectsBW(elapsedMillis);
    else
      drawSceneObjectsNormal(elapsedMillis);
  }

  /**
   * Draw order: two-sided alpha-tested foliage and petals first, then opaque vertex-lit and
   * lightmapped geometry, then the sky, then blended layers with depth writes off. Every lit
   * shader gets the same ambient, diffuse and light-direction values, which must be set again
   * after each shader switch.
   */
  protected void drawSceneObjectsNormal(long elapsedMillis)
  {
    // Culling is off for leaves, flowers and petals because they are single-sided cards seen from
    // both sides.
    GLES20.glDisable(GLES20.GL_CULL_FACE);

    shaderVertexLitLeaves.use();
    setTexture2D(0, fmLeaves.getDiffuseID(), shaderVertexLitLeaves.getBaseMap());
    // In blurred mode the leaves use the texture from full-alpha.png instead of their alpha map.
    if (isBlurredMode())
    {
      setTexture2D(1, fmLeaves.getNormalMapID(), shaderVertexLitLeaves.getAlphaMap());
    }
    else
    {
      setTexture2D(1, fmLeaves.getAlphaID(), shaderVertexLitLeaves.getAlphaMap());
    }
    GLES20.glUniform4f(shaderVertexLitLeaves.getAmbient(), 0.80784314f, 0.80784314f, 0.8039216f, 1.0f);
    GLES20.glUniform4f(shaderVertexLitLeaves.getDiffuse(), 0.41176470f, 0.49019607f, 0.59607843f, 1.0f);
    GLES20.glUniform4f(shaderVertexLitLeaves.getLightDir(), 0.57735f, -0.57735f, -0.57735f, 0.0f);
    GLES20.glUniform1f(shaderVertexLitLeaves.getDiffuseCoef(), 1.5f);
    GLES20.glUniform1f(shaderVertexLitLeaves.getDiffuseExponent(), 1.0f);

    drawVertexLitVBOTranslatedRotatedScaled(shaderVertexLitLeaves, fmLeaves, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);

    // Flowers reuse the leaves shader with softer lighting coefficients; the coefficients are not
    // restored before the petals are drawn.
    if (getTree().hasFlower())
    {
      setTexture2D(0, fmFlowers.getDiffuseID(), shaderVertexLitLeaves.getBaseMap());
      setTexture2D(1, fmFlowers.getAlphaID(), shaderVertexLitLeaves.getAlphaMap());
      GLES20.glUniform1f(shaderVertexLitLeaves.getDiffuseCoef(), 0.5f);
      GLES20.glUniform1f(shaderVertexLitLeaves.getDiffuseExponent(), 1.5f);
      drawVertexLitVBOTranslatedRotatedScaled(shaderVertexLitLeaves, fmFlowers, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
    }
    else
    {
      setTexture2D(0, fmPetal.getDiffuseID(), shaderVertexLitLeaves.getBaseMap());
      setTexture2D(1, fmPetal.getAlphaID(), shaderVertexLitLeaves.getAlphaMap());
    }

    drawPetals();

    // Back-face culling is turned on again for the solid geometry.
    GLES20.glEnable(GLES20.GL_CULL_FACE);
    GLES20.glCullFace(GLES20.GL_BACK);

    shaderVertexLit.use();
    GLES20.glUniform4f(shaderVertexLit.getAmbient(), 0.80784314f, 0.80784314f, 0.8039216f, 1.0f);
    GLES20.glUniform4f(shaderVertexLit.getDiffuse(), 0.41176470f, 0.49019607f, 0.59607843f, 1.0f);
    GLES20.glUniform4f(shaderVertexLit.getLightDir(), 0.57735f, -0.57735f, -0.57735f, 0.0f);

    // The vertex-lit trunk mesh is drawn with the diffuse texture of fmTrunk2.
    if (fmTrunk2 != null)
    {
      GLES20.glUniform1f(shaderVertexLit.getDiffuseCoef(), 1.8f);
      GLES20.glUniform1f(shaderVertexLit.getDiffuseExponent(), 0.2f);
      setTexture2D(0, fmTrunk2.getDiffuseID(), shaderVertexLit.getBaseMap());
      drawVertexLitVBOTranslatedRotatedScaled(shaderVertexLit, fmTrunk2VertexLit, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
    }

    // Grass cards are drawn with culling off, and culling is restored right after so that later
    // solid meshes are culled.
    if (getLandscape().hasGrass)
    {
      GLES20.glDisable(GLES20.GL_CULL_FACE);
      setTexture2D(0, fmGrass.getDiffuseID(), shaderVertexLit.getBaseMap());
      GLES20.glUniform1f(shaderVertexLit.getDiffuseCoef(), 1.0f);
      GLES20.glUniform1f(shaderVertexLit.getDiffuseExponent(), 1.0f);
      drawVertexLitVBOTranslatedRotatedScaled(shaderVertexLit, fmGrass, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
    }

    // Snowy trees draw the stones with a shader that blends the ground texture in as a snow layer,
    // scaled by (1.4, 0.35).
    if (getTree().hasSnow)
    {
      shaderVertexLitSnow.use();
      setTexture2D(0, fmStones.getDiffuseID(), shaderVertexLitSnow.getBaseMap());
      setTexture2D(1, getGroundTexture(), shaderVertexLitSnow.getSnowMap());
      GLES20.glUniform4f(shaderVertexLitSnow.getAmbient(), 0.80784314f, 0.80784314f, 0.8039216f, 1.0f);
      GLES20.glUniform4f(shaderVertexLitSnow.getDiffuse(), 0.41176470f, 0.49019607f, 0.59607843f, 1.0f);
      GLES20.glUniform4f(shaderVertexLitSnow.getLightDir(), 0.57735f, -0.57735f, -0.57735f, 0.0f);
      GLES20.glUniform1f(shaderVertexLitSnow.getDiffuseCoef(), 1.8f);
      GLES20.glUniform1f(shaderVertexLitSnow.getDiffuseExponent(), 0.5f);
      GLES20.glUniform2f(shaderVertexLitSnow.getSnowScale(), 1.4f, 0.35f);
      drawVertexLitVBOTranslatedRotatedScaled(shaderVertexLitSnow, fmStones, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
    }
    else
    {
      GLES20.glUniform1f(shaderVertexLit.getDiffuseCoef(), 1.8f);
      GLES20.glUniform1f(shaderVertexLit.getDiffuseExponent(), 0.5f);
      setTexture2D(0, fmStones.getDiffuseID(), shaderVertexLit.getBaseMap());
      drawVertexLitVBOTranslatedRotatedScaled(shaderVertexLit, fmStones, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);

    }

    // The snow mesh uses the glitter shader with the ground texture as its base map.
    if (getTree().hasSnow)
    {
      shaderVertexLitGlitter.use();
      GLES20.glUniform4f(shaderVertexLitGlitter.getAmbient(), 0.80784314f, 0.80784314f, 0.8039216f, 1.0f);
      GLES20.glUniform4f(shaderVertexLitGlitter.getDiffuse(), 0.41176470f, 0.49019607f, 0.59607843f, 1.0f);
      GLES20.glUniform4f(shaderVertexLitGlitter.getLightDir(), 0.57735f, -0.57735f, -0.57735f, 0.0f);
      GLES20.glUniform1f(shaderVertexLitGlitter.getDiffuseCoef(), 1.8f);
      GLES20.glUniform1f(shaderVertexLitGlitter.getDiffuseExponent(), 0.2f);
      setTexture2D(0, getGroundTexture(), shaderVertexLitGlitter.getBaseMap());
      drawVertexLitVBOTranslatedRotatedScaled(shaderVertexLitGlitter, fmSnow, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
    }

    // The lightmap shader is chosen before the shared lightmap texture is bound, because the
    // uniform handle passed to setTexture2D belongs to the shader in use.
    if (getTree().hasSnow)
    {
      shaderLightmapSnow.use();
      GLES20.glUniform4f(shaderLightmapSnow.getAmbient(), 0.80784314f, 0.80784314f, 0.8039216f, 1.0f);
      GLES20.glUniform4f(shaderLightmapSnow.getDiffuse(), 0.41176470f, 0.49019607f, 0.59607843f, 1.0f);
    }
    else
    {
      shaderLightmap.use();
      GLES20.glUniform4f(shaderLightmap.getAmbient(), 0.80784314f, 0.80784314f, 0.8039216f, 1.0f);
      GLES20.glUniform4f(shaderLightmap.getDiffuse(), 0.41176470f, 0.49019607f, 0.59607843f, 1.0f);
    }

    // Trunks, pot and plant ground all share the single lightmap that loadGLData put on trunk1, or
    // on trunk2 when trunk1 is absent.
    setTexture2D(1, (fmTrunk1 != null ? fmTrunk1 : fmTrunk2).getLightMapID(), getTree().hasSnow ? shaderLightmapSnow.getLightMap() : shaderLightmap.getLightMap());

    if (getTree().hasGround)
    {
      if (getTree().hasSnow)
      {
        GLES20.glUniform1f(shaderLightmapSnow.getDiffuseScale(), 1.0f);
        GLES20.glUniformMatrix3fv(shaderLightmapSnow.getView_matrix(), 1, false, mNormalMatrix, 0);
        setTexture2D(0, fmPlantGround.getDiffuseID(), shaderLightmapSnow.getBaseMap());
        drawLMVBOTranslatedRotatedScaled(shaderLightmapSnow, fmPlantGround, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
        // After the snowy plant ground, the plain lightmap shader is made active and its lightmap
        // is bound again, since the trunk and pot draws below use shaderLightmap handles.
        shaderLightmap.use();
        GLES20.glUniform4f(shaderLightmap.getAmbient(), 0.80784314f, 0.80784314f, 0.8039216f, 1.0f);
        GLES20.glUniform4f(shaderLightmap.getDiffuse(), 0.41176470f, 0.49019607f, 0.59607843f, 1.0f);
        setTexture2D(1, (fmTrunk1 != null ? fmTrunk1 : fmTrunk2).getLightMapID(), shaderLightmap.getLightMap());
      }
      else
      {
        setTexture2D(0, fmPlantGround.getDiffuseID(), shaderLightmap.getBaseMap());
        drawLMVBOTranslatedRotatedScaled(shaderLightmap, fmPlantGround, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
      }
    }

    if (fmTrunk1 != null)
    {
      setTexture2D(0, fmTrunk1.getDiffuseID(), shaderLightmap.getBaseMap());
      drawLMVBOTranslatedRotatedScaled(shaderLightmap, fmTrunk1, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
    }

    if (fmTrunk2 != null)
    {
      setTexture2D(0, fmTrunk2.getDiffuseID(), shaderLightmap.getBaseMap());
      drawLMVBOTranslatedRotatedScaled(shaderLightmap, fmTrunk2, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
    }

    // The pot is always drawn and always lightmapped.
    setTexture2D(0, fmPot.getDiffuseID(), shaderLightmap.getBaseMap());
    drawLMVBOTranslatedRotatedScaled(shaderLightmap, fmPot, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);

    // The opaque ground uses its own lightmap and, in snowy scenes, the snow shader with
    // diffuseScale 0.5.
    if (getTree().hasSnow)
    {
      shaderLightmapSnow.use();
      GLES20.glUniform4f(shaderLightmapSnow.getAmbient(), 0.80784314f, 0.80784314f, 0.8039216f, 1.0f);
      GLES20.glUniform4f(shaderLightmapSnow.getDiffuse(), 0.41176470f, 0.49019607f, 0.59607843f, 1.0f);
      GLES20.glUniform1f(shaderLightmapSnow.getDiffuseScale(), 0.5f);
      GLES20.glUniformMatrix3fv(shaderLightmapSnow.getView_matrix(), 1, false, mNormalMatrix, 0);
      setTexture2D(0, getGroundTexture(), shaderLightmapSnow.getBaseMap());
      setTexture2D(1, fmGroundOpaque.getLightMapID(), shaderLightmapSnow.getLightMap());
      drawLMVBOTranslatedRotatedScaled(shaderLightmapSnow, fmGroundOpaque, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
    }
    else
    {
      setTexture2D(0, getGroundTexture(), shaderLightmap.getBaseMap());
      setTexture2D(1, fmGroundOpaque.getLightMapID(), shaderLightmap.getLightMap());
      drawLMVBOTranslatedRotatedScaled(shaderLightmap, fmGroundOpaque, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
    }


    // The sky is pushed down by 35 units and scaled by 1.25 so that it surrounds the scene.
    shaderDiffuse.use();
    setTexture2D(0, fmSky.getDiffuseID(), shaderDiffuse.getSTexture());
    shaderDiffuse.drawModel(this, fmSky, 0.0f, 0.0f, -35.0f, 0.0f, 0.0f, 0.0f, 1.25f, 1.25f, 1.25f);


    // Blended layers do not write depth, so they cannot hide each other or later translucent
    // draws; depth writes are turned back on at the end of the method.
    GLES20.glDepthMask(false);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    {
      shaderLightmapVertexAlpha.use();
      GLES20.glUniform4f(shaderLightmapVertexAlpha.getAmbient(), 0.80784314f, 0.80784314f, 0.8039216f, 1.0f);
      GLES20.glUniform4f(shaderLightmapVertexAlpha.getDiffuse(), 0.41176470f, 0.49019607f, 0.59607843f, 1.0f);
      setTexture2D(0, getGroundTexture(), shaderLightmapVertexAlpha.getBaseMap());
      setTexture2D(1, fmGroundOpaque.getLightMapID(), shaderLightmapVertexAlpha.getLightMap());
      // The transparent ground fringe samples the same ground texture and lightmap as the opaque
      // ground; per-vertex AO data comes from drawLMAlphaVBOTranslatedRotatedScaled.
      drawLMAlphaVBOTranslatedRotatedScaled(shaderLightmapVertexAlpha, fmGroundTransparent, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
    }

    // Particles and light shafts are drawn only when not in blurred mode.
    if (!isBlurredMode())
    {
      drawDust();
      drawShafts();
    }
    // The vignette is drawn last so that its multiplicative blend darkens everything drawn before
    // it.
    drawVignetteObject();

    GLES20.glDepthMask(true);
    GLES20.glDisable(GLES20.GL_BLEND);
  }

  /**
   * Silhouette pass: foliage and flowers are drawn in black through their alpha maps, solid parts
   * in black, and the sky dome last with a screen-space gradient from the background colour to
   * white.
   */
  protected void drawSceneObjectsBW(long elapsedMillis)
  {
    GLES20.glDisable(GLES20.GL_CULL_FACE);

    shaderSolidColorAlpha.use();
    setTexture2D(1, fmLeaves.getAlphaID(), shaderSolidColorAlpha.getAlphaMap());
    GLES20.glUniform4f(shaderSolidColorAlpha.getuColor(), 0.0f, 0.0f, 0.0f, 1.0f);
    GLES20.glUniform1f(shaderSolidColorAlpha.getuDiscardHeight(), 5f);
    drawSolidColorAlphaVBOTranslatedRotatedScaled(shaderSolidColorAlpha, fmLeaves, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);

    // Flowers are cut out using their own alpha map.
    if (getTree().hasFlower())
    {
      setTexture2D(1, fmFlowers.getAlphaID(), shaderSolidColorAlpha.getAlphaMap());
      drawSolidColorAlphaVBOTranslatedRotatedScaled(shaderSolidColorAlpha, fmFlowers, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
    }
    GLES20.glEnable(GLES20.GL_CULL_FACE);
    GLES20.glCullFace(GLES20.GL_BACK);

    shaderSolidColor.use();
    GLES20.glUniform4f(shaderSolidColor.getuColor(), 0.0f, 0.0f, 0.0f, 1.0f);
    if (fmTrunk1 != null)
      drawSolidColorVBOTranslatedRotatedScaled(shaderSolidColor, fmTrunk1, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);

    if (fmTrunk2 != null)
      drawSolidColorVBOTranslatedRotatedScaled(shaderSolidColor, fmTrunk2, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);

    drawSolidColorVBOTranslatedRotatedScaled(shaderSolidColor, fmPot, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);

    if (getTree().hasGround)
      drawSolidColorVBOTranslatedRotatedScaled(shaderSolidColor, fmPlantGround, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);

    // The ground is drawn with a Z scale of 0, which flattens it onto the z = 0 plane.
    drawSolidColorVBOTranslatedRotatedScaled(shaderSolidColor, fmGroundOpaque, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 0f);

    // The vertex-lit trunk mesh needs its own draw helper because its float layout has a 32-byte
    // stride.
    if (fmTrunk2VertexLit != null)
    {
      shaderSolidColorDiscard.use();
      GLES20.glUniform4f(shaderSolidColorDiscard.getuColor(), 0.0f, 0.0f, 0.0f, 1.0f);
      GLES20.glUniform1f(shaderSolidColorDiscard.getuDiscardHeight(), 5f);
      drawSolidColorLitVBOTranslatedRotatedScaled(shaderSolidColorDiscard, fmTrunk2VertexLit, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
    }

    // The gradient shader receives the viewport size, and the sky model is drawn with this
    // gradient.
    shaderScreenSpaceGradient.use();
    GLES20.glUniform4f(shaderScreenSpaceGradient.getuColor1(), colorBackground.r, colorBackground.g, colorBackground.b, 1.0f);
    GLES20.glUniform4f(shaderScreenSpaceGradient.getuColor2(), 1.0f, 1.0f, 1.0f, 1.0f);
    GLES20.glUniform2f(shaderScreenSpaceGradient.getuViewportSize(), screenWidth, screenHeight);
    drawDiffuseColoredVBOTranslatedRotatedScaled(shaderScreenSpaceGradient, fmSky, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
  }

  /**
   * Draws PETALS_COUNT petals falling and circling around their start points, and only for
   * trees without flowers with dust enabled. It uses whichever shader and textures are current,
   * which is shaderVertexLitLeaves with the petal textures as set up by drawSceneObjectsNormal.
   */
  protected void drawPetals()
  {
    if (getTree().hasFlower())
      return;

    if (!bDrawDust)
      return;

    for (int i = 0; i < PETALS_COUNT; i++)
    {
      // Height falls by 90 per timer cycle and wraps. Example: start z 10 and timer 0.5 give 10 -
      // 45 = -35, which becomes 55 after the wrap.
      float z = petalCoordinates[i].z - (float) timerPetals.getTimer() * PETALS_CEILING;
      if (z < 0)
      {
        z += PETALS_CEILING;
      }
      float x, y;
      // Even petals circle counter-clockwise and odd petals clockwise. Each is phase-shifted by
      // i/2 radians so that neighbours do not move in unison.
      if (i % 2 == 0)
      {
        x = (float) Math.cos((2 * Math.PI * timerPetals.getTimer()) + i / 2.0);
        y = (float) Math.sin((2 * Math.PI * timerPetals.getTimer()) + i / 2.0);
      }
      else
      {
        x = (float) Math.cos((-2 * Math.PI * timerPetals.getTimer()) + i / 2.0);
        y = (float) Math.sin((-2 * Math.PI * timerPetals.getTimer()) + i / 2.0);
      }
      x = petalCoordinates[i].x + PETALS_WANDER_RADIUS * x;
      y = petalCoordinates[i].y + PETALS_WANDER_RADIUS * y;
      // Spin speed per axis depends on (i+1) mod 2, 3 or 4, so some petals keep a fixed angle on
      // some axes. For i = 1 the X spin is 0, the Y spin is 720° per cycle and the Z spin is 360°
      // per cycle.
      float t1 = timerPetals.getTimer() * ((i + 1) % 2) * 360.0f;
      float t2 = timerPetals.getTimer() * ((i + 1) % 3) * 360.0f;
      float t3 = timerPetals.getTimer() * ((i + 1) % 4) * 360.0f;
      // shrink petals close to the floor
      float scale = 1.0f;
      if (z <= 2.25f)
      {
        // Petals shrink linearly during the last 2.25 units before the floor. At z = 1.125 the
        // scale is 0.5, and at z = 0 the petal vanishes.
        scale = z / 2.25f;
      }
      drawVertexLitVBOTranslatedRotatedScaled(shaderVertexLitLeaves, fmPetal, x, y, z, t1, t2, t3, scale, scale, scale);
    }
  }

  /**
   * Returns the second ground texture (stored in the normal-map slot) while blurred and the normal
   * diffuse ground texture otherwise. Every ground-based draw calls this so that they all switch
   * together.
   */
  protected int getGroundTexture()
  {
    if (isBlurredMode())
    {
      return fmGroundOpaque.getNormalMapID();
    }
    else
    {
      return fmGroundOpaque.getDiffuseID();
    }
  }

  /**
   * Shared draw path for the vertex-lit shaders: binds the model's buffers, describes position, UV
   * and normal attributes, builds the MVP from the given translation, rotation and scale, and
   * draws indexed triangles.
   */
  protected void drawVertexLitVBOTranslatedRotatedScaled(VertexLitShader shaderVertexLit, FullModel fm,
                                                         float tx, float ty, float tz,
                                                         float rx, float ry, float rz,
                                                         float sx, float sy, float sz)
  {
    bindBuffers(fm);

    GLES20.glEnableVertexAttribArray(shaderVertexLit.getRm_Vertex());
    GLES20.glEnableVertexAttribArray(shaderVertexLit.getRm_TexCoord0());
    GLES20.glEnableVertexAttribArray(shaderVertexLit.getRm_Normal());

    // Packed half-float layout: 16 bytes per vertex with position at 0 (6 bytes), UV at 6 (4
    // bytes) and normal at 10 (6 bytes). The float layout uses 32 bytes with offsets 0, 12 and 20.
    // The model data must match whichever choice canUseHalfFloats makes.
    if (canUseHalfFloats())
    {
      GLES20.glVertexAttribPointer(shaderVertexLit.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 16, 0);
      GLES20.glVertexAttribPointer(shaderVertexLit.getRm_TexCoord0(), 2, GLES30.GL_HALF_FLOAT, false, 16, 6);
      GLES20.glVertexAttribPointer(shaderVertexLit.getRm_Normal(), 3, GLES30.GL_HALF_FLOAT, false, 16, 10);
    }
    else
    {
      GLES20.glVertexAttribPointer(shaderVertexLit.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 32, 0);
      GLES20.glVertexAttribPointer(shaderVertexLit.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 32, 12);
      GLES20.glVertexAttribPointer(shaderVertexLit.getRm_Normal(), 3, GLES20.GL_FLOAT, false, 32, 20);
    }

    calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);

    GLES20.glUniformMatrix4fv(shaderVertexLit.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
    // The view matrix is uploaded separately so that the shader can light in view space.
    GLES20.glUniformMatrix4fv(shaderVertexLit.getView_matrix(), 1, false, mVMatrix, 0);

    // The element count passed is getNumIndeces() times three, read as unsigned 16-bit indices
    // from the bound element buffer.
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
    checkGlError("glDrawElements");
  }

  /**
   * Alpha-tested silhouette draw that needs only position and UV, using the same 16- or 32-byte
   * layouts as the vertex-lit meshes.
   */
  protected void drawSolidColorAlphaVBOTranslatedRotatedScaled(SolidColorAlphaShader shaderMono, FullModel fm,
                                                               float tx, float ty, float tz,
                                                               float rx, float ry, float rz,
                                                               float sx, float sy, float sz)
  {
    bindBuffers(fm);

    GLES20.glEnableVertexAttribArray(shaderMono.getRm_Vertex());
    GLES20.glEnableVertexAttribArray(shaderMono.getRm_TexCoord0());

    if (canUseHalfFloats())
    {
      GLES20.glVertexAttribPointer(shaderMono.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 16, 0);
      GLES20.glVertexAttribPointer(shaderMono.getRm_TexCoord0(), 2, GLES30.GL_HALF_FLOAT, false, 16, 6);
    }
    else
    {
      GLES20.glVertexAttribPointer(shaderMono.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 32, 0);
      GLES20.glVertexAttribPointer(shaderMono.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 32, 12);
    }

    calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);

    GLES20.glUniformMatrix4fv(shaderMono.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

    GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
    checkGlError("glDrawElements");
  }

  /**
   * Position-only silhouette draw for lightmapped meshes. Their float layout is 28 bytes per
   * vertex: position, diffuse UV and lightmap UV.
   */
  protected void drawSolidColorVBOTranslatedRotatedScaled(SolidColorShader shaderMono, FullModel fm,
                                                          float tx, float ty, float tz,
                                                          float rx, float ry, float rz,
                                                          float sx, float sy, float sz)
  {
    bindBuffers(fm);

    GLES20.glEnableVertexAttribArray(shaderMono.getRm_Vertex());

    if (canUseHalfFloats())
    {
      GLES20.glVertexAttribPointer(shaderMono.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 16, 0);
    }
    else
    {
      GLES20.glVertexAttribPointer(shaderMono.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 28, 0);
    }

    calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);

    GLES20.glUniformMatrix4fv(shaderMono.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

    GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
    checkGlError("glDrawElements");
  }

  /**
   * Same as drawSolidColorVBOTranslatedRotatedScaled but for vertex-lit meshes, whose float
   * vertices are 32 bytes long.
   */
  protected void drawSolidColorLitVBOTranslatedRotatedScaled(SolidColorShader shaderMono, FullModel fm,
                                                             float tx, float ty, float tz,
                                                             float rx, float ry, float rz,
                                                             float sx, float sy, float sz)
  {
    bindBuffers(fm);

    GLES20.glEnableVertexAttribArray(shaderMono.getRm_Vertex());

    if (canUseHalfFloats())
    {
      GLES20.glVertexAttribPointer(shaderMono.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 16, 0);
    }
    else
    {
      GLES20.glVertexAttribPointer(shaderMono.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 32, 0);
    }

    calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);

    GLES20.glUniformMatrix4fv(shaderMono.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

    GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
    checkGlError("glDrawElements");
  }

  /**
   * Reads only positions from a 20-byte float vertex (position plus UV), with no half-float
   * variant, since the sky mesh is always read as floats here.
   */
  protected void drawDiffuseColoredVBOTranslatedRotatedScaled(ScreenSpaceGradientShader shaderColorDiffuse, FullModel fm,
                                                              float tx, float ty, float tz,
                                                              float rx, float ry, float rz,
                                                              float sx, float sy, float sz)
  {
    bindBuffers(fm);

    GLES20.glEnableVertexAttribArray(shaderColorDiffuse.getRm_Vertex());

    GLES20.glVertexAttribPointer(shaderColorDiffuse.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 20, 0);

    calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);

    GLES20.glUniformMatrix4fv(shaderColorDiffuse.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

    GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
    checkGlError("glDrawElements");
  }

  /**
   * Draws a 4-vertex triangle strip from client memory with the ortho matrix. The buffer
   * interleaves 3 position floats and 2 UV floats per vertex (20 bytes).
   */
  protected void drawVignette(IDiffuseShader shaderDiffuse)
  {
    ((Buffer) mTriangleVerticesVignette).position(0);
    // glVertexAttribPointer reads the buffer's current position, so the position is set to 0
    // before the vertex pointer and to 3 floats before the UV pointer. Reordering these calls
    // would feed the wrong data to each attribute.
    GLES20.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);
    ((Buffer) mTriangleVerticesVignette).position(3);

    GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_Vertex());
    GLES20.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);
    GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_TexCoord0());

    // The ortho matrix maps the quad straight to the screen, with no camera transform.
    GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    checkGlError("glDrawArrays");
  }

  /**
   * Draw path for lightmapped meshes: position, diffuse UV and lightmap UV. The half layout packs
   * them into 16 bytes at offsets 0, 6 and 10, leaving 2 bytes unused. The float layout is 28
   * bytes at offsets 0, 12 and 20.
   */
  protected void drawLMVBOTranslatedRotatedScaled(LightmapShader shaderLightMapped, FullModel fm,
                                                  float tx, float ty, float tz,
                                                  float rx, float ry, float rz,
                                                  float sx, float sy, float sz)
  {
    bindBuffers(fm);

    GLES20.glEnableVertexAttribArray(shaderLightMapped.getRm_Vertex());
    GLES20.glEnableVertexAttribArray(shaderLightMapped.getRm_TexCoordDiffuse());
    GLES20.glEnableVertexAttribArray(shaderLightMapped.getRm_TexCoordLm());

    if (canUseHalfFloats())
    {
      GLES20.glVertexAttribPointer(shaderLightMapped.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 16, 0);
      GLES20.glVertexAttribPointer(shaderLightMapped.getRm_TexCoordDiffuse(), 2, GLES30.GL_HALF_FLOAT, false, 16, 6);
      GLES20.glVertexAttribPointer(shaderLightMapped.getRm_TexCoordLm(), 2, GLES30.GL_HALF_FLOAT, false, 16, 10);
    }
    else
    {
      GLES20.glVertexAttribPointer(shaderLightMapped.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 28, 0);
      GLES20.glVertexAttribPointer(shaderLightMapped.getRm_TexCoordDiffuse(), 2, GLES20.GL_FLOAT, false, 28, 12);
      GLES20.glVertexAttribPointer(shaderLightMapped.getRm_TexCoordLm(), 2, GLES20.GL_FLOAT, false, 28, 20);
    }

    calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);

    GLES20.glUniformMatrix4fv(shaderLightMapped.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

    GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
    checkGlError("glDrawElements");
  }

  /**
   * Lightmapped draw with an extra per-vertex AO value. The half-float choice comes from the
   * model's own flag, not from canUseHalfFloats.
   */
  protected void drawLMAlphaVBOTranslatedRotatedScaled(LightmapVertexAlphaShader shaderLightmap, FullModel fm,
                                                       float tx, float ty, float tz,
                                                       float rx, float ry, float rz,
                                                       float sx, float sy, float sz)
  {
    bindBuffers(fm);
    GLES20.glEnableVertexAttribArray(shaderLightmap.getRm_Vertex());
    GLES20.glEnableVertexAttribArray(shaderLightmap.getRm_TexCoordDiffuse());
    GLES20.glEnableVertexAttribArray(shaderLightmap.getRm_TexCoordLm());
    GLES20.glEnableVertexAttribArray(shaderLightmap.getRm_AO());

    // Packed form: float position (12 bytes), half-float diffuse and lightmap UVs at 12 and 16,
    // and one normalized unsigned byte of AO at 20, 21 bytes in total. The float form is 32 bytes
    // with AO as a float at offset 28.
    if (fm.hasHalfFloats())
    {
      GLES20.glVertexAttribPointer(shaderLightmap.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 21, 0);
      GLES20.glVertexAttribPointer(shaderLightmap.getRm_TexCoordDiffuse(), 2, GL_HALF_FLOAT_OES, false, 21, 12);
      GLES20.glVertexAttribPointer(shaderLightmap.getRm_TexCoordLm(), 2, GL_HALF_FLOAT_OES, false, 21, 16);
      GLES20.glVertexAttribPointer(shaderLightmap.getRm_AO(), 1, GLES20.GL_UNSIGNED_BYTE, true, 21, 20);
    }
    else
    {
      GLES20.glVertexAttribPointer(shaderLightmap.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 32, 0);
      GLES20.glVertexAttribPointer(shaderLightmap.getRm_TexCoordDiffuse(), 2, GLES20.GL_FLOAT, false, 32, 12);
      GLES20.glVertexAttribPointer(shaderLightmap.getRm_TexCoordLm(), 2, GLES20.GL_FLOAT, false, 32, 20);
      GLES20.glVertexAttribPointer(shaderLightmap.getRm_AO(), 1, GLES20.GL_FLOAT, false, 32, 28);
    }

    calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);
    GLES20.glUniformMatrix4fv(shaderLightmap.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

    GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
    checkGlError("glDrawElements");
  }

  /**
   * Chooses snow or dust particles from the tree's snow flag; both draw the same fmDustPatch
   * model, which loadGLData textured to match.
   */
  protected void drawDust()
  {
    if (!bDrawDust)
      return;

    if (getTree().hasSnow)
    {
      m_snow.drawParticles(shaderPointSpriteScaledColoredOffset, fmDustPatch);
    }
    else
    {
      m_dust.drawParticles(shaderPointSpriteScaledColored, fmDustPatch);
    }
  }

  /**
   * Shafts are drawn only when rays are enabled and the tree has a shafts model.
   */
  protected void drawShafts()
  {
    if (!bRays || !getTree().hasShafts)
      return;

    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glDepthMask(false);

    shaderShaft.use();
    setTexture2D(0, fmShafts.getDiffuseID(), shaderShaft.getDiffuseMap());
    // Shaft tint follows the colour mode so that the shafts match the post-processed scene; all
    // variants use alpha 0.22. Grayscale uses 140/255 ≈ 0.549 for each channel.
    if (colorMode == ColorMode.Grayscale)
    {
      GLES20.glUniform4f(shaderShaft.getShaftColor(), 140.0f / 255.0f, 140.0f / 255.0f, 140.0f / 255.0f, 0.22f);
    }
    else if (colorMode == ColorMode.Sepia)
    {
      GLES20.glUniform4f(shaderShaft.getShaftColor(), 0.52f, 0.38f, 0.21f, 0.22f);
    }
    else
    {
      GLES20.glUniform4f(shaderShaft.getShaftColor(), 0.7058824f, 0.7058824f, 0.78431374f, 0.22f);
    }
    shaderShaft.drawModel(this, fmShafts, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f);
    GLES20.glDisable(GLES20.GL_BLEND);
    GLES20.glDepthMask(false);
  }

  /**
   * Draws the vignette mesh multiplied into the framebuffer: blend (ZERO, SRC_COLOR) gives dst *
   * src, so a 0.8 pixel under a 0.5 vignette colour becomes 0.4.
   */
  protected void drawVignetteObject()
  {
    if (!bDrawVignette)
      return;

    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);

    shaderVertexVignette.use();

    // Blurred mode uses a lighter colour (0.66) than normal mode (0.5), giving a weaker vignette;
    // Sepia uses 0.2 in both modes.
    if (isBlurredMode())
    {
      if (colorMode == ColorMode.Sepia)
      {
        GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.2f, 0.2f, 0.2f, 1.0f);
      }
      else
      {
        GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.66f, 0.66f, 0.66f, 1.0f);
      }
    }
    else
    {
      if (colorMode == ColorMode.Sepia)
      {
        GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.2f, 0.2f, 0.2f, 1.0f);
      }
      else
      {
        GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.5f, 0.5f, 0.5f, 1.0f);
      }
    }
    GLES20.glUniform4f(shaderVertexVignette.getColor1(), 1.0f, 1.0f, 1.0f, 1.0f);
    shaderVertexVignette.drawVignette(this, fmVignette, canUseHalfFloats());
  }

  /**
   * Stores the screen size, resets fps counters, and gives the particle systems the smaller screen
   * dimension for sizing their sprites. The projection set here is replaced on every frame by
   * setFOV in performDrawObjects.
   */
  @Override
  public void onSurfaceChanged(GL10 glUnused, int width, int height)
  {
    super.onSurfaceChanged(glUnused, width, height);

    startTimeMillis = getSystemTime();
    framesCount = 0;
    float ratio = 1.0f;
    // A zero height leaves the ratio at 1, so the division cannot fail.
    if (height > 0)
    {
      ratio = (float) width / height;
    }
    if (width >= height)
    {
      setFOV(mProjMatrix, 25.0f, ratio, 20f, 1000.0f);
    }
    else
    {
      setFOV(mProjMatrix, 40.0f, ratio, 20f, 1000.0f);
    }
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1f);
    this.screenWidth = width;
    this.screenHeight = height;
    m_dust.updateScreenSize(Math.min(screenHeight, screenWidth));
    m_snow.updateScreenSize(Math.min(screenHeight, screenWidth));

    // Resets the frame clock so that the first yaw and timer delta after a resize does not include
    // the time spent reconfiguring.
    lastFrameTime = getSystemTime();
  }

  /**
   * Empty hook called before every draw with the frame time.
   */
  protected void prepareDrawObjects(long elapsedMillis)
  {

  }

  protected void setFOV()
  {
    setFOV(screenWidth, screenHeight);
  }

  /**
   * Picks the FOV multiplier: silhouette mode first, then the random camera, otherwise 1.0.
   */
  protected void setFOV(int w, int h)
  {
    float fov_multiplier = FOV_NORMAL;
    if (isBW)
    {
      fov_multiplier = FOV_BW;
    }
    else if (cameraMode == CameraMode.RandomPositions)
    {
      fov_multiplier = FOV_RANDOM_CAMERA;
    }

    setCameraFOV(fov_multiplier, w, h);
  }

  /**
   * Rebuilds the projection every frame with near plane 10 and far plane 1000.
   */
  protected void setCameraFOV(float fov_multiplier, int w, int h)
  {
    float ratio = 1.0f;
    if (h > 0)
    {
      ratio = (float) w / h;
    }

    float fov = w >= h ? FOV_LANDCAPE : FOV_PORTRAIT;

    // Example: a landscape screen with the random camera and zero zoom gives 30 * 0.66 = 19.8. A
    // portrait screen in silhouette mode gives 45 * 1.3 = 58.5. Each unit of m_zoom adds 7.
    setFOV(mProjMatrix, fov * fov_multiplier + m_zoom * 7.0f, ratio, 10.0f, 1000.0f);
  }

  @Override
  public void onSurfaceCreated(GL10 glUnused, EGLConfig config)
  {
    super.onSurfaceCreated(glUnused, config);

    // Cache clearing requested before the surface existed is done now that a context is available.
    if (bCleanUpCache)
    {
      clearCache();

      bCleanUpCache = false;
    }
  }

  /**
   * Swipe handler: the sign of yChange sets the spin direction at magnitude 10/cameraSpeed.
   * onDrawFrame then decays this back to the base spin. Nothing happens when bRotationImpulse is
   * false.
   */
  public void changeSpeed(float yChange)
  {
    if (bRotationImpulse)
    {
      if (yChange < 0.0f)
      {
        rotationImpulse = -10.0f * (1 / cameraSpeed);
      }
      else
      {
        rotationImpulse = +10.0f * (1 / cameraSpeed);
      }
    }
  }

  @Override
  public void setTexture2D(int perfIndex, int texture, int handle)
  {
    super.setTexture2D(perfIndex, texture, handle);
  }

  /**
   * Empty here; onDrawFrame calls it on a day change when randomizing is enabled, then reloads the
   * scene.
   */
  protected void randomizeScene()
  {

  }

  /**
   * Reloads happen lazily: the flag is picked up by drawObjects on the next frame, which calls
   * refreshScene.
   */
  public void setCurrentTreeIndex(int currentTreeIndex)
  {
    this.currentTreeIndex = currentTreeIndex;
    bReloadScene = true;
  }


  public void setCurrentLandscapeIndex(int currentLandscapeIndex)
  {
    this.currentLandscapeIndex = currentLandscapeIndex;
    bReloadScene = true;
  }


  public void setCurrentPot(String currentPot)
  {
    this.currentPot = currentPot;
    bReloadScene = true;
  }


  /**
   * Vignette, dust and ray toggles are read every frame, so they take effect at once without a
   * reload.
   */
  public void setDrawVignette(Boolean bDrawVignette)
  {
    this.bDrawVignette = bDrawVignette;
  }


  public void setDrawDust(Boolean bDrawDust)
  {
    this.bDrawDust = bDrawDust;
  }


  /**
   * Takes effect on the next positionCamera and setFOV call; silhouette mode still overrides the
   * camera choice.
   */
  public void setCameraMode(CameraMode cameraMode)
  {
    this.cameraMode = cameraMode;
  }


  /**
   * Also stretches the random-camera interval. A speed of 2 gives 42000 and a slower flight, and
   * it halves the base rotation impulse through the 1/cameraSpeed terms in onDrawFrame.
   */
  public void setSpeed(float cameraSpeed)
  {
    this.cameraSpeed = cameraSpeed;
    timerCamera.setInterval(CAMERA_TIMER_PERIOD * cameraSpeed);
  }


  public void setRays(Boolean bRays)
  {
    this.bRays = bRays;
  }

  @Override
  public void setRandomize(boolean bRandomize)
  {
    this.bRandomize = bRandomize;
  }

  /**
   * Read through isBlurredMode each frame, so turning it off switches to direct rendering on the
   * next frame.
   */
  public void setBlurredLock(boolean bBlurredLock)
  {
    this.bBlurredLock = bBlurredLock;
  }

  /**
   * Switches both the camera and the draw path on the next frame.
   */
  public void setSilhouette(boolean BW)
  {
    isBW = BW;
  }

  /**
   * Keeps only the RGB channels, scaled to 0..1. For example, a colour with red 51, green 102 and
   * blue 153 becomes (0.2, 0.4, 0.6).
   */
  public void setBgColor(int solidColor)
  {
    colorBackground.r = Color.red(solidColor) / 255.0f;
    colorBackground.g = Color.green(solidColor) / 255.0f;
    colorBackground.b = Color.blue(solidColor) / 255.0f;
  }

  /**
   * Shafts and vignette pick up the new mode on the next frame; the shader post-processing changes
   * only when createShaders runs again.
   */
  public void setColorMode(ColorMode colorMode)
  {
    this.colorMode = colorMode;
  }
}
