/*
 * Holds a place's weekly opening hours as a list of days, each with a list of time ranges in
 * minutes since midnight. Instances come either from a Deserializer stream or from a Parcel, and
 * both paths read a count before the entries it covers. OpeningHours reads a day count and builds
 * each DayOfWeek, which reads its day and a range count and builds each OpeningHoursPerDay from
 * the same source. Each Parcel constructor must read fields in exactly the order the matching
 * writeToParcel writes them. The getters return the stored lists themselves.
 */
package com.elbedor.android.lib.poi.online;

import android.os.Parcel;
import android.os.Parcelable;

import com.algolia.search.Deserializer;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.helpers.ParcelHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpeningHours implements Parcelable {
    
    /**
     * One opening range within a day: from and to are minute offsets from midnight, and they can
     * exceed 1440 when a range runs past midnight.
     */
    public static class OpeningHoursPerDay implements Parcelable {
        
        @Expose
        private int from;
        
        @Expose
        private int to;
        
        @Expose
        private String comment;
        
        /**
         * Reads from, to, then comment, the order writeToParcel uses; changing only one side would
         * misread every later value in the parcel.
         */
        protected OpeningHoursPerDay(Parcel in) {
            from = in.readInt();
            to = in.readInt();
            comment = ParcelHelper.readStringFromParcel(in);
        }
        
        /**
         * Consumes two unsigned integers and one string, so the stream ends up positioned at the
         * next range or day record.
         */
        public OpeningHoursPerDay(Deserializer dataSource) throws IOException {
            from = dataSource.readUnsignedInteger();
            to = dataSource.readUnsignedInteger();
            comment = dataSource.readString();
        }
        
        /**
         * @return the from
         */
        public int getFrom() {
            return from;
        }
        
        /**
         * @return the to
         */
        public int getTo() {
            return to;
        }
        
        /**
         * @return the comment
         */
        public String getComment() {
            return comment;
        }
        
        @Override
        public String toString() {
            return "OpeningHoursPerDay [from=" + from + ", to=" + to + ", comment=" + comment + "]";
        }
        
        /**
         * True only for exactly 0 to 1440 minutes, midnight to midnight; a range of 0 to 1439 does
         * not count.
         */
        public boolean isTwentyFourHours() {
            return from == 0 && to == (24 * 60);
        }
        
        /**
         * Splits the minute value into hours and minutes and formats it as HH:MM, so 1140 gives
         * 19:00, and 1560 gives 26 hours, which wraps to 02:00.
         */
        public String getReadableHourFrom() {
            int hours = from / 60;
            int minutes = from % 60;
            // Hours beyond 24 model opening times across midnight,
            // e.g. a bar open from 7 pm until 2 am is stored as 1140 - 1560 minutes
            if (hours > 24) {
                hours -= 24;
            }
            return String.format("%02d:%02d", hours, minutes);
        }
        
        public String getReadableHourTo() {
            int hours = to / 60;
            int minutes = to % 60;
            // Hours beyond 24 model opening times across midnight
            if (hours > 24 || (hours == 24 && minutes > 0)) {
                hours -= 24;
            }
            return String.format("%02d:%02d", hours, minutes);
        }

        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(from);
            dest.writeInt(to);
            ParcelHelper.writeStringToParcel(dest, comment);
        }
        
        public static final Parcelable.Creator<OpeningHoursPerDay> CREATOR = new Parcelable.Creator<OpeningHoursPerDay>() {
            @Override
            public OpeningHoursPerDay createFromParcel(Parcel in) {
                return new OpeningHoursPerDay(in);
            }
            
            @Override
            public OpeningHoursPerDay[] newArray(int size) {
                return new OpeningHoursPerDay[0];
            }
        };
    }
    
    /**
     * Opening ranges for one day; day is kept as the raw integer read from the source, with no
     * range check.
     */
    public static class DayOfWeek implements Parcelable {
        
        @Expose
        private int day;
        
        @Expose
        private List<OpeningHoursPerDay> open;
        
        /**
         * Reads the day, then a count, then that many ranges through ParcelHelper, mirroring
         * writeToParcel; the count also presizes the list.
         */
        protected DayOfWeek(Parcel p) {
            day = p.readInt();
            int count = p.readInt();
            open = new ArrayList<OpeningHours.OpeningHoursPerDay>(count);
            for (int i = 0; i < count; i++) {
                open.add(ParcelHelper.<OpeningHours.OpeningHoursPerDay>readParcelableFromParcel(p, OpeningHoursPerDay.class.getClassLoader()));
            }
        }
        
        /**
         * Creates a DayOfWeek object by deserializing.
         */
        public DayOfWeek(Deserializer dataSource) throws IOException {
            day = dataSource.readUnsignedInteger();
            int count = dataSource.readUnsignedInteger();
            open = new ArrayList<OpeningHours.OpeningHoursPerDay>(count);
            for (int counter = 0; counter < count; counter++) {
                open.add(new OpeningHoursPerDay(dataSource));
            }
        }
        
        /**
         * @return the day
         */
        public int getDay() {
            return day;
        }
        
        /**
         * @return the open
         */
        public List<OpeningHoursPerDay> getOpen() {
            return open;
        }
        
        @Override
        public String toString() {
            return "DayOfWeek [day=" + day + ", open=" + open + "]";
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel p, int flags) {
            p.writeInt(day);
            // The size goes out before the ranges so the Parcel constructor knows how many entries
            // to read back.
            p.writeInt(open.size());
            for (OpeningHoursPerDay openingHours : open) {
                ParcelHelper.writeParcelableToParcel(p, openingHours, flags);
            }
        }
        
        public static final Parcelable.Creator<DayOfWeek> CREATOR = new Parcelable.Creator<DayOfWeek>() {
            @Override
            public DayOfWeek createFromParcel(Parcel in) {
                return new DayOfWeek(in);
            }
            
            @Override
            public DayOfWeek[] newArray(int size) {
                return new DayOfWeek[0];
            }
        };
    }
    
    @Expose
    private List<DayOfWeek> days;
    
    protected OpeningHours(Parcel p) {
        int count = p.readInt();
        days = new ArrayList<OpeningHours.DayOfWeek>(count);
        for (int i = 0; i < count; i++) {
            days.add(ParcelHelper.<DayOfWeek>readParcelableFromParcel(p, DayOfWeek.class.getClassLoader()));
        }
    }
    
    /**
     * Creates an OpeningHours object by deserializing.
     */
    public OpeningHours(Deserializer dataSource) throws IOException {
        int count = dataSource.readUnsignedInteger();
        days = new ArrayList<OpeningHours.DayOfWeek>(count);
        for(int i = 0; i < count; i++) {
            days.add(new DayOfWeek(dataSource));
        }
    }
    
    /**
     * @return the days
     */
    public List<DayOfWeek> getDays() {
        return days;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(days.size());
        for (DayOfWeek dayOfWeek : days) {
            ParcelHelper.writeParcelableToParcel(p, dayOfWeek, flags);
        }
    }
    
    public static final Parcelable.Creator<OpeningHours> CREATOR = new Parcelable.Creator<OpeningHours>() {
        @Override
        public OpeningHours createFromParcel(Parcel in) {
            return new OpeningHours(in);
        }
        
        @Override
        public OpeningHours[] newArray(int size) {
            return new OpeningHours[0];
        }
    };
}
