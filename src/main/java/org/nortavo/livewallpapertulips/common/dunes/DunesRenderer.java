/*
 * Renders an animated desert scene as an OpenGL ES live wallpaper. The scene has a sky dome, a
 * tiled dune terrain, palm trees, two circling birds and a sun flare, and on ES3 it adds dust
 * sprites that read scene depth. Each frame, onDrawFrame decays the swipe rotation impulse,
 * advances a set of looping timers and calls drawObjects. drawObjects first reloads the sky
 * texture when the time-of-day preset changes. It then runs an optional depth-only pass into an
 * offscreen framebuffer, followed by the visible pass to the screen. The index currentPreset
 * selects colors, the sky texture and the dune shader variant from Presets. onSurfaceChanged has
 * to run before the first frame, because it sets the screen size and projection and creates the
 * offscreen buffer that the dust shader samples.
 */
package org.nortavo.livewallpapertulips.common.dunes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.format.Time;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.AppBuildVariant;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.CombinedAnimation;
import org.nortavo.livewallpapertulips.common.DateTimeOverlay;
import org.nortavo.livewallpapertulips.common.FrameBufferObject;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.MathUtils;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.camera.CameraMode;
import org.nortavo.livewallpapertulips.common.dunes.shaders.DepthRenderShader;
import org.nortavo.livewallpapertulips.common.dunes.shaders.DiffuseColoredAlphaShader;
import org.nortavo.livewallpapertulips.common.dunes.shaders.DiffuseColoredShader;
import org.nortavo.livewallpapertulips.common.dunes.shaders.DunesShader;
import org.nortavo.livewallpapertulips.common.dunes.shaders.SoftDiffuseColoredShader;
import org.nortavo.livewallpapertulips.common.dynamictime.TimeOfDay;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.IDepthReadShader;
import org.nortavo.livewallpapertulips.common.shaders.VertexVignetteShader;
import org.nortavo.livewallpapertulips.common.shaders.animation.DiffuseATColoredAnimatedShader;

/**
 * OpenGL renderer class.
 */
public class DunesRenderer extends BaseRenderer implements RendererWithExposedMethods {
    //assets related
    public static final float DUST_SPRITE_SIZE = 0.18f;
    //map relation to model
    public static final float DUST_TIMER = 3000.f;
    /**
     * Translation from the centre for each of the eight dune copies drawn around the central tile.
     * Edge copies move along one axis and corner copies move along both.
     */
    private static final float SKIRT_OFFSET = 11287.5f;
    /**
     * Multiplies TERRAIN_SCALE for the surrounding copies, so a flipped axis gets scale -150
     * instead of 100. The negative sign mirrors the copy so that its edge matches the central
     * tile.
     */
    private static final float SKIRT_SCALE = 1.5f;
    //map vs model scale
    private static final float TERRAIN_SCALE = 100f;
    //projection parameters
    private static final float FOV_PORTRAIT = 80.0f;
    /**
     * FOV_PORTRAIT and FOV_LANDSCAPE are in degrees. setCameraFOV picks one from the current
     * width/height comparison, then adjusts it for random-camera zoom and m_zoom.
     */
    private static final float FOV_LANDSCAPE = 70.0f;
    /**
     * Also passed to the dust shader as the near end of the camera range, so it must stay equal to
     * the projection's near plane.
     */
    private static final float Z_NEAR = 20f; //camera clip near
    /**
     * setCameraFOV rebuilds the projection with this far plane every frame, replacing the 11000
     * far plane that onSurfaceChanged sets. The depth-reading shader receives the same value.
     */
    private static final float Z_FAR = 40000f; //camera clip far
    //special effects parameters
    private static final float SMOKE_SOFTNESS = 0.012f; //fraction of the depth range for depth smoothing
    //timer periods
    private static final float DUST_FLICKER_SPEED = 10000.0f;
    /**
     * Period of timerDustRotation, which drives both the sun flare spin (360 degrees per cycle)
     * and the per-particle dust spin.
     */
    private static final float DUST_ROTATION_SPEED = 903333.0f;
    private static final float SMOKE_SPEED = 90333.0f;
    private static final float ADDITIONAL_CAMERA_SPEED = 77000.0f;
    /**
     * Period over which each dust particle drifts by DUST_TRAVEL_X/Z and grows from zero to
     * DUST_MAX_SCALE before it restarts.
     */
    private static final float DUST_MOVEMENT_SPEED = 2500.f;
    private static final float BIRD_ANIMATION_PERIOD1 = 2000.0f;
    private static final float BIRD_ANIMATION_PERIOD2 = 800.0f;
    private static final float BIRD_FLIGHT_PERIOD = 50000.0f;
    private static final float BIRD_FLIGHT_RADIUS = 2000f;
    private static final float DUST_TRAVEL_X = -500.f;
    private static final float DUST_TRAVEL_Z = -200.f;
    private static final float DUST_MAX_SCALE = 7.0f;
    /**
     * Base hold time of one random camera position. The constructor and setSpeed divide it by
     * max(speed, 0.4), so speed 1 gives 6000 ms and any speed at or below 0.4 gives 15000 ms.
     */
    private static final float RANDOM_CAMERA_PERIOD = 6000.0f;
    /**
     * Base wobble period, divided by max(speed, 0.5). Speed 1 gives 40000 ms and slow speeds top
     * out at 80000 ms.
     */
    private static final float CAMERA_WOBBLE_PERIOD = 40000.0f;
    /**
     * Applied once in the constructor, multiplied by speedMultiplier. Later changes to the
     * multiplier do not rebuild timerCamera.
     */
    protected static final long CAMERA_TIMER_PERIOD = 120000;
    /**
     * Multiplier passed to setCameraFOV. At 1.0 the orientation FOV is used unchanged before the
     * random-camera and zoom adjustments.
     */
    protected static final float FOV_NORMAL = 1.0f;

    //derived variables
    protected float dustSpriteSize;
    /**
     * Read only when timerCamera is constructed, so changing it afterwards has no effect on that
     * timer.
     */
    protected float speedMultiplier = 1.0f;

    //OpenGL control variables
    protected Boolean bCleanUpCache = false; //whether to clean up caches on surface creation
    /**
     * Set by fillBuildVersion from the version name suffix. drawDiffuseVBOTranslatedRotatedScaled
     * reads it to choose between the packed half-float vertex layout and the plain float layout.
     */
    private AppBuildVariant buildVariant;
    //animations
    protected CombinedAnimation animationBird; //bird animation
    //rotation
    private boolean bAutoRotate = true;
    /**
     * Resting magnitude of rotationImpulse when auto-rotation is on. setSpeed also uses it as the
     * divisor of the random-camera and wobble periods.
     */
    private float autoRotationSpeed = 1f;
    /**
     * Checked only by changeSpeed. When false, swipes leave rotationImpulse untouched.
     */
    private Boolean bRotationImpulse = true; //whether swipe gesture rotates the scene
    /**
     * Degrees added to angleYaw per 350 ms of frame time. onDrawFrame clamps it to ±30, and with
     * auto-rotation on it decays back to ±autoRotationSpeed.
     */
    private float rotationImpulse; //speed
    //reset scene
    private boolean bResetScene = false;
    //dust
    private float dustTimer = 0f;
    /**
     * Controls both the depth pass in drawDepthObjects and the ES3 sprite draw, so turning it off
     * also skips writing the offscreen depth texture.
     */
    private Boolean bDrawDust = true; //whether to draw smoke particles
    //offscreen rendering
    protected FrameBufferObject fboOffscreen;
    /**
     * Texture handles of the offscreen color and depth attachments. -1 means not yet created, and
     * initOffscreen releases a handle only when it is not -1.
     */
    private int textureOffscreenColorID = -1;
    private int textureOffscreenDepthID = -1;

    //scene state
    private Point3D cameraPosition = new Point3D();
    /**
     * When true, drawSceneObjects draws the date overlay with shaderDiffuse after the sun.
     */
    private Boolean bClock = false; //whether to draw a small date overlay
    private ColorMode colorMode = ColorMode.Normal; //grayscale, b&w, etc.
    /**
     * Index into Presets.presets. setTimeOfDay uses 0 for night, 1 for day, 2 for dusk and 3 for
     * dawn.
     */
    private int currentPreset = 2; //sunset
    //position of birds
    protected Point3D birdPosition1 = new Point3D();
    /**
     * Rewritten every frame by updateBirdPosition. Only x and y change; the birds are always drawn
     * at z 0.
     */
    protected Point3D birdPosition2 = new Point3D();
    /**
     * True only for TimeOfDay.Auto via setTimeOfDay. While true, every frame recomputes the preset
     * from the clock.
     */
    protected Boolean bDynamicScene = false; //whether this should be daypart-dependent
    protected TimeOfDay timeOfDay = TimeOfDay.Auto;
    /**
     * RandomPositions makes positionCamera use a table eye with a wobbling look target, and makes
     * setCameraFOV apply a slow zoom. Rotating uses a fixed eye turned by angleYaw.
     */
    private CameraMode cameraMode = CameraMode.RandomPositions;

    //random scene offsets
    private int currentRandomCamera = 0;
    /**
     * Look target chosen by randomizeCamera as the camera's own position plus a small jitter. The
     * jitter vector therefore sets the view direction.
     */
    private Point3D currentRandomLookat = new Point3D();
    /**
     * Degrees removed from the FOV by the end of each random-camera period, in the range 0..30.
     */
    private float currentRandomFov = 0.0f;
    /**
     * Scratch vector for the wobbled look target, so positionCamera avoids allocating each frame.
     */
    private Point3D tempVec3 = new Point3D();
    /**
     * Reused by getTimeCoefficient, which either sets it to now or to a fixed hour.
     */
    private Time time = new Time();

    //static scene geometry
    //models loaded into VBOs
    protected FullModel fmSky;
    /**
     * Models filled in loadGLData. Their texture slots are assigned there and, for the sky, again
     * whenever the preset changes.
     */
    protected FullModel fmDunes;
    protected FullModel fmBird;
    protected FullModel fmPalmTrees;
    protected FullModel fmSun;
    protected FullModel fmSmoke;
    //shaders
    protected DiffuseShader shaderDiffuse;
    /**
     * Depth-only shader for the offscreen pass. Like the sun, soft-sprite and vignette shaders, it
     * is built without the color-mode preprocessing.
     */
    protected DepthRenderShader shaderDepthRender;
    protected DunesShader shaderDunes1;
    protected DunesShader shaderDunes2;
    protected SoftDiffuseColoredShader shaderSoftDiffuseColored;
    protected DiffuseColoredShader shaderSun;
    protected DiffuseATColoredAnimatedShader shaderAnimated;
    protected DiffuseColoredAlphaShader shaderPalmTree;
    protected VertexVignetteShader shaderVertexVignette;
    //control variables
    protected RotatingTimer timerCamera;
    /**
     * All timers advance together in updateTimers from the same frame start and previous frame
     * times.
     */
    private RotatingTimer timerDustRotation; //sun and dust rotation
    private RotatingTimer timerSmokeRotation;
    private RotatingTimer timerDustFlicker;
    private RotatingTimer timerAdditionalCamera;
    private RotatingTimer timerDust;
    private RotatingTimer timerBirdAnimation1; //bird wing flaps 1
    private RotatingTimer timerBirdAnimation2; //bird wing flaps 2
    private RotatingTimer timerBirdFly; //bird flies around
    private RotatingTimer timerDustMovement; //how fast the dust is moving around
    private RotatingTimer timerRandomCamera; //how long a position is retained for random cameras
    private RotatingTimer timerCameraWobble;
    private DateTimeOverlay dateTimeOverlay;

    /**
     * Constructor.
     * @param context provides access to Android theme elements
     */
    public DunesRenderer(Context context, IWallpaper wallpaper) {
        // fillBuildVersion must follow super, because getVersionName reads the context through
        // mWallpaper.
        super(context, wallpaper);
        fillBuildVersion();
        bDebug = false;
        timerCamera = new RotatingTimer(CAMERA_TIMER_PERIOD * speedMultiplier);
        timerDustRotation = new RotatingTimer(DUST_ROTATION_SPEED);
        timerSmokeRotation = new RotatingTimer(SMOKE_SPEED);
        timerDustFlicker = new RotatingTimer(DUST_FLICKER_SPEED);
        timerAdditionalCamera = new RotatingTimer(ADDITIONAL_CAMERA_SPEED);
        timerDust = new RotatingTimer(DUST_TIMER);
        timerBirdAnimation1 = new RotatingTimer(BIRD_ANIMATION_PERIOD1);
        timerBirdAnimation2 = new RotatingTimer(BIRD_ANIMATION_PERIOD2);
        timerBirdFly = new RotatingTimer(BIRD_FLIGHT_PERIOD);
        timerDustMovement = new RotatingTimer(DUST_MOVEMENT_SPEED);
        // Periods are divided by the clamped speed so that faster rotation also cycles camera
        // positions and wobble faster. For example, speed 2 gives 3000 ms per position.
        timerRandomCamera = new RotatingTimer(RANDOM_CAMERA_PERIOD / Math.max(autoRotationSpeed, 0.4f));
        timerCameraWobble = new RotatingTimer(CAMERA_WOBBLE_PERIOD / Math.max(autoRotationSpeed, 0.5f));
        dateTimeOverlay = new DateTimeOverlay(this);
        // Picks a first table camera, look target and FOV reduction, so RandomPositions mode has
        // valid values before the first timer wrap.
        randomizeCamera();
    }

    protected ShaderPreprocessing[] getFragmentPreprocessing() {
        switch (colorMode) {
            case Normal:
                return new ShaderPreprocessing[] {
                };
            // Replaces the color with its luma using weights 0.299/0.587/0.114. Pure red (1,0,0)
            // becomes gray 0.299 and keeps its alpha.
            case Grayscale:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/", "" +
                                "vec4 grayscale(in vec4 color) {\n" +
                                "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                "  return vec4(y, y, y, color.a);\n" +
                                "}\n"
                        ),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "" +
                                "gl_FragColor = grayscale(gl_FragColor);"
                        )
                };
            // Brightness 100 with contrast 600 pushes each channel far past 0 or 1 before the luma
            // is taken, which gives a near-binary image. A channel of 0.40 becomes
            // (−0.1)·600+0.5+100 = 40.5, while 0.30 becomes −19.5. The cut falls near 0.3325.
            case BlackAndWhite:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/", "" +
                                "vec4 grayscale(in vec4 color) {\n" +
                                "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                "  return vec4(y, y, y, color.a);\n" +
                                "}\n" +
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                "{\n" +
                                "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                "}\n"
                        ),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "" +
                                "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 100.0, 600.0));"
                        )
                };
            // Brightens by 0.3 and lowers contrast to 0.9, converts to gray, then tints. Mid-gray
            // 0.5 becomes 0.8, and after the tint it is about (0.59, 0.44, 0.24).
            case Sepia:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/", "" +
                                "vec4 grayscale(in vec4 color) {\n" +
                                "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                "  return vec4(y, y, y, color.a);\n" +
                                "}\n" +
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                "{\n" +
                                "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                "}\n"
                        ),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "" +
                                "gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));"
                        )
                };
            // Stretches each channel around 0.5 by 1.25. A channel of 0.9 becomes 0.4·1.25+0.5 =
            // 1.0, and 0.1 becomes 0.0.
            case HighContrast:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/", "" +
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                "{\n" +
                                "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                "}\n"
                        ),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "" +
                                "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.25);"
                        )
                };
            // Compresses each channel toward 0.5 by 0.8. A channel of 0.0 becomes 0.1 and 1.0
            // becomes 0.9.
            case LowContrast:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/", "" +
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                "{\n" +
                                "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                "}\n"
                        ),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "" +
                                "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);"
                        )
                };
            // Any mode not listed above gets no replacements, the same as Normal.
            default:
                return new ShaderPreprocessing[] {};
        }
    }

    /**
     * Initialize OpenGL shader objects.
     */
    @Override
    protected void createShaders() {
        ShaderPreprocessing[] preprocessing = getFragmentPreprocessing();
        ShaderPreprocessing[] ppLM1 = Arrays.copyOf(preprocessing, preprocessing.length + 1);
        ppLM1[preprocessing.length] = new ShaderPreprocessing("/*LM_INDEX*/", "1");
        ShaderPreprocessing[] ppLM2 = Arrays.copyOf(preprocessing, preprocessing.length + 1);
        ppLM2[preprocessing.length] = new ShaderPreprocessing("/*LM_INDEX*/", "2");
        shaderDepthRender = new DepthRenderShader();
        shaderDiffuse = new DiffuseShader(null, preprocessing);
        shaderSoftDiffuseColored = new SoftDiffuseColoredShader();
        shaderSun = new DiffuseColoredShader();
        shaderDunes1 = new DunesShader(null, ppLM1);
        shaderDunes2 = new DunesShader(null, ppLM2);
        shaderAnimated = new DiffuseATColoredAnimatedShader(null, preprocessing);
        shaderPalmTree = new DiffuseColoredAlphaShader(null, preprocessing);
        shaderVertexVignette = new VertexVignetteShader();
    }

    /**
     * Runs the base cache cleanup, then asks the JVM for a garbage collection.
     */
    @Override
    protected void clearCache() {
        super.clearCache();

        System.gc();
    }

    /**
     * Load all texture and model assets into VBO and texture slots.
     */
    @Override
    protected void loadGLData() {
        // Runs first so that, in Auto mode, currentPreset already matches the clock when the sky
        // texture name is built below. If a reset is pending while fmSky is still null, the flag
        // stays set and the sky loads again on the first frame.
        updateResourcesForCurrentTime();

        fmSky = FullModel.loadModel(fmSky, mWallpaper.getContext(), "models/sky");
        fmDunes = FullModel.loadModel(fmDunes, mWallpaper.getContext(), "models/dunes");
        fmBird = FullModel.loadModel(fmBird, mWallpaper.getContext(), "animations/bird-anim-uv");
        // Every model draw later takes its texture from these slots, so each model needs its ID
        // set before the first frame.
        fmBird.setDiffuseID(getGLLoader().loadTexture("textures/bird2.webp", true));
        fmPalmTrees = FullModel.loadModel(fmPalmTrees, mWallpaper.getContext(), "models/palms");
        fmPalmTrees.setDiffuseID(getGLLoader().loadETC1Texture("textures/palm-diffuse.pkm"));
        fmPalmTrees.setAlphaID(getGLLoader().loadETC1Texture("textures/palm-alpha.pkm"));
        fmSun = FullModel.loadModel(fmSun, mWallpaper.getContext(), "models/sun_flare");
        fmSmoke = FullModel.loadModel(fmSmoke, mWallpaper.getContext(), "models/smoke100");
        fmSmoke.setDiffuseID(getGLLoader().loadETC1Texture("textures/smoke.pkm"));

        // The texture format follows the GL version: ASTC on ES3.2, ETC2 on ES3.0 and ETC1
        // otherwise. Only the sky file name depends on the preset.
        if (isES32()) {
            fmSky.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/" + Presets.presets[currentPreset].sky + ".astc"));
            fmDunes.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/dunes-diffuse.astc"));
            fmSun.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/sun_flare.astc"));
            fmDunes.setLightMapID(getGLLoader().loadAstcRgbaTexture("textures/astc/detail.astc", 8));
        } else if (isES30())  {
            fmSky.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/" + Presets.presets[currentPreset].sky + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            fmDunes.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/dunes-diffuse.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            fmSun.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/sun_flare.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            fmDunes.setLightMapID(getGLLoader().loadETC1TextureWithMipmaps("textures/detail", 8));
        } else {
            fmSky.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/" + Presets.presets[currentPreset].sky + ".pkm"));
            fmDunes.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/dunes-diffuse.pkm"));
            fmSun.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/sun_flare.pkm"));
            fmDunes.setLightMapID(getGLLoader().loadETC1TextureWithMipmaps("textures/detail", 8));
        }
        // The alpha slot of the dune model holds the upwind texture, which drawDunes binds to the
        // shader's dust sampler on unit 1.
        fmDunes.setAlphaID(getGLLoader().loadETC1Texture("textures/upwind.pkm"));

        // A single animation object serves both birds; drawBirds calls animate with a different
        // timer before each bird's draw.
        animationBird = new CombinedAnimation(5);


        dateTimeOverlay.initialize();
    }

    /**
     * Update any resources that pertain to changes over time, e.g. sky texture.
     * Called every rendering cycle.
     */
    private void updateResourcesForCurrentTime() {
        // In Auto mode the preset is recomputed every frame. updateTimeOfDay raises bResetScene
        // only when the preset actually changes.
        if (bDynamicScene) {
            updateTimeOfDay(getTimeCoefficient());
        }
        // Only the sky texture depends on the preset; the other colors come from Presets at draw
        // time. So only the sky is unloaded and loaded again under the same format rules as
        // loadGLData.
        if (bResetScene && fmSky != null) {
            clearCache();
            fmSky.unloadTextures();
            if (isES32()) {
                fmSky.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/" + Presets.presets[currentPreset].sky + ".astc"));
            } else if (isES30()) {
                fmSky.setDiffuseID(getGLLoader().loadETC2Texture("textures/etc2/" + Presets.presets[currentPreset].sky + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            } else {
                fmSky.setDiffuseID(getGLLoader().loadETC1Texture("textures/etc1/" + Presets.presets[currentPreset].sky + ".pkm"));
            }
            System.gc();


            // Cleared only after the new sky is bound, so a request made while fmSky is null stays
            // pending.
            bResetScene = false;
        }
    }

    /**
     * Get the relative time point in the day using current time.
     * 0 is midnight, 0.5 is noon and values close to 1 are just before midnight.
     * @return time point in the day
     */
    private float getTimeCoefficient() {
        // Each fixed choice pins an hour that falls inside the matching preset window: Day 12:00
        // gives 0.5, Dawn 8:00 gives 0.333, Dusk 18:00 gives 0.75 and Night gives 0.
        switch (timeOfDay) {
            case Auto:
                time.setToNow();
                break;
            case Day:
                time.set(0, 0, 12, 11, 11, 2000);
                break;
            case Dawn:
                time.set(0, 0, 8, 11, 11, 2000);
                break;
            case Dusk:
                time.set(0, 0, 18, 11, 11, 2000);
                break;
            case Night:
                time.set(0, 0, 0, 11, 11, 2000);
                break;
        }
        // Minutes add a fraction of an hour. For example, 18:30 gives (18 + 0.5) / 24 ≈ 0.771,
        // which updateTimeOfDay maps to preset 2.
        return (time.hour + time.minute / 60.f) / 24.f;
    }

    /**
     * Updates a time of day preset based on coefficient 0..1 pointing to a point in 24 hours.
     * Requests a scene reset if preset changes.
     * @param timeOfDay point in the day, 0..1
     */
    protected void updateTimeOfDay(float timeOfDay) {
        // Thresholds in hours: 0.25 is 6:00, 0.375 is 9:00, 0.7083333 is 17:00 and 0.7916667 is
        // 19:00. For example, 0.75 falls in the 17:00–19:00 band and selects preset 2.
        int oldPreset = currentPreset;
        if (timeOfDay < 0.25f) { // midnight to 6am
            currentPreset = 0;
        }
        if (timeOfDay >= 0.25f && timeOfDay < 0.375f) { // 6am to 9am
            currentPreset = 3;
        }
        if (timeOfDay >= 0.375f && timeOfDay < 0.7083333f) { // 9am to 5pm
            currentPreset = 1;
        }
        if (timeOfDay >= 0.375f && timeOfDay < 0.7083333f) { // 9am to 5pm
            currentPreset = 1;
        }
        if (timeOfDay >= 0.7083333f && timeOfDay < 0.7916667f) { // 5pm to 7pm
            currentPreset = 2;
        }
        if (timeOfDay >= 0.7916667f) { // 7pm to midnight
            currentPreset = 0;
        }

        // A reset is requested only on change, so the sky is not reloaded every frame while the
        // hour stays inside one band.
        if (oldPreset != currentPreset) {
            bResetScene = true;
        }
    }

    /**
     * Maps the version name suffix to a build variant: ".5" gives GLES32, ".4" gives GLES30, and
     * anything else, including the empty string from getVersionName, gives Generic.
     */
    private void fillBuildVersion() {
        String versionName = getVersionName();
        if (versionName.endsWith(".5")) {
            buildVariant = AppBuildVariant.GLES32;
        } else if (versionName.endsWith(".4")) {
            buildVariant = AppBuildVariant.GLES30;
        } else {
            buildVariant = AppBuildVariant.Generic;
        }
    }

    /**
     * Draws the scene objects every rendering pass.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        final long systemTime = getSystemTime();

        // With auto-rotation on, values of exactly ±1 are the resting auto-rotation speed and are
        // not decayed. Larger swipe impulses shrink every frame by a factor based on the elapsed
        // milliseconds over 600. At 60 fps that is about 1 - 16/600 ≈ 0.973 per frame. After a
        // gap of 600 ms or more the factor stays just above zero, so the impulse keeps its sign.
        if (!bAutoRotate || (rotationImpulse != 1f && rotationImpulse != -1f)) {
            //decay swipe impulse towards auto-rotation speed
            rotationImpulse *= Math.max(Float.MIN_NORMAL, 1f - (System.currentTimeMillis() - lastFrameTime) / 600f);

            // After decay, once the impulse falls below the resting speed it snaps to
            // ±autoRotationSpeed in its current direction, or to 0 with auto-rotation off. At
            // speed 0.5 the resting value is not ±1, so it decays to about 0.487 each frame and
            // snaps back to 0.5.
            if (Math.abs(rotationImpulse) < 1f * autoRotationSpeed) {
                if (bAutoRotate) {
                    if (rotationImpulse < 0) {
                        rotationImpulse = -1f * autoRotationSpeed;
                    } else {
                        rotationImpulse = 1f * autoRotationSpeed;
                    }
                } else {
                    rotationImpulse = 0f;
                }
            }
        }
        // Caps the spin at 30. With a 16 ms frame that is about 1.4 degrees per frame.
        if (Math.abs(rotationImpulse) > 30f) {
            if (rotationImpulse < 0) {
                rotationImpulse = -30f;
            } else {
                rotationImpulse = 30f;
            }
        }
        // The frame time is scaled by 1/350 per unit of impulse. For example, impulse 10 over 16
        // ms adds about 0.46 degrees. Java's % keeps the sign, so negative yaw stays between -360
        // and 0.
        angleYaw += (System.currentTimeMillis() - lastFrameTime) / 350f * rotationImpulse;
        //normalize angle to range 0..360 so it doesn't get abusively big numbers
        angleYaw %= 360;
        // Timers use the frame start time captured above, so all animation in one frame shares one
        // time point.
        updateTimers(systemTime, lastFrameTime);

        drawObjects();

        //calculate fps
        framesCount++;
        // Uses frames counted since onSurfaceChanged reset startTimeMillis. For example, 100
        // frames over 2000 ms gives 50.
        if (bDebug && framesCount % 100 == 0) {
            fps = framesCount * 1000 / (getSystemTime() - startTimeMillis);
            Log.d(TAG, "fps: " + fps);
        }

        // Updated after drawing, so the next frame's delta covers the whole frame, draw time
        // included.
        lastFrameTime = systemTime;

        syncFPS();

    }

    /**
     * Iterate timer control variables.
     * @param systemTime time at the start of frame
     * @param lastSystemTime last frame start time
     */
    protected void updateTimers(long systemTime, long lastSystemTime) {
        // The value before iterating is kept so that a drop after iterating shows the timer has
        // wrapped into a new period.
        float prevRandomTimerValue = timerRandomCamera.getTimer();
        timerCamera.iterate(systemTime, lastSystemTime);
        timerDustRotation.iterate(systemTime, lastSystemTime);
        timerSmokeRotation.iterate(systemTime, lastSystemTime);
        timerDustFlicker.iterate(systemTime, lastSystemTime);
        timerAdditionalCamera.iterate(systemTime, lastSystemTime);
        timerDust.iterate(systemTime, lastSystemTime);
        timerBirdAnimation1.iterate(systemTime, lastSystemTime);
        timerBirdAnimation2.iterate(systemTime, lastSystemTime);
        timerBirdFly.iterate(systemTime, lastSystemTime);
        timerDustMovement.iterate(systemTime, lastSystemTime);
        timerRandomCamera.iterate(systemTime, lastSystemTime);
        timerCameraWobble.iterate(systemTime, lastSystemTime);
        // Grows by 1 every 3000 ms and wraps at 100, so the dune shader's time input repeats every
        // 300 s.
        dustTimer += (systemTime - lastSystemTime) / DUST_TIMER;
        dustTimer %= 100.0;
        // Runs once per random-camera period, which is 6000 ms at speed 1, and moves to the next
        // position in the table.
        if (cameraMode == CameraMode.RandomPositions && timerRandomCamera.getTimer() < prevRandomTimerValue) { //timer just cycled over
            randomizeCamera();
        }

    }

    /**
     * Position the camera with built-in control variables.
     * @param systemTime system time at the start of frame
     */
    protected void positionCamera(double systemTime) {
        // The Rotating view looks from (0,0,-400) toward (1000,0,-600) with a mostly +Z up vector.
        // rotateMatrix then applies angleYaw about the (0,0,1) axis.
        if (cameraMode == CameraMode.Rotating) {
            Matrix.setLookAtM(mVMatrix, 0, 0, 0, -400.0f, 1000.0f, 0, -600f, 0.0f, 0.1f, 1.0f);
            rotateMatrix(mVMatrix, 0, angleYaw, 0, 0, 1);
        } else {
            // The look target sways sideways with two cycles per wobble period (amplitude 0.2) and
            // vertically with three cycles (amplitude 0.05). This reads as a slow handheld drift.
            tempVec3.x = currentRandomLookat.x + (float) Math.sin(2.0 * 2.0 * Math.PI * timerCameraWobble.getTimer()) * 0.2f;
            tempVec3.y = currentRandomLookat.y;
            tempVec3.z = currentRandomLookat.z + (float) Math.cos(3.0 * 2.0 * Math.PI * timerCameraWobble.getTimer()) * 0.05f;
            // The eye comes straight from the table. Only the target and FOV vary within a period.
            Point3D camera = RandomPositions.positions[currentRandomCamera];
            Matrix.setLookAtM(mVMatrix, 0, camera.x, camera.y, camera.z, tempVec3.x, tempVec3.y, tempVec3.z, 0.0f, 0.1f, 1.0f);
        }
    }

    /**
     * Prepares time-dependent resources and draws the frame:
     * a depth pass into the offscreen buffer on ES3, then the scene itself.
     */
    @Override
    protected void drawObjects() {
        // One time value is used for both steps, so resource updates and drawing agree on the
        // frame time.
        long systemTime = getSystemTime();
        prepareDrawObjects(systemTime);
        performDrawObjects(systemTime);
    }

    /**
     * Performs pre-rendering duties.
     * Change here with conjuction with {@link #performDrawObjects(long)}!
     * @param systemTime current system time in milliseconds
     */
    protected void prepareDrawObjects(long systemTime) {
        // Only the preset and sky texture update happens here; performDrawObjects depends on them
        // being current.
        updateResourcesForCurrentTime();
    }

    /**
     * Renders the depth pass (ES3 only) and then the visible scene.
     * @param systemTime current system time in milliseconds
     */
    protected void performDrawObjects(long systemTime) {
        // The depth pass runs only on ES3, because the offscreen framebuffer is created only
        // there, and it is the only pass the dust sprites read depth from.
        if (isES3()) {
            //draw depth pass
            GLES30.glColorMask(false, false, false, false);
            // With color writes masked off, the following clear and draws touch only the depth
            // attachment. The green clear color therefore never reaches the color texture.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fboOffscreen.getFramebufferHandle());
            GLES30.glViewport(0, 0, fboOffscreen.getWidth(), fboOffscreen.getHeight());

            GLES30.glDepthMask(true);
            GLES30.glEnable(GLES30.GL_DEPTH_TEST);
            GLES30.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);

            // The camera and FOV are set before the depth draw and set again with the same time
            // for the visible pass. Both passes therefore use matching matrices, and the sprites
            // compare against the right depth.
            positionCamera(systemTime);
            setFOV();

            drawDepthObjects(systemTime);
        }

        invalidateColorAttachment();

        // Color writes must be enabled again before the screen clear, or the clear would leave old
        // color on screen.
        GLES30.glColorMask(true, true, true, true);
        //draw real pass
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        // Restores the full-screen viewport after the offscreen pass, which used the framebuffer's
        // own size.
        GLES30.glViewport(0, 0, screenWidth, screenHeight);

        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);

        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glEnable(GLES30.GL_CULL_FACE);
        GLES30.glCullFace(GLES30.GL_BACK);

        positionCamera(systemTime);
        setFOV();

        drawSceneObjects(systemTime);
    }

    /**
     * Build the scene out of individual elements.
     * @param systemTime current system time in milliseconds
     */
    protected void drawSceneObjects(long systemTime) {
        //draw elements without alpha blending enabled
        GLES30.glDepthMask(true);
        // Opaque objects go first with depth writes on. The sky is drawn after them, so the depth
        // test rejects sky pixels behind the dunes, palms and birds.
        GLES30.glDisable(GLES30.GL_BLEND);
        //draw dunes
        drawDunes();

        //draw birds
        drawBirds();

        //draw palm trees
        drawPalmTrees();

        //draw sky
        shaderDiffuse.use();
        // Unit 0 holds the sky's texture, which is the preset-dependent one that
        // updateResourcesForCurrentTime swaps.
        setTexture2D(0, fmSky.getDiffuseID(), shaderDiffuse.getSTexture());
        shaderDiffuse.drawModel(this, fmSky, 0, 0, -1200, 0, 0, 0, 150, 150, 150);

        // This needs ES3 because it samples the offscreen depth texture. bDrawDust also gates the
        // depth pass, so both sides stay in step.
        if (isES3() && bDrawDust) {
            //draw dust & depth in one program
            drawSoftSpriteParticles();
        }

        //draw sun in the sky
        drawSun();

        //draw overlay
        if (bClock) {
            // Drawn last so the overlay sits on top of the sun and dust.
            dateTimeOverlay.drawDateOverlay(shaderDiffuse);
        }
    }

    /**
     * Draw a pair of birds flying in circles.
     */
    protected void drawBirds() {
        // The bird tint uses the preset's decoColor, the same color as the palms.
        TimeOfDayPreset preset = Presets.presets[currentPreset];

        GLES30.glDisable(GLES30.GL_CULL_FACE);

        shaderAnimated.use();
        setTexture2D(0, fmBird.getDiffuseID(), shaderAnimated.getSTexture());
        GLES30.glUniform4f(shaderAnimated.getColor(), preset.decoColor.r, preset.decoColor.g, preset.decoColor.b, 1.0f);

        // One full circle per BIRD_FLIGHT_PERIOD, which is 50000 ms.
        float circleAngle = timerBirdFly.getTimer() * (float)Math.PI * 2.0f;
        // The birds circle around (1300,0) and (-1300,0) in opposite directions, half a lap apart.
        // At timer 0.25, bird one is at (3300,0) and bird two is at (700,0).
        updateBirdPosition(birdPosition1, circleAngle, 1300.0f, 0.0f);
        updateBirdPosition(birdPosition2, -circleAngle - (float)Math.PI, -1300.0f, 0.0f);

        // The wing flap phase is set from a 2000 ms timer for the first bird and an 800 ms timer
        // for the second. 57.2958 converts the tangent heading from radians to degrees.
        animationBird.animate(timerBirdAnimation1.getTimer());
        shaderAnimated.drawModel(this,
                fmBird,
                animationBird.getFramesCount(),
                animationBird.getStart(),
                animationBird.getEnd(),
                animationBird.getCurrentCoeff(),
                birdPosition1.x,
                birdPosition1.y,
                0,
                0, 0, ((-circleAngle - (float)Math.PI * 0.5f)) * 57.2958f,
                6, 6, 6
        );
        animationBird.animate(timerBirdAnimation2.getTimer());
        shaderAnimated.drawModel(this,
                fmBird,
                animationBird.getFramesCount(),
                animationBird.getStart(),
                animationBird.getEnd(),
                animationBird.getCurrentCoeff(),
                birdPosition2.x,
                birdPosition2.y,
                0,
                0, 0, ((circleAngle + (float)Math.PI * 1.5f)) * 57.2958f,
                5, 5, 5
        );
        // Restores back-face culling, which was turned off so that both sides of the bird faces
        // are drawn.
        GLES30.glEnable(GLES30.GL_CULL_FACE);
    }

    /**
     * Sets only x and y on a circle of radius BIRD_FLIGHT_RADIUS around (shiftX, shiftY). Passing
     * a negated angle reverses the direction of travel.
     */
    private void updateBirdPosition(Point3D birdPosition, float angle, float shiftX, float shiftY) {
        birdPosition.x = (float) Math.sin(angle) * BIRD_FLIGHT_RADIUS + shiftX;
        birdPosition.y = (float) Math.cos(angle) * BIRD_FLIGHT_RADIUS + shiftY;
    }

    /**
     * Draw a few trees near the camera.
     */
    protected void drawPalmTrees() {
        // The palm color comes from the diffuse texture on unit 0 and the alpha from a separate
        // texture on unit 1, both tinted by decoColor.
        TimeOfDayPreset preset = Presets.presets[currentPreset];

        GLES30.glDisable(GLES30.GL_CULL_FACE);

        shaderPalmTree.use();
        setTexture2D(0, fmPalmTrees.getDiffuseID(), shaderPalmTree.getSTexture());
        setTexture2D(1, fmPalmTrees.getAlphaID(), shaderPalmTree.getsAlphaTexture());
        GLES30.glUniform4f(shaderPalmTree.getColor(), preset.decoColor.r, preset.decoColor.g, preset.decoColor.b, 1.0f);
        shaderPalmTree.drawModel(this,
                fmPalmTrees,
                0,
                0,
                0f,
                0, 0, 0,
                100, 100, 100
        );

        GLES30.glEnable(GLES30.GL_CULL_FACE);
    }

    /**
     * Controls which part of the map is to be drawn and which shader to load.
     * @param shader shader to use
     * @param model model data
     * @param x X-offset
     * @param y Y-offset
     * @param z Z-offset
     * @param yaw unused
     * @param pitch unused
     * @param roll unused
     * @param scaleX X-stretch
     * @param scaleY Y-stretch
     * @param scaleZ Z-stretch
     */
    protected void drawDunes(DunesShader shader, FullModel model, float x, float y, float z, float yaw, float pitch, float roll, float scaleX, float scaleY, float scaleZ) {
        // Dune vertices are 32 bytes each: position as three floats at offset 0, UV as two floats
        // at 12, and the normal as three floats at 20.
        bindBuffers(model);
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        GLES30.glEnableVertexAttribArray(shader.getRm_Normal());
        GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false, 32, 0);
        GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false, 32, 3 * 4);
        GLES30.glVertexAttribPointer(shader.getRm_Normal(), 3, GLES30.GL_FLOAT, false, 32, 5 * 4);

        //calculate model scene
        calculateMVPMatrix(x, y, z, yaw, pitch, roll, scaleX, scaleY, scaleZ);
        // mMVPMatrix is filled by calculateMVPMatrix just above, so the matrix call must come
        // before this upload.
        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, model.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Draws the central tile plus eight mirrored copies around it, so the terrain reaches the
     * horizon without a visible edge.
     */
    protected void drawDunes() {
        TimeOfDayPreset preset = Presets.presets[currentPreset];
        // The preset chooses the shader variant; the two variants differ only in the light-map
        // index they were built with.
        DunesShader selectedShader = preset.dunesShader == TimeOfDayPreset.DunesShaderVariant.HighSun ? shaderDunes2 : shaderDunes1;

        selectedShader.use();
        // Units 0, 1 and 2 carry the diffuse, upwind dust and detail textures. The dust sampler
        // uses dustTimer as its time input.
        setTexture2D(0, fmDunes.getDiffuseID(), selectedShader.getSTexture());
        setTexture2D(1, fmDunes.getAlphaID(), selectedShader.getsDust());
        setTexture2D(2, fmDunes.getLightMapID(), selectedShader.getsDetail1());
        float fDustOpacity = 0.075f;
        GLES30.glUniform1f(selectedShader.getuDustOpacity(), fDustOpacity);
        GLES30.glUniform1f(selectedShader.getuTime(), dustTimer);
        // HighContrast adds 0.2 to each sand channel; the contrast stretch in the shader then
        // works on this lighter base.
        if (colorMode == ColorMode.HighContrast) {
            GLES30.glUniform4f(selectedShader.getuColor(), preset.sandColor.r + 0.2f, preset.sandColor.g + 0.2f, preset.sandColor.b + 0.2f, 1.0f);
        } else {
            GLES30.glUniform4f(selectedShader.getuColor(), preset.sandColor.r, preset.sandColor.g, preset.sandColor.b, 1.0f);
        }
        GLES30.glUniform4f(selectedShader.getuFogColor(), preset.fogColor.r, preset.fogColor.g, preset.fogColor.b, 1.0f);
        GLES30.glUniform4f(selectedShader.getuShadowColor(), preset.shadowColor.r, preset.shadowColor.g, preset.shadowColor.b, 1.0f);
        GLES30.glUniform4f(selectedShader.getuWavesColor(), preset.wavesColor.r, preset.wavesColor.g, preset.wavesColor.b, 1.0f);
        GLES30.glUniform1f(selectedShader.getFogStartDistance(), preset.fogStartDistance);
        GLES30.glUniform1f(selectedShader.getFogDistance(), preset.fogDistance);
        // Detail fades between 400 and 1200 units from the camera, independent of the preset fog
        // distances.
        GLES30.glUniform1f(selectedShader.getDetailStartDistance(), 400.0f);
        GLES30.glUniform1f(selectedShader.getDetailDistance(), 1200.0f);
        drawDunes(selectedShader, fmDunes, 0, 0, 0, 0, 0, 0, TERRAIN_SCALE, 100, TERRAIN_SCALE);
        // The edge copies negate one axis scale, which reverses the triangle winding. Front faces
        // are culled for them so the visible side survives. For example, the +X copy sits at
        // 11287.5 with X scale -150.
        GLES30.glCullFace(GLES30.GL_FRONT);
        drawDunes(selectedShader, fmDunes, SKIRT_OFFSET, 0, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, 100, TERRAIN_SCALE);
        drawDunes(selectedShader, fmDunes, -SKIRT_OFFSET, 0, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, 100, TERRAIN_SCALE);
        drawDunes(selectedShader, fmDunes, 0, SKIRT_OFFSET, 0, 0, 0, 0, TERRAIN_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        drawDunes(selectedShader, fmDunes, 0, -SKIRT_OFFSET, 0, 0, 0, 0, TERRAIN_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);

        // The corner copies negate two axes, which restores the original winding, so normal
        // back-face culling applies again.
        GLES30.glCullFace(GLES30.GL_BACK);
        drawDunes(selectedShader, fmDunes, SKIRT_OFFSET, SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        drawDunes(selectedShader, fmDunes, -SKIRT_OFFSET, -SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        drawDunes(selectedShader, fmDunes, SKIRT_OFFSET, -SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        drawDunes(selectedShader, fmDunes, -SKIRT_OFFSET, SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
    }

    /**
     * Additive blending (ONE, ONE) with the depth test and depth writes off puts the flare over
     * everything, including dunes, without changing depth.
     */
    protected void drawSun() {
        TimeOfDayPreset preset = Presets.presets[currentPreset];

        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
        GLES30.glDepthMask(false);
        shaderSun.use();
        setTexture2D(0, fmSun.getDiffuseID(), shaderSun.getSTexture());
        // The sun shader has no color-mode preprocessing, so grayscale is handled here by
        // switching to a preset gray color.
        if (colorMode == ColorMode.Grayscale) {
            GLES30.glUniform4f(shaderSun.getColor(), Presets.colorSunGrayscale.r, Presets.colorSunGrayscale.g, Presets.colorSunGrayscale.b, 1.0f);
        } else {
            GLES30.glUniform4f(shaderSun.getColor(), Presets.colorSun.r, Presets.colorSun.g, Presets.colorSun.b, 1.0f);
        }
        // One full spin per DUST_ROTATION_SPEED period; position and size come from the preset.
        drawDiffuseVBOFacingCamera(shaderSun, fmSun, preset.sunTranslation.x, preset.sunTranslation.y, preset.sunTranslation.z, preset.sunScale.x, preset.sunScale.y, preset.sunScale.z, 360.0f * timerDustRotation.getTimer());
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDepthMask(true);
    }

    /**
     * Draws weightless smoke particles in the air.
     */
    protected void drawSoftSpriteParticles() {
        // Additive blending with depth writes off lets overlapping sprites accumulate. Soft edges
        // come from the depth texture bound by initDepthReadShader on unit 2.
        TimeOfDayPreset preset = Presets.presets[currentPreset];

        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
        GLES30.glDepthMask(false);
        shaderSoftDiffuseColored.use();
        initDepthReadShader(shaderSoftDiffuseColored);
        setTexture2D(0, fmSmoke.getDiffuseID(), shaderSoftDiffuseColored.getSTexture());
        for (int i = 0; i < DustParticles.coordinates.length; i++) {
            // Each particle's phase is shifted by i·13.37 modulo 1, spreading their cycles. With
            // the timer at 0.5, particle 1 is at 0.87 and particle 2 at 0.24.
            float coefficient = ((float) timerDustMovement.getTimer() + i * 13.37f) % 1.0f;
            Point3D offset = DustParticles.coordinates[i];
            // Even and odd particles spin in opposite directions, and i·35 degrees staggers their
            // starting angles.
            float rotation = timerDustRotation.getTimer() * ((i % 2 == 0) ? 20626.488f : -20626.488f) + i * 35;
            float dustX = offset.x * TERRAIN_SCALE + DUST_TRAVEL_X * coefficient;
            float dustY = offset.y * TERRAIN_SCALE;
            float dustZ = offset.z * TERRAIN_SCALE + DUST_TRAVEL_Z * coefficient;
            // Size grows linearly with phase. At 0.87, the scale is 6.09 and the drift is -435 in
            // X and -174 in Z.
            float scale = coefficient * DUST_MAX_SCALE;
            // The fade rises over phase 0.01..0.1 and falls over 0.7..0.99. Under additive
            // blending, scaling the color toward zero makes the sprite vanish, so particles appear
            // and disappear smoothly.
            float coeffLinear = (MathUtils.smootherstep(0.01f, 0.1f, coefficient) * (1 - MathUtils.smootherstep(0.7f, 0.99f, coefficient)));
            if (colorMode == ColorMode.Grayscale) {
                GLES30.glUniform4f(shaderSoftDiffuseColored.getColor(), Presets.colorDustGrayscale.r * coeffLinear, Presets.colorDustGrayscale.g * coeffLinear, Presets.colorDustGrayscale.b * coeffLinear, 1.0f);
            } else {
                GLES30.glUniform4f(shaderSoftDiffuseColored.getColor(), preset.dustColor.r * coeffLinear, preset.dustColor.g * coeffLinear, preset.dustColor.b * coeffLinear, 1.0f);
            }
            drawDiffuseVBOFacingCamera(shaderSoftDiffuseColored, fmSmoke, dustX, dustY, dustZ, scale, 1.0f, 1.0f, rotation);
        }
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDepthMask(true);
    }

    /**
     * Draws dunes into the depth buffer only. Does not change framebuffer settings.
     * @param systemTime current system time
     */
    protected void drawDepthObjects(long systemTime) {
        // When dust is off, nothing reads the depth texture, so the pass is skipped and the
        // texture keeps only the clear.
        if (!bDrawDust) return;

        GLES30.glDepthMask(true);
        GLES30.glDisable(GLES30.GL_BLEND);
        // Only the central tile is written to depth, with the same transform as the visible
        // central tile.
        drawDunesDepth(fmDunes, 0, 0, 0, 0, 0, 0, TERRAIN_SCALE, 100, TERRAIN_SCALE);
    }

    /**
     * Performs a simpler version of {@link #drawDunes(DunesShader, FullModel, float, float, float, float, float, float, float, float, float)}
     * @param model
     * @param x
     * @param y
     * @param z
     * @param yaw
     * @param pitch
     * @param roll
     * @param scaleX
     * @param scaleY
     * @param scaleZ
     */
    protected void drawDunesDepth(FullModel model, float x, float y, float z, float yaw, float pitch, float roll, float scaleX, float scaleY, float scaleZ) {
        // Binds only the position attribute and keeps the 32-byte dune stride, ignoring UVs and
        // normals.
        shaderDepthRender.use();
        model.bindBuffers();
        GLES30.glEnableVertexAttribArray(shaderDepthRender.getRm_Vertex());
        GLES30.glVertexAttribPointer(shaderDepthRender.getRm_Vertex(), 3, GLES30.GL_FLOAT, false, 32, 0);

        //calculate model scene
        calculateMVPMatrix(x, y, z, yaw, pitch, roll, scaleX, scaleY, scaleZ);
        GLES30.glUniformMatrix4fv(shaderDepthRender.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, model.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);
        checkGlError("Depth render glDrawElements");
    }

    /**
     * Draw a colored vignette effect in the corners.
     */
    @Override
    protected void drawVignette() {
        // Resets the view matrix, but the draw uploads mOrthoMatrix, so the quad is placed in
        // orthographic space.
        Matrix.setLookAtM(mVMatrix, 0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 10.0f, 0.0f, 1.0f, 0.0f);

        // The quad is read from client memory with 20-byte vertices: the position starts at float
        // 0 and the UV at float 3. This class fills the buffer only in initOffscreen, after its
        // ES3 check.
        mTriangleVerticesVignette.position(0);
        GLES30.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(), 3, GLES30.GL_FLOAT, false, 20, mTriangleVerticesVignette);
        mTriangleVerticesVignette.position(3);
        GLES30.glEnableVertexAttribArray(shaderDiffuse.getRm_Vertex());
        GLES30.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false, 20, mTriangleVerticesVignette);
        GLES30.glEnableVertexAttribArray(shaderDiffuse.getRm_TexCoord0());

        GLES30.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);

        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
    }

    /**
     * Draws a model as a vignette shaded by its per-vertex AO values, using orthographic projection.
     * @param model
     */
    protected void drawVertexColorVignette(FullModel model) {
        // Vertices here are 36 bytes; the per-vertex AO value is the single float at offset 32.
        bindBuffers(model);
        GLES30.glEnableVertexAttribArray(shaderVertexVignette.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(shaderVertexVignette.getRM_AO());
        GLES30.glVertexAttribPointer(shaderVertexVignette.getRm_Vertex(), 3, GLES30.GL_FLOAT, false, 36, 0);
        GLES30.glVertexAttribPointer(shaderVertexVignette.getRM_AO(), 1, GLES30.GL_FLOAT, false, 36, 8 * 4);

        GLES30.glUniformMatrix4fv(shaderVertexVignette.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, model.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Renders a non-animated model with current shader parameters.
     * @param shader
     * @param model
     * @param x
     * @param y
     * @param z
     * @param yaw
     * @param pitch
     * @param roll
     * @param scaleX
     * @param scaleY
     * @param scaleZ
     */
    protected void drawDiffuseVBOTranslatedRotatedScaled(DiffuseShader shader, FullModel model, float x, float y, float z, float yaw, float pitch, float roll, float scaleX, float scaleY, float scaleZ) {
        bindBuffers(model);
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());

        // On ES3 and an ES3 build variant, vertices use a packed 8-byte layout: three half floats
        // (6 bytes), then two normalized unsigned bytes for UV. Otherwise the layout is 20-byte
        // floats. The model data must match the chosen layout.
        if (isES3() && (buildVariant == AppBuildVariant.GLES30 || buildVariant == AppBuildVariant.GLES31 || buildVariant == AppBuildVariant.GLES32)) {
            GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 8, 0);
            GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_UNSIGNED_BYTE, true, 8, 3 * 2);
        } else {
            GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false, 20, 0);
            GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false, 20, 3 * 4);
        }

        //calculate model scene
        calculateMVPMatrix(x, y, z, yaw, pitch, roll, scaleX, scaleY, scaleZ);
        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, model.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Passes the projection's near and far planes, the inverse screen size (1/1080 for a
     * 1080-pixel width) and the softness fraction. It also binds the offscreen depth texture on
     * unit 2, leaving unit 0 for the sprite texture.
     */
    protected void initDepthReadShader(IDepthReadShader shader) {
        GLES30.glUniform2f(shader.getCameraRange(), Z_NEAR, Z_FAR);
        GLES30.glUniform2f(shader.getInvViewportSize(), 1f / screenWidth, 1f / screenHeight);
        GLES30.glUniform1f(shader.getTransitionSize(), SMOKE_SOFTNESS);
        setTexture2D(2, textureOffscreenDepthID, shader.getsDepth());
    }

    /**
     * Draws a non-animated conventional model always facing the camera on an axis.
     * @param shader
     * @param model
     * @param offsetX
     * @param offsetY
     * @param offsetZ
     * @param scaleX
     * @param scaleY
     * @param scaleZ
     * @param rotation rotation to apply around the axis of camera view
     */
    protected void drawDiffuseVBOFacingCamera(DiffuseShader shader, FullModel model, float offsetX, float offsetY, float offsetZ, float scaleX, float scaleY, float scaleZ, float rotation) {
        // Always uses the 20-byte float layout, whatever the build variant, so sprite models must
        // be stored that way.
        bindBuffers(model);
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false, 20, 0);
        GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false, 20, 3 * 4);

        //calculate model scene
        calculateMVPMatrixForSprite(offsetX, offsetY, offsetZ, scaleX, scaleY, scaleZ, rotation);
        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, model.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Update rendering routines for device size after changing orientation.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Cached data and the fps counters are reset for each new surface size.
        super.onSurfaceChanged(gl, width, height);

        clearCache();

        startTimeMillis = getSystemTime();
        framesCount = 0;
        // Guards against a zero height before dividing.
        float ratio = (height > 0) ? (float) width / height : 1.0f;
        if (width >= height) {
            setFOV(mProjMatrix, FOV_LANDSCAPE, ratio, Z_NEAR, 11000.0f);
        } else {
            setFOV(mProjMatrix, FOV_PORTRAIT, ratio, Z_NEAR, 11000.0f);
        }

        screenWidth = width;
        screenHeight = height;

        // For example, a 1080×2340 surface gives 0.18·1080 = 194.4.
        dustSpriteSize = DUST_SPRITE_SIZE * Math.min(screenHeight, screenWidth);

        // Resetting lastFrameTime keeps the first frame after a resize from seeing a large delta
        // in rotation and timers.
        lastFrameTime = getSystemTime();

        // Recreates the offscreen color and depth textures at the new size, because the depth pass
        // renders at the framebuffer size.
        initOffscreen(width, height);
    }

    /**
     * Sets the FOV matrix on portrait and landscape orientations (considering animations).
     */
    protected void setFOV() {
        // Called twice per frame, once per pass, so any time-based FOV change applies equally to
        // both.
        setFOV(screenWidth, screenHeight);
    }

    /**
     * Sets the FOV matrix on portrait and landscape orientations.
     */
    protected void setFOV(int width, int height) {
        setCameraFOV(FOV_NORMAL, width, height);
    }

    /**
     * The FOV is the base orientation FOV times the multiplier, minus the random zoom progress,
     * plus 8 degrees per unit of m_zoom. For example, portrait mode with timer 0.5 and a random
     * FOV of 20 gives 80 − 10 = 70. The FOV narrows across the period and jumps back when a new
     * camera is chosen.
     */
    protected void setCameraFOV(float specialEffectFOV, int width, int height) {
        float ratio = (screenHeight > 0) ? (float) width / height : 1.0f;

        float controlFov = width >= height ? FOV_LANDSCAPE : FOV_PORTRAIT;
        float actualFov = specialEffectFOV * controlFov;
        if (cameraMode == CameraMode.RandomPositions) {
            actualFov -= timerRandomCamera.getTimer() * currentRandomFov;
        }
        actualFov += m_zoom * 8f;
        setFOV(mProjMatrix, actualFov, ratio, Z_NEAR, Z_FAR);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The cache cleanup runs at most once per request: the flag is cleared right after it.
        super.onSurfaceCreated(gl, config);
        if (bCleanUpCache) {
            clearCache();
            bCleanUpCache = false;
        }
    }

    /**
     * Only the sign of touchY is used. The impulse jumps to ten times the resting speed and then
     * decays back. At speed 1 and 60 fps, returning from 10 to 1 takes about 84 frames.
     */
    public void changeSpeed(float touchY) {
        if (bRotationImpulse) {
            if (touchY < 0) {
                rotationImpulse = autoRotationSpeed * 10f;
            } else {
                rotationImpulse = autoRotationSpeed * -10f;
            }
        }
    }

    public void setResetScene(boolean bResetScene) {
        this.bResetScene = bResetScene;
    }

    /**
     * Both timers are replaced with new instances at the new periods; the random-camera and wobble
     * phases are not carried over. For example, speed 0.1 is clamped to 15000 ms and 80000 ms.
     */
    public void setSpeed(float newSpeed) {
        autoRotationSpeed = newSpeed;
        timerRandomCamera = new RotatingTimer(RANDOM_CAMERA_PERIOD / Math.max(autoRotationSpeed, 0.4f));
        timerCameraWobble = new RotatingTimer(CAMERA_WOBBLE_PERIOD / Math.max(autoRotationSpeed, 0.5f));
    }

    /**
     * Home-screen page scrolling does not move the camera.
     */
    @Override
    public void setXOffset(float v) {
        //do nothing
    }

    @Override
    public void freeGLResources() {
    }

    /**
     * Models and textures are loaded in loadGLData instead, so these base hooks stay empty.
     */
    @Override
    protected void loadModels() {
    }

    @Override
    protected void loadTextures() {
    }

    public void setDrawDust(Boolean bDrawDust) {
        this.bDrawDust = bDrawDust;
    }

    /**
     * Returns the app version name, used to determine the build variant.
     * @return version name, or an empty string if the package is not found
     */
    protected String getVersionName() {
        // Stays empty when the package is not found, which fillBuildVersion treats as Generic.
        String version = "";
        // Reads the app's own package info with no extra flags; only versionName is used.
        try {
            // The package name comes from the same context, so the lookup targets the running app.
            PackageInfo pInfo = mWallpaper.getContext().getPackageManager().getPackageInfo(mWallpaper.getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Only ES3 uses the offscreen depth pass and soft sprites, so nothing is created on other
     * versions.
     */
    private void initOffscreen(int width, int height) {
        if (!isES3()) {
            return;
        }
        // The old offscreen textures and framebuffer are released before new ones are created at
        // the new surface size.
        if (textureOffscreenColorID != -1) {
            // The color and depth textures are created at the surface size and attached to a new
            // framebuffer. The previous framebuffer handle is deleted first.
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
            GLES30.glDeleteFramebuffers(1, new int[] { fboOffscreen.getFramebufferHandle() }, 0);
        }
        fboOffscreen = new FrameBufferObject();
        fboOffscreen.setTextureHandle(textureOffscreenColorID);
        fboOffscreen.setDepthTextureHandle(textureOffscreenDepthID);
        fboOffscreen.setWidth(width);
        fboOffscreen.setHeight(height);
        fboOffscreen.createGLData();
        checkGlError("offscreen FBO");

        //vignette

        final float triangles[] = {
                -1.0f,  -1.0f,  -5.0f, 0, 0,
                1.0f,  -1.0f, -5.0f, 1, 0,
                -1.0f, 1.0f,  -5.0f, 0, 1,
                1.0f,  1.0f,  -5.0f, 1, 1,
        };

        // Direct allocation in native byte order is needed for GL to read the floats from this
        // buffer, at 4 bytes per float. The quad is 4 vertices at z = -5, covering -1..1 with UVs
        // 0..1.
        mTriangleVerticesVignette = ByteBuffer.allocateDirect(triangles.length * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVerticesVignette.put(triangles).position(0);

    }

    public void setClock(Boolean bClock) {
        this.bClock = bClock;
    }

    /**
     * Only stores the mode. Shader color transforms follow the next createShaders call, but the
     * sun, dust and sand colors react on the next frame.
     */
    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * Auto clears any pending reset and lets the next frame derive the preset from the clock. Each
     * fixed choice sets the preset directly and requests a sky reload on the next frame.
     */
    public void setTimeOfDay(TimeOfDay timeOfDay) {
        this.timeOfDay = timeOfDay;
        switch (timeOfDay) {
            case Auto:
                bDynamicScene = true;
                bResetScene = false;
                break;
            case Day:
                bResetScene = true;
                currentPreset = 1;
                bDynamicScene = false;
                break;
            case Dawn:
                currentPreset = 3;
                bResetScene = true;
                bDynamicScene = false;
                break;
            case Dusk:
                currentPreset = 2;
                bResetScene = true;
                bDynamicScene = false;
                break;
            case Night:
                bResetScene = true;
                currentPreset = 0;
                bDynamicScene = false;
                break;
        }
    }

    public void setCameraMode(CameraMode cameraMode) {
        this.cameraMode = cameraMode;
    }

    private void randomizeCamera() {
        final int maxRandomCamera = RandomPositions.positions.length;
        // The step is 1 + floor(random·(n−2)), which lies in 1..n−2, so the new index always
        // differs from the current one. With 5 positions the step is 1, 2 or 3.
        currentRandomCamera = (currentRandomCamera + 1 + (int)(Math.random() * (maxRandomCamera - 2))) % maxRandomCamera;
        // The target sits next to the eye, so the jitter alone sets the view direction: about
        // 0.3..0.6 in x and y, and a tenth of that in z.
        currentRandomLookat.x = RandomPositions.positions[currentRandomCamera].x + minRandom(0.3f);
        currentRandomLookat.y = RandomPositions.positions[currentRandomCamera].y + minRandom(0.3f);
        currentRandomLookat.z = RandomPositions.positions[currentRandomCamera].z + minRandom(0.3f) * 0.1f;
        // Up to 30 degrees of zoom-in over the coming period, applied gradually by setCameraFOV.
        currentRandomFov = (float)Math.random() * 30;
    }

    /**
     * Returns a value in [-0.5, 0.5) pushed away from zero. For example, 0.1 becomes 0.4 and -0.2
     * becomes -0.5, so nonzero results have a magnitude of at least minDiff.
     */
    private float minRandom(float minDiff) {
        float result = (float)Math.random() - 0.5f;
        if (result < 0 && result > -minDiff) {
            result -= minDiff;
        } else if (result > 0 && result < minDiff) {
            result += minDiff;
        }
        return result;
    }
}
