/*
 * Pair of boxed x/y map coordinates, stored as given with no check, so null is kept.
 */
package com.elderex.indoorlocation;

public class ElderexPoint {
    private Double xCoord;
    private Double yCoord;

    public ElderexPoint(Double x, Double y) {
        this.xCoord = x;
        this.yCoord = y;
    }
    public Double x() {
        return this.xCoord;
    }
    public Double y() {
        return this.yCoord;
    }
}
