/*
 * Uses the counting GL shadow to turn texture ids into readable names. Each FullModel field of
 * LotusRenderer names its texture, and its shadow texture if that id is still unnamed. Fish,
 * dragonflies and butterflies name their own textures. Each of three frames advances the shadow
 * clock by a second, draws, and prints how many draws each name got along with the view's yaw.
 * Nothing is asserted.
 */
package org.nortavo.livewallpaperlotusfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the program in Robolectric and prints what it did (the README's start command): Main's
 * launch, then the wallpaper service, its engine and a few frames drawn by its renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CountingGLES20.class })
public class StartRun {
    @Test
    public void start() throws IllegalAccessException {
        Main main = Robolectric.buildActivity(Main.class).create().get();
        Intent preview = shadowOf(main).getNextStartedActivity();
        System.out.println("Main started " + preview.getAction() + " for "
                + preview.getExtras().get("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT")
                + ", finishing: " + main.isFinishing());

        Wallpaper.TulipEngine engine = Engines.start();
        LotusRenderer renderer = Engines.renderer(engine);
        System.out.println("Wallpaper engine " + engine.getClass().getSimpleName()
                + " made " + renderer.getClass().getSimpleName());
        Engines.startDrawing(engine);

        Map<Integer, String> names = new TreeMap<>();
        for (Field field : LotusRenderer.class.getDeclaredFields()) {
            if (field.getType() == FullModel.class) {
                field.setAccessible(true);
                // substring(2) drops the first two characters, so fmLotus prints as Lotus. put
                // lets a later field overwrite a shared texture id, while putIfAbsent keeps shadow
                // names from replacing a name already given.
                names.put(((FullModel) field.get(renderer)).textureID, field.getName().substring(2));
                names.putIfAbsent(((FullModel) field.get(renderer)).shadowID, field.getName().substring(2) + " shadow");
            }
        }
        for (FishParams fish : (FishParams[]) Engines.get(renderer, "fish")) {
            names.put(fish.getTextureID(), "Fish");
        }
        for (String field : new String[] { "dragonflies", "butterflies" }) {
            // The butterflies array is cast to Dragonfly[] as well, which holds only if Butterfly
            // extends Dragonfly. The printed name comes from the runtime class.
            for (Dragonfly insect : (Dragonfly[]) Engines.get(renderer, field)) {
                names.put(insect.getDiffuseTexture(), insect.getClass().getSimpleName());
            }
        }
        for (int frame = 1; frame <= 3; frame++) {
            CountingGLES20.drawnTextures.clear();
            // Each frame sees one second more on the clock, so the yaw moves between prints.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            renderer.onDrawFrame(null);
            Map<String, Integer> drawn = new TreeMap<>();
            for (int texture : CountingGLES20.drawnTextures) {
                // Ids with no name are counted under "texture N".
                drawn.merge(names.getOrDefault(texture, "texture " + texture), 1, Integer::sum);
            }
            System.out.println("frame " + frame + ", view turned to "
                    + Engines.get(renderer, "angleYaw") + " degrees: drew " + drawn);
        }
    }
}
