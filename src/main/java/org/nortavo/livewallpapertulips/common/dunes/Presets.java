/*
 * Holds the four time-of-day looks as one shared, mutable preset table plus three loose colors,
 * all built once when the class is first loaded. Each table entry is an anonymous subclass of
 * TimeOfDayPreset whose instance initializer fills the inherited public fields. Index 0 is night,
 * 1 day, 2 sunset and 3 sunrise, going by the sky name each one sets.
 */
package org.nortavo.livewallpapertulips.common.dunes;

import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.Point3D;

public class Presets
{

    /**
     * Fixed at four slots, and every slot is filled by the static block below. Code that picks a
     * preset by index must stay in 0 to 3.
     */
    public static TimeOfDayPreset[] presets = new TimeOfDayPreset[4];

    /**
     * These colors belong to no preset. colorSun passes float components, while the two grayscale
     * colors pass whole numbers and so use a different GLColor constructor.
     */
    public static GLColor colorSun = new GLColor(0.6f, 0.53882354f, 0.37411764f);
    public static GLColor colorDustGrayscale = new GLColor(62, 62, 62);
    public static GLColor colorSunGrayscale = new GLColor(228, 228, 228);

  static {
    // The inner braces are an instance initializer of an anonymous subclass. The fields it assigns
    // are the public ones inherited from TimeOfDayPreset, so they need no qualifier.
    presets[0] = new TimeOfDayPreset() {
      {
        sky = "night_1";

        sandColor = new GLColor(0.20000002f, 0.3058824f, 0.35294122f);
        shadowColor = new GLColor(-0.41568628f, -0.39215687f, -0.27058825f);
        fogColor = new GLColor(0.023529412f, 0.03137255f, 0.050980393f);
        decoColor = new GLColor(0.07058824f, 0.07764706f, 0.120000005f);
        sunTranslation = new Point3D(0, -22000, 8500);
        sunScale = new Point3D(0.0, 1.0, 1.0);
        // DunesShaderVariant needs no import or qualifier here because the anonymous subclass
        // inherits the nested enum from TimeOfDayPreset.
        dunesShader = DunesShaderVariant.HighSun;

        dustColor = new GLColor(0.05392157f, 0.060784314f, 0.07941177f);
        wavesColor = new GLColor(0.56078434f, 0.59607846f, 0.7137255f);

        // fogDistance is a span added to the start, not an end point. The shader computes
        // clamp((length - 200) / 12000), so fog is full from 12200 units on, and at 6200 it is
        // 0.5.
        fogStartDistance = 200;
        this.fogDistance = 12000;
      }
    };
    presets[1] = new TimeOfDayPreset() {
      {
        sky = "day_1";

        sandColor = new GLColor(0.9647059f, 0.61960787f, 0.23137255f);
        shadowColor = new GLColor(0.34117648f, 0.21960784f, 0.12941177f);
        fogColor = new GLColor(0.5764706f, 0.69803923f, 0.8039216f);
        decoColor = new GLColor(0.5882353f, 0.5882353f, 0.3529412f);
        sunTranslation = new Point3D(0, -22000, 8500);
        sunScale = new Point3D(300.0, 1.0, 1.0);
        dunesShader = DunesShaderVariant.HighSun;

        dustColor = new GLColor(0.23039216f, 0.15882353f, 0.047058824f);
        wavesColor = new GLColor(0.99f, 0.8774118f, 0.6638824f);

        // With a start of 1000 and a span of 45000, fog reaches 0.5 at 23500 units and is full at
        // 46000.
        fogStartDistance = 1000;
        this.fogDistance = 45000;
      }
    };
    presets[2] = new TimeOfDayPreset() {
      {
        sky = "sunset_1";

        sandColor = new GLColor(1, 0.5137255f, 0.17254902f);
        shadowColor = new GLColor(0.2509804f, 0.20392157f, 0.39215687f);
        fogColor = new GLColor(0.42745098f, 0.44313726f, 0.5372549f);
        decoColor = new GLColor(0.54901963f, 0.4117647f, 0.24705882f);
        sunTranslation = new Point3D(0, 22000, 100);
        sunScale = new Point3D(200.0, 1.0, 1.0);
        dunesShader = DunesShaderVariant.LowSun;

        dustColor = new GLColor(0.18431373f, 0.12705883f, 0.03764706f);
        wavesColor = new GLColor(0.99f, 0.8774118f, 0.6638824f);

        fogStartDistance = 1000;
        this.fogDistance = 45000;
      }
    };
    // Sunrise repeats every sunset value except the sky name, the sand color and the shadow color.
    presets[3] = new TimeOfDayPreset() {
      {
        sky = "sunrise_1";

        sandColor = new GLColor(1, 0.5568628f, 0.19607843f);
        shadowColor = new GLColor(0.2509804f, 0.24313726f, 0.43137255f);
        fogColor = new GLColor(0.42745098f, 0.44313726f, 0.5372549f);
        decoColor = new GLColor(0.54901963f, 0.4117647f, 0.24705882f);
        sunTranslation = new Point3D(0, 22000, 100);
        sunScale = new Point3D(200.0, 1.0, 1.0);
        dunesShader = DunesShaderVariant.LowSun;

        dustColor = new GLColor(0.18431373f, 0.12705883f, 0.03764706f);
        wavesColor = new GLColor(0.99f, 0.8774118f, 0.6638824f);

        fogStartDistance = 1000;
        this.fogDistance = 45000;
      }
    };
  }

}
