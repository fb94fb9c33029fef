/*
 * Moves an insect along a 3D spline by turning its own flight clock into a spline position and a
 * heading, and lands it for a random pause whenever it drops below a set height. Each tick
 * dispatches on currentState: fly advances the clock and derives point and heading, sit only waits
 * for the pause to end, and take-off flies without landing until the insect climbs back above the
 * threshold. The timer fields are shared by getRotation, sit and fly, so all three must see the
 * same values.
 */
package org.nortavo.livewallpaperlotusfree;

import java.util.Random;

import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.Spline3D;

public class Dragonfly {
	//Timer parameters
	protected long rotationInterval = 10 * 1000;
	protected long rotationTimer = 0;
	protected long currTimeMillis = 0;
	protected long lastSystemTimeMillis = 0;

	protected Spline3D spline;
	protected Point3D currentRotation;
	protected float scale;
	protected Point3D currentPoint;

	protected enum State {
		Flying,
		StoppedFlying,
		Sitting,
		TakingOff
	};

	protected State currentState;

	/**
	 * Spline z value that separates flying from landing, compared against currentPoint.z.
	 */
	protected static final float HEIGHT_THRESHOLD = 1.0f;
	protected static final float SIT_DURATION = 1000 * 2;

	protected long pauseTimer = 0;

	protected long sitDuration;

	protected int diffuseTexture;


	/**
	 * Leaves spline and currentRotation null, so a subclass must set both before a tick reaches
	 * fly.
	 */
	public Dragonfly() {
		this.currentState = State.Flying;
	}

	public Dragonfly(Spline3D spline, long rotationInterval, float scale) {
		this.currentRotation = new Point3D();
		this.spline = spline;
		this.rotationInterval = rotationInterval;
		this.scale = scale;
		this.currentState = State.Flying;
	}

	public void setSpline(Spline3D spline) {
		this.spline = spline;
	}

	/**
	 * Maps flight time to a spline parameter in [0, 1]; the timer restarts when unset or once more
	 * than one interval has passed. With interval 10000, timer 5000 and time 12500 it returns
	 * 0.75; at time 15001 the timer moves to 15001 and it returns 0.
	 */
	protected double getRotation() {
		if ((this.rotationTimer == 0) || (this.currTimeMillis - this.rotationTimer > this.rotationInterval)) {
			this.rotationTimer = this.currTimeMillis;
		}
		double splinePoint = (double) (this.currTimeMillis - this.rotationTimer) / this.rotationInterval;
		return Math.max(Math.min(splinePoint, 1.0), 0.0);
	}

	public Point3D getCurrentPoint() {
		return this.currentPoint;
	}

	public double getCurrentSplinePosition() {
		return getRotation();
	}

	public void reset() {
		this.rotationTimer = 0;
		this.rotationInterval = 0;
		this.currTimeMillis = 0;
	}

	public Point3D getCurrentRotation() {
		return this.currentRotation;
	}

	/**
	 * StoppedFlying has no case, so a tick in that state changes nothing.
	 */
	public void tick(long systemTimeMillis) {
		switch (this.currentState) {
		case Sitting:
			sit(systemTimeMillis);
			break;
		case Flying:
			fly(systemTimeMillis);
			break;
		case TakingOff:
			fly(systemTimeMillis, true);
			break;
		}
	}

	protected void sit(long systemTimeMillis) {
		//Only update time count
		this.lastSystemTimeMillis = systemTimeMillis;
		// Because lastSystemTimeMillis is refreshed on every sitting tick, the next fly call adds
		// only one tick's delta to currTimeMillis, not the whole pause.
		if (systemTimeMillis > this.pauseTimer) {
			//Update rotation timer to continue moving forward from the moment when insect landed
			this.currTimeMillis = this.pauseTimer;
			this.rotationTimer += sitDuration;
			this.currentState = State.TakingOff;
		}
	}

	protected void fly(long systemTimeMillis) {
		fly(systemTimeMillis, false);
	}

	protected void fly(long systemTimeMillis, boolean bReturnFlying) {
		// currTimeMillis advances only by the system time passed since the previous tick.
		this.currTimeMillis += systemTimeMillis - this.lastSystemTimeMillis;
		this.lastSystemTimeMillis = systemTimeMillis;

		this.currentPoint = this.spline.getCurrentPoint(getRotation());

		double x = this.currentPoint.x;
		double y = this.currentPoint.y;
		double z = this.currentPoint.z;

		// extrapolate next point
		double nextRotation = getRotation() + 0.0001;
		if (nextRotation > 1) {
			// Past the end, the value wraps to the start.
			nextRotation = nextRotation - 1;
		}
		Point3D point2 = this.spline.getCurrentPoint(nextRotation);

		// Heading in degrees from atan2 of the current point minus the point just ahead: x uses
		// the z and y offsets, y uses z and x, z uses y and x.
		this.currentRotation.x = (float) (Math.atan2(z - point2.z, y - point2.y) * 180.0
				/ Math.PI);
		this.currentRotation.y = (float) (Math.atan2(z - point2.z, x - point2.x) * 180.0
				/ Math.PI);
		this.currentRotation.z = (float) (Math.atan2(y - point2.y, x - point2.x) * 180.0
				/ Math.PI);

		this.currentPoint = this.spline.getCurrentPoint(getRotation());

		if (bReturnFlying) {
			//Until dragonfly has not raised up to flying height do not pause the flight
			if (this.currentPoint.z > HEIGHT_THRESHOLD)
				this.currentState = State.Flying;
		} else {			
			//If dragonfly sinks below a certain height, land him
			if (this.currentPoint.z < HEIGHT_THRESHOLD) {
				Random rand = new Random();
				// Pause runs from 2000 up to but not including 4000 ms; a nextFloat of 0.5 gives
				// 3000, so pauseTimer falls 3000 ms after this tick's system time.
				this.sitDuration = (long) (SIT_DURATION + rand.nextFloat() * SIT_DURATION);
				this.pauseTimer = this.lastSystemTimeMillis + this.sitDuration;
				this.currentState = State.Sitting;
			} 
		}
	}

	public float getScale() {
		return this.scale;
	}



	public int getDiffuseTexture() {
		return this.diffuseTexture;
	}

	public void setDiffuseTexture(int textureId) {
		this.diffuseTexture = textureId;
	}
}
