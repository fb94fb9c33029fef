/*
 * Draws a textured, morphing model like its parent. The fragment stage discards texels whose alpha
 * is below 0.5 and multiplies the remaining ones by a vec4 color uniform. The parent's handles are
 * fetched first, then the color location is added.
 */
package org.nortavo.livewallpapertulips.common.shaders.animation;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

/**
 * Extended animated shader.
 * Supports color uniform and alpha testing
 */
public class DiffuseATColoredAnimatedShader extends DiffuseAnimatedShader {
    public DiffuseATColoredAnimatedShader() {
    }

    public DiffuseATColoredAnimatedShader(ShaderPreprocessing[] preProcessings,
            ShaderPreprocessing[] postProcessings) {
        super(preProcessings, postProcessings);
    }

    private int color;

    @Override
    protected void fillCode() {

        super.fillCode();
        // Only the fragment source set by super.fillCode() is replaced, so the parent's vertex
        // morphing code stays. The cutoff is fixed at 0.5: a texel alpha of 0.49 is dropped and
        // 0.5 is kept.
        fragmentShaderCode = "precision mediump float;\n" + "varying mediump vec2 vTextureCoord;\n"
                + "uniform sampler2D sTexture;\n" + "uniform vec4 color;\n" + "/*UNIFORMS*/\n"
                + "void main() {\n" + "  vec4 base = texture2D(sTexture, vTextureCoord);\n"
                + "  if(base.a < 0.5) {\n" + "    discard;\n" + "  } else {\n"
                + "    gl_FragColor = base * color;\n"
                + "  }\n"
                + "  /*POST_FRAGMENT*/;\n" // placeholder for post-processing code
                + "}\n";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();
        color = getUniform("color");
    }

    public int getColor() {
        return color;
    }
}
