/*
 * Starts each activity with Robolectric and checks, through its shadow, the intent it launches.
 * Main asks for the live-wallpaper preview of Wallpaper and finishes. About hides the full-version
 * button and opens the site URL. About built with the share action sends the share text and
 * finishes. Prefs must find all ten preference keys and the ad view, and Prefs.getTime must fall
 * back to Auto for a stored name it does not know.
 */
package org.nortavo.livewallpaperlotusfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void mainOpensThePreviewOfTheWallpaperAndFinishes() {
        Main main = Robolectric.buildActivity(Main.class).create().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The raw strings check the exact values that WallpaperManager's constants hold.
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", started.getAction());
        ComponentName component = started.getParcelableExtra(
                "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT");
        assertEquals(Wallpaper.class.getName(), component.getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutOpensTheWebSiteAndHidesTheFullVersionButton() {
        About about = Robolectric.buildActivity(About.class).create().get();
        assertEquals(View.GONE, about.findViewById(R.id.btnFullVersion).getVisibility());
        // performClick runs the button's listener, and the intent it starts is read back from the
        // shadow's queue of started activities.
        about.findViewById(R.id.btnWebSite).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(about.getString(R.string.site_url)), started.getData());
    }

    @Test
    public void aboutWithShareActionSendsTheShareTextAndFinishes() {
        Intent share = new Intent("org.nortavo.livewallpaperlotusfree.SHARE_APP");
        About about = Robolectric.buildActivity(About.class, share).create().get();
        Intent sent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Only the end of the share text is checked, and it must end with the package name.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("org.nortavo.livewallpaperlotusfree"));
        assertEquals(about.getString(R.string.share_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(about.isFinishing());
    }

    @Test
    public void prefsShowsTheTenSettingsAndTheAdView() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).create().get();
        String[] keys = { "speed", "autorotate", "time", "petal", "duckweed", "fish",
                "butterflies", "dragonflies", "fireflies", "fireflies_color" };
        for (String key : keys) {
            // The key is passed as the message, so a failure names the missing setting.
            assertNotNull(key, prefs.findPreference(key));
        }
        assertNotNull(prefs.findViewById(R.id.adView));
    }

    @Test
    public void unknownTimeFallsBackToAuto() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Prefs.PREFERENCES, Context.MODE_PRIVATE);
        // "noon" is not a known time, so Auto is expected. Lower-case "dusk" must still map to
        // Dusk.
        prefs.edit().putString(Prefs.OPT_TIME, "noon").commit();
        assertEquals(Prefs.TimeOfDay.Auto, Prefs.getTime(prefs));
        prefs.edit().putString(Prefs.OPT_TIME, "dusk").commit();
        assertEquals(Prefs.TimeOfDay.Dusk, Prefs.getTime(prefs));
    }
}
