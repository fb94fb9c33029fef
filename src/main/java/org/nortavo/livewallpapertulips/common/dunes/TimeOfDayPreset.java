/*
 * A plain data holder for one time-of-day look: sky name, scene colors, sun placement, shader
 * choice and fog range. It has no constructor or checks, so unset fields stay null or 0.
 */
package org.nortavo.livewallpapertulips.common.dunes;

import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.Point3D;

public class TimeOfDayPreset {

    /**
     * Selects one of the two shader variants per preset; the presets use HighSun for night and day
     * and LowSun for sunset and sunrise.
     */
    public enum DunesShaderVariant
    {
        HighSun,
        LowSun
    }

    public String sky;
    public GLColor sandColor;
    public GLColor shadowColor;
    public GLColor fogColor;
    public GLColor decoColor;
    public Point3D sunTranslation, sunScale;
    public DunesShaderVariant dunesShader;
    public GLColor dustColor;
    public GLColor wavesColor;
    public float fogStartDistance, fogDistance;
}
