/*
 * Holds an area's opening schedule as three lists of day intervals: weekly opening times, weekly
 * breaks and date-specific days, with each interval's times stored as seconds since midnight. The
 * schedule comes from a default week that is open all day, from lists passed in, or from a JSON
 * schedule that ScheduleParser turns into Week and Interval objects. isWithinOpenHours reads a
 * moment in the area's timezone, which setTimezone must supply first. It uses a specific-day entry
 * for that date if one exists and otherwise the weekday's opening entry, then rules the moment out
 * if it falls in that weekday's break. Both the schedule and its intervals are Parcelable, and
 * each class reads its fields back in the same order it writes them.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.sdk.dto.Interval;
import com.elderex.sdk.dto.Schedule;
import com.elderex.sdk.dto.Week;
import com.elderex.sdk.obfuscated.ResponseParseException;
import com.elderex.sdk.obfuscated.Logger;
import com.elderex.sdk.obfuscated.ScheduleParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Opening hours schedule of an area: weekly opening intervals, breaks and specific days.
 */
public class ElderexOpenInterval implements com.elderex.sdk.ElderexOpenInterval, Parcelable{
    /**
     * Weekly opening entries keyed by lowercase day name; getTimeInWeek returns the first entry
     * for a weekday, so a later duplicate for the same day is never consulted.
     */
    private List<ElderexTimeInWeek> openingList;
    /**
     * Weekly break entries, looked up by weekday name on both the normal path and the specific-day
     * path of isWithinOpenHours.
     */
    private List<ElderexTimeInWeek> breakList;
    /**
     * Date-bound entries whose specificDate is matched by year, month and day in getSpecificDay; a
     * match replaces the weekly opening entry for that date.
     */
    private List<ElderexTimeInWeek> specificList;
    private String areaRef;
    /**
     * Null until setTimezone is called; isWithinOpenHours reads its zone field to interpret the
     * moment being checked.
     */
    private ElderexTimezone timezone;
    public ElderexTimeInWeek mElderexTimeInWeek;


    /**
     * One interval on a named weekday: openTime and closeTime are seconds since midnight, and both
     * being 0 marks a whole day. specificDate is set only for entries built for a particular
     * calendar date.
     */
    public static class ElderexTimeInWeek implements com.elderex.sdk.ElderexOpenInterval.ElderexInterval, Parcelable {

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The read order in ElderexTimeInWeek(Parcel) must match this write order. specificDate
            // and intervalType may be null and are written as serializables.
            dest.writeParcelable(this.parent, flags);
            dest.writeString(this.dayName);
            dest.writeInt(this.openTime);
            dest.writeInt(this.closeTime);
            dest.writeSerializable(this.specificDate);
            dest.writeSerializable(this.intervalType);
        }

        /**
         * Fields are read in the same order writeToParcel wrote them; changing either method alone
         * shifts every later field.
         */
        protected ElderexTimeInWeek(Parcel in) {
            this.parent = in.readParcelable(ElderexOpenInterval.class.getClassLoader());
            this.dayName = in.readString();
            this.openTime = in.readInt();
            this.closeTime = in.readInt();
            this.specificDate = (Date) in.readSerializable();
            this.intervalType = (IntervalType) in.readSerializable();
        }

        public static final Creator<ElderexTimeInWeek> CREATOR = new Creator<ElderexTimeInWeek>() {
            @Override
            public ElderexTimeInWeek createFromParcel(Parcel source) {
                return new ElderexTimeInWeek(source);
            }

            @Override
            public ElderexTimeInWeek[] newArray(int size) {
                return new ElderexTimeInWeek[size];
            }
        };

        private String dayName;
        /**
         * Seconds since midnight, so 09:30 is stored as 34200 and 23:59:59 as 86399.
         */
        private int openTime, closeTime; //seconds
        private Date specificDate;
        private IntervalType intervalType;
        private ElderexOpenInterval parent;

        /**
         * Defaults to a Monday entry with both times 0, which isWholeDay treats as open all day.
         */
        public ElderexTimeInWeek() {
            dayName = "mon";
            openTime = closeTime = 0;
            intervalType = IntervalType.WEEK; //default
        }

        public ElderexTimeInWeek(String aDay, int aOpenTime, int aCloseTime, IntervalType anIntervalType) {
            dayName = aDay;
            openTime = aOpenTime;
            closeTime = aCloseTime;
            intervalType = anIntervalType;
        }

        /**
         * A null open or close becomes 0, so an Interval with both null yields a whole-day entry
         * on Monday.
         */
        public ElderexTimeInWeek(Interval data){
            dayName = "mon";
            openTime = (data.open == null) ? 0 : convertIntervalTime(data.open);
            closeTime = (data.close == null) ? 0 : convertIntervalTime(data.close);
            intervalType = IntervalType.WEEK; //default
        }

        /**
         * Unlike the Interval-only constructor, open and close must be non-null here, since
         * convertIntervalTime calls indexOf on its argument.
         */
        public ElderexTimeInWeek(Interval interval, String aDay, IntervalType anIntervalType) {
            dayName = aDay;
            openTime = convertIntervalTime(interval.open);
            closeTime = convertIntervalTime(interval.close);
            intervalType = anIntervalType;
        }

        /**
         * Same conversion as the previous constructor, and the date is also kept so that
         * getSpecificDay can match this entry to a calendar day.
         */
        public ElderexTimeInWeek(Interval interval, String aDay, Date aDate, IntervalType anIntervalType) {
            dayName = aDay;
            specificDate = aDate;
            openTime = convertIntervalTime(interval.open);
            closeTime = convertIntervalTime(interval.close);
            intervalType = anIntervalType;
        }



        /**
         * "HH:MM" gives seconds of the day, so "09:30" gives 34200. A value with a dot is truncated,
         * so "12.7" gives 12. Any other value is parsed as a plain integer. A malformed number
         * throws NumberFormatException.
         */
        public int convertIntervalTime(String intervalTime){
            int seperator;
            int result = 0;
            // Splits at the first colon: the part before it is hours and the part after it is
            // minutes, so "24:00" gives 86400, while "9:30:15" throws because "30:15" is not an
            // integer.
            if((seperator = intervalTime.indexOf(":"))>=0){
                result = Integer.valueOf(intervalTime.substring(0, seperator))*3600;
                result += Integer.valueOf(intervalTime.substring(seperator+1))*60;
            }else{
                // With a dot the value is returned as seconds rather than hours, and values
                // without a colon or dot are likewise taken as seconds.
                if(intervalTime.indexOf(".")>=0) return (Double.valueOf(intervalTime)).intValue();
                else result = Integer.valueOf(intervalTime);
            }
            return result;
        }

        @Override
        public String toString() {
            return (String.format("(%s (day %s) (open-time %02d:%02d) (close-time %02d:%02d) (type %s))", getClass().getName(), day(), openHour(), openMinute(), closeHour(), closeMinute(), intervalType));
        }


        /**
         * Matches the stored name against three-letter names ignoring case, so "Wed" gives
         * Calendar.WEDNESDAY; a name that matches none falls back to Calendar.SUNDAY.
         */
        @Override
        public int day() {
            String monday = "mon", tuesday = "tue", wednesday = "wed", thursday = "thu", friday = "fri", saturday = "sat", sunday = "sun";
            String[] weekDayNames = new String[]{sunday, monday, tuesday, wednesday, thursday, friday, saturday};
            int[] weekDayNumbers = new int[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
            int result = Calendar.SUNDAY;
            for (int i = 0; i < 7; i++) {
                if(dayName.equalsIgnoreCase(weekDayNames[i])){
                    result = weekDayNumbers[i];
                    break;
                }
            }
            return result;
        }

        @Override
        public int openHour() {
            // Integer division drops minutes and seconds: 34200 / 3600 gives 9, and 86399 gives
            // 23.
            return openTime / 3600;
        }

        @Override
        public int openMinute() {
            // Minutes within the hour: 34200 / 60 is 570, and 570 % 60 gives 30.
            return (openTime / 60) % 60;
        }

        @Override
        public int closeHour() {
            return closeTime / 3600;
        }

        @Override
        public int closeMinute() {
            return (closeTime / 60) % 60;
        }

        /**
         * Only the 0/0 pair counts; the default week's 0 to 86399 entries are not whole-day and go
         * through the time comparison instead.
         */
        public boolean isWholeDay() {
            return (openTime == 0 && closeTime == 0);
        }

        @Override
        public Calendar getOpenTime(TimeZone timeZone) {
            // The date comes from the current moment. The hour and minute are replaced and the
            // seconds cleared.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, openHour());
            now.set(Calendar.MINUTE, openMinute());
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            if (timeZone != null) {
                now.setTimeZone(timeZone);
            }
            return now;
        }

        @Override
        public Calendar getCloseTime(TimeZone timeZone) {
            // Built like getOpenTime, but from the close hour and minute.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, closeHour());
            now.set(Calendar.MINUTE, closeMinute());
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            if (timeZone != null) {
                now.setTimeZone(timeZone);
            }
            return now;
        }

        /**
         * The parent is only stored here and written to the parcel; no method in this class reads
         * it.
         */
        public void setElderexOpenInterval(ElderexOpenInterval anParent) {
            parent = anParent;

        }

        public String dayString() {
            return dayName;
        }

        public Date getSpecificDate(){
            return specificDate;
        }

        @Override
        public IntervalType intervalType() {
            return intervalType;
        }
    }



    @Override
    public boolean isWithinOpenHours(Date datetime) {
        // timezone must have been set through setTimezone before this is called, otherwise
        // timezone.zone is dereferenced on null. The given moment is read in this zone and its
        // time of day compared with the intervals.
        TimeZone timeZone = TimeZone.getTimeZone(timezone.zone);
        Calendar timeNow = Calendar.getInstance(timeZone);
        timeNow.setTime(datetime);
        // Time of day in seconds in the area's zone, so 14:05:30 gives 14*3600 + 5*60 + 30 =
        // 50730.
        int now = timeNow.get(Calendar.HOUR_OF_DAY) * 3600 + timeNow.get(Calendar.MINUTE) * 60 + timeNow.get(Calendar.SECOND);

        ElderexTimeInWeek elderexTimeInWeek;
        ElderexTimeInWeek breakElderexTimeInWeek;
        ElderexTimeInWeek elderexTimeInWeekSpecific = null;
        try{
            elderexTimeInWeekSpecific = getSpecificDay(timeNow); //If current time is in specific day then we skip normal interval checking
        }   catch(ParseException e){
            Logger.d("ElderexOpenInterval", "Problem with specific day checking", e);
        }
        boolean isOpen = false;
        // Normal path: no opening entry for the weekday leaves isOpen false, so a day missing from
        // openingList is closed.
        if(elderexTimeInWeekSpecific == null){
            elderexTimeInWeek = getTimeInWeek(openingList, timeNow);
            if(elderexTimeInWeek != null) {
                // Both bounds are exclusive, so with open 32400 (09:00) and close 61200 (17:00)
                // the area is closed at exactly 09:00:00 and open at 09:00:01.
                isOpen = (elderexTimeInWeek.isWholeDay() || (elderexTimeInWeek.openTime < now && elderexTimeInWeek.closeTime > now));
            }
            if(isOpen) {
                // open unless the current time falls inside today's break (a whole-day break closes the area)
                breakElderexTimeInWeek = getTimeInWeek(breakList, timeNow);
                // The area stays open only if the whole break lies before now or after now; with a
                // break of 43200 to 46800 (12:00 to 13:00), 12:30 is closed, and now equal to
                // either bound also counts as inside the break.
                isOpen = (breakElderexTimeInWeek == null || (!breakElderexTimeInWeek.isWholeDay() && ((breakElderexTimeInWeek.openTime < now && breakElderexTimeInWeek.closeTime < now) || (breakElderexTimeInWeek.openTime > now && breakElderexTimeInWeek.closeTime > now))));
            }
        }
        else{
            // isWholeDay is not consulted here, so a specific day stored as 00:00 to 00:00 is
            // closed all day rather than open.
            isOpen = (elderexTimeInWeekSpecific.openTime < now && elderexTimeInWeekSpecific.closeTime > now);
            if(isOpen) {
                // Breaks still come from the weekly break list for the date's weekday, so a
                // specific day inherits that weekday's break.
                breakElderexTimeInWeek = getTimeInWeek(breakList, timeNow);
                isOpen = (breakElderexTimeInWeek == null || (!breakElderexTimeInWeek.isWholeDay() && ((breakElderexTimeInWeek.openTime < now && breakElderexTimeInWeek.closeTime < now) || (breakElderexTimeInWeek.openTime > now && breakElderexTimeInWeek.closeTime > now))));
            }
        }

        return isOpen;
    }

    @Override
    public List<ElderexInterval> openingDays() {
        // Copies the list so that callers cannot add or remove entries, though the entries
        // themselves are shared.
        return new ArrayList<ElderexInterval>(openingList); //upcast
    }

    @Override
    public List<ElderexInterval> breakDays() {
        return new ArrayList<ElderexInterval>(breakList);
    }

    @Override
    public List<ElderexInterval> specificDays() {
        return new ArrayList<ElderexInterval>(specificList);
    }

    /**
     * Returns the live list, so changes made through it alter the schedule that isWithinOpenHours
     * uses.
     */
    public List<ElderexTimeInWeek> openingDaysImplementation() {
        return openingList;
    }

    public List<ElderexTimeInWeek> breakDaysImplementation() {
        return breakList;
    }

    public List<ElderexTimeInWeek> specificDaysImplementation() {
        return specificList;
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 to 7, so the empty name at index 0 is never used; a
     * Wednesday in timeNow's zone looks up "wed", case-insensitively, and the first matching entry
     * wins.
     */
    public ElderexTimeInWeek getTimeInWeek(List<ElderexTimeInWeek> elderexDays, Calendar timeNow){
        //Sunday = 1, Saturday = 7 (same indices as Calendar)
        String[] days = {"", "sun", "mon", "tue", "wed", "thu", "fri", "sat"};

        // The weekday of the given moment in its calendar's zone.
        int currentDay = timeNow.get(Calendar.DAY_OF_WEEK);
        for(ElderexTimeInWeek elderexTimeInWeek : elderexDays){
            if(elderexTimeInWeek.dayString().equalsIgnoreCase(days[currentDay].trim())){
                return elderexTimeInWeek;
            }
        }
        return null;
    }

    /**
     * Returns the first specific entry on the same year, month and day as timeNow, or null if
     * there is none or the list is null. Each specificDate is read in the device's default zone,
     * while timeNow keeps its own zone.
     */
    public ElderexTimeInWeek getSpecificDay(Calendar timeNow) throws ParseException{
        Date anyDate;
        // A single Calendar is reused for every entry, since each setTime call overwrites the
        // previous date.
        Calendar calendarDate = Calendar.getInstance();
        if(specificDaysImplementation() != null){
            for(ElderexTimeInWeek elderexTimeInWeek : specificDaysImplementation()){
                anyDate = elderexTimeInWeek.getSpecificDate();
                calendarDate.setTime(anyDate);
                if(timeNow.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)){
                    if(timeNow.get(Calendar.MONTH) == calendarDate.get(Calendar.MONTH)){
                        if(timeNow.get(Calendar.DAY_OF_MONTH) == calendarDate.get(Calendar.DAY_OF_MONTH)){
                            return elderexTimeInWeek;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void initLists(){
        openingList = new ArrayList<ElderexTimeInWeek>();
        breakList = new ArrayList<ElderexTimeInWeek>();
        specificList = new ArrayList<ElderexTimeInWeek>();
    }

    /**
     * Starts as open every day from 0 to 86399 seconds and has no breaks or specific days.
     */
    public ElderexOpenInterval() {
        initLists();
        addDefaultWeek(openingList); //adds default 'always open' schedule week
        areaRef = null;
    }

    public ElderexOpenInterval(String areaRef) {
        initLists();
        addDefaultWeek(openingList); //adds default 'always open' schedule week
        this.areaRef = areaRef;
    }

    /**
     * The given lists are kept as they are, not copied, so later changes by the caller show up in
     * this schedule.
     */
    public ElderexOpenInterval(List<ElderexTimeInWeek> week, List<ElderexTimeInWeek> breaks, List<ElderexTimeInWeek> specific){
        openingList = week;
        breakList = breaks;
        specificList = specific;
        areaRef = null;
    }

    /**
     * If parsing throws or the schedule parses to null, the lists stay empty, so unlike the other
     * constructors this area is closed every day.
     */
    public ElderexOpenInterval(JSONObject scheduleJson) {
        initLists();
        try {
            ScheduleParser scheduleParser = new ScheduleParser();
            Schedule schedule = scheduleParser.parse(scheduleJson.toString());
            if (schedule != null) {
                // Weekly opening and break days go through the same reflection-based reader, while
                // specific days are read from their JSON form because their keys are dates.
                addWeekIntervals(openingList, schedule.week, ElderexInterval.IntervalType.WEEK);
                addWeekIntervals(breakList, schedule.breaks, ElderexInterval.IntervalType.BREAKS);
                addSpecificIntervals(specificList, schedule.specific_days, ElderexInterval.IntervalType.SPECIFIC);
            }
            areaRef = null;
        }catch(ResponseParseException e){
            Logger.d("ElderexOpenInterval", "Schedule JSON object parse exception. JSON object must be corrupted.");
        }
    }

    /**
     * Reads the public field named by the day, such as "mon", from the Week object by reflection;
     * a missing or inaccessible field is logged and yields null, so that day is skipped.
     */
    private static Interval getWeekDayInterval(Week week, String day) {
        Interval interval = null;
        try {
            interval = (Interval) week.getClass().getField(day).get(week);
        } catch (IllegalAccessException e) {
            Logger.d("ElderexOpenInterval", "Problem with getWeekDay ", e);
        } catch (NoSuchFieldException e) {
            Logger.d("ElderexOpenInterval", "Problem with getWeekDay ", e);
        }
        return interval;
    }


    /**
     * Adds entries in Monday-to-Sunday order, and only for days whose Interval is present; days
     * left out get no entry, so they are closed or have no break.
     */
    private static void addWeekIntervals(List<ElderexTimeInWeek> list, Week weekAsObject, ElderexInterval.IntervalType intervalType) {
        String[] days = new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
        for(int i = 0; i<7; i++){
            String dayName = days[i];
            Interval data = getWeekDayInterval(weekAsObject, dayName);
            if(data != null) {
                list.add(new ElderexTimeInWeek(data, dayName, intervalType));
            }
        }
    }



    /**
     * Every yyyy-MM-dd text in the object's JSON form is treated as a key of the JSON object,
     * for example "2014-06-12".
     */
    private static void addSpecificIntervals(List<ElderexTimeInWeek> list, Object specificIntervalsAsObject, ElderexInterval.IntervalType intervalType) {
        String[] days = new String[]{"", "sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // The object is serialized with Gson, and the JSON text is both scanned with this pattern
        // and parsed into a JSONObject, so each date found in the text is expected to be a key.
        Pattern pattern = Pattern.compile("[\\d]{4}-[\\d]{2}-[\\d]{2}"); //example of specific_days key-name: "2014-06-12"
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String specificIntervalsInJson = null;
        Matcher matcher = null;
        if(specificIntervalsAsObject != null) {
            specificIntervalsInJson = new com.google.gson.Gson().toJson(specificIntervalsAsObject);
            matcher = pattern.matcher(specificIntervalsInJson);
        }
        JSONObject json = null;
        String group;
        if(specificIntervalsInJson != null && !specificIntervalsInJson.isEmpty()){
            try{
                json = new JSONObject(specificIntervalsInJson);
            }catch(Exception e){
                Logger.d("ElderexOpenInterval", "Problem with addTimeInWeek ", e);
            }
        }
        JSONObject interval;
        Interval data;
        String dayName;
        if(matcher != null && json != null) {
            // A date match that is not a key holding an object with string open and close values
            // is logged and ends the method; entries added before it are kept, and later dates are
            // dropped.
            while (matcher.find()) {
                try {
                    group = matcher.group();
                    interval = json.getJSONObject(group);
                    data = new Interval();
                    data.open = interval.getString("open");
                    data.close = interval.getString("close");
                }catch(Exception e){
                    Logger.d("ElderexOpenInterval", "Problem with addTimeInWeek ", e);
                    return;
                }
                Calendar cal = Calendar.getInstance();
                try {
                    // The key is parsed as midnight in the default zone and its weekday names the
                    // entry, so "2014-06-12", a Thursday, gives dayName "thu".
                    Date date = sdf.parse(group);
                    cal.setTime(date);
                    dayName = days[cal.get(Calendar.DAY_OF_WEEK)];
                    list.add(new ElderexTimeInWeek(data, dayName, date, intervalType));
                }
                catch (Exception e ){
                    // A failed date parse or interval conversion skips only this date, and the
                    // loop goes on to the next match.
                    Logger.d("ElderexOpenInterval", "Problem with addTimeInWeek ", e);
                }
            }
        }

    }

    /**
     * Each day runs from 0 to 86399 seconds (00:00:00 to 23:59:59), not 0/0, so isWithinOpenHours
     * checks these bounds with the exclusive comparison.
     */
    private static void addDefaultWeek(List<ElderexTimeInWeek> list) {

        String[] days = new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
        for(int i = 0; i<7; i++){
            String dayName = days[i];
            list.add(
                    new ElderexTimeInWeek(
                            dayName,
                            0,
                            (3600*24)-1,
                            ElderexInterval.IntervalType.WEEK
                    )
            );
        }
    }


    /**
     * Always 0, the same constant that toString prints as the generated id.
     */
    public long getId() {
        return 0L;
    }

    public void setAreaRef(String anAreaRef) {
        areaRef = anAreaRef;
    }

    /**
     * Must be called before isWithinOpenHours, which dereferences this value; it is also written
     * to the parcel.
     */
    public void setTimezone(ElderexTimezone aTimezone) {
        timezone = aTimezone;
    }

    @Override
    public String toString() {
        // Goes through openingDays and the other copying accessors, so each of the three lists
        // must be non-null here.
        return(String.format("(%s (generated-id \"%s\") (area-ref %s) (opening-days %s) (break-days %s) (specific-days %s))",getClass().getName(), 0L, areaRef, openingDays(), breakDays(), specificDays()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in ElderexOpenInterval(Parcel) must match this write order exactly.
        dest.writeTypedList(this.openingList);
        dest.writeTypedList(this.breakList);
        dest.writeTypedList(this.specificList);
        dest.writeParcelable(this.mElderexTimeInWeek, flags);
        dest.writeString(this.areaRef);
        dest.writeParcelable(this.timezone, flags);
    }

    protected ElderexOpenInterval(Parcel in) {
        // On Android a list written as null by writeTypedList is read back as null, so null lists
        // survive the round trip as null.
        this.openingList = in.createTypedArrayList(ElderexTimeInWeek.CREATOR);
        this.breakList = in.createTypedArrayList(ElderexTimeInWeek.CREATOR);
        this.specificList = in.createTypedArrayList(ElderexTimeInWeek.CREATOR);
        this.mElderexTimeInWeek = in.readParcelable(ElderexTimeInWeek.class.getClassLoader());
        this.areaRef = in.readString();
        this.timezone = in.readParcelable(ElderexTimezone.class.getClassLoader());
    }

    public static final Creator<ElderexOpenInterval> CREATOR = new Creator<ElderexOpenInterval>() {
        @Override
        public ElderexOpenInterval createFromParcel(Parcel source) {
            return new ElderexOpenInterval(source);
        }

        @Override
        public ElderexOpenInterval[] newArray(int size) {
            return new ElderexOpenInterval[size];
        }
    };
}
