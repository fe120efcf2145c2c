/*
 * Holds a latitude/longitude pair together with a flag recording whether the values are in radians
 * or degrees. toRadians and toDeg change this same instance and return it, so calls can be
 * chained, and calling either one twice in a row has no further effect.
 */
package com.elderex.indoorlocation;

public class ElderexCoordinates2D {
    private double latitude;
    private double longitude;
    /**
     * The two-argument constructor leaves this true, so values passed there count as radians and a
     * later toRadians leaves them unchanged.
     */
    private boolean inRadians = true;

    public ElderexCoordinates2D(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    public ElderexCoordinates2D(double latitude, double longitude, boolean coordinatesInRadians)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.inRadians = coordinatesInRadians;
    }
    public double latitude()
    {
        return this.latitude;
    }
    public double longitude()
    {
        return this.longitude;
    }

    public ElderexCoordinates2D toRadians()
    {
        if (!this.inRadians)
        {
            this.inRadians = true;
            // For example, 90 degrees becomes 90 * π / 180 ≈ 1.5708 radians.
            this.latitude = this.latitude * Math.PI / 180;
            this.longitude = this.longitude * Math.PI / 180;
            return this;
        }
        return this;
    }
    public ElderexCoordinates2D toDeg()
    {
        if (this.inRadians)
        {
            this.inRadians = false;
            // The reverse conversion: π/2 radians gives 90 degrees.
            this.latitude = this.latitude * 180 / Math.PI;
            this.longitude = this.longitude * 180 / Math.PI;
            return this;
        }
        return this;
    }
}
