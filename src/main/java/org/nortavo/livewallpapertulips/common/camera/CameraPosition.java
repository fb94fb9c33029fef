/*
 * Holds one camera pose, a position plus a rotation in radians.
 */
package org.nortavo.livewallpapertulips.common.camera;

import org.nortavo.livewallpapertulips.common.Point3D;

public class CameraPosition {
    public Point3D position;
    public Point3D rotation;
}
