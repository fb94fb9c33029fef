/*
 * Pairs the start and end poses of one camera move, with a speedMultiplier defaulting to 1.
 */
package org.nortavo.livewallpapertulips.common.camera;

public class CameraPositionPair {
    public CameraPosition start;
    public CameraPosition end;
    public float speedMultiplier = 1f;
}
