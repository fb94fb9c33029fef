/*
 * Checks the pond creatures through the renderer's private fields and the counting GL shadow. Each
 * creature setting removes that creature's textures from a drawn frame. A new fireflies colour
 * reaches the renderer and changes the colours drawn. A dragonfly on a spline dips low, sits, and
 * takes off from where it sat. The sprite comparator orders rows by depth. Textures are matched by
 * id against what glDrawElements and glDrawArrays recorded.
 */
package org.nortavo.livewallpaperlotusfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.nortavo.livewallpaperlotusfree.Engines.get;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.Spline3D;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CountingGLES20.class })
public class PondLifeTest {
    // Clears the record first so that only this frame's draws count, then returns true if any of
    // the given texture ids was drawn.
    private static boolean drawsAny(LotusRenderer renderer, int[] textures) {
        CountingGLES20.drawnTextures.clear();
        renderer.onDrawFrame(null);
        return Arrays.stream(textures).anyMatch(CountingGLES20.drawnTextures::contains);
    }

    @Test
    public void eachSettingShowsOrHidesWhatItNames() {
        LotusRenderer renderer = Engines.startDrawing(Engines.start());
        int[] fish = Arrays.stream((FishParams[]) get(renderer, "fish")).mapToInt(FishParams::getTextureID).toArray();
        int[] dragonflies = { ((Dragonfly[]) get(renderer, "dragonflies"))[0].getDiffuseTexture() };
        int[] butterflies = { ((Butterfly[]) get(renderer, "butterflies"))[0].getDiffuseTexture() };
        int[] fireflies = { ((FullModel) get(renderer, "fmFirefly")).textureID, ((FullModel) get(renderer, "fmCorona")).textureID };
        int[][] textures = { fish, dragonflies, butterflies, fireflies };
        // The setters are in the same order as the rows of textures, so setter i hides the group
        // in row i.
        Consumer<Boolean>[] setters = new Consumer[] { (Consumer<Boolean>) renderer::setFish,
                (Consumer<Boolean>) renderer::setDragonflies, (Consumer<Boolean>) renderer::setButterflies,
                (Consumer<Boolean>) renderer::setFireflies };
        for (int i = 0; i < setters.length; i++) {
            // Groups switched off earlier stay off, so each check runs with fewer creatures drawn.
            // The group must still be drawn before its own setter runs.
            assertTrue("on " + i, drawsAny(renderer, textures[i]));
            setters[i].accept(false);
            assertFalse("off " + i, drawsAny(renderer, textures[i]));
        }
    }

    @Test
    public void changedFirefliesColorChangesTheGlow() throws InterruptedException {
        Wallpaper.TulipEngine engine = Engines.start();
        LotusRenderer renderer = Engines.startDrawing(engine);
        // The renderer's field is then polled for up to 100 × 50 ms, about five seconds, because
        // the new value may reach it on another thread.
        RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(Prefs.OPT_FIREFLIES_COLOR, "1").commit();
        for (int wait = 0; wait < 100 && !get(renderer, "firefliesColor").equals(1); wait++) {
            Thread.sleep(50);
        }
        // Colour value "1" must give the green colour in a uniform and none of the yellow one.
        float[] yellow = { 1.0f, 0.9f, 0.3f, 1.0f };
        float[] green = { 0.5f, 1.0f, 0.3f, 1.0f };
        CountingGLES20.colors.clear();
        CountingGLES20.drawnWithoutDepthTest.clear();
        renderer.onDrawFrame(null);
        assertTrue(CountingGLES20.colors.stream().anyMatch(color -> Arrays.equals(color, green)));
        assertFalse(CountingGLES20.colors.stream().anyMatch(color -> Arrays.equals(color, yellow)));
        // The glow lies beyond the pond, so only it is drawn with the depth test off.
        int corona = ((FullModel) get(renderer, "fmCorona")).textureID;
        // Six draws of the corona texture, and nothing else, are expected with the depth test off.
        assertEquals(Collections.nCopies(6, corona), CountingGLES20.drawnWithoutDepthTest);
    }

    @Test
    public void dragonflyLandsSitsAndFliesOnFromWhereItLanded() {
        Spline3D spline = new Spline3D(new Point3D[] { new Point3D(0f, 0f, 3f), new Point3D(5f, 0f, 3f),
                new Point3D(5f, 5f, 0.2f), new Point3D(0f, 5f, 3f) });
        // Only the third control point is low, with z 0.2; the others are at 3.
        Dragonfly dragonfly = new Dragonfly(spline, 10000, 1f);
        long now = 1000;
        dragonfly.tick(now);
        // Ticks in 50 ms steps until the state is Sitting, and stops at 20000 ms if it never gets
        // there.
        while (dragonfly.currentState != Dragonfly.State.Sitting && now < 20000) {
            now += 50;
            dragonfly.tick(now);
        }
        long landed = now;
        Point3D seat = dragonfly.getCurrentPoint();
        double place = dragonfly.getCurrentSplinePosition();
        assertTrue(seat.z < Dragonfly.HEIGHT_THRESHOLD);

        while (dragonfly.currentState == Dragonfly.State.Sitting) {
            now += 50;
            dragonfly.tick(now);
            assertNotNull(dragonfly.getCurrentPoint());
        }
        long sat = now - landed;
        // Sitting time is measured in 50 ms steps, so it can overshoot by one step. The upper
        // bound allows up to twice SIT_DURATION plus that step.
        assertTrue("sat " + sat, sat >= Dragonfly.SIT_DURATION && sat <= 2 * Dragonfly.SIT_DURATION + 50);
        assertEquals(Dragonfly.State.TakingOff, dragonfly.currentState);

        now += 50;
        dragonfly.tick(now);
        // One 50 ms tick after take-off moves the spline position by 50/10000 = 0.005 from where
        // it sat. The x stays within 0.1 of the seat.
        assertEquals(place + 50.0 / 10000, dragonfly.getCurrentSplinePosition(), 1e-6);
        assertEquals(seat.x, dragonfly.getCurrentPoint().x, 0.1f);
    }

    @Test
    public void spritesSortFarOnesFirst() {
        // the depth in view space is the last column: the farthest is the most negative
        Float[][] sprites = { { 1f, -3f }, { 2f, -9f }, { 3f, -1f }, { 4f, -5f } };
        // Sorts on column 1 ascending, giving -9, -5, -3, -1, so the rows come out as 2, 4, 1, 3.
        Arrays.sort(sprites, new SpriteParamsComparator<Float>(1));
        assertArrayEquals(new Float[] { 2f, 4f, 1f, 3f },
                Arrays.stream(sprites).map(row -> row[0]).toArray(Float[]::new));
    }
}
