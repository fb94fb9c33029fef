/*
 * Loads the "nativeopengles" native library once, when the class is first initialized, and
 * declares native methods for two multisampled EXT framebuffer calls. detectExtensions reads the
 * current context's extension string and sets three flags, which stay false until it runs.
 */
package org.nortavo.nativeopengles;

import android.opengl.GLES20;

public class NativeGLES {

    protected boolean qcomShadingRate = false;
    protected boolean multisampledRenderToTexture = false;
    protected boolean fragmentShadingRate = false;
    public boolean getMultisampledRenderToTexture() { return multisampledRenderToTexture; }

    /**
     * Should be used only after valid GL context set
     */
    public void detectExtensions() {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        qcomShadingRate = extensions.contains("GL_QCOM_shading_rate");
        multisampledRenderToTexture = extensions.contains("GL_EXT_multisampled_render_to_texture");
        fragmentShadingRate = extensions.contains("GL_EXT_fragment_shading_rate");
    }


    static {
        // Runs before any native method can be called. If the library cannot be found, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("nativeopengles");
    }
    public native void initialize();
    /**
     * Parameters follow the order of the GL EXT function with the same name.
     */
    public native void glRenderbufferStorageMultisampleEXT(int target, int samples,
                                                    int internalformat, int width, int height);
    public native void glFramebufferTexture2DMultisampleEXT(int target, int attachment,
                                                            int textarget, int texture,
                                                            int level, int samples);
}
