/*
 * Shows the settings screen with an ad banner and gives other code a static reader for every
 * option. onCreate binds the screen to the named preferences file, builds it from R.xml.settings,
 * registers itself as change listener, then swaps in the ad layout and starts an ad load;
 * onDestroy removes the listener. The getters see what the screen writes only when given the file
 * named by PREFERENCES.
 */
package org.nortavo.livewallpaperlotusfree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class Prefs extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String PREFERENCES = "org.nortavo.livewallpaperlotusfree";

	/**
	 * Kept as a string and parsed to an int by getSpeed, so a missing key reads as 110000.
	 */
	private static final String OPT_SPEED_DEF = "110000";
	public static final String OPT_SPEED = "speed";

	/**
	 * Every boolean option here defaults to true when its key is absent.
	 */
	private static final boolean OPT_DRAGONFLIES_DEF = true;
	public static final String OPT_DRAGONFLIES = "dragonflies";
	
	private static final boolean OPT_BUTTERFLIES_DEF = true;
	public static final String OPT_BUTTERFLIES = "butterflies";	
	
	private static final boolean OPT_FISH_DEF = true;
	public static final String OPT_FISH = "fish";

	private static final boolean OPT_DUCKWEED_DEF = true;
	public static final String OPT_DUCKWEED = "duckweed";

	public static final String OPT_TIME_DEF = "auto";
	public static final String OPT_TIME = "time";

	//Automatically rotate bottom view of the pond during the flight
	private static final boolean OPT_AUTOROTATE_DEF = true;
	public static final String OPT_AUTOROTATE = "autorotate";

	private static final boolean OPT_FIREFLIES_DEF = true;
	public static final String OPT_FIREFLIES = "fireflies";

	private static final String OPT_FIREFLIES_COLOR_DEF = "0";
	public static final String OPT_FIREFLIES_COLOR = "fireflies_color";

	public static final String OPT_PETAL_DEF = "white";
	public static final String OPT_PETAL = "petal";

	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before addPreferencesFromResource so the loaded preferences read and write this
		// named file instead of the default one.
		getPreferenceManager().setSharedPreferencesName(PREFERENCES);
		addPreferencesFromResource(R.xml.settings);
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Set after the preferences are loaded; initializeAds needs this layout in place to find
		// R.id.adView.
		setContentView(R.layout.prefs_with_ads);
		initializeAds();
	}

	/**
	 * The init callback is empty, so the ad request does not wait for initialization; if the
	 * layout lacks R.id.adView, findViewById yields null and loadAd throws NullPointerException.
	 */
	protected void initializeAds() {
		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

		// Gets the ad view defined in layout/prefs_with_ads.xml.
		mAdView = findViewById(R.id.adView);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration from onCreate so the preferences stop holding this destroyed
		// activity as a listener.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public static boolean getDuckweed(SharedPreferences prefs) {
		return prefs.getBoolean(OPT_DUCKWEED, OPT_DUCKWEED_DEF);
	}

	public static String getPetal(SharedPreferences prefs) {
		return prefs.getString(OPT_PETAL, OPT_PETAL_DEF);
	}

	public enum TimeOfDay {
		Auto, Night, Dawn, Day, Dusk
	};

	/**
	 * Maps the stored lowercase string to TimeOfDay; any other value, such as "evening", falls
	 * back to Auto.
	 */
	public static TimeOfDay getTime(SharedPreferences prefs) {
		TimeOfDay ret = TimeOfDay.Auto;
		String value = prefs.getString(OPT_TIME, OPT_TIME_DEF);
		if (value.equals("auto")) {
			ret = TimeOfDay.Auto;
		} else if (value.equals("day")) {
			ret = TimeOfDay.Day;
		} else if (value.equals("dusk")) {
			ret = TimeOfDay.Dusk;
		} else if (value.equals("dawn")) {
			ret = TimeOfDay.Dawn;
		} else if (value.equals("night")) {
			ret = TimeOfDay.Night;
		}
		return ret;
	}

	public static boolean getFish(SharedPreferences prefs) {
		return prefs.getBoolean(OPT_FISH, OPT_FISH_DEF);
	}

	public static boolean getDragonflies(SharedPreferences prefs) {
		return prefs.getBoolean(OPT_DRAGONFLIES, OPT_DRAGONFLIES_DEF);
	}
	
	public static boolean getButterflies(SharedPreferences prefs) {
		return prefs.getBoolean(OPT_BUTTERFLIES, OPT_BUTTERFLIES_DEF);
	}
	
	public static boolean getFireflies(SharedPreferences prefs) {
		return prefs.getBoolean(OPT_FIREFLIES, OPT_FIREFLIES_DEF);
	}

	/**
	 * Stored as a string index: "2" yields 2, the default "0" yields 0, and non-numeric text
	 * throws NumberFormatException.
	 */
	public static int getFirefliesColor(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(OPT_FIREFLIES_COLOR,
				OPT_FIREFLIES_COLOR_DEF));
	}

	public static int getSpeed(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString(OPT_SPEED, OPT_SPEED_DEF));
	}

	public static boolean getAutoRotate(SharedPreferences prefs) {
		return prefs.getBoolean(OPT_AUTOROTATE, OPT_AUTOROTATE_DEF);
	}

	/**
	 * Empty, so changes are not acted on here; readers get new values only when they next call the
	 * static getters.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
}
