package com.elderex.sdk;

import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Interface for a building open state.
 * 
 */
public interface ElderexOpenInterval extends Parcelable {
    /**
     * Returns if the date is within the open hours.
     *
     * @param date Date to check.
     *
     * @return Returns true if the date is within the open hours, false otherwise.
     */
    boolean isWithinOpenHours(Date date);

    /**
     * The weekly intervals selected to open the place.
     *
     * @return Open intervals.
     */
    List<ElderexInterval> openingDays();

    /**
     * The break intervals.
     *
     * @return Break intervals.
     */
    List<ElderexInterval> breakDays();

    /**
     * The specific intervals.
     *
     * @return Specific intervals.
     */
    List<ElderexInterval> specificDays();

    /**
     * Interval day.
     *
     */
    public interface ElderexInterval extends Parcelable {

        /**
         * Kind returned by intervalType(). The values share names with the three lists of the
         * enclosing interface: opening days, breaks and specific days. Nested in an interface,
         * this enum is implicitly public and static.
         */
        enum IntervalType {
            WEEK,
            BREAKS,
            SPECIFIC,
        }

        /**
         * The day of the interval.
         *
         * @return Day of the week.
         */
        int day();

        /**
         * The hour in 24h local format in which the open interval starts.
         *
         * @return Open hour.
         */
        int openHour();

        /**
         * The minute in 24h local format in which the open interval starts.
         *
         * @return Open minute.
         */
        int openMinute();

        /**
         * The hour in 24h local format in which the open interval ends.
         *
         * @return Close hour.
         */
        int closeHour();

        /**
         * The minute in 24h local format in which the open interval ends.
         *
         * @return Close minute.
         */
        int closeMinute();

        /**
         * The interval type
         *
         * @return One of  ({@link ElderexInterval.IntervalType}.WEEK/.BREAKS/.SPECIFIC)
         */
        IntervalType intervalType();

		/**
         * The open time for this interval
         *
         * @return A {@link java.util.Calendar} instance corresponding to the interval open time
         */
        Calendar getOpenTime(TimeZone timeZone);

        /**
         * The close time for this interval
         *
         * @return A {@link java.util.Calendar} instance corresponding to the interval close time
         */
        Calendar getCloseTime(TimeZone timeZone);
    }
}
