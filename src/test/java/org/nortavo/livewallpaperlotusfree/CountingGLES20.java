/*
 * Replaces GLES20's calls in Robolectric tests. GL state is kept in static fields: the texture
 * bound on each unit, the active unit and whether the depth test is on. Draws and vec4 uniforms
 * are appended to public static lists. Tests clear those lists before the frame they inspect and
 * read them after it.
 */
package org.nortavo.livewallpaperlotusfree;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Test shadow of the GPU: records each draw call with the texture bound on unit 0, apart for
 * those drawn with the depth test off, and the last colour given to a vec4 uniform.
 */
@Implements(GLES20.class)
public class CountingGLES20 extends ShadowGLES20 {
    public static final List<Integer> drawnTextures = new ArrayList<>();
    public static final List<Integer> drawnWithoutDepthTest = new ArrayList<>();
    public static final List<float[]> colors = new ArrayList<>();
    private static boolean depthTest;
    private static final int[] boundTextures = new int[8];
    private static int activeUnit;

    @Implementation
    protected static void glActiveTexture(int texture) {
        // Gives the unit index from 0, so GL_TEXTURE3 gives 3. Only units 0 to 7 fit
        // boundTextures.
        activeUnit = texture - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        boundTextures[activeUnit] = texture;
    }

    @Implementation
    protected static void glEnable(int cap) {
        // Only GL_DEPTH_TEST changes the flag, and any other cap leaves it as it was.
        depthTest |= cap == GLES20.GL_DEPTH_TEST;
    }

    @Implementation
    protected static void glDisable(int cap) {
        depthTest &= cap != GLES20.GL_DEPTH_TEST;
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        colors.add(new float[] { x, y, z, w });
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        // Only the texture on unit 0 is recorded, whatever the other units hold.
        drawnTextures.add(boundTextures[0]);
        if (!depthTest) {
            drawnWithoutDepthTest.add(boundTextures[0]);
        }
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // Array draws are counted in drawnTextures but never in drawnWithoutDepthTest.
        drawnTextures.add(boundTextures[0]);
    }
}
