/*
 * Maps one row of the Metadata table through ORMLite. The primary key is an area key, and the row
 * also holds a required validity date and a circle given by center latitude, longitude and radius.
 * Callers fill it through the setters, and toString prints every column in a parenthesized form.
 */
package com.elderex.sdk.area;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Metadata")
public class Metadata {

    /**
     * Primary key, taken from the one-argument constructor. The no-argument constructor leaves it
     * null, and the class has no setter for it.
     */
    @DatabaseField(columnName = "id", id = true, canBeNull = false)
    protected String mId;

    /**
     * Stored as DataType.DATE in a non-nullable column, so it must be set before the row is
     * written.
     */
    @DatabaseField(columnName = "validUntilDatetime", dataType = DataType.DATE, canBeNull = false)
    protected Date mValidUntilDatetime;

    @DatabaseField(columnName = "centerLatitude", canBeNull = false)
    protected double mCenterLatitude;

    @DatabaseField(columnName = "centerLongitude", canBeNull = false)
    protected double mCenterLongitude;

    @DatabaseField(columnName = "radius", canBeNull = false)
    protected double mRadius;

    public Metadata() {

    }

    public Metadata(String areaKey) {
        mId = areaKey;
    }

    public final Date getValidUntilDatetime() {
        return mValidUntilDatetime;
    }

    public final void setValidUntilDatetime(Date validUntilDatetime) {
        mValidUntilDatetime = validUntilDatetime;
    }

    public final double getCenterLatitude() {
        return mCenterLatitude;
    }

    public final void setCenterLatitude(double centerLatitude) {
        mCenterLatitude = centerLatitude;
    }

    public final double getCenterLongitude() {
        return mCenterLongitude;
    }

    public final void setCenterLongitude(double centerLongitude) {
        mCenterLongitude = centerLongitude;
    }

    public final double getRadius() {
        return mRadius;
    }

    public final void setRadius(double radius) {
        mRadius = radius;
    }

    @Override
    public String toString() {
        // Coordinates print with nine decimals and the radius with three, so a radius of 12.5
        // prints as 12.500.
        return String.format("(%s (id \"%s\") (validUntilDatetime %s) (centerLatitude %.9f) (centerLongitude %.9f) (radius %.3f))",
                 getClass().getName(), mId, mValidUntilDatetime, mCenterLatitude, mCenterLongitude, mRadius);
    }
}
