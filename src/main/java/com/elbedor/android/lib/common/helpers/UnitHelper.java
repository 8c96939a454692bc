/*
 * Formats values for display: durations as week/day/hour/minute/second strings, distances in
 * metric or imperial units depending on the user preference, weekday names, and mappings between a
 * Monday-first day numbering and Calendar's Sunday-first constants. It also formats phone numbers
 * with libphonenumber and turns price levels into runs of currency symbols. All methods are
 * static, and the only shared state is the DecimalFormat used for distances. The currency helpers
 * fall back to the US dollar whenever a lookup throws.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Helper class for conversions.
 */
public class UnitHelper {
    private static final double FEET = 3.2808399; // meter * FEET = feet
    private static final double FEET_IN_MILE = 5280; // feet
    private static final double METER_IN_KILOMETER = 1000; // 1 km = 1000m
    /**
     * Upper bound for getFormattedDistanceIsWithin, compared against the rounded meter value.
     */
    private static final long MAX_DISTANCE_METER = 200000; // 200 km

    private static String PATTERN_DISTANCE = "#.#";
    /**
     * One formatter is shared by every distance call; the pattern keeps at most one fractional
     * digit and drops it when zero, so 1.0 prints as 1.
     */
    private static DecimalFormat formatter = new DecimalFormat(PATTERN_DISTANCE);

    /**
     * Converts a duration in seconds to [w,d,h,m,s]
     * @param seconds the duration to convert
     * @return a string representing of the given duration(w=weeks,d=days,h=hours,m=minutes,s=seconds)
     */
    public static String getFormattedDuration(long seconds) {
        String[] units = {"s", "m", "h", "d", "w"};
        // Each entry is the factor from the previous unit to this one, so dividing by entries 0
        // through i in turn gives whole units of index i.
        long[] divider = {1, 60, 60, 24, 7};
        long[] results = new long[divider.length];
        // First pass: the truncated total in each unit, so 3725 seconds gives 3725 s, 62 m, 1 h, 0
        // d, 0 w.
        for(int i = 0 ; i< divider.length ; i++){
            results[i] = seconds;
            for(int j = 0 ; j <= i; j++){
                results[i] /=  divider[j];
            }
        }
        for(int i = 0 ; i< divider.length ; i++){
            System.out.println(i + ": " + results[i]);
        }
        // Second pass, from weeks down: resultCarry holds the larger units already assigned,
        // expressed in unit i, and subtracting it leaves the remainder; for 3725 the hours keep 1,
        // minutes become 62 - 60 = 2 and seconds 3725 - 3720 = 5.
        long resultCarry = 0;
        for(int i = divider.length - 2 ; i>=0 ; i--){
            resultCarry = (resultCarry + results[i+1]) * divider[i + 1];
            results[i] -= resultCarry;
        }
        for(int i = 0 ; i< divider.length ; i++){
            System.out.println(i + ": " + results[i]);
        }
        StringBuilder result = new StringBuilder("");
        // Largest unit first and zero units skipped, so 3725 yields "1h2m5s"; zero or negative
        // input yields an empty string because no entry is positive.
        for(int i = divider.length - 1 ; i>=0 ; i--){
            if(results[i] > 0) {
                result.append(String.format(Locale.US, "%d%s", results[i], units[i]));
            }
        }
        return result.toString();
    }

    /**
     * Converts a distance in meters to an according string.
     * @param context the current context.
     * @param distanceInM the distance to convert.
     * @return a string representation of the given distance.
     */
    public static String getFormattedDistance(Context context, double distanceInM) {
        // Negative distances produce an empty string instead of a formatted value.
        if (distanceInM < 0) {
            return "";
        }
        // imperial
        if (!PreferenceHelper.getInstance(context).isMetricUnit()) {
            // Below one mile the value is shown as rounded whole feet, otherwise as miles; 2000 m
            // is about 6561.7 ft, which is over 5280, giving "1.2 mi".
            double distanceInFeet = distanceInM * FEET;
            if (distanceInFeet < FEET_IN_MILE) {
                return formatter.format(Math.round(distanceInFeet)) + " ft";
            } else {
                return formatter.format(distanceInFeet / FEET_IN_MILE) + " mi";
            }
        }
        // metric
        else {
            // Same split at one kilometer: 500 m gives "500 m" and 1500 m gives "1.5 km".
            if (distanceInM < METER_IN_KILOMETER) {
                return formatter.format(Math.round(distanceInM)) + " m";
            } else {
                return formatter.format(distanceInM / METER_IN_KILOMETER) + " km";
            }
        }
    }

    public static boolean getFormattedDistanceIsWithin(double distanceInM) {
        if (distanceInM < 0) {
            return false;
        }

        // Rounding happens before the comparison, so 200000.4 m still counts as within range,
        // while 200000.5 rounds to 200001 and does not.
        return Math.round(distanceInM) <= MAX_DISTANCE_METER;
    }

    /**
     * Takes a day numbered 1 to 7 with 1 as Monday and 7 as Sunday, remaps it to the Calendar
     * constant (Monday is 2, Sunday is 1), and returns the localized name in the style given by
     * dateFormat. Values outside 1 to 7 reach Calendar unchanged.
     */
    public static String formattedOpeningHoursDay(int day, int dateFormat) {
        switch (day) {
            case 1:
                day = 2;
                break;
            case 2:
                day = 3;
                break;
            case 3:
                day = 4;
                break;
            case 4:
                day = 5;
                break;
            case 5:
                day = 6;
                break;
            case 6:
                day = 7;
                break;
            case 7:
                day = 1;
                break;
        }
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, day);
        return cal.getDisplayName(Calendar.DAY_OF_WEEK, dateFormat, Locale.getDefault());
    }

    public static String formattedPhoneNumber(String phoneNumber, String countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = null;
        try {
            // Without a country code nothing is parsed, and a parse failure is swallowed, so both
            // cases end by returning the input unchanged.
            if (StringHelper.isNotEmpty(countryCode)) {
                number = phoneUtil.parse(phoneNumber, countryCode.toUpperCase());
            }
        } catch (NumberParseException e) {
        }

        // Only numbers that libphonenumber considers valid are reformatted in international style.
        if (number != null && phoneUtil.isValidNumber(number)) {
            return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } else {
            return phoneNumber;
        }
    }

    public static String getPriceLevelLabel(int priceLevel) {
        String currencySymbol = getCurrencySymbol(getCurrencyCode(Locale.getDefault()));
        // Multi-character symbols are replaced by the US dollar symbol, so every level is a run of
        // single characters.
        if (currencySymbol.length() > 1) currencySymbol = getUSDCurrencySymbol();
        // Level n shows n symbols in the default color followed by 4 - n symbols greyed by an HTML
        // font tag, and level 4 has no grey part. Level 0 and any value outside 1 to 4 fall
        // through to the all-grey string below.
        switch (priceLevel) {
            case 0:
                break;
            case 1:
                return currencySymbol + "<font color=#EAEAEA>" + currencySymbol + currencySymbol + currencySymbol + "</font>";
            case 2:
                return currencySymbol + currencySymbol + "<font color=#EAEAEA>" + currencySymbol + currencySymbol + "</font>";
            case 3:
                return currencySymbol + currencySymbol + currencySymbol + "<font color=#EAEAEA>" + currencySymbol + "</font>";
            case 4:
                return currencySymbol + currencySymbol + currencySymbol + currencySymbol;
        }

        return "<font color=#EAEAEA>" + currencySymbol + currencySymbol + currencySymbol + currencySymbol + "</font>";
    }

    public static String getCurrencyCode(Locale locale) {
        String currencyCode = "USD";
        try {
            // Any exception from the lookup keeps the USD default.
            currencyCode = Currency.getInstance(locale).getCurrencyCode();
        } catch (Throwable t) {
            // not listed
        }
        return currencyCode;
    }

    public static String getCurrencySymbol(String currencyCode) {
        String currencySymbol;
        try {
            // An unknown or null code ends up in the catch, and the US dollar symbol is used
            // instead.
            currencySymbol = Currency.getInstance(currencyCode).getSymbol();
        } catch (Throwable t) {
            // no currency symbol, use USD and do not use "US$" obviously
            currencySymbol = getUSDCurrencySymbol();
        }
        return currencySymbol;
    }

    public static String getUSDCurrencySymbol() {
        try {
            // Asks for the symbol as displayed in the US locale, and uses a literal dollar sign if
            // even that lookup throws.
            return Currency.getInstance(getCurrencyCode(Locale.US)).getSymbol(Locale.US);
        } catch (Throwable t) {
            return "$";
        }
    }

    /**
     * Converts a calenderday to display it in the correct order.
     *
     * @param oldDay the calendar day to convert, values above 7 are treated as 2
     * @return the day shifted so that the week starts with the calendar's day 2
     */
    public static int formattedCalendarDay(int oldDay) {
        // This is the inverse of formattedOpeningHoursDay: Calendar.MONDAY (2) gives 1 and
        // Calendar.SUNDAY (1) gives 7, while values below 1 are returned unchanged.
        int day = oldDay > 7 ? 2 : oldDay;
        switch (day) {
            case 1:
                day = 7;
                break;
            case 2:
                day = 1;
                break;
            case 3:
                day = 2;
                break;
            case 4:
                day = 3;
                break;
            case 5:
                day = 4;
                break;
            case 6:
                day = 5;
                break;
            case 7:
                day = 6;
                break;
        }
        return day;
    }
}
