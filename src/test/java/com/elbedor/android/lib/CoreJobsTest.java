package com.elbedor.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.service.DelayedSyncService;
import com.elbedor.android.lib.service.DiscountReminderService;
import com.elbedor.android.lib.service.ElbedorFirebaseMessagingService;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.fragments.IAPPageFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

/** The app's core jobs: feature gates, purchases, discount reminder, vouchers, deep links, push, tracking. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    private Application app;

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    @Before
    public void freshInstall() {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    /** The launcher runs the launch init; the first start's onboarding is left for the map. Returns the map screen's intent. */
    private Intent startApp(Intent launch) {
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class, launch).setup().get();
        assertTrue("launch init", AppHost.idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
        AppHost.idleUntil(launcher::isFinishing, 2);
        if (!launcher.isFinishing()) launcher.launchMap();
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void receiveProperty(HubUserProperty property) {
        // as the hub sync writes a downloaded user property
        property.persist(app.getContentResolver());
    }

    @Test
    public void userPropertiesUnlockProductsAndFeaturesAndATemporaryProExpires() {
        startApp(null);
        AppFeatureManager features = AppFeatureManager.getInstance();
        assertFalse(ElbedorProduct.PRO.isUnlocked());
        assertFalse(features.hasUnlimitedMapDownloads());

        // the legacy temporary property becomes a temporary Pro, ending in 2 s
        receiveProperty(new HubUserProperty("AD_FREE_TMP", System.currentTimeMillis() / 1000 + 2));
        assertTrue(AppHost.idleUntil(() -> ElbedorProduct.PRO.isUnlocked(), 10));
        assertTrue(features.hasUnlimitedMapDownloads() && features.hasNoAds());
        assertFalse(features.hasListColors());
        assertFalse(UserPropertyManager.getInstance().has("AD_FREE_TMP"));

        // after its end, the next change of the user properties takes it away
        AppHost.idleUntil(() -> false, 3);
        receiveProperty(new HubUserProperty("HIDE_BOOKING_COM"));
        assertTrue(AppHost.idleUntil(() -> !ElbedorProduct.PRO.isUnlocked(), 10));
        assertFalse(features.hasUnlimitedMapDownloads());

        // a legacy unlimited-maps property unlocks Pro for good (Premium's features stay locked)
        receiveProperty(new HubUserProperty("UNLIMITED_MAPS"));
        assertTrue(AppHost.idleUntil(() -> ElbedorProduct.PRO.isUnlocked(), 10));
        assertTrue(features.hasUnlimitedMapDownloads() && features.hasUnlimitedWikiDownloads() && features.hasVisited());
        assertFalse(ElbedorProduct.PREMIUM.isUnlocked() || features.hasListColors() || features.hasListIcons());
        assertEquals(ElbedorProduct.PREMIUM, features.getProductForListColors());
    }

    /**
     * The device has Google Play, whose billing service (bound by the billing library) sells Pro at €5.99, starts no
     * purchase, and lists Pro as owned with a signature that is not of the app's key.
     */
    private void playStoreOnTheDevice() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(store.getPackageName()).setComponent(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // IInAppBillingService: 1 and 10 ask if billing is supported, 2 and 901 ask for prices, 4 and 11 for the owned purchases
                reply.writeNoException();
                if (code == 1 || code == 10) {
                    reply.writeInt(BillingClient.BillingResponseCode.OK);
                    return true;
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", code == 2 || code == 901 || code == 4 || code == 11 ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
                answer.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                        "{\"productId\":\"pro_features\",\"type\":\"inapp\",\"price\":\"€5.99\",\"price_amount_micros\":5990000,\"price_currency_code\":\"EUR\"}")));
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList("pro_features")));
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(
                        "{\"productId\":\"pro_features\",\"purchaseState\":0,\"purchaseToken\":\"owned\",\"acknowledged\":true}")));
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("forged")));
                reply.writeInt(1);
                answer.writeToParcel(reply, 0);
                return true;
            }
        });
    }

    @Test
    public void purchaseScreenShowsPricesAndARefusedOrForgedPurchaseLeavesProNotBought() {
        playStoreOnTheDevice();
        // the map screen's drawer sets up billing, which asks the store for its prices and the owned purchases
        Robolectric.buildActivity(MapActivity.class, startApp(null)).setup();
        String price = "€5.99";
        assertTrue("prices", AppHost.idleUntil(() -> price.equals(ElbedorIAPHandler.getInstance().getPrice(ElbedorProduct.PRO)), 20));
        IAPActivity iap = Robolectric.buildActivity(IAPActivity.class,
                IAPActivity.getIntentForProduct(app, ElbedorProduct.PRO, "drawer", null)).setup().get();
        Button buy = null;
        for (Fragment f : iap.getSupportFragmentManager().getFragments()) {
            if (f instanceof IAPPageFragment && f.getArguments().getSerializable("EXTRA_IAP_PRODUCT") == ElbedorProduct.PRO) {
                buy = f.getView().findViewById(R.id.btnBuy);
            }
        }
        assertEquals("Iap button Product pro " + price, buy.getText().toString());

        // the store starts no purchase: the purchase is refused
        buy.performClick();
        assertTrue(AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20));
        assertEquals(iap.getString(R.string.common_error_occured), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.idleUntil(() -> !events("In_app_purchase_failed").isEmpty(), 20));
        AppHost.idleUntil(() -> false, 1);
        List<Map<String, String>> failed = events("In_app_purchase_failed");
        assertEquals(1, failed.size());
        assertEquals("pro_features", failed.get(0).get("in_app_purchase_name"));
        assertEquals("drawer", failed.get(0).get("trigger"));

        // a purchase reported as bought but not signed with the app's key is not taken
        try {
            ((PurchasesUpdatedListener) ElbedorIAPHandler.getInstance()).onPurchasesUpdated(
                    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                    Collections.singletonList(new Purchase(
                            "{\"productId\":\"pro_features\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "forged")));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        AppHost.idleUntil(() -> false, 1);
        assertFalse(ElbedorProduct.PRO.isUnlocked());
        assertFalse(iap.isFinishing());
        assertTrue(buy.isEnabled());
        assertEquals("Iap button Product pro " + price, buy.getText().toString());
    }

    @Test
    public void discountReminderAlarmShowsANotificationOpeningThePurchaseScreen() {
        startApp(null);
        // a discount is shown only while the store has its price
        app.getSharedPreferences("iapPrices_play", 0).edit().putFloat("pro_features_amount", 5.99f).putFloat("premium_amount", 9.99f)
                .putFloat("pro_discount1_amount", 2.99f).putFloat("pro_discount2_amount", 3.99f).putFloat("prem_discount1_amount", 4.99f).commit();
        ElbedorIAPHandler.getInstance();
        long now = System.currentTimeMillis() / 1000;
        // a promotion from the hub, in the discounts user property
        receiveProperty(new HubUserProperty("ANDROID_IAP_DISCOUNTS_play_lite", "[{\"internalId\":\"spring\",\"sku\":\"pro_discount2\","
                + "\"priority\":5,\"storageType\":1,\"discountType\":1,\"notValidBefore\":" + (now - 60) + ",\"notValidAfter\":" + (now + 172800) + "}]"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent[] reminder = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> {
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                Intent i = shadowOf(a.operation).getSavedIntent();
                if (i.getStringExtra(DiscountReminderService.EXTRA_DISCOUNT_ID) != null) reminder[0] = i;
            }
            return reminder[0] != null;
        }, 10));

        Robolectric.buildService(DiscountReminderService.class, reminder[0]).create().startCommand(0, 1);
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 10));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Discount notification suffixed"));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).matches("Discount notification description Product (pro|premium) " + ElbedorRuntimeHelper.getAppName()));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(IAPActivity.class.getName(), open.<Intent>getParcelableExtra("forward_intent").getComponent().getClassName());
    }

    /** The caller of the hub sync the app requested last (from the system's record of sync requests), or null. */
    private String requestedHubSyncCaller() {
        for (android.accounts.Account a : android.accounts.AccountManager.get(app).getAccounts()) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(a, HubContract.getContentAuthority());
            if (status != null && status.syncRequests > 0) return status.syncExtras.getString("caller");
        }
        return null;
    }

    /** Opens a link as a browser or a mail app does: the package manager finds the app's activity for it. */
    private Intent launchDeepLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(link, AppLaunchActivity.class.getName(), target != null ? target.activityInfo.name : null);
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class, view).setup().get();
        assertTrue(AppHost.idleUntil(launcher::isFinishing, 10));
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherRoutesDeepLinks() {
        startApp(null);
        Intent poi = launchDeepLink("citymaps2go://poi/4200000001");
        assertEquals("4200000001", poi.getStringExtra("poi_id"));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, poi).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> (next[0] = shadowOf(map).getNextStartedActivity()) != null, 30));
        assertEquals(PoiActivity.class.getName(), next[0].getComponent().getClassName());

        Intent discount = launchDeepLink("citymaps2go://discount?pid=pro_discount2&discount_id=summer&duration=86400");
        assertEquals(IAPActivity.class.getName(), discount.<Intent>getParcelableExtra("forward_intent").getComponent().getClassName());
        assertNotNull(ElbedorIAPHandler.getInstance().findDiscount(ElbedorProduct.PRO, "summer"));

        // a link to the hub's web page of a story
        Intent story = launchDeepLink("http://" + app.getString(R.string.gradle_elbedor_hub_host) + "/web/story/3");
        assertEquals("3", story.getStringExtra("story_id"));

        Intent redeem = launchDeepLink("citymaps2go://redeem?code=welcome&silent=false");
        assertEquals(MapActivity.getRedeemCodeIntent(app, "welcome", false).getAction(), redeem.getAction());
        assertEquals("welcome", redeem.getStringExtra("redeem_code"));
    }

    @Test
    public void pushMessageSchedulesAHubSyncAndShowsANotification() {
        startApp(null);
        Map<String, String> data = new HashMap<>();
        data.put("do_hub_sync", "true");
        data.put("hub_sync_caller", "push_test");
        data.put("title", "New in Berlin");
        data.put("message", "Three new stories");
        data.put("DEEPLINK", "citymaps2go://poi/4200000001");
        Robolectric.buildService(ElbedorFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("hub", data, null));

        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New in Berlin", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three new stories", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppLaunchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("citymaps2go://poi/4200000001", open.getDataString());

        // the alarm starts the delayed sync service, which requests the hub sync
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        PendingIntent operation = alarm.operation;
        Intent sync = shadowOf(operation).getSavedIntent();
        assertEquals(DelayedSyncService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(DelayedSyncService.class, sync).create().startCommand(0, 1);
        assertTrue(AppHost.idleUntil(() -> "push_test".equals(requestedHubSyncCaller()), 10));
    }

    /** The attributes of the last stored hub event of that name, or null. */
    private Map<String, String> lastEvent(String name) {
        List<Map<String, String>> events = events(name);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** The attributes of each stored hub event of that name. */
    private List<Map<String, String>> events(String name) {
        List<Map<String, String>> events = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(EventsContract.Events.buildAttributesUri(),
                EventsContract.Events.ProjectionWithAttributes.projection, null, null, null)) {
            long id = -1;
            while (c != null && c.moveToNext()) {
                if (!name.equals(c.getString(EventsContract.Events.ProjectionWithAttributes.EVENT_NAME))) continue;
                if (c.getLong(0) != id) events.add(new HashMap<>());
                id = c.getLong(0);
                if (!c.isNull(9)) events.get(events.size() - 1).put(c.getString(9), c.getString(10));
            }
        }
        return events;
    }

    @Test
    public void trackedEventsAreStoredAsHubEvents() {
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("citymaps2go://poi/4200000001")));
        assertTrue(AppHost.idleUntil(() -> lastEvent("App_launch") != null && lastEvent("App_launch").containsKey("app_launch_trigger"), 20));
        assertEquals("deep_link", lastEvent("App_launch").get("app_launch_trigger"));

        TrackingManager.getInstance().tagEvent("Map_opened", "map_id", 7);
        assertTrue(AppHost.idleUntil(() -> lastEvent("Map_opened") != null && lastEvent("Map_opened").containsKey("map_id"), 20));
        assertEquals("7", lastEvent("Map_opened").get("map_id"));
        assertNotNull(lastEvent("Map_opened").get("device_type"));
    }
}
