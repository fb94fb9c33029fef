/*
 * Renders an animated mountain landscape with OpenGL ES 3.0: a terrain mesh ringed by mirrored
 * copies of itself, a sky dome, drifting cloud sprites, an additive sun flare and circling
 * animated bird flocks. Each frame, onDrawFrame decays or restores the yaw impulse and advances
 * the RotatingTimer fields and the camera interpolator. drawObjects then reloads textures if the
 * time of day changed or a reset was requested, positions the camera, sets the projection and
 * draws the scene. The TimeOfDayPreset chosen from DynamicTimeOfDay supplies texture names, fog,
 * colors and sun placement. The ColorMode adds GLSL post-processing text to the shader sources.
 * The draw code reads the shaders built in createShaders and the models, textures and bird
 * animation set up in loadGLData.
 */
package org.nortavo.livewallpapertulips.common.mountains;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.CombinedAnimation;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.MathUtils;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.camera.CameraMode;
import org.nortavo.livewallpapertulips.common.camera.CameraPositionInterpolator;
import org.nortavo.livewallpapertulips.common.dunes.shaders.DiffuseColoredShader;
import org.nortavo.livewallpapertulips.common.dynamictime.DynamicTimeOfDay;
import org.nortavo.livewallpapertulips.common.dynamictime.TimeOfDay;
import org.nortavo.livewallpapertulips.common.mountains.shaders.TerrainShader;
import org.nortavo.livewallpapertulips.common.mountains.shaders.TerrainWaterShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.animation.DiffuseATColoredAnimatedShader;

public class MountainsRenderer extends BaseRenderer implements RendererWithExposedMethods {
    /**
     * When true, the decaying yaw impulse in onDrawFrame settles at plus or minus
     * autoRotationSpeed instead of falling to zero.
     */
    private boolean bAutoRotate = true;
    /**
     * Magnitude the yaw impulse settles to, and the base of the tenfold fling in changeSpeed;
     * setSpeed sets it together with speedMultiplier.
     */
    private float autoRotationSpeed = 1.0f;

    //GEOMETRY
    private FullModel fmTerrain;
    private FullModel fmSky;
    private FullModel fmBird;
    private FullModel fmSmoke;
    private FullModel fmSun;
    //SHADERS
    protected DiffuseColoredShader shaderDiffuseColored;
    protected DiffuseShader shaderDiffuse;
    protected TerrainShader shaderTerrain;
    protected TerrainShader shaderTerrainOpposite;
    protected TerrainWaterShader shaderTerrainWater;
    protected TerrainWaterShader shaderTerrainWaterOpposite;
    protected DiffuseATColoredAnimatedShader shaderAnimated;
    //TEXTURES
    private int textureTerrainGradient;

    //PARAMS
    private float rotationImpulse;
    /**
     * Gate for changeSpeed; while false, flings leave the impulse unchanged.
     */
    private Boolean bRotationImpulse = true;
    /**
     * Request to reload the preset textures; set by setTimeOfDay and setResetScene, cleared only
     * after updateResourcesForCurrentTime has reloaded them.
     */
    private boolean bResetScene = false;
    private Boolean bDrawDust = true;
    protected Boolean bCleanUpCache = false;
    /**
     * Read every frame by drawSun and drawClouds, but read by getFragmentPreprocessing only when
     * the shaders are built.
     */
    private ColorMode colorMode = ColorMode.Normal;
    private int currentPreset = 1;
    /**
     * Index into SceneData.cameras of the current shot; in setCameraFOV, indices 1, 6 and 7 get a
     * near plane ten times farther away.
     */
    private int currentRandomCamera = 0;
    private Point3D tempVec3Position = new Point3D();
    private Point3D tempVec3Rotation = new Point3D();
    /**
     * World-space eye position, set by positionCamera. setTerrainWaterShaderUniforms sends it to
     * the water shader, and setCameraFOV checks its z against 810 when choosing the near plane.
     */
    private Point3D cameraPosition = new Point3D(0, 0, 800);
    /**
     * Rotating builds a fixed-eye view turned by angleYaw; RandomPositions takes the view from
     * cameraPositionInterpolator.
     */
    private CameraMode cameraMode = CameraMode.RandomPositions;


    //CONSTANTS
    private final float TERRAIN_SCALE = 1000.0f;
    private final float TERRAIN_SIZE = 5.42f;
    private final float SKIRT_SCALE = 1.3f;
    /**
     * The eight surrounding tiles sit at plus or minus this distance on x, y or both. On each
     * offset axis they are scaled by -1300 (-1000 * 1.3), which mirrors them toward the central
     * tile.
     */
    private final float SKIRT_OFFSET = 6233.0f;

    //Constants - Camera animation
    private static final float CAMERA_SPEED = 0.12f;
    private static final float CAMERA_MIN_DURATION = 9000;
    //Constants - Camera params default (random camera)
    private static final float Z_NEAR = 25;
    private static final float Z_FAR = 35000;
    /**
     * Zoom factor that setCameraFOV multiplies by the landscape or portrait field of view.
     */
    protected static final float FOV_NORMAL = 1.0f;
    private static final float FOV_LANDSCAPE = 60.0f;
    private static final float FOV_PORTRAIT = 70.0f;

    //Constants - Birds animation
    private static final float BIRD_FLIGHT_RADIUS = 400;
    private static final float BIRD_FLIGHT_PERIOD = 50000;//ms
    private static final float BIRD_ANIMATION_PERIOD1 = 2500;//ms
    private static final float BIRD_ANIMATION_PERIOD2 = 1200;//ms
    private static final float BIRD_SPREAD = 400;

    //Constants - Animation
    private static final float CLOUD_TRAVEL_X = 30000;
    /**
     * Distance a far cloud moves along y during one cycle of timerDustMovement; near clouds move a
     * tenth of it.
     */
    private static final float CLOUD_TRAVEL_Y = 30000;
    private static final float CLOUD_TRAVEL_Z = 0;
    private static final float CLOUD_MAX_SCALE = 7;
    /**
     * One animation object shared by all four birds in a flock: animate is called again before
     * each pair is drawn, so each pair renders with its own timer's phase.
     */
    protected CombinedAnimation animationBird;
    /**
     * Scratch points reused on every drawBirds call; getBirdPosition writes only their x and y.
     */
    private Point3D bird1 = new Point3D();
    private Point3D bird2 = new Point3D();
    private Point3D bird3 = new Point3D();
    private Point3D bird4 = new Point3D();
    /**
     * Period of timerDustMovement, which drives the cloud drift cycle.
     */
    private static final float DUST_MOVEMENT_SPEED = 90000;
    private static final float RANDOM_CAMERA_PERIOD = 10000;
    /**
     * Period of timerDustRotation, whose value times 360 spins the sun flare.
     */
    private static final float DUST_ROTATION_SPEED = 8003333.0f;
    /**
     * Fraction of the shorter screen side stored in dustSpriteSize when the surface changes.
     */
    public static final float DUST_SPRITE_SIZE = 0.33f;

    //animation objects
    private CameraPositionInterpolator cameraPositionInterpolator = new CameraPositionInterpolator();
    protected float speedMultiplier = 1.0f;
    /**
     * Tracks the current period of the day; getPreset and getFragmentPreprocessing ask it each
     * time they run.
     */
    private DynamicTimeOfDay dynamicTimeOfDay = new DynamicTimeOfDay();

    //TIMERS
    private RotatingTimer timerDustRotation;
    private RotatingTimer timerRandomCamera;
    private RotatingTimer timerBirdAnimation1;
    private RotatingTimer timerBirdAnimation2;
    private RotatingTimer timerBirdsFly;
    private RotatingTimer timerDustMovement;
    /**
     * Pixel size derived from the shorter screen side.
     */
    protected float dustSpriteSize;


    /**
     * Builds the timers, configures the interpolator and picks the first camera shot, so the
     * interpolator holds a position before the first frame.
     */
    public MountainsRenderer(Context context, IWallpaper wallpaper) {
        super(context, wallpaper);

        // With bDebug false, onDrawFrame skips the fps log.
        bDebug = false;
        timerDustRotation = new RotatingTimer(DUST_ROTATION_SPEED);
        // speedMultiplier is still 1.0 here, so this period is 10000; setSpeed does not rebuild
        // this timer.
        timerRandomCamera = new RotatingTimer(RANDOM_CAMERA_PERIOD * speedMultiplier * speedMultiplier);
        timerBirdAnimation1 = new RotatingTimer(BIRD_ANIMATION_PERIOD1);
        timerBirdAnimation2 = new RotatingTimer(BIRD_ANIMATION_PERIOD2);
        timerBirdsFly = new RotatingTimer(BIRD_FLIGHT_PERIOD);
        timerDustMovement = new RotatingTimer(DUST_MOVEMENT_SPEED);

        cameraPositionInterpolator.setSpeed(CAMERA_SPEED);
        cameraPositionInterpolator.setMinDuration(CAMERA_MIN_DURATION);

        // currentRandomCamera starts at 0, so this first pick can never be camera 0 when there are
        // more than two cameras.
        randomizeCamera();
    }

    protected ShaderPreprocessing[] getFragmentPreprocessing() {
        TimeOfDay timeOfDay = dynamicTimeOfDay.getDynamicTimeOfDay();
        switch (colorMode) {
            // Replaces the color with its luma using weights 0.299, 0.587 and 0.114; pure red
            // becomes gray 0.299.
            case Grayscale:
                return new ShaderPreprocessing[]{new ShaderPreprocessing("/*UNIFORMS*/", "" +
                        "vec4 grayscale(in vec4 color) {\n" +
                        "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                        "  return vec4(y, y, y, color.a);\n" +
                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "" +
                                "gl_FragColor = grayscale(gl_FragColor);")};
            // Contrast 600 and brightness 100 move nearly every channel far from the 0..1 range: a
            // channel maps to zero at about 0.3325, since (0.3325 - 0.5) * 600 + 0.5 + 100 ≈ 0.
            // Luma is taken afterwards.
            case BlackAndWhite:
                return new ShaderPreprocessing[]{new ShaderPreprocessing("/*UNIFORMS*/", "" +
                        "vec4 grayscale(in vec4 color) {\n" +
                        "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                        "  return vec4(y, y, y, color.a);\n" +
                        "}\n" +
                        "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                        "{\n" +
                        "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "" +
                                "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 100.0, 600.0));")};
            // Pulls channels slightly toward mid-gray and brightens them, then tints the luma: a
            // channel of 0.5 becomes 0.8, and a gray 0.8 gives red 0.8 * 0.74 = 0.592.
            case Sepia:
                return new ShaderPreprocessing[]{new ShaderPreprocessing("/*UNIFORMS*/", "" +
                        "vec4 grayscale(in vec4 color) {\n" +
                        "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                        "  return vec4(y, y, y, color.a);\n" +
                        "}\n" +
                        "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                        "{\n" +
                        "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "" +
                                "gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));")};
            // Contrast 1.25 around 0.5 (0.2 becomes 0.125). Brightness is added by period: 0 for
            // Day, 0.16 for Night, 0.1 for any other period.
            case HighContrast:
                return new ShaderPreprocessing[]{new ShaderPreprocessing("/*UNIFORMS*/", "" +
                        "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                        "{\n" +
                        "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", timeOfDay == TimeOfDay.Day ? "" +
                                "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.25);" : (timeOfDay == TimeOfDay.Night ? "" +
                                "gl_FragColor = brightnessContrast(gl_FragColor, 0.16, 1.25);" : "gl_FragColor = brightnessContrast(gl_FragColor, 0.1, 1.25);"))};
            // Contrast 0.8 compresses the range toward mid-gray: 0 becomes 0.1 and 1 becomes 0.9.
            case LowContrast:
                return new ShaderPreprocessing[]{new ShaderPreprocessing("/*UNIFORMS*/", "" +
                        "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                        "{\n" +
                        "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                        "}\n"),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/", "" +
                                "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);")};
            default:
                return new ShaderPreprocessing[0];
        }
    }

    @Override
    protected void createShaders() {
        ShaderPreprocessing[] fragmentPreprocessing = getFragmentPreprocessing();
        // copyOf adds one empty slot at the end, filled on the next line; the original array is
        // left unchanged for the diffuse and animated shaders.
        ShaderPreprocessing[] fragmentPreprocessing2 = Arrays.copyOf(fragmentPreprocessing, fragmentPreprocessing.length + 1);
        fragmentPreprocessing2[fragmentPreprocessing.length] = new ShaderPreprocessing("/*LM_INDEX*/", "0");
        ShaderPreprocessing[] fragmentPreprocessingOpposite = Arrays.copyOf(fragmentPreprocessing, fragmentPreprocessing.length + 1);
        fragmentPreprocessingOpposite[fragmentPreprocessing.length] = new ShaderPreprocessing("/*LM_INDEX*/", "1");
        this.shaderDiffuse = new DiffuseShader(null, fragmentPreprocessing);
        this.shaderAnimated = new DiffuseATColoredAnimatedShader(null, fragmentPreprocessing);
        this.shaderDiffuseColored = new DiffuseColoredShader();
        this.shaderTerrain = new TerrainShader(null, fragmentPreprocessing2);
        this.shaderTerrainOpposite = new TerrainShader(null, fragmentPreprocessingOpposite);
        this.shaderTerrainWater = new TerrainWaterShader(null, fragmentPreprocessing2);
        this.shaderTerrainWaterOpposite = new TerrainWaterShader(null, fragmentPreprocessingOpposite);
    }

    /**
     * Models are loaded in loadGLData instead.
     */
    @Override
    protected void loadModels() {
    }

    /**
     * Textures are loaded in loadGLData instead.
     */
    @Override
    protected void loadTextures() {
    }

    /**
     * Adds a garbage-collection request after the base cache clearing; both the resize and
     * texture-reload paths call this.
     */
    @Override
    protected void clearCache() {
        super.clearCache();
        System.gc();
    }

    /**
     * Maps the period to an index into Presets.presets: Night 0, Day 1, Dusk 2, Dawn 3, and Day
     * for any other value. It is called many times per frame and rereads the period on each call.
     */
    private TimeOfDayPreset getPreset() {
        TimeOfDay timeOfDay = dynamicTimeOfDay.getDynamicTimeOfDay();
        switch (timeOfDay) {
            case Night:
                return Presets.presets[0];
            case Dawn:
                return Presets.presets[3];
            case Day:
                return Presets.presets[1];
            case Dusk:
                return Presets.presets[2];
            default:
                return Presets.presets[1];
        }
    }

    /**
     * Loads the five meshes and their textures for the preset active at load time. Bird and
     * gradient textures come through loadTexture on every device. The others use ASTC when isES32
     * is true and ETC2 RGB8 otherwise.
     */
    @Override
    protected void loadGLData() {
        TimeOfDayPreset preset = getPreset();

        //load all models
        fmSky = FullModel.loadModel(fmSky, mWallpaper.getContext(), "models/sky");
        fmSmoke = FullModel.loadModel(fmSmoke, mWallpaper.getContext(), "models/cloud");
        fmSun = FullModel.loadModel(fmSun, mWallpaper.getContext(), "models/sun_flare");
        fmBird = FullModel.loadModel(fmBird, mWallpaper.getContext(), "animations/bird-anim-uv");
        fmTerrain = FullModel.loadModel(fmTerrain, mWallpaper.getContext(), "models/iceland");


        fmBird.setDiffuseID(getGLLoader().loadTexture("textures/bird2.webp", true));
        // Only the gradient, sky and light-map names depend on the preset;
        // updateResourcesForCurrentTime reloads these when the period changes.
        textureTerrainGradient = getGLLoader().loadTexture("textures/" + preset.lmGradient + ".png", true);
        if (isES32()) {
            fmSky.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/" + preset.sky + ".astc"));
            fmSun.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/sun_flare.astc"));
            fmSmoke.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/smoke.astc"));
            fmTerrain.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/diffuse.astc"));
            fmTerrain.setLightMapID(getGLLoader().loadAstcRgbaTexture("textures/" + preset.lm + ".astc"));
        } else {
            fmSky.setDiffuseID(getGLLoader().loadETC2Texture("textures/" + preset.sky + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            fmSun.setDiffuseID(getGLLoader().loadETC2Texture("textures/sun_flare.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            fmSmoke.setDiffuseID(getGLLoader().loadETC2Texture("textures/smoke.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            fmTerrain.setDiffuseID(getGLLoader().loadETC2Texture("textures/diffuse.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            fmTerrain.setLightMapID(getGLLoader().loadETC2Texture("textures/" + preset.lm + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
        }

        // Created here rather than in the constructor, so drawBirds can only run after loadGLData.
        animationBird = new CombinedAnimation(5);
    }

    @Override
    public void freeGLResources() {

    }

    /**
     * Called before every frame's drawing. updateTimeOfDay reports whether the period changed. On
     * a change or a reset request, the sky and terrain textures and the gradient are released and
     * loaded again for the new preset. The sun, cloud and bird textures stay as they are.
     */
    private void updateResourcesForCurrentTime() {
        boolean bTimeStateChanged = dynamicTimeOfDay.updateTimeOfDay();

        // Before loadGLData has set fmSky, nothing is reloaded and bResetScene stays set, so a
        // reset requested early is carried out on the first frame after loading.
        if ((bResetScene || bTimeStateChanged) && fmSky != null) {
            clearCache();
            TimeOfDayPreset preset = getPreset();
            fmSky.unloadTextures();
            fmTerrain.unloadTextures();
            unloadTexture(textureTerrainGradient);
            textureTerrainGradient = getGLLoader().loadTexture("textures/" + preset.lmGradient + ".png", true);
            if (isES32()) {
                fmSky.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/" + preset.sky + ".astc"));
                // The terrain diffuse name does not depend on the preset, but unloadTextures above
                // released it, so it must be loaded again.
                fmTerrain.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/diffuse.astc"));
                fmTerrain.setLightMapID(getGLLoader().loadAstcRgbaTexture("textures/" + preset.lm + ".astc"));
            } else {
                fmSky.setDiffuseID(getGLLoader().loadETC2Texture("textures/" + preset.sky + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
                fmTerrain.setDiffuseID(getGLLoader().loadETC2Texture("textures/diffuse.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
                fmTerrain.setLightMapID(getGLLoader().loadETC2Texture("textures/" + preset.lm + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            }
            System.gc();
            // Cleared only after the reload so that one request produces exactly one reload.
            bResetScene = false;
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Get the current time
        final long now = getSystemTime();

        // Linear deceleration
        float fTimeSpeedModifier = 1.0F;
        // With auto-rotation on, exactly ±1 is the settled auto-rotation value and is not
        // decayed. Any other impulse, such as a fling from changeSpeed, shrinks each frame by a
        // factor of 1 - elapsed/600. A 16 ms frame keeps about 97% of it.
        if (!this.bAutoRotate || ((this.rotationImpulse != 1.0F) && (this.rotationImpulse != -1.0F))) {
            // If a frame takes 600 ms or longer the factor stays just above zero, so the impulse
            // keeps its sign and settles below.
            this.rotationImpulse *= Math.max(Float.MIN_NORMAL, fTimeSpeedModifier - ((float) (System.currentTimeMillis() - this.lastFrameTime)) / 600.0F);
            // With autoRotationSpeed 1, a fling of 10 at 16 ms per frame (factor about 0.973)
            // drops below 1 after about 86 frames, roughly 1.4 s, and is then snapped to plus or
            // minus 1 with its sign kept. When autoRotationSpeed is not 1, the settled value is
            // decayed each frame and snapped straight back.
            if (Math.abs(this.rotationImpulse) < 1.0F * this.autoRotationSpeed) {
                if (this.bAutoRotate) {
                    if (this.rotationImpulse < 0.0F) {
                        this.rotationImpulse = (-1.0F * this.autoRotationSpeed);
                    } else {
                        this.rotationImpulse = (1.0F * this.autoRotationSpeed);
                    }
                } else {
                    this.rotationImpulse = 0.0F;
                }
            }
        }

        //let's cap max speed
        if (Math.abs(this.rotationImpulse) > 30.0F) {
            if (this.rotationImpulse < 0.0F) {
                this.rotationImpulse = -30.0F;
            } else {
                this.rotationImpulse = 30.0F;
            }
        }

        // At impulse 1, 350 ms of elapsed time adds 1 degree. Java's float remainder keeps the
        // dividend's sign, so angleYaw stays strictly between -360 and 360.
        this.angleYaw = (this.angleYaw + (((float) (System.currentTimeMillis() - this.lastFrameTime)) / 350.0F) * this.rotationImpulse);
        this.angleYaw %= 360.0F;

        // lastFrameTime still holds the previous frame's time here; it is updated only after
        // drawing, so the decay, yaw step and timers all measure the same interval.
        updateTimers(now, lastFrameTime);

        drawObjects();

        framesCount++;

        // Log fps
        if (bDebug) {
            // Averages over all frames since startTimeMillis, which onSurfaceChanged resets along
            // with framesCount.
            if (framesCount % 100 == 0L) {
                fps = (framesCount * 1000L / (getSystemTime() - this.startTimeMillis));
                Log.d(TAG, "fps: " + fps);
            }
        }
        lastFrameTime = now;
        syncFPS();
    }

    /**
     * Advances every timer over the same interval, then the camera interpolator. A new shot is
     * chosen only on a frame where the interpolator's timer reads exactly 1.
     */
    protected void updateTimers(long now, long lastFrameTime) {
        //update timers
        timerDustRotation.iterate(now, lastFrameTime);
        timerRandomCamera.iterate(now, lastFrameTime);
        timerBirdAnimation1.iterate(now, lastFrameTime);
        timerBirdAnimation2.iterate(now, lastFrameTime);
        timerBirdsFly.iterate(now, lastFrameTime);
        timerDustMovement.iterate(now, lastFrameTime);

        cameraPositionInterpolator.iterate(now);
        if (cameraPositionInterpolator.getTimer() == 1) randomizeCamera();
    }

    /**
     * Sets the view matrix
     */
    protected void positionCamera(double time) {

        if (this.cameraMode == CameraMode.Rotating) {
            this.cameraPosition.x = 0.0F;
            this.cameraPosition.y = 0.0F;
            this.cameraPosition.z = 200.0F;

            float fLookAtDirZ = 0.08F;
            Matrix.setLookAtM(this.mVMatrix, 0, this.cameraPosition.x, this.cameraPosition.y, this.cameraPosition.z, 1000f, 0F, 0F, 0F, fLookAtDirZ, 1F);
            rotateMatrix(this.mVMatrix, 0, this.angleYaw, 0.0f, 0.0f, 1.0f);
        } else if (this.cameraMode == CameraMode.RandomPositions) {
            this.mVMatrix = cameraPositionInterpolator.getMatrix();
            this.cameraPosition.x = cameraPositionInterpolator.getCameraPosition().x;
            this.cameraPosition.y = cameraPositionInterpolator.getCameraPosition().y;
            this.cameraPosition.z = cameraPositionInterpolator.getCameraPosition().z;
        }
    }

    /**
     * Resources are updated before any GL drawing so the whole frame uses the new preset's
     * textures.
     */
    @Override
    protected void drawObjects() {
        long now = getSystemTime();
        prepareDrawObjects(now);
        performDrawObjects(now);
    }

    protected void prepareDrawObjects(long now) {
        updateResourcesForCurrentTime();
    }

    /**
     * Resets state on the default framebuffer and clears color and depth. positionCamera must run
     * before setFOV, because setCameraFOV reads cameraPosition.z and currentRandomCamera to choose
     * the near plane.
     */
    protected void performDrawObjects(long now) {
        GLES30.glClearColor(0, 0, 0, 1);
        GLES30.glColorMask(true, true, true, true);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);//the default framebuffer
        GLES30.glViewport(0, 0, this.screenWidth, this.screenHeight);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glEnable(GLES30.GL_CULL_FACE);
        GLES30.glCullFace(GLES30.GL_BACK);

        positionCamera(now);
        setFOV();
        drawSceneObjects(now);
    }

    /**
     * Opaque geometry comes first (birds, terrain, sky) with depth writes on. Clouds and the sun
     * are blended with depth writes off, so they are drawn last against the finished depth buffer.
     */
    protected void drawSceneObjects(long now) {
        TimeOfDayPreset preset = getPreset();

        GLES30.glDisable(GLES30.GL_BLEND);

        //draw birds
        if (preset.birds) {
            // Three flocks at slightly different heights. The second argument is added to a radian
            // angle, so 60 puts that flock about 3.45 radians (60 - 18π) around the circle.
            drawBirds(-100, 0);
            drawBirds(-80, 60);
            drawBirds(-90, 99);
        }

        //!!!TERRAIN
        this.drawTerrain();

        //!!!SKY
        shaderDiffuse.use();
        setTexture2D(0, fmSky.getDiffuseID(), shaderDiffuse.getSTexture());
        drawDiffuseVBOTranslatedRotatedScaled(shaderDiffuse, fmSky, 0, 0, -1200f, 0, 0, 0, 150, 150, 150);

        //!!!CLOUDS
        drawClouds();

        //!!!SUN
        drawSun();
    }

    /**
     * Draws the central tile with the water shader, then the eight mirrored neighbours, then one
     * very large copy underneath that uses the distant fog values. With lmFlip set, the LM_INDEX 0
     * and 1 shader variants swap roles.
     */
    private void drawTerrain() {
        TimeOfDayPreset preset = getPreset();

        TerrainWaterShader terrainShaderWater = preset.lmFlip ? shaderTerrainWaterOpposite : shaderTerrainWater;
        TerrainShader terrainShaderCurrent = preset.lmFlip ? shaderTerrainOpposite : shaderTerrain;
        TerrainShader terrainShaderOpposite = preset.lmFlip ? shaderTerrain : shaderTerrainOpposite;

        //Central and Big terrain
        calculateMVPMatrix(0, 0, 0, 0, 0, 0, TERRAIN_SCALE, TERRAIN_SCALE, TERRAIN_SCALE);
        terrainShaderWater.use();
        this.setTerrainWaterShaderUniforms(terrainShaderWater);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderWater, fmTerrain, 0, 0, 0, 0, 0, 0, TERRAIN_SCALE, TERRAIN_SCALE, TERRAIN_SCALE);
        terrainShaderCurrent.use();
        this.setTerrainShaderUniforms(terrainShaderCurrent);
        // A single negative scale reverses triangle winding, so the tiles mirrored on one axis are
        // drawn with front-face culling to keep their visible sides.
        GLES30.glCullFace(GLES30.GL_FRONT);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderCurrent, fmTerrain, SKIRT_OFFSET, 0, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE, TERRAIN_SCALE);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderCurrent, fmTerrain, -SKIRT_OFFSET, 0, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE, TERRAIN_SCALE);
        // The tiles offset along y and the four diagonal tiles use the other LM_INDEX variant.
        terrainShaderOpposite.use();
        this.setTerrainShaderUniforms(terrainShaderOpposite);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderOpposite, fmTerrain, 0, SKIRT_OFFSET, 0, 0, 0, 0, TERRAIN_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderOpposite, fmTerrain, 0, -SKIRT_OFFSET, 0, 0, 0, 0, TERRAIN_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        // The diagonal tiles are mirrored on both x and y, which restores the original winding, so
        // back-face culling returns.
        GLES30.glCullFace(GLES30.GL_BACK);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderOpposite, fmTerrain, SKIRT_OFFSET, SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderOpposite, fmTerrain, -SKIRT_OFFSET, -SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderOpposite, fmTerrain, SKIRT_OFFSET, -SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderOpposite, fmTerrain, -SKIRT_OFFSET, SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
        terrainShaderCurrent.use();
        this.setTerrainShaderUniforms(terrainShaderCurrent);
        // These overrides must follow setTerrainShaderUniforms, which has just set the near fog
        // values; the 9500 by 9500 copy, 13000 deep, then fades with the distant fog.
        GLES30.glUniform4f(terrainShaderCurrent.getuFogColor(), preset.distantFogColor.r, preset.distantFogColor.g, preset.distantFogColor.b, 1);
        GLES30.glUniform1f(terrainShaderCurrent.getFogStartDistance(), preset.distantFogStartDistance);
        GLES30.glUniform1f(terrainShaderCurrent.getFogDistance(), preset.distantFogDistance);
        drawDiffuseVBOTranslatedRotatedScaled(terrainShaderCurrent, fmTerrain, 0, 0, 0, 0, 0, 0, 9500, 9500, TERRAIN_SCALE * 13);
    }

    private void drawSun() {
        TimeOfDayPreset preset = getPreset();

        // Additive ONE, ONE blending with depth testing off: terrain never hides the flare, and
        // its color only brightens what lies behind it. The state is restored at the end.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
        GLES30.glDepthMask(false);
        shaderDiffuseColored.use();
        setTexture2D(0, fmSun.getDiffuseID(), shaderDiffuseColored.getSTexture());
        // Grayscale and Sepia are applied here because the colored sprite shader is built without
        // the color-mode text; the Sepia factors match the shader tint.
        if (colorMode == ColorMode.Grayscale) {
            GLES30.glUniform4f(shaderDiffuseColored.getColor(), Presets.colorSunGrayscale.r, Presets.colorSunGrayscale.g, Presets.colorSunGrayscale.b, 1);
        } else if (colorMode == ColorMode.Sepia) {
            GLES30.glUniform4f(shaderDiffuseColored.getColor(), Presets.colorSunGrayscale.r * 0.74f, Presets.colorSunGrayscale.g * 0.55f, Presets.colorSunGrayscale.b * 0.3f, 1);
        } else {
            GLES30.glUniform4f(shaderDiffuseColored.getColor(), preset.sunColor.r, preset.sunColor.g, preset.sunColor.b, 1);
        }
        // The flare spins through 360 * the timer value, one full turn per timerDustRotation
        // cycle.
        drawDiffuseVBOFacingCamera(shaderDiffuseColored, fmSun, preset.sunTranslation.x, preset.sunTranslation.y, preset.sunTranslation.z, preset.sunScale.x, preset.sunScale.y, preset.sunScale.z, 360 * timerDustRotation.getTimer());
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthMask(true);
    }

    /**
     * update and draw smoke
     */
    private void drawClouds() {
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_COLOR);
        GLES30.glDepthMask(false);
        shaderDiffuseColored.use();
        setTexture2D(0, fmSmoke.getDiffuseID(), shaderDiffuseColored.getSTexture());

        //update and draw clouds
        for (int i = 0; i < SceneData.cloudCoordinates.length; i++) {
            Point3D cloudCoordinate = SceneData.cloudCoordinates[i];
            // The 13.37 * i offset staggers the clouds by its fractional part: i = 1 starts at
            // 0.37, i = 2 at 0.74 and i = 3 at 0.11, before float rounding.
            float progress = (timerDustMovement.getTimer() + 13.37f * i) % 1.0f;
            float x = cloudCoordinate.x;
            // The cloud rises 30000 units over a cycle and then returns to its base. Brightness is
            // zero at both ends of the cycle, so the return is hidden.
            float y = cloudCoordinate.y + CLOUD_TRAVEL_Y * progress;
            float z = cloudCoordinate.z;

            //alpha transitions; fade-in -> no fade (clear color) -> fade-out
            float brightness = MathUtils.smootherstep(0.01f, 0.3f, progress) * (1.0f - MathUtils.smootherstep(0.7f, 0.99f, progress));
            // Grayscale and Sepia use only the green channel of cloudsColor as the base gray.
            if (colorMode == ColorMode.Grayscale) {
                GLES30.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.g * brightness, getPreset().cloudsColor.g * brightness, getPreset().cloudsColor.g * brightness, 1);
            } else if (colorMode == ColorMode.Sepia) {
                GLES30.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.g * 0.74f * brightness, getPreset().cloudsColor.g * 0.55f * brightness, getPreset().cloudsColor.g * 0.3f * brightness, 1);
            } else {
                GLES30.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.r * brightness, getPreset().cloudsColor.g * brightness, getPreset().cloudsColor.b * brightness, 1);
            }

            drawDiffuseVBOFacingCamera(shaderDiffuseColored, fmSmoke, x, y, z, 80, 1, 1, 0);
        }

        for (int i = 0; i < SceneData.closeCloudCoordinates.length; i++) {
            Point3D cloudCoordinate = SceneData.closeCloudCoordinates[i];
            float progress = (timerDustMovement.getTimer() + 13.37f * i) % 1.0f;
            float x = cloudCoordinate.x;
            // Near clouds drift only 3000 units per cycle. Their colors are scaled by 1.3 in
            // normal mode, 1.1 in Grayscale and 0.8 in Sepia, and their sprite is 50 wide instead
            // of 80.
            float y = cloudCoordinate.y + CLOUD_TRAVEL_Y * progress * 0.1f;
            float z = cloudCoordinate.z;

            //alpha transitions; fade-in -> no fade (clear color) -> fade-out
            float brightness = MathUtils.smootherstep(0.01f, 0.3f, progress) * (1.0f - MathUtils.smootherstep(0.7f, 0.99f, progress));
            if (colorMode == ColorMode.Grayscale) {
                GLES30.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.g * brightness * 1.1f, getPreset().cloudsColor.g * brightness * 1.1f, getPreset().cloudsColor.g * brightness * 1.1f, 1);
            } else if (colorMode == ColorMode.Sepia) {
                GLES30.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.g * 0.8f * 0.74f * brightness, getPreset().cloudsColor.g * 0.8f * 0.55f * brightness, getPreset().cloudsColor.g * 0.8f * 0.3f * brightness, 1);
            } else {
                GLES30.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.r * brightness * 1.3f, getPreset().cloudsColor.g * brightness * 1.3f, getPreset().cloudsColor.b * brightness * 1.3f, 1);
            }

            drawDiffuseVBOFacingCamera(shaderDiffuseColored, fmSmoke, x, y, z, 50, 1, 1, 0);
        }

        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDepthMask(true);
    }

    /**
     * Draws a flock of four birds circling at the given height.
     *
     * @param zOffset base height of the flock
     * @param period  angle offset of the flock along its flight circle
     */
    private void drawBirds(float zOffset, float period) {
        TimeOfDayPreset preset = getPreset();

        // Culling is disabled so both faces of the bird mesh are drawn; it is re-enabled at the
        // end.
        GLES30.glDisable(GLES30.GL_CULL_FACE);
        shaderAnimated.use();
        setTexture2D(0, fmBird.getDiffuseID(), shaderAnimated.getSTexture());
        GLES30.glUniform4f(shaderAnimated.getColor(), preset.decoColor.r, preset.decoColor.g, preset.decoColor.b, 1);
        // Angles are in radians: one cycle of timerBirdsFly is a full circle. The second pair runs
        // 70 radians ahead.
        float angle1 = period + timerBirdsFly.getTimer() * (float) Math.PI * 2;
        float angle2 = period + 70 + timerBirdsFly.getTimer() * (float) Math.PI * 2;
        getBirdPosition(this.bird1, BIRD_FLIGHT_RADIUS, angle1, BIRD_SPREAD, 0);
        // sin(-a - π) = sin a and cos(-a - π) = -cos a, so bird 2 circles in the opposite
        // direction to bird 1. At a = 0, bird 1 sits at (400, 400) and bird 2 at (-400, -400).
        getBirdPosition(this.bird2, BIRD_FLIGHT_RADIUS, -angle1 - (float) Math.PI, -BIRD_SPREAD, 0);
        getBirdPosition(this.bird3, BIRD_FLIGHT_RADIUS - 80, angle2, 0, BIRD_SPREAD);
        getBirdPosition(this.bird4, BIRD_FLIGHT_RADIUS - 80, -angle2 - (float) Math.PI, 0, -BIRD_SPREAD);

        // rotation angles are converted from radians to degrees
        animationBird.animate(timerBirdAnimation1.getTimer());
        // The heading is the tangent of the flight circle. Heights rise in steps of 5 from zOffset
        // + 10 so the four birds do not overlap, and birds 3 and 4 are drawn at 2.5 scale instead
        // of 2.
        shaderAnimated.drawModel(this, fmBird, animationBird.getFramesCount(), animationBird.getStart(), animationBird.getEnd(), animationBird.getCurrentCoeff(), this.bird1.x, this.bird1.y, zOffset + 10, 0, 0, (-angle1 - (float) Math.PI / 2) * 57.2958f, 2, 2, 2);
        shaderAnimated.drawModel(this, fmBird, animationBird.getFramesCount(), animationBird.getStart(), animationBird.getEnd(), animationBird.getCurrentCoeff(), this.bird3.x, this.bird3.y, zOffset + 15, 0, 0, (-angle2 - (float) Math.PI / 2) * 57.2958f, 2.5f, 2.5f, 2.5f);
        animationBird.animate(timerBirdAnimation2.getTimer());
        shaderAnimated.drawModel(this, fmBird, animationBird.getFramesCount(), animationBird.getStart(), animationBird.getEnd(), animationBird.getCurrentCoeff(), this.bird2.x, this.bird2.y, zOffset + 20, 0, 0, (angle1 + 3.0f * (float) Math.PI / 2) * 57.2958f, 2, 2, 2);
        shaderAnimated.drawModel(this, fmBird, animationBird.getFramesCount(), animationBird.getStart(), animationBird.getEnd(), animationBird.getCurrentCoeff(), this.bird4.x, this.bird4.y, zOffset + 25, 0, 0, (angle2 + 3.0f * (float) Math.PI / 2) * 57.2958f, 2.5f, 2.5f, 2.5f);

        GLES30.glEnable(GLES30.GL_CULL_FACE);
    }

    /**
     * Places a point on a circle measured from the +y axis: angle 0 gives (xOffset, radius +
     * yOffset). z is never written.
     */
    private void getBirdPosition(Point3D point, float radius, float angle, float xOffset, float yOffset) {
        point.x = ((float) Math.sin(angle)) * radius + xOffset;
        point.y = ((float) Math.cos(angle)) * radius + yOffset;
    }


    /**
     * Binds diffuse, light map and gradient on texture units 0, 1 and 2 and sets the near fog. The
     * shader must already be in use, because uniform calls apply to the current program.
     */
    protected void setTerrainShaderUniforms(TerrainShader terrainShader) {
        TimeOfDayPreset preset = getPreset();

        //!!!TERRAIN
        setTexture2D(0, fmTerrain.getDiffuseID(), terrainShader.getSTexture());
        setTexture2D(1, fmTerrain.getLightMapID(), terrainShader.getsLM());
        setTexture2D(2, textureTerrainGradient, terrainShader.getsGradient());
        GLES30.glUniform4f(terrainShader.getuFogColor(), preset.fogColor.r, preset.fogColor.g, preset.fogColor.b, 1);
        GLES30.glUniform1f(terrainShader.getFogStartDistance(), preset.fogStartDistance);
        GLES30.glUniform1f(terrainShader.getFogDistance(), preset.fogDistance);
    }

    /**
     * Adds the model matrix, eye position and sun-based light position, color and specular
     * strength to the terrain inputs. The model matrix is read from getModelMatrix, so the caller
     * must compute the tile's transform first.
     */
    protected void setTerrainWaterShaderUniforms(TerrainWaterShader terrainWaterShader) {
        TimeOfDayPreset preset = getPreset();

        //!!!TERRAIN
        setTexture2D(0, fmTerrain.getDiffuseID(), terrainWaterShader.getSTexture());
        setTexture2D(1, fmTerrain.getLightMapID(), terrainWaterShader.getsLM());
        setTexture2D(2, textureTerrainGradient, terrainWaterShader.getsGradient());
        GLES30.glUniformMatrix4fv(terrainWaterShader.getModel_matrix(), 1, false, getModelMatrix(), 0);
        GLES30.glUniform3f(terrainWaterShader.getViewPos(), cameraPosition.x, cameraPosition.y, cameraPosition.z);
        GLES30.glUniform3f(terrainWaterShader.getLightPos(), preset.sunTranslation.x, preset.sunTranslation.y, preset.sunTranslation.z);
        GLES30.glUniform4f(terrainWaterShader.getLightColor(), preset.sunColor.r, preset.sunColor.g, preset.sunColor.b, 1);
        GLES30.glUniform1f(terrainWaterShader.getSpecularStrength(), preset.sunStrength);
        GLES30.glUniform4f(terrainWaterShader.getuFogColor(), preset.fogColor.r, preset.fogColor.g, preset.fogColor.b, 1);
        GLES30.glUniform1f(terrainWaterShader.getFogStartDistance(), preset.fogStartDistance);
        GLES30.glUniform1f(terrainWaterShader.getFogDistance(), preset.fogDistance);
    }

    /**
     * Draws a model with half-float interleaved vertices and texture coordinates.
     */
    protected void drawDiffuseVBOTranslatedRotatedScaled(DiffuseShader shader, FullModel fModel, float xTrans, float yTrans, float zTrans, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
        bindBuffers(fModel);

        // Enable generic vertex attribute array for vertices
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        // Enable generic vertex attribute array for texture coordinates
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());

        // Interleaved vertices and texture coordinates
        GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 12, 0);
        GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_HALF_FLOAT, false, 12, 6);

        calculateMVPMatrix(xTrans, yTrans, zTrans, xRot, yRot, zRot, xScale, yScale, zScale);
        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, this.mMVPMatrix, 0);
        // Draws getNumIndeces() * 3 unsigned-short indices, so the count is taken as triangles,
        // and vertex indices cannot exceed 65535.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, fModel.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Same draw path for full-float meshes placed by the sprite matrix: each 20-byte vertex holds
     * a three-float position at offset 0 and a two-float texture coordinate at offset 12.
     */
    protected void drawDiffuseVBOFacingCamera(DiffuseShader shader, FullModel fModel, float xTrans, float yTrans, float zTrans, float xScale, float yScale, float zScale, float rotation) {
        bindBuffers(fModel);
        // Enable generic vertex attribute array for vertices
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        // Enable generic vertex attribute array for texture coordinates
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        // Interleaved vertices and texture coordinates
        GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false, 5 * 4, 0);
        GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false, 5 * 4, 12);

        calculateMVPMatrixForSprite(xTrans, yTrans, zTrans, xScale, yScale, zScale, rotation);
        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, this.mMVPMatrix, 0);

        GLES30.glDrawElements(GLES30.GL_TRIANGLES, fModel.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Clears the cache and resets the fps counters. The projection set here is replaced every
     * frame by setFOV in performDrawObjects. Resetting lastFrameTime keeps the first frame after a
     * resize from seeing a huge elapsed time, which would wipe out the impulse and jump the yaw.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        super.onSurfaceChanged(unused, width, height);

        clearCache();

        this.startTimeMillis = getSystemTime();
        framesCount = 0;

        // A zero height falls back to a ratio of 1 instead of dividing by zero.
        float fRatio = (height > 0) ? width / (float) height : 1.0f;

        if (width >= height) {
            setFOV(this.mProjMatrix, FOV_LANDSCAPE, fRatio, 20.0f, 20000.0f);
        } else {
            setFOV(this.mProjMatrix, FOV_PORTRAIT, fRatio, 20.0f, 20000.0f);
        }

        this.screenWidth = width;
        this.screenHeight = height;
        // For a 1080 by 2340 surface this gives 1080 * 0.33 = 356.4.
        this.dustSpriteSize = Math.min(screenHeight, screenWidth) * DUST_SPRITE_SIZE;

        this.lastFrameTime = getSystemTime();
    }

    protected void setFOV() {
        setFOV(this.screenWidth, this.screenHeight);
    }

    protected void setFOV(int width, int height) {
        setCameraFOV(FOV_NORMAL, width, height);
    }

    /**
     * The field of view is the zoom times 60 (landscape) or 70 (portrait), plus m_zoom * 10:
     * portrait with zoom 1 and m_zoom 0 gives 70. The far plane is always 35000.
     */
    protected void setCameraFOV(float zoom, int width, int height) {
        float fRatio = (this.screenHeight > 0) ? width / (float) height : 1.0f;
        float fFov = zoom * (width >= height ? FOV_LANDSCAPE : FOV_PORTRAIT) + this.m_zoom * 10.0F;
        if ((cameraMode == CameraMode.Rotating) || (this.cameraPosition.z > 810.0F) || (this.currentRandomCamera == 1) || (this.currentRandomCamera == 6) || (this.currentRandomCamera == 7)) {
            // The near plane moves to 250 in Rotating mode, when the eye is above z 810, or for
            // camera shots 1, 6 and 7; otherwise it is 25.
            setFOV(this.mProjMatrix, fFov, fRatio, Z_NEAR * 10, Z_FAR);
        } else {
            setFOV(this.mProjMatrix, fFov, fRatio, Z_NEAR, Z_FAR);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        super.onSurfaceCreated(unused, config);

        // One-shot flag: the cache is cleared on the next surface creation and the flag is
        // cleared.
        if (bCleanUpCache) {
            clearCache();
            bCleanUpCache = false;
        }
    }

    //public methods

    public void setResetScene(boolean bResetScene) {
        // Takes effect on the next frame, or on the first frame after models are loaded.
        this.bResetScene = bResetScene;
    }

    @Override
    public void setXOffset(float xOffset) {

    }

    /**
     * Setting the interpolator timer to 0.99 makes the current shot end soon, so randomizeCamera
     * applies the new speedMultiplier to the next shot.
     */
    public void setSpeed(float speed) {
        this.speedMultiplier = speed;
        this.autoRotationSpeed = speed;
        cameraPositionInterpolator.setTimer(0.99d);
    }

    public void setDrawDust(Boolean bDrawDust) {
        this.bDrawDust = bDrawDust;
    }

    /**
     * Sun and cloud colors follow the new mode on the next frame; the shader text changes only
     * when createShaders runs again.
     */
    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    private void randomizeCamera() {
        int currentRandomCamera = this.currentRandomCamera;
        int randomCameras = SceneData.cameras.length;
        // The next index is (current + 1 + k) mod n with k from 0 to n - 3, so it never repeats
        // the current shot or the one before it. With 8 cameras and current 0, the result is 1 to
        // 6.
        this.currentRandomCamera = (currentRandomCamera + 1 + (int) (Math.random() * (randomCameras - 2))) % randomCameras;
        // Picks the travel direction at random, then the shot's speed: the camera's own multiplier
        // * 0.12 * speedMultiplier.
        cameraPositionInterpolator.setReverse(Math.random() < 0.5);
        cameraPositionInterpolator.setSpeed(SceneData.cameras[this.currentRandomCamera].speedMultiplier * CAMERA_SPEED * speedMultiplier);
        cameraPositionInterpolator.setPosition(SceneData.cameras[this.currentRandomCamera]);
        cameraPositionInterpolator.reset();
    }

    public void setCameraMode(CameraMode cameraMode) {
        this.cameraMode = cameraMode;
    }

    /**
     * The sign is inverted: a negative speed gives +10 * autoRotationSpeed. onDrawFrame then
     * decays this back to the settled value; in this class the yaw is applied to the view only in
     * Rotating mode.
     */
    public void changeSpeed(float speed) {

        if (this.bRotationImpulse) {
            if (speed < 0.0F) {
                this.rotationImpulse = (this.autoRotationSpeed * 10.0f);
            } else {
                this.rotationImpulse = (this.autoRotationSpeed * -10.0f);
            }
        }
    }

    /**
     * Setting bResetScene reloads the preset's textures on the next frame even if updateTimeOfDay
     * reports no change.
     */
    public void setTimeOfDay(TimeOfDay timeOfDay) {
        dynamicTimeOfDay.setTimeOfDay(timeOfDay);
        this.bResetScene = true;
    }
}
