/*
 * Moves a camera linearly between the two poses of a CameraPositionPair and rebuilds a view matrix
 * for the current point. setSpeed must come before setPosition, which divides path length by speed
 * to get a duration in the same units as the times iterate receives. Each iterate call turns
 * elapsed time into a 0..1 progress, and updateMatrix blends position and rotation by it, starting
 * from the end pose when setReverse(true) was set. getCameraPosition, cameraRotation and getMatrix
 * hand out the same objects each time, overwritten in place.
 */
package org.nortavo.livewallpapertulips.common.camera;

import android.opengl.Matrix;

import org.nortavo.livewallpapertulips.common.Point3D;

public class CameraPositionInterpolator {

    private static final float PI_HALF = 1.5707963267949f;
    private CameraPositionPair _position;
    private float _speed = 0;
    private float duration = 0;
    /**
     * Lower bound on a move's duration, in the units of the times passed to iterate.
     */
    private float _minDuration = 3000;
    private double _timer = 0;
    private float _timerFloat = 0;
    private long lastTime = 0;
    private boolean _reverse = false;
    private Point3D _cameraPosition;
    private Point3D _cameraRotation;
    private float[] _matrix;

    public CameraPositionInterpolator(){
        _cameraPosition = new Point3D();
        _cameraRotation = new Point3D();

        _matrix = new float[16];
    }

    public Point3D getCameraPosition() {
        return _cameraPosition;
    }

    public Point3D cameraRotation() {
        return _cameraRotation;
    }

    public void setReverse(boolean reverse) {
        _reverse = reverse;
    }

    public void setMinDuration(float minDuration) {
        _minDuration = minDuration;
    }

    public float[] getMatrix() {
        return _matrix;
    }

    public float getSpeed() {
        return _speed;
    }

    public void setSpeed(float speed) {
        _speed = speed;
    }

    public void setPosition(CameraPositionPair position) {
        _position = position;
        // A 10-unit path at speed 0.01 gives 1000, raised to the default 3000 here; speed 0 makes
        // the duration infinite, so progress stays at 0.
        duration= Math.max(getLength() / getSpeed(), _minDuration);
    }

    public float getTimer() {
        return _timerFloat;
    }

    /**
     * Only sets progress; the matrix and pose are not rebuilt until the next iterate or reset.
     */
    public void setTimer(double timer){
        _timer = timer;
        _timerFloat = (float)timer;
    }

    private float getLength() {
        Point3D startPosition = _position.start.position;
        Point3D endPosition = _position.end.position;
        return (float)Math.sqrt(
                Math.pow((endPosition.x - startPosition.x),2) +
                Math.pow((endPosition.y - startPosition.y),2) +
                Math.pow((endPosition.z - startPosition.z),2)
        );
    }

    public void iterate(long nextTime){
        if (lastTime != 0){
            // The first call after construction or reset only records the time, since lastTime 0
            // marks no previous frame. With duration 3000 and 60 between calls progress grows by
            // 0.02, and clamping at 1 leaves the camera parked on the end pose until reset.
            _timer +=(double) (nextTime - lastTime) / duration;
           if (_timer > 1) _timer = 1;
        }
        _timerFloat = (float)_timer;
        lastTime = nextTime;
        updateMatrix();
    }

    /**
     * Shows the start pose again; like iterate it needs setPosition called first, since
     * updateMatrix reads _position.
     */
    public void reset() {
        lastTime = 0;
        _timer = 0;
        _timerFloat = 0;
        updateMatrix();
    }

    private void updateMatrix() {
        CameraPosition startPosition,endPosition;

        if (_reverse){
            startPosition = _position.end;
            endPosition = _position.start;
        }else{
            startPosition = _position.start;
            endPosition = _position.end;
        }

        // Linear blend per axis: progress 0.5 puts each coordinate halfway between the two poses.
        _cameraPosition.x = startPosition.position.x + (
                _timerFloat * (endPosition.position.x - startPosition.position.x)
        );
        _cameraPosition.y = startPosition.position.y + (
                _timerFloat * (endPosition.position.y - startPosition.position.y)
        );
        _cameraPosition.z = startPosition.position.z + (
                _timerFloat * (endPosition.position.z - startPosition.position.z)
        );

        _cameraRotation.x = startPosition.rotation.x + (
                _timerFloat * (endPosition.rotation.x - startPosition.rotation.x)
        );
        _cameraRotation.y = startPosition.rotation.y + (
                _timerFloat * (endPosition.rotation.y - startPosition.rotation.y)
        );
        _cameraRotation.z = startPosition.rotation.z + (
                _timerFloat * (endPosition.rotation.z - startPosition.rotation.z)
        );

        // rotations are in radians, Matrix.rotateM expects degrees
        Matrix.setIdentityM(_matrix, 0);
        // rotateM multiplies on the right, so vertices are translated first, then turned about y,
        // z and x in that order; rotation.y drives the z axis and rotation.z the y axis, and an x
        // rotation of π/2 means no tilt.
        Matrix.rotateM(_matrix,0,57.2958f*(_cameraRotation.x - PI_HALF), 1f, 0f, 0f);
        Matrix.rotateM(_matrix,0,57.2958f*(_cameraRotation.y), 0f, 0f, 1f);
        Matrix.rotateM(_matrix,0,57.2958f * _cameraRotation.z, 0f, 1f, 0f);
        Matrix.translateM(_matrix,0,
                -_cameraPosition.x,
                -_cameraPosition.y,
                -_cameraPosition.z);



    }
}
