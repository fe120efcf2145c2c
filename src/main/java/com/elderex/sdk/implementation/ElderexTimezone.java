/*
 * Holds a time zone's name, title, offsets and daylight-saving flag, taken from server JSON
 * through TimezoneParser and passed between components as a Parcelable.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.sdk.dto.Timezone;
import com.elderex.sdk.obfuscated.ResponseParseException;
import com.elderex.sdk.obfuscated.TimezoneParser;

import org.json.JSONObject;

public class ElderexTimezone implements Parcelable{

    String zone;
    private String title;
    private int offset;
    private int utcOffset;
    private boolean dst;

    public ElderexTimezone(){}

    /**
     * Serializes the JSONObject back to text for the parser; if parsing fails, the fields keep
     * their defaults of null, 0 and false, and the exception is printed rather than rethrown.
     */
    public ElderexTimezone(JSONObject dataJSon){

        try {
            TimezoneParser timezoneParser = new TimezoneParser();
            Timezone timezone = timezoneParser.parse(dataJSon.toString());
            this.zone = timezone.zone;
            this.title = timezone.title;
            this.offset = timezone.offset;
            this.utcOffset = timezone.utc_offset;
            this.dst = timezone.dst;
        } catch (ResponseParseException e) {
            e.printStackTrace();
        }
    }



    /**
     * Reads in writeToParcel's order; dst comes back true for any non-zero byte.
     */
    protected ElderexTimezone(Parcel in) {
        zone = in.readString();
        title = in.readString();
        offset = in.readInt();
        utcOffset = in.readInt();
        dst = in.readByte() != 0;
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(zone);
        dest.writeString(title);
        dest.writeInt(offset);
        dest.writeInt(utcOffset);
        // A Parcel has no boolean writer in this pairing, so dst travels as the byte 1 or 0.
        dest.writeByte((byte) (dst ? 1 : 0));
    }


    public static final Creator<ElderexTimezone> CREATOR = new Creator<ElderexTimezone>() {
        public ElderexTimezone createFromParcel(Parcel in) {
            return new ElderexTimezone(in);
        }

        public ElderexTimezone[] newArray(int size) {
            return new ElderexTimezone[size];
        }
    };
}
