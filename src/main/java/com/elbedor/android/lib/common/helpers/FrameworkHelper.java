/*
 * Helpers that Android screens call to print a Bundle, open detail screens, tag a wiki-read event
 * and promote a menu item to the action bar. It also runs the in-app rating questionnaire and
 * sends the user to an app store page. The questionnaire passes one SharedPreferences editor, one
 * timestamp and one answers array from stage to stage through dialog callbacks, and saves them
 * only in its final stage. Store links are resolved from the configured review store: an app deep
 * link first, then a web link, and nothing is started if neither resolves.
 */
package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiAccommodationsActivity;
import com.elbedor.android.lib.ui.activities.PoiPopularPhotosActivity;
import com.elbedor.android.lib.ui.activities.ViewTocActivity;
import com.elbedor.android.lib.ui.activities.ViewWikiActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Map;

public class FrameworkHelper {

    /**
     * Returns "null" for a null bundle, the platform's own text for an empty one, and otherwise
     * one "key=value" entry per key; for example a bundle holding a=1 and b=x gives "Bundle[a=1,
     * b=x]" (key order follows keySet()).
     */
    public static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }

        // use default implementation if the bundle is empty
        if (bundle.isEmpty()) {
            return bundle.toString();
        }

        // tailored implementation that returns the bundle in a formatted fashion.
        StringBuilder sb = new StringBuilder("Bundle[");
        for (String key : bundle.keySet()) {
            sb.append(key).append("=").append(bundle.get(key)).append(", ");
        }

        int len = sb.length();
        // The loop leaves a trailing ", " after the last entry; replacing those two characters
        // with "]" closes the list, and the non-empty check above guarantees they exist.
        sb.replace(len - 2, len, "]");

        return sb.toString();
    }

    /**
     * Asks the user whether they like the app. If yes, asks them to rate it in the store;
     * if no, offers to send feedback by e-mail.
     */
    public static void askRatingQuestions(MapActivity activity) {
        askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_Q1, null, null, null);
    }

    /**
     * Runs one stage of the questionnaire and chains to the next from a button callback. The
     * public entry passes only the first stage with null editor, time and answers, and that stage
     * creates them; later stages rely on them being non-null. Slot 0 of the answers array holds
     * the reply to question 1, slot 1 to question 2 and slot 2 to question 3.
     */
    private static void askRatingQuestions(final MapActivity activity, int phase,
            final SharedPreferences.Editor editor, final Date now, final int[] answers) {
        switch (phase) {
            case Const.RATING_QUESTION_STAGE_Q1: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                Date now2 = new Date(System.currentTimeMillis());
                boolean isGuideApp = ElbedorBuildConfig.isGuideApp();
                int MIN_APPSTART_AGE_IN_DAYS = isGuideApp ? Const.NUM_DAYS_BEFORE_RATING_QUESTION_GUIDE : Const.NUM_DAYS_BEFORE_RATING_QUESTION;
                // A first app start older than this cutoff means the app has been in use long
                // enough to ask.
                Date cutoffDateForFirstAsk = new Date(now2.getTime()
                        - MIN_APPSTART_AGE_IN_DAYS * 24 * 60 * 60 * 1000);
                int RETRY_AFTER_DAYS = isGuideApp ? Const.NUM_DAYS_BETWEEN_RATING_QUESTIONS_GUIDE : Const.NUM_DAYS_BETWEEN_RATING_QUESTIONS;
                Date cutoffDateForRetry =
                        new Date(now2.getTime() - RETRY_AFTER_DAYS * 24 * 60 * 60 * 1000);

                // Start count and first-start time come from PreferenceHelper, not from the
                // default SharedPreferences that hold the rating answers.
                final PreferenceHelper ph = PreferenceHelper.getInstance(activity);
                int numAppstarts = ph.getNumAppstarts();
                Date firstAppstart = new Date(ph.getFirstAppstart());
                final int MIN_APPSTARTS_BEFORE_FIRST_ASK = !isGuideApp ? Const.NUM_STARTS_BEFORE_RATING_QUESTION : Const.NUM_STARTS_BEFORE_RATING_QUESTION_GUIDE;
                final int[] newAnswers = new int[3];
                // Nothing is asked unless all three hold: the first start is old enough, there
                // were enough starts, and the device is online.
                if (firstAppstart.before(cutoffDateForFirstAsk)
                        && numAppstarts >= MIN_APPSTARTS_BEFORE_FIRST_ASK
                        && DeviceHelper.isOnline(activity)) {
                    newAnswers[0] = prefs.getInt("rating_q1_last_answer", Const.PREF_VALUE_UNDEF);
                    boolean q1 = false;
                    // Question 1 is asked if it was never answered, or if the stored answer is
                    // MAYBE and it was last asked before the retry cutoff.
                    if (newAnswers[0] == Const.PREF_VALUE_UNDEF
                            || (newAnswers[0] == Const.PREF_VALUE_MAYBE
                                    && (new Date(prefs.getLong("rating_q1_last_asked", now2.getTime()))
                                            .before(cutoffDateForRetry)))) {
                        q1 = true;
                    }
                    newAnswers[1] = prefs.getInt("rating_q2_last_answer", Const.PREF_VALUE_UNDEF);
                    boolean q2 = false;
                    // Question 2 is only reachable here after an earlier YES to question 1.
                    // Example: a stored Q1 YES and Q2 MAYBE last asked before the retry cutoff go
                    // straight to the second form of question 2.
                    if (newAnswers[0] == Const.PREF_VALUE_YES
                            && (newAnswers[1] == Const.PREF_VALUE_UNDEF
                                    || (newAnswers[1] == Const.PREF_VALUE_MAYBE
                                            && (new Date(prefs.getLong("rating_q2_last_asked",
                                                    now2.getTime())).before(cutoffDateForRetry))))) {
                        q2 = true;
                    }

                    if (q1) {
                        // These writes are only staged in the editor; they reach storage in the
                        // cleanup stage, so a dialog closed without pressing a button saves
                        // nothing.
                        prefsEditor.putLong("rating_q1_last_asked", now2.getTime());
                        prefsEditor.putInt("rating_q1_version", ElbedorBuildConfig.getVersionCode());
                        String appName = ElbedorRuntimeHelper.getAppName();
                        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.rating_q1, appName)).
                                setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The answer is recorded both in the shared array,
                                                // which cleanup reads to choose an action, and in
                                                // the editor, which persists it.
                                                newAnswers[0] = Const.PREF_VALUE_YES;
                                                prefsEditor.putInt("rating_q1_last_answer", newAnswers[0]);
                                                askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_Q2A, prefsEditor, now2, newAnswers);
                                            }
                                        }).
                                setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                newAnswers[0] = Const.PREF_VALUE_NO;
                                                prefsEditor.putInt("rating_q1_last_answer", newAnswers[0]);
                                                askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_Q3, prefsEditor, now2, newAnswers);
                                            }
                                        }).
                                create().show();


                    } else if (q2) {
                        // Question 1 is skipped here, so slot 0 keeps the YES loaded from
                        // preferences and cleanup can still open the store.
                        askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_Q2B, prefsEditor, now2, newAnswers);

                    }
                }
                break;
            }

            case Const.RATING_QUESTION_STAGE_Q2A:
            case Const.RATING_QUESTION_STAGE_Q2B: {
                // Both question 2 stages share this code; the phase only selects the message text.
                editor.putLong("rating_q2_last_asked", now.getTime());
                String appName = ElbedorRuntimeHelper.getAppName();
                new AlertDialog.Builder(activity).setMessage(activity.getString(
                        (phase == Const.RATING_QUESTION_STAGE_Q2A) ? R.string.rating_q2a : R.string.rating_q2b, appName)).setPositiveButton(
                        R.string.rating_q2_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons go to cleanup; only a YES here later opens the
                                // store, while MAYBE keeps question 2 eligible for a later retry.
                                answers[1] = Const.PREF_VALUE_YES;
                                editor.putInt("rating_q2_last_answer", answers[1]);
                                askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_CLEANUP, editor, null, answers);
                            }
                        }).
                        setNegativeButton(R.string.rating_q2_maybe,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        answers[1] = Const.PREF_VALUE_MAYBE;
                                        editor.putInt("rating_q2_last_answer", answers[1]);
                                        askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_CLEANUP, editor, null, answers);
                                    }
                                }).
                        create().show();
                break;
            }

            case Const.RATING_QUESTION_STAGE_Q3: {
                // Question 3 is only reached after a NO to question 1 in this same run.
                editor.putLong("rating_q3_last_asked", now.getTime());
                new AlertDialog.Builder(activity).setMessage(R.string.rating_q3).setPositiveButton(
                        R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                answers[2] = Const.PREF_VALUE_YES;
                                editor.putInt("rating_q3_last_answer", answers[2]);
                                askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_CLEANUP, editor, null, answers);
                            }
                        }).
                        setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        answers[2] = Const.PREF_VALUE_NO;
                                        editor.putInt("rating_q3_last_answer", answers[2]);
                                        askRatingQuestions(activity, Const.RATING_QUESTION_STAGE_CLEANUP, editor, null, answers);
                                    }
                                }).
                        create().show();
                break;
            }
            case Const.RATING_QUESTION_STAGE_CLEANUP: {
                // Persists every staged timestamp, version and answer at once.
                editor.apply();
                // Slots never filled in this run stay 0. The store opens only for YES to questions
                // 1 and 2, and feedback mail is offered only for NO to question 1 with YES to
                // question 3.
                if (answers[0] == Const.PREF_VALUE_NO) {
                    if (answers[2] == Const.PREF_VALUE_YES) {
                        Intent send_feedback_intent = DeviceHelper.getSupportIntent(activity,
                                activity.getString(R.string.rating_feedback_email_subject),
                                activity.getString(R.string.rating_feedback_email_body), null);
                        DeviceHelper.startImplicitIntent(activity, send_feedback_intent);
                    }

                } else if (answers[0] == Const.PREF_VALUE_YES) {
                    if (answers[1] == Const.PREF_VALUE_YES) {
                        DeviceHelper.openStoreForReview(activity);
                    }
                }
                break;
            }
        }
    }

    public static void startPoiPopularPhotosDetailActivity(Activity activity,
            ArrayList<ImageObject> popularPhotosList) {
        Logger.v("FrameworkHelper.startPoiPopularPhotosDetailActivity");
        Intent intent = new Intent(activity, PoiPopularPhotosActivity.class);
        intent.putExtra("EXTRA_POPULAR_PHOTOS", popularPhotosList);
        activity.startActivity(intent);
    }

    public static void startPoiAccommodationsDetailActivity(Activity activity,
            ArrayList<Place> accommodationsPoiList) {
        Logger.v("FrameworkHelper.startPoiAccommodationsDetailActivity");
        Intent intent = new Intent(activity, PoiAccommodationsActivity.class);
        intent.putExtra("extra_accommodations_nearby", accommodationsPoiList);
        // The list is passed as an extra, and results come back to the calling activity's
        // onActivityResult with request code 1.
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Builds the intent without starting it, so the caller decides how and when to launch the
     * table-of-contents screen.
     */
    public static Intent getViewTocIntent(Activity activity, String html, String poiUri) {
        Logger.v("FrameworkHelper.getViewTocIntent");
        Intent intent = new Intent(activity, ViewTocActivity.class);
        intent.putExtra("html", html);
        intent.putExtra("wikientry_uri", poiUri);
        return intent;
    }

    public static void startViewWikiActivity(Activity activity, Place place) {
        Logger.v("FrameworkHelper.startViewWikiActivity:  place: " + place);

        // The tracking event is sent before the wiki screen opens and records whether the device
        // was online at that moment.
        Map<String, Object> attrs = TrackingHelper.getGenericPlaceAttrs(activity, place);
        attrs.put("is_online_wiki", DeviceHelper.isOnline(activity) ? "YES" : "NO");
        TrackingManager.getInstance().tagEvent("Wiki_read_more", attrs);

        Intent intent = new Intent(activity, ViewWikiActivity.class);
        intent.putExtra("EXTRA_PLACE", place);
        activity.startActivity(intent);
    }

    public static void showAsMenuAction(int itemId, Menu menu) {
        // The item must already be in the menu; findItem returns null otherwise, and this call
        // would then throw.
        menu.findItem(itemId).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Starts a dialog asking the user to visit the respective store and open the
     * "Complete My Trip Gold" application to initiate an install.
     *
     * @param activity The activity to launch the dialog from.
     * @param utmCampaign Optional utm_campaign attribute.
     */
    public static void startGuideToCmtgUpsellDialog(final Activity activity,
            final String utmCampaign) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout is inflated without a parent because the dialog becomes its container through
        // setView.
        View view = inflater.inflate(R.layout.view_guide_app_upgrade, null);
        TextView descriptionView =
                (TextView) view.findViewById(R.id.tv_guide_app_upsell_description);
        // The description string is HTML, so it is parsed into styled text before display.
        descriptionView.setText(
                Html.fromHtml(activity.getString(R.string.guide_app_upsell_description)));

        // The whole inflated view acts as the button; a tap anywhere on it starts the store
        // hand-off.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGuideToCmtgUpsell(activity, utmCampaign);
            }
        });

        new AlertDialog.Builder(activity)
                .setView(view)
                .show();
    }

    /**
     * Sends the user to the respective app store and opens the "Complete My Trip" Gold application
     * to initiate an installation.
     *
     * @param context used for resolving the default app store
     */
    public static void startGuideToCmtgUpsell(Context context, String utmCampaign) {
        String otherId = ElbedorBuildConfig.getGuideUpsellApplicationId();
        // With no upsell application id configured, nothing happens.
        if (otherId == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String currentId = ElbedorBuildConfig.getApplicationId();
        if (currentId.startsWith("com.elbedor.android.")) {
            currentId = currentId.substring(18);
        }
        // utm_source is always "GuideUpsell", utm_medium is the current application id, and no
        // term or content is sent.
        showAppInReviewStore(context, otherId, "GuideUpsell"/*utm_source*/,
                utmCampaign/*utm_campaign*/, currentId /*utm_medium*/, null/*utm_term*/, null/*utm_content*/);
    }

    /**
     * Opens appId in the configured review store and passes UTM values as a referrer when a source
     * is given. Returns without action for an empty id.
     */
    private static void showAppInReviewStore(Context context, String appId,
            String utmSource, String utmCampaign, String utmMedium, String utmTerm,
            String utmContent) {
        if (StringHelper.isEmpty(appId)) {
            return;
        }

        // Build Intent that will pass tracking information to, e.g., play store
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A new-task flag is required when the context is not an Activity, which
        // startGuideToCmtgUpsell allows.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Stays null when no utm_source is given, and then no referrer parameter is added to
        // either link.
        String referrer = null;

        if (utmSource != null) {
            StringBuilder referrerBuilder = new StringBuilder();
            referrerBuilder.append("utm_source=").append(utmSource);
            if (utmCampaign != null) {
                referrerBuilder.append("&utm_campaign=").append(utmCampaign);
            }
            if (utmMedium != null) {
                referrerBuilder.append("&utm_medium=").append(utmMedium);
            }
            if (utmTerm != null) {
                referrerBuilder.append("&utm_term=").append(utmTerm);
            }
            if (utmContent != null) {
                referrerBuilder.append("&utm_content=").append(utmContent);
            }
            try {
                // The whole "utm_source=...&utm_campaign=..." string is encoded as one unit so its
                // & and = characters don't split into separate parameters of the store link.
                referrer = URLEncoder.encode(referrerBuilder.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.e("FrameworkHelper.showAppInReviewStore", "Could not build referrer", e);
                referrer = null;
            }
        }

        PackageManager pm = context.getPackageManager();

        // try to resolve deep link
        Uri uri = buildReviewStoreDeepLinkUri(appId, referrer);
        // An unknown store name yields no deep link, which sends control straight to the web-link
        // fallback.
        if (uri != null) {
            intent.setData(uri);
        }

        // if deep link fails, resolve to browser link
        if (intent.getData() == null
                || pm.queryIntentActivities(intent, 0).size() == 0) {
            // Also used when the deep link exists but no installed app handles it, e.g. when no
            // store app is present.
            intent.setData(buildReviewStoreWebLinkUri(appId, referrer));
            // don't start intent unless URI resolves to a viewable activity
            if (pm.queryIntentActivities(intent, 0).size() == 0) {
                // Clearing the data marks that neither link resolves, so the check below logs
                // instead of starting an activity that nothing can handle.
                intent.setData(null);
            }
        }

        if (intent.getData() != null) {
            context.startActivity(intent);
        } else {
            Logger.e("FrameworkHelper.startGuideToCmtgUpsell",
                    "Could not handle opening application id " + appId + " in review store");
        }
    }

    /**
     * Deep links delegate opening an application id to the store app.
     *
     * @see #buildReviewStoreWebLinkUri(String,String)
     */
    private static Uri buildReviewStoreDeepLinkUri(String appId, String referrer) {
        Uri.Builder b;
        // The store name comes from build configuration; any name other than the listed ones
        // returns null.
        switch(ElbedorBuildConfig.getReviewStore()) {
            case "amazon":
                b = Uri.parse("amzn://android")
                    .buildUpon()
                    .appendQueryParameter("p", appId);
                break;
            case "play":
            case "huawei":
                b = Uri.parse("market://details")
                    .buildUpon()
                    .appendQueryParameter("id", appId);
                break;
            case "samsung":
                // This store takes the app id as a path segment rather than a query parameter.
                b = Uri.parse("samsungapps://ProductDetail")
                    .buildUpon()
                    .appendPath(appId);
                break;
            default:
                return null;
        }

        if (referrer != null) {
            b.appendQueryParameter("referrer", referrer);
        }
        return b.build();
    }

    /**
     * Web link opens directly in browser instead of the store app
     *
     * @see #buildReviewStoreDeepLinkUri(String,String)
     */
    private static Uri buildReviewStoreWebLinkUri(String appId, String referrer) {
        Uri.Builder b;
        // Uses the same store names as the deep-link builder, so an unknown store leaves both
        // links null.
        switch(ElbedorBuildConfig.getReviewStore()) {
            case "amazon":
                b = Uri.parse("https://www.amazon.com/gp/mas/dl/android")
                    .buildUpon()
                    .appendQueryParameter("p", appId);
                break;
            case "play":
            case "huawei":
                b = Uri.parse("https://play.google.com/store/apps/details")
                    .buildUpon()
                    .appendQueryParameter("id", appId);
                break;
            case "samsung":
                // As in the deep link, this store takes the app id as a path segment.
                b = Uri.parse("https://galaxystore.samsung.com/detail/")
                    .buildUpon()
                    .appendPath(appId);
                break;
            default:
                return null;
        }

        if (referrer != null) {
            b.appendQueryParameter("referrer", referrer);
        }
        return b.build();
    }

    /**
     * Returns value unless it is null, in which case fallback is returned, even if fallback is
     * itself null.
     */
    public static <T> T makeNotNull(T value, T fallback) {
        return value == null ? fallback : value;
    }
}
