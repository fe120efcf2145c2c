/*
 * Width and height of a map as boxed Doubles, stored exactly as passed, with no null or range
 * checks.
 */
package com.elderex.indoorlocation;

public class ElderexSize {
    private Double width;
    private Double height;

    public ElderexSize(Double width, Double height) {
        this.width = width;
        this.height = height;
    }

    public Double width() {
        return this.width;
    }

    public Double height() {
        return this.height;
    }
}
