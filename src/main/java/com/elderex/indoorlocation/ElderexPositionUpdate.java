/*
 * Holds the result of one position estimate: the raw and smoothed points, the nearest navigable
 * point, and the nearest beacon and zone. All five values are set once by the constructor, and
 * each getter returns the stored reference.
 */
package com.elderex.indoorlocation;

public class ElderexPositionUpdate {

    private ElderexPoint estimatedPosition;
    /**
     * A separate value from estimatedPosition. Nothing here works out how one relates to the
     * other.
     */
    private ElderexPoint smoothedPosition;
    private ElderexPoint closestNavigablePoint;
    private ElderexBeacon closestBeacon;
    private ElderexZone closestZone;

    /**
     * No argument is checked, so any of them may be null and is passed on unchanged.
     */
    public ElderexPositionUpdate(ElderexPoint estimatedPosition, ElderexPoint smoothedPosition, ElderexPoint closestNavigablePoint, ElderexBeacon closestBeacon, ElderexZone closestZone) {
        this.estimatedPosition = estimatedPosition;
        this.smoothedPosition = smoothedPosition;
        this.closestNavigablePoint = closestNavigablePoint;
        this.closestBeacon = closestBeacon;
        this.closestZone = closestZone;
    }

    public ElderexPoint getEstimatedPosition() {
        return estimatedPosition;
    }

    public ElderexPoint getSmoothedPosition() {
        return smoothedPosition;
    }

    public ElderexPoint getClosestNavigablePoint() {
        return closestNavigablePoint;
    }

    public ElderexBeacon getClosestBeacon() {
        return closestBeacon;
    }

    public ElderexZone getClosestZone() {
        return closestZone;
    }
}
