/*
 * Lists two camera modes, Rotating and RandomPositions.
 */
package org.nortavo.livewallpapertulips.common.camera;

public enum CameraMode {
    Rotating,
    RandomPositions
}
