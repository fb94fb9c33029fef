/*
 * Mutable settings for one lighting phase, filled field by field by the preset table. They hold
 * sky and lm name strings, fog, deco, cloud and sun colors, sun placement and strength, fog ranges
 * and a birds flag.
 */
package org.nortavo.livewallpapertulips.common.mountains;

import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.Point3D;

public class TimeOfDayPreset
{
    public String sky;
    public String lmGradient;
    public String lm;
    public boolean lmFlip;

    public GLColor fogColor;

    public GLColor distantFogColor;
    public GLColor decoColor;

    public Point3D sunTranslation;
    public Point3D sunScale;
    public GLColor cloudsColor;
    public float fogStartDistance;
    public float fogDistance;
    public float distantFogStartDistance;
    public float distantFogDistance;

    public GLColor sunColor;
    public float sunStrength;

    public boolean birds;
}
