/*
 * Checks the shared helpers without a GL context. The spline hits its control points at t = i/4
 * and wraps t into one loop. Models load as five floats per vertex whether the file stores Z or
 * not. The automatic time of day follows the clock in fixed bands. The test sets the time zone and
 * system clock so that the bands fall at known minutes.
 */
package org.nortavo.livewallpapertulips.common;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import java.nio.FloatBuffer;
import java.util.TimeZone;

import org.nortavo.livewallpapertulips.common.dynamictime.DynamicTimeOfDay;
import org.nortavo.livewallpapertulips.common.dynamictime.TimeOfDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private static final Point3D[] SQUARE = {
            new Point3D(0f, 0f, 0f), new Point3D(1f, 0f, 1f), new Point3D(1f, 1f, 2f), new Point3D(0f, 1f, 3f) };

    @Test
    public void splinePassesThroughItsPointsAndWraps() {
        Spline3D spline = new Spline3D(SQUARE);
        // With four points, t = 0.5 gives position 2 and u = 0. The Catmull-Rom sum then reduces
        // to p1, which is the third point (1, 1, 2).
        Point3D third = spline.getCurrentPoint(0.5);
        assertEquals(1f, third.x, 1e-5f);
        assertEquals(1f, third.y, 1e-5f);
        assertEquals(2f, third.z, 1e-5f);

        // -0.1 minus its floor is 0.9, so both calls reach position 3.6 and must agree.
        Point3D before = spline.getCurrentPoint(-0.1);
        Point3D wrapped = spline.getCurrentPoint(0.9);
        assertEquals(wrapped.x, before.x, 1e-5f);
        assertEquals(wrapped.z, before.z, 1e-5f);
        // t = 1 wraps to 0, which closes the loop.
        assertEquals(spline.getCurrentPoint(0).y, spline.getCurrentPoint(1).y, 1e-5f);
    }

    @Test
    public void modelsLoadAsXyzUvWhetherStoredWithZOrNot() {
        FloatBuffer flat = new ModelContainer(RuntimeEnvironment.getApplication(), "models/water.bin", false).getBuffer();
        // water.bin holds four vertices stored as XY UV, and each is handed out as five floats.
        assertEquals(4 * 5, flat.capacity());
        // second vertex: (1, -1) with UV (1, 0), Z filled in as 0
        assertEquals(1f, flat.get(5), 0f);
        assertEquals(-1f, flat.get(6), 0f);
        assertEquals(0f, flat.get(7), 0f);
        assertEquals(1f, flat.get(8), 0f);
        assertEquals(0f, flat.get(9), 0f);

        ModelContainer lotus = new ModelContainer(RuntimeEnvironment.getApplication(), "models/lotus.bin", true);
        assertEquals(12 * 5, lotus.getBuffer().capacity());
        // This reads the Z of the third lotus vertex, at index 2 × 5 + 2, which is kept from the
        // file.
        assertEquals(1f, lotus.getBuffer().get(2 * 5 + 2), 0f);
        assertEquals(18, lotus.getIndices().capacity());
        assertEquals(11, lotus.getIndices().get(17));
    }

    @Test
    public void autoTimeOfDayFollowsTheClockInItsBands() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long midnight = 1893456000000L; // 2030-01-01 00:00 UTC
        DynamicTimeOfDay time = new DynamicTimeOfDay();
        // The minutes sit on each side of 6:00, 9:00, 17:00 and 19:00. The first minute at each
        // edge must belong to the new band.
        int[] minutes = { 5 * 60 + 59, 6 * 60, 8 * 60 + 59, 9 * 60, 16 * 60 + 59, 17 * 60, 18 * 60 + 59, 19 * 60 };
        TimeOfDay[] expected = { TimeOfDay.Night, TimeOfDay.Dawn, TimeOfDay.Dawn, TimeOfDay.Day,
                TimeOfDay.Day, TimeOfDay.Dusk, TimeOfDay.Dusk, TimeOfDay.Night };
        for (int i = 0; i < minutes.length; i++) {
            SystemClock.setCurrentTimeMillis(midnight + minutes[i] * 60000L);
            time.setTimeOfDay(TimeOfDay.Auto);
            assertEquals(minutes[i] + " min", expected[i], time.getDynamicTimeOfDay());
        }
        // A fixed setting is returned whatever the clock says.
        time.setTimeOfDay(TimeOfDay.Dusk);
        assertEquals(TimeOfDay.Dusk, time.getDynamicTimeOfDay());
    }
}
