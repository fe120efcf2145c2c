package com.elderex.sdk;

/**
 * Names the three kinds of interval: week opening days, break days and specific days.
 */
public enum ElderexOpenInterval$ElderexInterval$IntervalType {
    WEEK,
    BREAKS,
    SPECIFIC
}
