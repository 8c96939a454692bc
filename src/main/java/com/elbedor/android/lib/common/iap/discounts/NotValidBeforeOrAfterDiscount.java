/*
 * Adds a time window to Discount. It is valid strictly between notValidBefore and notValidAfter,
 * and willBecomeValid stays true until notValidAfter passes. Constructors build the window from a
 * start, which defaults to now, plus a length or an end. The description and notification texts
 * share one private method. For a currently valid discount, it picks an until-date, until-weekday
 * or until-today string based on the time left before expiry.
 */
package com.elbedor.android.lib.common.iap.discounts;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class NotValidBeforeOrAfterDiscount extends Discount {

    /**
     * Stored as Unix seconds, so milliseconds are dropped after a JSON round trip.
     */
    @Expose
    private Date notValidBefore;
    @Expose
    private Date notValidAfter;

    NotValidBeforeOrAfterDiscount() {
        super();
    }

    NotValidBeforeOrAfterDiscount(String internalId, String sku, int priority, StorageType storageType,
                                  long validMillis) {
        this(internalId, sku, priority, storageType, new Date(), validMillis);
    }

    NotValidBeforeOrAfterDiscount(String internalId, String sku, int priority, StorageType storageType,
                                  Date notValidBefore, long validMillis) {
        // For example, start t and validMillis 86400000 give an end exactly one day after t.
        this(internalId, sku, priority, storageType, notValidBefore, new Date(notValidBefore.getTime() + validMillis));
    }

    NotValidBeforeOrAfterDiscount(String internalId, String sku, int priority, StorageType storageType,
                                  Date notValidAfter) {
        this(internalId, sku, priority, storageType, new Date(), notValidAfter);
    }

    NotValidBeforeOrAfterDiscount(String internalId, String sku, int priority, StorageType storageType,
                                  Date notValidBefore, Date notValidAfter) {
        super(internalId, sku, priority, storageType);

        this.notValidBefore = notValidBefore;
        this.notValidAfter = notValidAfter;
    }

    public Date getNotValidAfter() {
        return notValidAfter;
    }

    public Date getNotValidBefore() {
        return notValidBefore;
    }

    @Override
    boolean internalIsValid() {
        Date currentDate = new Date();

        // Both bounds are exclusive, so at exactly notValidBefore the discount is not yet valid.
        return currentDate.after(notValidBefore) && currentDate.before(notValidAfter);
    }

    @Override
    public boolean willBecomeValid() {
        Date currentDate = new Date();

        // True while the end is still ahead, including before the window has started.
        return currentDate.before(notValidAfter);
    }

    @Override
    public boolean isSane() {
        // Without both dates the time checks above cannot be evaluated.
        return super.isSane() && notValidBefore != null && notValidAfter != null;
    }

    @Override
    public String getDescriptionText(Context activityContext, ElbedorIAPHandler iapHandler, String sku) {
        return getDescriptionText(activityContext, iapHandler, sku, R.string.discount_description_until_date,
                R.string.discount_description_until_this_weekday, R.string.discount_description_until_today);
    }

    @Override
    public String getNotificationText(Context activityContext, ElbedorIAPHandler iapHandler, String sku) {
        // Differs from the description only in the string used when the discount ends today.
        return getDescriptionText(activityContext, iapHandler, sku, R.string.discount_description_until_date,
                R.string.discount_description_until_this_weekday, R.string.discount_notification_until_today);
    }

    private String getDescriptionText(Context activityContext, ElbedorIAPHandler iapHandler, String sku,
                                      int untilDateResourceId, int untilThisWeekDayResourceId, int untilTodayResourceId) {
        // isValid includes the price check, so a discount without an actual price reduction also
        // gets no text.
        if (!isValid()) {
            // invalid discounts get no description
            return null;
        }

        Calendar currentDate = new GregorianCalendar();
        Calendar noLongerValidDate = new GregorianCalendar();
        noLongerValidDate.setTime(notValidAfter);

        // Move the expiry back by one millisecond, so that a discount expiring exactly at midnight
        // is not described as valid on the following day.
        noLongerValidDate.set(Calendar.MILLISECOND, noLongerValidDate.get(Calendar.MILLISECOND) - 1);
        // Forces the lenient calendar to recompute its fields, so a millisecond of -1 rolls back:
        // Thursday 00:00:00.000 becomes Wednesday 23:59:59.999, and a midnight expiry names the
        // last full day.
        noLongerValidDate.getTime();

        // Covers a discount that expires between the isValid check and this point, or within the
        // removed millisecond.
        if (noLongerValidDate.before(currentDate)) {
            return null;
        }

        int currentWeekDay = currentDate.get(Calendar.DAY_OF_WEEK);
        int noLongerValidWeekDay = noLongerValidDate.get(Calendar.DAY_OF_WEEK);

        // Dates and weekday names use the app's UI language rather than the default locale.
        Locale currentLocale = DeviceHelper.getCurrentUILanguageConstant().getLocale();
        // 604800000 ms is seven days and 86400000 ms is one day. With expiry Thursday 00:00, now
        // Monday 10:00 names Wednesday and now Wednesday 10:00 says today. A date is shown beyond
        // a week, or on the same weekday more than a day away.
        long remainingMillis = noLongerValidDate.getTimeInMillis() - currentDate.getTimeInMillis();

        // more than a week, or more than a day and ending on the same weekday
        if (remainingMillis > 604800000L ||
                (currentWeekDay == noLongerValidWeekDay && remainingMillis > 86400000L)) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
            String weekDayName = dateFormat.format(noLongerValidDate.getTime());

            return activityContext.getString(untilDateResourceId, weekDayName);
        } else if (currentWeekDay != noLongerValidWeekDay) {
            // EEEE gives the full weekday name in the chosen locale.
            DateFormat dateFormat = new SimpleDateFormat("EEEE", currentLocale);
            String weekDayName = dateFormat.format(noLongerValidDate.getTime());

            return activityContext.getString(untilThisWeekDayResourceId, weekDayName);
        } else {
            return activityContext.getString(untilTodayResourceId);
        }
    }

    @Override
    public String toString() {
        return "NotValidBeforeOrAfterDiscount{" +
                "notValidBefore=" + notValidBefore +
                ", notValidAfter=" + notValidAfter +
                "} " + super.toString();
    }
}
