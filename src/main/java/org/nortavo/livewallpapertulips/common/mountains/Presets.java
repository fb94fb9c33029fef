/*
 * Fills a static table of four lighting presets once, when the class loads. Each entry is an
 * anonymous TimeOfDayPreset subclass, and its instance initializer assigns all seventeen fields.
 * Slots 0 to 3 use the night_1, day_2, sunset_1 and sunrise_1 skies. That order differs from
 * TimeOfDay's declaration order, so a TimeOfDay ordinal is not a slot index.
 */
package org.nortavo.livewallpapertulips.common.mountains;

import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.Point3D;

public class Presets {
    /**
     * Sized for exactly the four slots filled below; a fifth preset needs a larger array as well
     * as a new assignment.
     */
    public static TimeOfDayPreset presets[] = new TimeOfDayPreset[4];

    /**
     * Built from integer components, while the presets below pass fractions between 0 and 1.
     */
    public static GLColor colorSunGrayscale = new GLColor(228, 228, 228);

    static {
        presets[0] = new TimeOfDayPreset() {{
            sky = "night_1";
            lmGradient = "gradient-night";
            lm = "lm2";
            // lmFlip is true only for the night and sunrise presets.
            lmFlip = true;

            fogColor = new GLColor(0.023529412f, 0.03137255f, 0.050980393f);
            // Near and distant fog share one color in every preset.
            distantFogColor = new GLColor(0.023529412f, 0.03137255f, 0.050980393f);

            decoColor = new GLColor(0.07058824f, 0.07764706f, 0.120000005f);

            // Night places the sun at negative y, as sunset does; day and sunrise use positive y.
            sunTranslation = new Point3D(0, -22000, 8500);
            sunScale = new Point3D(0, 1.0f, 1.0f);

            cloudsColor = new GLColor(0.036705885f, 0.05294118f, 0.060705885f);
            fogStartDistance = 2000f;
            fogDistance = 14000f;
            distantFogStartDistance = 7000f;
            distantFogDistance = 40000f;

            sunColor = new GLColor(1f, 1f, 1f);
            sunStrength = 0.7f;

            // Night is the only preset with birds switched off.
            birds = false;
        }};

        presets[1] = new TimeOfDayPreset() {{
            sky = "day_2";
            lmGradient = "gradient-day";
            lm = "lm2";
            lmFlip = false;

            fogColor = new GLColor(0.5764706f, 0.69803923f, 0.8039216f);
            distantFogColor = new GLColor(0.5764706f, 0.69803923f, 0.8039216f);

            decoColor = new GLColor(0.5882353f, 0.5882353f, 0.74509805f);

            sunTranslation = new Point3D(2000,22000,13000);
            // Only the day preset gives the sun a nonzero first scale component, 300; the others
            // use 0.
            sunScale = new Point3D(300.0f, 1.0f, 1.0f);

            cloudsColor = new GLColor(0.726353f, 0.8454902f, 0.9146667f);
            fogStartDistance = 700f;
            fogDistance = 30000f;
            distantFogStartDistance = 7000f;
            distantFogDistance = 40000f;

            sunColor = new GLColor(1f, 1f, 1f);
            sunStrength = 0.7f;

            birds = true;
        }};

        presets[2] = new TimeOfDayPreset() {{
            sky = "sunset_1";
            lmGradient = "gradient-dusk";
            lm = "lm1";
            lmFlip = false;

            fogColor = new GLColor(0.7294118f, 0.5882353f, 0.61960787f);
            distantFogColor = new GLColor(0.7294118f, 0.5882353f, 0.61960787f);

            decoColor = new GLColor(0.23529413f, 0.22352943f, 0.17647061f);

            sunTranslation = new Point3D(-100.0f, -22000f, 2500f);
            sunScale = new Point3D(0f, 1f, 1f);

            cloudsColor = new GLColor(0.0645098f, 0.04447059f, 0.013176471f);
            fogStartDistance = 1000f;
            fogDistance = 40000f;
            distantFogStartDistance = 18000f;
            distantFogDistance = 40000f;

            sunColor = new GLColor(0.99215686f, 0.6745098f, 0.24313726f);
            sunStrength = 0.7f;

            birds = true;
        }};

        // Sunset and sunrise share the lm name, the fog and deco colors and all four fog
        // distances. They differ in sky, gradient, flip, sun and cloud settings.
        presets[3] = new TimeOfDayPreset() {{
            sky = "sunrise_1";
            lmGradient = "gradient-dawn";
            lm = "lm1";
            lmFlip = true;

            fogColor = new GLColor(0.7294118f, 0.5882353f, 0.61960787f);
            distantFogColor = new GLColor(0.7294118f, 0.5882353f, 0.61960787f);

            decoColor = new GLColor(0.23529413f, 0.22352943f, 0.17647061f);

            sunTranslation = new Point3D(0f, 22000f, 100f);
            sunScale = new Point3D(0f, 1f, 1f);

            cloudsColor = new GLColor(0.15666667f, 0.108F, 0.032F);
            fogStartDistance = 1000f;
            fogDistance = 40000f;
            distantFogStartDistance = 18000f;
            distantFogDistance = 40000f;

            sunColor = new GLColor(1f, 0.8666667f, 0.6901961f);
            // Sunrise is the only preset whose sun strength is not 0.7.
            sunStrength = 0.97f;

            birds = true;
        }};
    }
}
