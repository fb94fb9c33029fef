/*
 * Drives Wallpaper's engine and LotusRenderer with Robolectric, reading the renderer's private
 * fields. Stored preferences set the renderer when the engine starts, and later edits reach it.
 * Swipes add a turn impulse only when they are mostly horizontal. Scroll offsets move the view
 * except in preview. The view turns at the set speed, a swipe impulse eases back to the normal
 * turn, and a petal change loads a new texture on the next frame. Elapsed time comes from
 * advancing Robolectric's system clock before each frame.
 */
package org.nortavo.livewallpaperlotusfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.nortavo.livewallpaperlotusfree.Engines.get;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WallpaperTest.ShadowEngine.class })
public class WallpaperTest {
    /** Gives isPreview its answer, which the system's attach would give. */
    @Implements(WallpaperService.Engine.class)
    public static class ShadowEngine {
        /**
         * The field is static so a test can change the answer between calls, and it keeps the last
         * value set until changed.
         */
        static boolean preview;

        @Implementation
        protected boolean isPreview() {
            return preview;
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(Prefs.PREFERENCES, Context.MODE_PRIVATE);
    }

    private static float yaw(LotusRenderer renderer) {
        return (Float) get(renderer, "angleYaw");
    }

    /** Draws a frame after ms milliseconds and returns how far the view turned. */
    private static float turn(LotusRenderer renderer, long ms) {
        float before = yaw(renderer);
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        renderer.onDrawFrame(null);
        // Yaw is read before and after the frame, so the result is the turn over ms rather than
        // the absolute angle.
        return yaw(renderer) - before;
    }

    @Test
    public void engineBuildsTheRendererFromTheStoredPreferences() {
        // These values are written before the engine starts, so they must come from building the
        // renderer rather than from the listener. "fish" is not written, so bFish shows its
        // default of true.
        prefs().edit().putString("speed", "60000").putBoolean("autorotate", false)
                .putString("petal", "pink").putBoolean("duckweed", false).commit();
        LotusRenderer renderer = Engines.renderer(Engines.start());
        assertEquals(60000, get(renderer, "speed"));
        assertEquals(false, get(renderer, "bAutoRotate"));
        assertEquals("pink", get(renderer, "petalName"));
        assertEquals(false, get(renderer, "bDuckweed"));
        assertEquals(true, get(renderer, "bFish"));
    }

    @Test
    public void changedPreferencesReachTheRendererOnTheGlThread() throws InterruptedException {
        LotusRenderer renderer = Engines.renderer(Engines.start());
        prefs().edit().putString("speed", "60000").putBoolean("autorotate", false)
                .putString("time", "night").putString("petal", "blue").putBoolean("duckweed", false)
                .putBoolean("fish", false).putBoolean("butterflies", false)
                .putBoolean("dragonflies", false).putBoolean("fireflies", false)
                .putString("fireflies_color", "2").commit();
        String[] fields = { "speed", "bAutoRotate", "petalName", "bDuckweed", "bFish",
                "bButterflies", "bDragonflies", "bFireflies", "firefliesColor" };
        Object[] expected = { 60000, false, "blue", false, false, false, false, false, 2 };
        Object dynamicTime = get(renderer, "dynamicTimeOfDay");
        // Polls up to 100 times, 50 ms apart, until every field and the time of day match. The
        // asserts after the loop then name the field that failed.
        for (int wait = 0; wait < 100; wait++) {
            boolean done = get(dynamicTime, "timeOfDay").toString().equals("Night");
            for (int i = 0; i < fields.length; i++) {
                done &= expected[i].equals(get(renderer, fields[i]));
            }
            if (done) {
                break;
            }
            Thread.sleep(50);
        }
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], expected[i], get(renderer, fields[i]));
        }
        assertEquals("Night", get(dynamicTime, "timeOfDay").toString());
    }

    @Test
    public void quickHorizontalSwipeChangesTheTurnAndVerticalOneDoesNot() {
        Wallpaper.TulipEngine engine = Engines.start();
        LotusRenderer renderer = Engines.renderer(engine);
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // This swipe moves 40 right and 200 down, which is mostly vertical, so no impulse is
        // expected.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 140, 300, 0));
        assertEquals(0f, (Float) get(renderer, "rotationImpulse"), 0f);
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // This swipe moves 200 right and 20 down, which is mostly horizontal, so the rightward
        // swipe gives a positive impulse.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 120, 0));
        assertTrue((Float) get(renderer, "rotationImpulse") > 0);
    }

    @Test
    public void offsetsMoveTheViewButStayCentredInPreview() {
        Wallpaper.TulipEngine engine = Engines.start();
        LotusRenderer renderer = Engines.renderer(engine);
        ShadowEngine.preview = false;
        // xOffset is used as given. A yOffset of 0 leaves the view at 0.5, while 0.2 on the next
        // call is used as given.
        engine.onOffsetsChanged(0.75f, 0f, 0.25f, 0f, 0, 0);
        assertEquals(0.75f, (Float) get(renderer, "xOffset"), 0f);
        assertEquals(0.5f, (Float) get(renderer, "yOffset"), 0f);
        engine.onOffsetsChanged(0.25f, 0.2f, 0.25f, 0f, 0, 0);
        assertEquals(0.2f, (Float) get(renderer, "yOffset"), 0f);

        ShadowEngine.preview = true;
        // In preview both offsets stay at the centre, 0.5, whatever is passed.
        engine.onOffsetsChanged(0.9f, 0.2f, 0.25f, 0f, 0, 0);
        assertEquals(0.5f, (Float) get(renderer, "xOffset"), 0f);
        assertEquals(0.5f, (Float) get(renderer, "yOffset"), 0f);
    }

    @Test
    public void viewTurnsAtTheSetSpeedOnlyWithAutoRotate() {
        LotusRenderer renderer = Engines.startDrawing(Engines.start());
        // At the default speed, 110000 / 4 = 27500 ms turns 90 degrees, so a full turn takes
        // 110000 ms. With speed 60000, 5000 ms turns 5000 / 60000 × 360 = 30 degrees.
        assertEquals(90f, turn(renderer, 110000 / 4), 0.01f);
        renderer.setSpeed(60000);
        assertEquals(30f, turn(renderer, 5000), 0.01f);
        renderer.setAutoRotate(false);
        assertEquals(0f, turn(renderer, 5000), 0f);
    }

    @Test
    public void swipeImpulseTurnsTheSwipeWayAndEasesBack() {
        LotusRenderer renderer = Engines.startDrawing(Engines.start());
        float normal = turn(renderer, 100);
        // The negative impulse makes the first 100 ms turn go backwards. The next turn is still
        // backwards but smaller. After 60 more frames the turn is within 0.001 of the normal one.
        renderer.changeSpeed(-200);
        float first = turn(renderer, 100);
        assertTrue(first < 0);
        float second = turn(renderer, 100);
        assertTrue(second < 0 && second > first);
        for (int i = 0; i < 60; i++) {
            turn(renderer, 100);
        }
        assertEquals(normal, turn(renderer, 100), 0.001f);
    }

    @Test
    public void petalChangeReloadsThePetalTexture() {
        LotusRenderer renderer = Engines.startDrawing(Engines.start());
        int before = ((FullModel) get(renderer, "fmLotus")).textureID;
        // A frame with no petal change keeps the same texture id.
        renderer.onDrawFrame(null);
        assertEquals(before, ((FullModel) get(renderer, "fmLotus")).textureID);
        // The new texture is made during the next frame, so the id is compared only after drawing.
        renderer.setPetalName("yellow");
        renderer.onDrawFrame(null);
        assertNotEquals(before, ((FullModel) get(renderer, "fmLotus")).textureID);
    }
}
