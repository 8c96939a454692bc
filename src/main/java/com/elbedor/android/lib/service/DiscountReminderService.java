/*
 * Posts a reminder notification for a running in-app purchase discount, then schedules the next
 * reminder. The intent names a product by ordinal and a discount by id, and the discount is looked
 * up through ElbedorIAPHandler. Only a NotValidBeforeOrAfterDiscount that reports itself valid
 * leads to a notification. Tapping the notification opens MapActivity, which is handed an
 * IAPActivity intent for the product to forward to.
 */
package com.elbedor.android.lib.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.common.iap.discounts.NotValidBeforeOrAfterDiscount;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;

import java.util.Date;

public class DiscountReminderService extends IntentService {

    public static final String ACTION_NOTIFY_DISCOUNT = "NOTIFY_DISCOUNT";

    public static final String EXTRA_PRODUCT = "EXTRA_PRODUCT";
    public static final String EXTRA_DISCOUNT_ID = "EXTRA_DISCOUNT_ID";

    public DiscountReminderService() {
        super("DiscountReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_NOTIFY_DISCOUNT.equals(intent.getAction())) {
            return;
        }

        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        // Without a handler instance nothing is posted and no alarm is scheduled.
        if (iapHandler != null) {
            ElbedorProduct product = null;
            String discountId = null;
            try {
                // A missing extra falls back to ordinal 0; a RuntimeException from fromOrdinal
                // leaves product null, which skips the lookup below.
                product = ElbedorProduct.fromOrdinal(intent.getIntExtra(EXTRA_PRODUCT, 0));
            } catch (RuntimeException e) { /* ignore... */ }
            discountId = intent.getStringExtra(EXTRA_DISCOUNT_ID);

            Discount discount = null;
            if (product != null && discountId != null) {
                discount = iapHandler.findDiscount(product, discountId);
            }

            NotValidBeforeOrAfterDiscount dbAfter = null;
            // No discount, or any other Discount type, leaves dbAfter null, and handling ends
            // without a notification or a rescheduled alarm.
            if (discount instanceof NotValidBeforeOrAfterDiscount) {
                dbAfter = (NotValidBeforeOrAfterDiscount) discount;
            }

            Date now = new Date();
            Date endDate = null;
            if (dbAfter != null) {
                endDate = dbAfter.getNotValidAfter();
            }

            if (dbAfter != null && dbAfter.isValid()) {
                NotificationManager notificationManager = NotificationManager.getInstance(this);
                Intent iapIntent = IAPActivity.getIntentForProduct(this, product, "discount_reminder_notification", null);
                Intent mapIntent = MapActivity.getForwardToIntentIntent(this, iapIntent, null);
                // Request code 0 with FLAG_UPDATE_CURRENT updates an existing matching
                // PendingIntent rather than adding one, and the fixed notification ID below
                // replaces an earlier reminder.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String discountText = dbAfter.getNotificationText(this, iapHandler, iapHandler.getRegularSkuForProduct(product));
                String title = getString(R.string.discount_notification_suffixed, discountText);
                String content = getString(R.string.discount_notification_description,
                        getString(product.getNameResId()),
                        ElbedorRuntimeHelper.getAppName());

                Notification.Builder builder = NotificationManager.build(this, NotificationManager.NotificationChannelSpec.PROMOTIONS)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setAutoCancel(true)
                        .setColor(getResources().getColor(R.color.elbedor_red))
                        .setStyle(new Notification.BigTextStyle().bigText(content));

                notificationManager.notify(Const.DISCOUNT_REMINDER_NOTIFICATION_ID, builder.build());

                // Milliseconds from now until the discount's not-valid-after date; a discount
                // ending two hours from now gives 7,200,000. With no end date, 0 is passed.
                long pingBack = 0;
                if (endDate != null) {
                    pingBack = endDate.getTime() - now.getTime();
                }
                iapHandler.scheduleDiscountAlarm(this, pingBack);
            }
        }
    }

}
