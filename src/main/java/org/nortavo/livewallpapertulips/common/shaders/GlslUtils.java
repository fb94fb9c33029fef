/*
 * GLSL helper functions kept as Java string constants, to be spliced into shader source ahead of
 * the code that calls them; each defines one function, so a shader should include a given snippet
 * only once. The cross-hatch routine starts white and paints black diagonal lines in up to four
 * directions as luminance drops below 1.0, 0.75, 0.5 and 0.3. It tests the pixel's window
 * position, taken modulo the grid size, against the line width.
 */
package org.nortavo.livewallpapertulips.common.shaders;

public class GlslUtils
{
    /**
     * There is no clamping: contrast 1.5 and brightness 0.1 take red 0.8 to (0.3 × 1.5) + 0.5 +
     * 0.1 = 1.05, and alpha passes through.
     */
    public static final String BIGHTNESS_CONTRAST =
        "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
        "{\n" +
        "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
        "}\n";

    /**
     * Quantizes to four levels: 0.6 passes two steps, giving 2 × 0.3333 = 0.6666, and the top
     * level is 0.9999 rather than 1.
     */
    public static final String STEP4 =
        "float step4(in float a)\n" +
        "{\n" +
        "  return (step(0.25, a) + step(0.5, a) + step(0.75, a)) * 0.3333;\n" +
        "}\n";

    public static final String LUMINANCE =
        "float luminance(in vec4 color) {\n" +
               "  return 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
               "}\n";

    /**
     * Uses the same Rec. 601 weights as LUMINANCE, which sum to 1, so white stays white.
     */
    public static final String GRAYSCALE =
        "vec4 grayscale(in vec4 color) {\n" +
        "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
        "  return vec4(y, y, y, color.a);\n" +
        "}\n";

//Parameters : luminance, cross-hatch grid size, line width (in pixels, 1 = 1px), out color
    public static final String CROSS_HATCH =
            "void crosshatch(in float lum, in float gridSize, in float lineWidth, out vec4 color) {" +
            "   color = vec4(1.0, 1.0, 1.0, 1.0);\n" +
            "   if (lum < 1.00) {\n" +
            "       if (mod(gl_FragCoord.x + gl_FragCoord.y, gridSize) <= lineWidth) {\n" +
            "           color = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "       }\n" +
            "   }\n" +
            "   if (lum < 0.75) {\n" +
            "       if (mod(gl_FragCoord.x - gl_FragCoord.y, gridSize) <= lineWidth) {\n" +
            "           color = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "       }\n" +
            "   }\n" +
            "   if (lum < 0.50) {\n" +
            "       if (mod(gl_FragCoord.x + gl_FragCoord.y - gridSize / 2.0, gridSize) <= lineWidth) {\n" +
            "           color = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "       }\n" +
            "   }\n" +
            "   if (lum < 0.3) {\n" +
            "       if (mod(gl_FragCoord.x - gl_FragCoord.y - gridSize / 2.0, gridSize) <= lineWidth) {\n" +
            "           color = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "       }\n" +
            "   }" +
            "}";
}
