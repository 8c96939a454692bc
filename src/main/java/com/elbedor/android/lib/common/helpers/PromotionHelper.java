/*
 * Redeems promotion codes and a carrier-based SIM promotion on a background thread, runs a
 * date-window startup promotion and a package-based unlock, and builds share intents. redeemCode
 * and redeemSim wrap the work in AsyncTask subclasses that all run on one shared single-thread
 * executor. Their doInBackground calls consumeRedeemCode or redeemSimPromotion, which block on
 * network I/O and return a RedeemResponse; onPostExecute then hands that response to the receiver
 * on the main thread. Each response carries runnables and predicates that the receiver later runs
 * with a Context, for example to request a hub sync or to unlock a product. createShareIntent
 * filters installed ACTION_SEND handlers by social media package names and serves both the
 * list-sharing path and the tell-a-friend path.
 */
package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.redeem.DialogRedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponseReceiver;
import com.elbedor.android.lib.common.redeem.RedeemResult;
import com.elbedor.android.lib.common.redeem.WebViewRedeemResponse;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;
import com.elbedor.android.lib.common.util.SocialMedium;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.RedeemVoucherRequest;
import com.elbedor.android.lib.hub.responses.RedeemVoucherResponse;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage promos of different kinds
 *
 */
public class PromotionHelper {

    /**
     * Outer promotion window, built in the default time zone; it is cleared in the first static
     * block and given its values in the second one further down.
     */
    private static final Calendar PT0_START;
    private static final Calendar PT0_END;

    /**
     * Inner window, kept in UTC; getPt0Status checks it only when the time is already inside the
     * outer window.
     */
    private static final Calendar PT0_TYF_START;
    private static final Calendar PT0_TYF_END;

    /**
     * Maps codes to products that unlock locally with no server call; lookups use the trimmed,
     * lowercased code.
     */
    private static final Map<String, ElbedorProduct> HARDCODED_REDEEM_CODES = new HashMap<>();

    /**
     * One worker thread is shared by every redeem task, so a code redemption and a SIM check never
     * overlap and queued tasks run in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        PT0_START = new GregorianCalendar();
        // clear() zeroes every field, including milliseconds, so the later set(...) calls give
        // exact boundary instants instead of inheriting parts of the current time.
        PT0_START.clear();
        PT0_END = new GregorianCalendar();
        PT0_END.clear();
        PT0_TYF_START = new GregorianCalendar(utc);
        PT0_TYF_START.clear();
        PT0_TYF_END = new GregorianCalendar(utc);
        PT0_TYF_END.clear();
    }

    /**
     * Overload that delivers every outcome, including failures, to the receiver.
     */
    public static void redeemCode(final Context ctx, final RedeemResponseReceiver responseReceiver, String code) {
        redeemCode(ctx, responseReceiver, true, code);
    }

    /**
     * Returns at once; the receiver is called on the main thread when the task finishes. With
     * allowInvalidResult false, only a REDEEM_OK response reaches the receiver.
     */
    public static void redeemCode(final Context ctx, final RedeemResponseReceiver responseReceiver, boolean allowInvalidResult, String code) {
        new RedeemCodeTask(ctx, responseReceiver, allowInvalidResult, code).executeOnExecutor(executor);
    }

    /**
     * SIM results are delivered only on success, because RedeemSimTask passes false for
     * respondOnFail.
     */
    public static void redeemSim(final Context ctx, final RedeemResponseReceiver responseReceiver) {
        new RedeemSimTask(ctx, responseReceiver).executeOnExecutor(executor);
    }

    /**
     * Blocks while it waits on the hub request, so it has to run off the main thread. It always
     * returns a response: for a null code no request is made, the result stays REDEEM_UNCKECKED
     * and the fallback dialog below shows the could-not-check text.
     */
    private static RedeemResponse consumeRedeemCode(final Context ctx, String code) {
        Logger.v("PromotionHelper.consumeRedeemCode(" + ctx + ", " + code + ")");
        RedeemResult result = RedeemResult.REDEEM_UNCKECKED;
        RedeemResponse response = null;
        String type = null;

        String upperCaseCode = null;

        if (code != null) {
            // This normalized value is the map key, the code sent to the server and the value sent
            // to tracking.
            upperCaseCode = code.toLowerCase(Locale.US).trim();

            final ElbedorProduct hardcodedRedeemProduct = HARDCODED_REDEEM_CODES.get(upperCaseCode);

            // The server is asked when the code is not hardcoded, when its product is not
            // available, or when the product is already unlocked. A hardcoded code for a product
            // the user already owns is therefore checked online like any other code.
            if (hardcodedRedeemProduct == null || !hardcodedRedeemProduct.isAvailable() || hardcodedRedeemProduct.isUnlocked()) {
                final RequestFuture<RedeemVoucherResponse> future = RequestFuture.newFuture();
                // The same future is both the success listener and the error listener, so a failed
                // request surfaces as an ExecutionException from get().
                ElbedorHub.getInstance(ctx).query(new RedeemVoucherRequest(upperCaseCode, future, future));

                try {
                    RedeemVoucherResponse redeemVoucherResponse;
                    // Interrupts are swallowed and get() is retried, so the loop exits only with a
                    // response or an ExecutionException; this wait has no timeout of its own.
                    while (true) {
                        try {
                            redeemVoucherResponse = future.get();
                            break;
                        } catch (InterruptedException e) {
                            // keep waiting for the response
                        }
                    }

                    // A URL takes precedence over a message, so a response that has both opens a
                    // web view. A response with neither is treated as invalid.
                    if (!StringHelper.isEmpty(redeemVoucherResponse.getUrl())) {
                        result = RedeemResult.REDEEM_OK;
                        // The runnable requests a post_redeem sync after the web view is shown;
                        // the predicate passed here always evaluates to false.
                        response = new WebViewRedeemResponse(result, new ContextualRunnable() {
                            @Override
                            public void run(final Context ctx) {
                                ElbedorHub.getInstance(ctx).requestSync("post_redeem");
                            }

                        }, new ContextualPredicate() {
                            @Override
                            public boolean evaluate(final Context ctx) {
                                return false;
                            }

                        }, ctx.getString(R.string.redeem_successful_webview_title), redeemVoucherResponse.getUrl());
                    } else if (!StringHelper.isEmpty(redeemVoucherResponse.getMsg())) {
                        result = RedeemResult.REDEEM_OK;
                        response = new DialogRedeemResponse(result, new ContextualRunnable() {
                            @Override
                            public void run(final Context ctx) {
                                ElbedorHub.getInstance(ctx).requestSync("post_redeem");
                            }

                        }, new ContextualPredicate() {
                            @Override
                            public boolean evaluate(final Context ctx) {
                                return false;
                            }

                        }, ctx.getString(R.string.redeem_congrats), redeemVoucherResponse.getMsg(), ctx.getString(R.string.thanks), null, null, null, null, null);
                    } else {
                        result = RedeemResult.REDEEM_INVALID;
                    }

                    // The server-reported type is kept for tracking even when the result is
                    // invalid.
                    type = redeemVoucherResponse.getType();
                } catch (ExecutionException e) {
                    // Only HTTP status codes carried by a Volley error are mapped. Any other
                    // cause, or any status other than 404, 409 or 410, leaves REDEEM_UNCKECKED.
                    // For example, a 409 becomes REDEEM_INVALID_REUSE, which leads to the reuse
                    // message and a sync.
                    final Throwable cause = e.getCause();
                    if (cause instanceof VolleyError) {
                        VolleyError volleyError = (VolleyError) cause;
                        if (volleyError.networkResponse != null) {
                            switch (volleyError.networkResponse.statusCode) {
                            case 404:
                                result = RedeemResult.REDEEM_INVALID;
                                break;
                            case 410:
                                result = RedeemResult.REDEEM_INVALID_EXPIRED;
                                break;
                            case 409:
                                result = RedeemResult.REDEEM_INVALID_REUSE;
                                break;
                            }
                        }
                    }

                    Logger.e("PromotionHelper.redeem", "Couldn't redeem '" + upperCaseCode + "'", e);
                }
            } else {
                // Hardcoded path with no network call; the product is unlocked only when the
                // receiver runs this response's runnable, not here.
                result = RedeemResult.REDEEM_OK;
                type = "hardcoded";
                response = new DialogRedeemResponse(result, new ContextualRunnable() {

                    @Override
                    public void run(final Context ctx) {
                        hardcodedRedeemProduct.unlock(LocalBroadcastManager.getInstance(ctx));
                    }
                }, null, ctx.getString(R.string.redeem_congrats), ctx.getString(R.string.redeem_unlock_product_ok, ctx.getString(hardcodedRedeemProduct.getNameResId()), ElbedorRuntimeHelper.getAppName()), ctx.getString(R.string.thanks), null, null, null, null, null);
            }
        }

        // Builds a plain dialog for every outcome that has no response yet, which is why the
        // method never returns null.
        if (response == null) {
            final ContextualRunnable runAfterDialog;
            final String msg;

            switch (result) {
            case REDEEM_OK:
            case REDEEM_INVALID:
            case REDEEM_INVALID_OWN:
                runAfterDialog = null;
                msg = ctx.getString(R.string.redeem_invalid);
                break;
            case REDEEM_INVALID_EXPIRED:
                runAfterDialog = null;
                msg = ctx.getString(R.string.redeem_expired);
                break;
            case REDEEM_INVALID_REUSE:
                // The reuse case is the only one that schedules a post_redeem sync after its
                // dialog closes.
                runAfterDialog = new ContextualRunnable() {
                    @Override
                    public void run(Context ctx) {
                        ElbedorHub.getInstance(ctx).requestSync("post_redeem");
                    }
                };
                msg = ctx.getString(R.string.redeem_invalid_reuse);

                break;
            case REDEEM_UNCKECKED:
                runAfterDialog = null;
                msg = ctx.getString(R.string.redeem_could_not_check);
                break;
            // Any other result, such as REDEEM_INVALID_OBSOLETE, gets a dialog with no message.
            default:
                runAfterDialog = null;
                msg = null;
                break;
            }

            response = new DialogRedeemResponse(result, runAfterDialog, null, null, msg, ctx.getString(R.string.ok), null, null, null, null, null);
        }

        // Tracks only successful redemptions, tagged with the normalized code and with a type that
        // is either the server's value or "hardcoded".
        if (response.getResult() == RedeemResult.REDEEM_OK) {
            TrackingManager.getInstance().tagEvent("Redeem_successful", "redeem_code", upperCaseCode, "redeem_code_type", type);
        }

        return response;
    }

    /**
     * Returns null when the whitelist cannot be fetched or parsed, when no carrier data is
     * available, or when no entry matches; RedeemTask turns null into REDEEM_INVALID. Expired and
     * obsolete outcomes call setSimPromotionDone(true) right away.
     */
    private static RedeemResponse redeemSimPromotion(final Context ctx) {
        Logger.v("MapProvider.redeemSimPromotion");
        final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(ctx);
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ctx);

        String json = null;

        if (!StringHelper.isEmpty("https://download.promo-host.example/CMTGSIMWhiteList-Android.json")) {
            try {
                // Downloads the whitelist synchronously on the worker thread; an empty body is
                // handled the same way as a failed download.
                json = FileHelper.getUrlContentAsString(new URL("https://download.promo-host.example/CMTGSIMWhiteList-Android.json"));
                if (StringHelper.isEmpty(json)) {
                    json = null;
                }
            } catch (IOException e) {
                Logger.e("LTVPlayIap.doInBackground", "Could not download ltv json", e);
            }
        }

        // Marks the promotion as done. It runs immediately on the expired and obsolete outcomes,
        // but on a match it runs only when the receiver executes the response's runnable.
        final ContextualRunnable avoidReuseRunnable = new ContextualRunnable() {
            @Override
            public void run(Context ctx) {
                PreferenceHelper.getInstance(ctx).setSimPromotionDone(true);
            }
        };

        if (json != null) {
            try {
                final String mcc = DeviceHelper.getMCC(ctx);
                final String mnc = DeviceHelper.getMNC(ctx);
                final String carrierName = DeviceHelper.getCarrierName(ctx);

                // Goes ahead if any one of the three carrier values is known; each whitelist entry
                // then checks only the keys it contains.
                if (mcc != null || mnc != null || carrierName != null) {
                    // The promotion lasts six months from first app start, in the device time
                    // zone. If the first start was on the 10th of a month, the end is the same day
                    // and time six months later; that instant divided by 1000 is passed as the
                    // temporary unlock end in seconds.
                    final Calendar c = new GregorianCalendar();
                    c.setTimeInMillis(preferenceHelper.getFirstAppstart());
                    c.add(Calendar.MONTH, 6);
                    final long unlockEndMillis = c.getTimeInMillis();

                    if (System.currentTimeMillis() < unlockEndMillis) {
                        // The promotion counts as obsolete once it is marked done or PRO is
                        // unlocked; the predicate travels with the response so the receiver can
                        // check it again later.
                        final ContextualPredicate promoObsoleteCondition = new ContextualPredicate() {
                            @Override
                            public boolean evaluate(Context ctx) {
                                return preferenceHelper.isSimPromotionDone() || ElbedorProduct.PRO.isUnlocked();
                            }
                        };

                        if (!promoObsoleteCondition.evaluate(ctx)) {
                            final JSONArray jsonArray = new JSONArray(json);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                final JSONObject obj = jsonArray.getJSONObject(i);
                                // An entry matches when every key it has agrees with the device:
                                // mcc is compared exactly, while mnc and carrierNames are arrays
                                // that must contain the device value. An entry without any of
                                // these keys matches every device, and the first matching entry
                                // wins. For example, {"mcc":"262","mnc":["01","06"]} matches mcc
                                // 262 with mnc 06 whatever the carrier name.
                                boolean goodCodeFound = (!obj.has("mcc") || (!StringHelper.isEmpty(mcc) && mcc.equals(obj.getString("mcc")))) &&
                                        (!obj.has("mnc") || jsonArrayContains(obj.getJSONArray("mnc"), mnc)) &&
                                        (!obj.has("carrierNames") || jsonArrayContains(obj.getJSONArray("carrierNames"), carrierName));

                                if (goodCodeFound) {
                                    // The receiver runs this to mark the promotion done and unlock
                                    // PRO temporarily until the six-month end.
                                    final ContextualRunnable r = new ContextualRunnable() {
                                        @Override
                                        public void run(final Context ctx) {
                                            avoidReuseRunnable.run(ctx);
                                            ElbedorProduct.unlockTemporaryPro(localBroadcastManager, unlockEndMillis / 1000);
                                        }
                                    };

                                    String text;
                                    // With promo text the result is a congratulations dialog;
                                    // without it, a bare OK response that carries the same
                                    // runnable and predicate.
                                    return (text = obj.getString("promoText")) != null ?
                                            new DialogRedeemResponse(RedeemResult.REDEEM_OK, r, promoObsoleteCondition, ctx.getString(R.string.redeem_congrats), text, ctx.getString(R.string.ok), null, null, null, null, null) :
                                            new RedeemResponse(RedeemResult.REDEEM_OK, r, promoObsoleteCondition);
                                }
                            }
                        } else {
                            avoidReuseRunnable.run(ctx);
                            return new RedeemResponse(RedeemResult.REDEEM_INVALID_OBSOLETE, null, null);
                        }
                    } else {
                        avoidReuseRunnable.run(ctx);
                        return new RedeemResponse(RedeemResult.REDEEM_INVALID_EXPIRED, null, null);
                    }
                }
            } catch (Exception e) {
                // Any JSON or device-query failure is logged and ends in the null result.
                Logger.e("PromotionHelper.redeemSimPromotion", e);
            }
        }

        return null;
    }

    /**
     * A null or empty device value never matches, so an entry that restricts that key rejects the
     * device.
     */
    private static boolean jsonArrayContains(final JSONArray jsonArray, final String str) throws JSONException {
        if (StringHelper.isEmpty(str)) {
            return false;
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (str.equals(jsonArray.getString(i))) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Redeems a stored campaign code and reports only success; it does nothing when no code is
     * stored, and it does not clear the stored code.
     */
    public static void processCampaginPromotion(final Activity activity, final RedeemResponseReceiver responseReceiver) {
        final String code = PreferenceHelper.getInstance(activity).getCampaignRedeemCode();

        if (code != null) {
            redeemCode(activity, responseReceiver, false, code);
        }
    }

    /**
     * Return values of getPt0Status, ordered so that the >= checks below also treat the inner
     * window as active.
     */
    private static final int PT0_NO_ACTIVE_PROMO = 0;
    private static final int PT0_ACTIVE_PROMO = 1;
    private static final int PT0_ACTIVE_PROMO_TYF = 2;

    static {
        // These instants are exclusive bounds, because getPt0Status compares with strict after and
        // before.
        PT0_START.set(2016, Calendar.NOVEMBER, 25, 0, 0, 0);
        PT0_END.set(2016, Calendar.NOVEMBER, 28, 0, 0, 0);

        PT0_TYF_START.set(2016, Calendar.NOVEMBER, 25, 12, 0, 0);
        PT0_TYF_END.set(2016, Calendar.NOVEMBER, 27, 12, 0, 0);
    }

    /**
     * An instant exactly on a boundary falls outside. The result is 2 only inside both windows, 1
     * inside the outer window alone, and 0 otherwise.
     */
    private static int getPt0Status(final Calendar ref) {
        if (ref.after(PT0_START) && ref.before(PT0_END)) {
            if (ref.after(PT0_TYF_START) && ref.before(PT0_TYF_END)) {
                return 2;
            } else {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Shows dialogs, so it needs a Context that can display them. It returns true once a promotion
     * has unlocked PRO and shown its dialog. The date promotion is tried first, then the
     * package-based unlock, and each applies only while PRO is still locked.
     */
    public static boolean processHardCodedStartupPromotion(final Context ctx) {
        final Calendar now = new GregorianCalendar();
        AppFeatureManager.getInstance();
        final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();

        if (!ElbedorProduct.PRO.isUnlocked()) {
            int pt0Status = getPt0Status(now);

            if (pt0Status >= PT0_ACTIVE_PROMO) {
                // PRO is unlocked before the dialog appears, whichever button the user presses
                // afterwards.
                ElbedorProduct.PRO.unlock(LocalBroadcastManager.getInstance(ctx));

                // The price shown in the message comes from the IAP handler; a fixed string is
                // used when the handler is missing or returns null.
                String price = iapHandler == null ? null : iapHandler.getPrice(ElbedorProduct.PRO);
                if (price == null) {
                    price = "€5.99";
                }

                final TrackingManager trackingManager = TrackingManager.getInstance();
                if (pt0Status >= PT0_ACTIVE_PROMO_TYF) {
                    // Inner window: the Share button builds an invite chooser, and if no matching
                    // app is installed the tap only records the tracking event.
                    new AlertDialog.Builder(ctx).setTitle(R.string.redeem_congrats).setMessage(R.string.pt0_tyf_popup_msg).setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            trackingManager.tagEvent("PT0_tell_a_friend_first_app_start_popup_button_clicked", "which_button", "invite");
                            final String extraMsg = ctx.getString(R.string.pt0_tyf_app_chooser_text);
                            final Intent intent = createShareIntent(ctx, extraMsg, SocialMedium.getInviteSocialMedia(ctx));

                            if (intent != null) {
                                ctx.startActivity(intent);
                            }
                        }
                    }).setNegativeButton(R.string.nothanks, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            trackingManager.tagEvent("PT0_tell_a_friend_first_app_start_popup_button_clicked", "which_button", "cancel");
                        }
                    }).create().show();
                } else {
                    new AlertDialog.Builder(ctx).setTitle(R.string.redeem_congrats).setMessage(ctx.getString(R.string.redeem_unlock_all_ok, price)).setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            trackingManager.tagEvent("PT0_tell_a_friend_first_app_start_popup_button_clicked", "which_button", "only_unlock_thanks");
                        }
                    }).create().show();
                }

                // Recorded once for each display, whichever of the two dialogs was shown.
                trackingManager.tagEvent("PT0_tell_a_friend_first_app_start_popup_shown");
                return true;
            }
        }

        // Reached when the date promotion did not apply; PRO is checked again because it may
        // already be unlocked.
        if (!ElbedorProduct.PRO.isUnlocked() && isAppturboUnlockable(ctx)) {
            ElbedorProduct.PRO.unlock(LocalBroadcastManager.getInstance(ctx));

            TrackingManager.getInstance().tagEvent("Redeem_successful", "redeem_code_type", "appturbo_app_present");
            new AlertDialog.Builder(ctx).setTitle(R.string.redeem_congrats).setMessage(ctx.getString(R.string.redeem_unlock_appturbo_ok)).setPositiveButton(R.string.thanks, null).create().show();
            return true;
        }

        return false;
    }

    /**
     * Only the "play" store flavor qualifies. The result is true when one of the four listed
     * packages is installed, or when any activity resolves the VIEW intent for the check URI
     * below.
     */
    private static boolean isAppturboUnlockable(final Context ctx) {
        if (!"play".equals(ElbedorBuildConfig.getFlavorStore())) {
            return false;
        } else {
            List<PackageInfo> packages = ctx.getPackageManager().getInstalledPackages(0);
            for (PackageInfo pi : packages) {
                if (pi.packageName.equalsIgnoreCase("com.appturbo.appturboCA2015")
                        || pi.packageName.equalsIgnoreCase("com.appturbo.appoftheday2015")
                        || pi.packageName.equalsIgnoreCase("com.appturbo.appofthenight")
                        || pi.packageName.equalsIgnoreCase("com.appturbo.gameoftheday")) {
                    return true;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("appturbo://check"));
            return ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        }
    }

    /**
     * Builds the share message from the app name and the list name, then appends the list content
     * after a blank line.
     */
    public static void shareList(final Context ctx, final String listName, final String toShare) {
        final String shareMsg = ctx.getString(R.string.share_list_message, ElbedorRuntimeHelper.getAppName(), listName);
        final String lsShareText = shareMsg + "\n\n" + toShare;

        final Intent chooserIntent = createShareIntent(ctx, ctx.getString(R.string.share), SocialMedium.getShareSocialMedia(ctx, shareMsg, lsShareText));

        if (chooserIntent != null) {
            // If starting the chooser throws, the failure is logged and a generic ACTION_SEND with
            // the same subject and text is started instead.
            try {
                ctx.startActivity(chooserIntent);
            } catch (Throwable t) {
                TrackingManager.getInstance().logException(new RuntimeException("Exception when trying to start intent = " + chooserIntent, t));
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareMsg);
                sendIntent.putExtra(Intent.EXTRA_TEXT, lsShareText);
                ctx.startActivity(sendIntent);
            }
        }
    }

    /**
     * Returns null when no installed handler matches, the single LabeledIntent itself when exactly
     * one matches, and a chooser otherwise.
     */
    private static Intent createShareIntent(final Context ctx, final String title, final SocialMedium[] socialMedia) {
        final PackageManager pm = ctx.getPackageManager();

        final Intent checkIntent = new Intent(Intent.ACTION_SEND);
        checkIntent.setType("text/plain");

        final List<ResolveInfo> resInfo = pm.queryIntentActivities(checkIntent, 0);
        Intent chooserIntent = null;

        final List<LabeledIntent> intentList = new LinkedList<>();

        // For each ACTION_SEND activity, adds one LabeledIntent per social medium that has a
        // package-name fragment contained in the activity's package. The inner break stops after
        // the first matching fragment of that medium, but other media can still match the same
        // activity and add further entries.
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            for (SocialMedium socialMedium : socialMedia) {
                for (String packageNameOfHandler : socialMedium.getPackageNames()) {
                    if (packageName.contains(packageNameOfHandler)) {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        intent.setType(socialMedium.getType());
                        intent.putExtra(Intent.EXTRA_SUBJECT, socialMedium.getSubject());
                        intent.putExtra(Intent.EXTRA_TEXT, socialMedium.getMessage());

                        // Label and icon come from the resolved activity so that the chooser shows
                        // the app.
                        intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));

                        break;
                    }
                }
            }
        }

        final int intentListCount = intentList.size();

        switch (intentListCount) {
        case 1:
            chooserIntent = intentList.get(0);
            break;
        case 0:
            break;
        // The last intent becomes EXTRA_INTENT and the others become initial intents. With three
        // matches A, B and C, C is the main intent and A and B form an initial array of length 2.
        default:
            chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, title);

            chooserIntent.putExtra(Intent.EXTRA_INTENT, intentList.get(intentListCount - 1));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.subList(0, intentListCount - 1).toArray(new LabeledIntent[intentListCount - 1]));

            break;
        }

        return chooserIntent;
    }

    /**
     * Subclasses supply doInBackground; this base class turns a null result into a response and
     * decides whether it is delivered.
     */
    private abstract static class RedeemTask extends AsyncTask<Void, Void, RedeemResponse> {
        protected final Context ctx;
        final RedeemResponseReceiver responseReceiver;
        final boolean respondOnFail;

        private RedeemTask(final Context ctx, final RedeemResponseReceiver responseReceiver, final boolean respondOnFail) {
            this.ctx = ctx;
            this.responseReceiver = responseReceiver;
            this.respondOnFail = respondOnFail;
        }

        @Override
        protected void onCancelled() {
            // Cancellation goes through the same delivery path with null, so a receiver with
            // respondOnFail set gets REDEEM_INVALID.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(RedeemResponse redeemResponse) {
            if (redeemResponse == null) {
                redeemResponse = new RedeemResponse(RedeemResult.REDEEM_INVALID, null, null);
            }

            // The receiver may be null. Failures are passed on only when respondOnFail is set.
            if (responseReceiver != null && (respondOnFail || redeemResponse.getResult() == RedeemResult.REDEEM_OK)) {
                responseReceiver.onRedeemResponseReceived(redeemResponse);
            }
        }
    }

    private static class RedeemCodeTask extends RedeemTask {
        private final String code;

        private RedeemCodeTask(final Context ctx, final RedeemResponseReceiver responseReceiver, final boolean respondOnFail, final String code) {
            super(ctx, responseReceiver, respondOnFail);
            this.code = code;
        }

        @Override
        protected RedeemResponse doInBackground(final Void... params) {
            try {
                return consumeRedeemCode(ctx, code);
            } catch (Throwable t) {
                TrackingManager.getInstance().logException(t);
                return new DialogRedeemResponse(RedeemResult.REDEEM_UNCKECKED, null, null, null, ctx.getString(R.string.redeem_could_not_check), ctx.getString(R.string.ok), null, null, null, null, null);
            }
        }
    }

    private static class RedeemSimTask extends RedeemTask {
        private RedeemSimTask(final Context ctx, final RedeemResponseReceiver responseReceiver) {
            super(ctx, responseReceiver, false);
        }

        @Override
        protected RedeemResponse doInBackground(final Void... params) {
            // May return null; onPostExecute turns null into REDEEM_INVALID, which is then not
            // delivered because this task never responds on failure.
            return redeemSimPromotion(ctx);
        }
    }
}
