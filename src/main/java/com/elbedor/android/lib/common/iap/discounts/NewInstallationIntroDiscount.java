/*
 * Builds the intro discount with the fixed id new_users_intro_discount, priority 0 and
 * local-preferences storage. It is valid from construction until midnight at the start of a chosen
 * weekday that lies at least a minimum interval ahead.
 */
package com.elbedor.android.lib.common.iap.discounts;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NewInstallationIntroDiscount extends NotValidBeforeOrAfterDiscount {


    private static final int PRIORITY = 0;
    private static final StorageType STORAGE_TYPE = StorageType.LOCAL_PREFERENCES;
    public static final String INTERNAL_ID = "new_users_intro_discount";


    /**
     * Used by Gson when reading, where both dates come from the stored fields.
     */
    NewInstallationIntroDiscount() {
        super();
    }

    public NewInstallationIntroDiscount(String sku, int weekDayAsCalendarConstant) {
        this(sku, weekDayAsCalendarConstant, 0);
    }

    public NewInstallationIntroDiscount(String sku, int weekDayAsCalendarConstant, long minimumAdvanceMillis) {
        // The parent constructor sets notValidBefore to the moment of construction.
        super(INTERNAL_ID, sku, PRIORITY, STORAGE_TYPE, computeNotValidAfter(weekDayAsCalendarConstant, minimumAdvanceMillis));
    }

    @Override
    DiscountType getDiscountType() {
        return DiscountType.NEW_INSTALLATION_INTRO_DISCOUNT;
    }

    /**
     * Sets midnight on the given weekday within the current calendar week, whose first day depends
     * on the default locale. If that moment is past or closer than minimumAdvanceMillis, it moves
     * one week on. At Wednesday 10:00 with THURSDAY and no advance, the result is Thursday 00:00;
     * with MONDAY it is the following Monday 00:00.
     */
    private static Date computeNotValidAfter(int weekDayAsCalendarConstant, long minimumAdvanceMillis) {
        Calendar calendar = new GregorianCalendar();
        Date currentDate = calendar.getTime();

        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        calendar.set(Calendar.DAY_OF_WEEK, weekDayAsCalendarConstant);

        if ((calendar.getTimeInMillis() - currentDate.getTime()) < minimumAdvanceMillis) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        return calendar.getTime();
    }

    @Override
    public String toString() {
        return "NewInstallationIntroDiscount{} " + super.toString();
    }
}
