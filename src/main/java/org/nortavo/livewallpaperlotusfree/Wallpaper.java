/*
 * Runs the lotus live wallpaper: the service gives each engine the app's private preferences, and
 * the engine builds a LotusRenderer configured from them. After that, the engine forwards three
 * kinds of input to the renderer: wallpaper scroll offsets become renderer offsets, a quick swipe
 * changes the animation speed, and a change to any known preference key queues a task that
 * re-reads that one setting. The renderer field and mPreferences come from the base engine and are
 * shared by all of these paths.
 */
package org.nortavo.livewallpaperlotusfree;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.BaseWallpaper;

public class Wallpaper extends BaseWallpaper {
    @Override
    public WallpaperService.Engine onCreateEngine() {
        // The preferences file is named after the package and opened with MODE_PRIVATE, so the
        // settings screen must write to this same file for changes to reach the engine.
        return new TulipEngine(getSharedPreferences(
                getPackageName(), MODE_PRIVATE));
    }

    public class TulipEngine extends WallpaperEngine {
        /**
         * prevX, prevY and lastTouchTime are written only on ACTION_DOWN and read on the following
         * ACTION_UP, so together they describe a single gesture.
         */
        private float prevX;
        private float prevY;
        private long lastTouchTime;

        public TulipEngine(SharedPreferences prefs) {
            super(prefs);
        }

        /**
         * Builds a new renderer and copies every setting into it. The keys handled here must match
         * those in onSharedPreferenceChanged, or a setting will apply at startup but not when it
         * changes, or the other way round.
         */
        @Override protected BaseRenderer getRenderer() {
            LotusRenderer lr = new LotusRenderer(getApplicationContext(),
                    Wallpaper.this);
            // The renderer is given resources before it is handed back to the base engine.
            lr.setResources(getResources());
            lr.setDuckweed(Prefs.getDuckweed(mPreferences));
            lr.setPetalName(Prefs.getPetal(mPreferences));
            lr.setTimeOfDay(Prefs.getTime(mPreferences));
            lr.setFish(Prefs.getFish(mPreferences));
            lr.setButterflies(Prefs.getButterflies(mPreferences));
            lr.setDragonflies(Prefs.getDragonflies(mPreferences));
            lr.setFireflies(Prefs.getFireflies(mPreferences));
            lr.setFirefliesColor(Prefs.getFirefliesColor(mPreferences));
            lr.setSpeed(Prefs.getSpeed(mPreferences));
            lr.setAutoRotate(Prefs.getAutoRotate(mPreferences));
            return lr;
        }

        @Override public void onResume() {
            super.onResume();
        }


        /**
         * Outside preview, only the vertical offset is set here; horizontal scrolling is left to
         * the super call. In preview both offsets are fixed at 0.5, so the scene stays centred
         * whatever the host reports.
         */
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);

            if (!isPreview()) {
                // The comparison is an exact float test. A reported yOffset of exactly 0 is
                // treated as 0.5 (centred), while a value such as 0.01 is passed through
                // unchanged.
                if (yOffset==0) {
                    renderer.setYOffset(0.5f);
                } else {
                    renderer.setYOffset(yOffset);
                }
            } else {
                renderer.setYOffset(0.5f);
                renderer.setXOffset(0.5f);
            }
        }


        /**
         * Only ACTION_DOWN and ACTION_UP are handled; move events are ignored, so only the net
         * displacement between press and release counts.
         */
        @Override public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                prevX = event.getX();
                prevY = event.getY();
                lastTouchTime = System.currentTimeMillis();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - prevX;
                float dy = event.getY() - prevY;

                // a quick, mostly horizontal swipe changes the speed
                if (Math.abs(dx) > 30 && Math.abs(dx/dy) > 1.0f &&
                        System.currentTimeMillis() - lastTouchTime < 700) {
                    ((LotusRenderer) renderer).changeSpeed(dx);
                }
            }
        }

        /**
         * Each known key queues a task that, when it runs, reads the current value from
         * mPreferences rather than from the prefs argument. Unknown keys do nothing. key is
         * dereferenced directly, so it must not be null. The matches use exact equals, so
         * "fireflies" and "fireflies_color" never trigger each other.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs,
                                              String key) {
            if (key.equals("duckweed")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setDuckweed(
                                Prefs.getDuckweed(mPreferences));
                    }
                });
            }
            if (key.equals("fish")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setFish(
                                Prefs.getFish(mPreferences));
                    }
                });
            }
            if (key.equals("butterflies")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setButterflies(
                                Prefs.getButterflies(mPreferences));
                    }
                });
            }
            if (key.equals("dragonflies")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setDragonflies(
                                Prefs.getDragonflies(mPreferences));
                    }
                });
            }
            if (key.equals("fireflies")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setFireflies(
                                Prefs.getFireflies(mPreferences));
                    }
                });
            }
            // The "petal" key maps to setPetalName, matching the setter used in getRenderer.
            if (key.equals("petal")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setPetalName(
                                Prefs.getPetal(mPreferences));
                    }
                });
            }
            if (key.equals("time")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setTimeOfDay(
                                Prefs.getTime(mPreferences));
                    }
                });
            }
            if (key.equals("fireflies_color")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setFirefliesColor(
                                Prefs.getFirefliesColor(mPreferences));
                    }
                });
            }
            // The "speed" preference replaces the speed outright, while a swipe only adjusts it
            // through changeSpeed.
            if (key.equals("speed")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setSpeed(
                                Prefs.getSpeed(mPreferences));
                    }
                });
            }
            if (key.equals("autorotate")) {
                queueEvent(new Runnable() {
                    @Override public void run() {
                        ((LotusRenderer) renderer).setAutoRotate(
                                Prefs.getAutoRotate(mPreferences));
                    }
                });
            }
        }
    }
}
