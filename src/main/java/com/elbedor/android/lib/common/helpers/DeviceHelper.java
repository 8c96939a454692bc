/*
 * Static helpers that read device state for the rest of the app. They map the default Locale to
 * Language values and read SIM operator codes. They also report network state from the active
 * NetworkInfo and start intents only after PackageManager finds a handler. Other helpers open the
 * app's store page for a review, build a support email with build and device details, and convert
 * dp to pixels with the system display density.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

public class DeviceHelper {

    /**
     * @return Language object that matches the current default Locale or Language.EN as fallback
     */
    public static Language getCurrentUILanguageConstant() {
        // Only five language codes are mapped. Any other, such as "pt", falls back to Language.EN.
        final String language = Locale.getDefault().getLanguage();
        switch (language) {
            case "de":
                return Language.DE;
            case "fr":
                return Language.FR;
            case "en":
                return Language.EN;
            case "it":
                return Language.IT;
            case "es":
                return Language.ES;
            default:
                return Language.EN;
        }
    }

    /**
     * @return current Language used for the UI (as provided by Locale)
     */
    public static Language getCurrentLanguage() {
        final Locale locale = Locale.getDefault();
        // Unlike the constant lookups, this keeps any locale, including ones without a Language
        // constant.
        return new Language(locale, locale.getLanguage());
    }

    /**
     * @return Language object that matches the current Locale with default Language.EN
     */
    public static Language getBundledHTMLLanguageConstant() {
        // Bundled HTML exists only for en and de, so for example "fr" falls back to EN.
        String uiLanguage = getCurrentLanguage().getUiLang();
        switch (uiLanguage) {
            case "en":
                return Language.EN;
            case "de":
                return Language.DE;
            default:
                return Language.EN;
        }
    }

    static String getMCC(final Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The SIM operator string is MCC followed by MNC digits. The first three characters
            // are the MCC, so "12345" gives "123".
            final String networkOperator = tm.getSimOperator();
            if (networkOperator != null && networkOperator.length() >= 2) {
                String mcc = networkOperator.substring(0, 3).trim();
                if (!StringHelper.isEmpty(mcc)) {
                    return mcc;
                }
            }
        }
        return null;
    }

    static String getMNC(final Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            final String networkOperator = tm.getSimOperator();
            // More than three characters are needed. The rest after index 3 is the MNC, so "12345"
            // gives "45".
            if (networkOperator != null && networkOperator.length() > 3) {
                String mnc = networkOperator.substring(3).trim();
                if (!StringHelper.isEmpty(mnc)) {
                    return mnc;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the service is missing or the SIM operator name is empty.
     */
    static String getCarrierName(final Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String name = tm.getSimOperatorName();
            if (!StringHelper.isEmpty(name)) {
                return name;
            }
        }
        return null;
    }
    /**
     * Restyles the internal views of an AppCompat SearchView, found by their ids. Each view that
     * is not found is skipped.
     */
    public static void styleSearchView(SearchView searchView, Context context) {
        View searchPlate = searchView.findViewById(R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.search_view_selector);
        }
        EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        if (searchText != null) {
            searchText.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            searchText.setHintTextColor(ContextCompat.getColor(context, R.color.color_text_sub));
        }
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        if (searchIcon != null) {
            searchIcon.setImageResource(R.drawable.ic_map_search_icon);
        }
    }

    public static boolean isOnline(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return isOnline(networkInfo);
    }

    public static boolean isOnline(NetworkInfo networkInfo) {
        // A null NetworkInfo, meaning no active network, counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return isWifi(networkInfo);
    }

    public static boolean isWifi(NetworkInfo networkInfo) {
        // Must be connected and of the Wi-Fi type, so a connected mobile network gives false.
        return isOnline(networkInfo) && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isCellular(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return isCellular(networkInfo);
    }

    public static boolean isCellular(NetworkInfo networkInfo) {
        return isOnline(networkInfo) && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and the isOnline overloads
        // handle that case.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static void startImplicitIntent(Context context, Intent intent) {

        // A null intent is ignored. Otherwise the intent starts only when at least one activity
        // resolves it, which avoids ActivityNotFoundException.
        if (intent == null) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);

        if (activities.size() > 0) {
            context.startActivity(intent);
        } else {
            Logger.d("DeviceHelper.startImplicitIntent", "No app found to handle this intent!");
        }
    }

    public static boolean isAbleToMakeCalls(Context context) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // The number only serves to build a tel: URI for the resolve query. The intent is never
        // started.
        callIntent.setData(Uri.parse("tel:5551231234"));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(callIntent, 0);
        return activities.size() > 0;
    }

    /**
     * Returns true if we're running on a tablet (based on {@code R.bool.isTablet}).
     *
     * @return true for tablets, false for phones
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Returns true if we're running in landscape mode (based on {@code R.bool.isLandscape}).
     * This can be true on a tablet too!
     *
     * @return true if Landscape, false if Portrait
     */
    public static boolean isLandscape() {
        // Reads the resource boolean through the application context, so no Context parameter is
        // needed.
        return CityMaps2GoApplication.get().getApplicationContext().getResources().getBoolean(R.bool.isLandscape);
    }

    /**
     * The uri argument is used as a package name. Any failure, including a package that is not
     * found, returns false.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        if (StringHelper.isEmpty(uri)) {
            return false;
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
    }


    public static void openStoreForReview(Context context) {
        final PackageManager pm = context.getPackageManager();
        final Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW);
        final String reviewStore = ElbedorBuildConfig.getReviewStore();
        final String applicationId = ElbedorBuildConfig.getApplicationId();
        // Each known store tries its app scheme first and switches to the web page when no app
        // resolves it. An unknown store value leaves the data unset.
        switch (reviewStore) {
            case "play":
            case "huawei":
                myAppLinkToMarket.setData(Uri.parse("market://details?id=" + applicationId));
                if (pm.queryIntentActivities(myAppLinkToMarket, 0).size() == 0) {
                    myAppLinkToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId));
                }
                break;
            case "amazon":
                myAppLinkToMarket.setData(Uri.parse("amzn://android?p=" + applicationId));
                if (pm.queryIntentActivities(myAppLinkToMarket, 0).size() == 0) {
                    myAppLinkToMarket.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + applicationId));
                }
                break;
            case "samsung":
                // The Samsung app link uses the context's package name, while the web link and the
                // other stores use the configured application id.
                myAppLinkToMarket.setData(Uri.parse("samsungapps://ProductDetail/" + context.getPackageName()));
                if (pm.queryIntentActivities(myAppLinkToMarket, 0).size() == 0) {
                    myAppLinkToMarket.setData(Uri.parse("https://galaxystore.samsung.com/detail/" + applicationId));
                }
        }
        if (myAppLinkToMarket.getData() != null) {
            // NEW_TASK allows starting from a non-activity context. The intent is queried again
            // before starting, so a missing handler is only logged.
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (pm.queryIntentActivities(myAppLinkToMarket, 0).size() > 0) {
                context.startActivity(myAppLinkToMarket);
            } else {
                Logger.e("No app could handle the View intent for " + myAppLinkToMarket.getDataString());
            }
        } else {
            Logger.e("Appropriate Appstore for this build could not be determined: " + reviewStore);
        }
    }

    /**
     * Builds an ACTION_SEND email to support. Any exception is logged and tracked, and the intent
     * is returned as far as it was built, or null if it was never created.
     */
    public static Intent getSupportIntent(Context context, String subject, String text, Throwable exception) {
        Intent emailIntent = null;
        try {
            String exceptionDetails = null;
            if (exception != null) {
                // The stack trace is printed into memory with UTF-8 and decoded with the same
                // charset.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos, true, "utf-8");
                exception.printStackTrace(ps);
                exceptionDetails = new String(baos.toByteArray(), Charset.forName("UTF-8"));
            }

            emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type asks for apps that handle email.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
                    {"support@mail.example"});
            if (subject == null) {
                subject = "";
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The email body consists of the passed text (or an empty string) and the exception
            // details (if available)
            if (text == null) {
                text = "";
            }
            final String appName = CityMaps2GoApplication.get().getPackageName();
            String versionName = ElbedorBuildConfig.getVersionName();
            String versionCode = String.valueOf(ElbedorBuildConfig.getVersionCode());
            final String osVersion = Build.VERSION.RELEASE + " (SDK level " + Build.VERSION.SDK_INT + ")";
            final String model = Build.MODEL;
            long uid = ElbedorHub.getInstance(context).peekUserId();

            String ex = "";
            if (exceptionDetails != null) ex = exceptionDetails + "\n\n";
            // The body is the text, a blank line, the stack trace with a blank line (if present),
            // then the formatted resource. For example, version "1.2" with code 34 shows as "1.2
            // (34)", and the OS as "13 (SDK level 33)".
            text = text + "\n\n" + ex + context.getResources().getString(R.string.contact_elbedor_support_email_text, appName, versionName + " (" + versionCode + ")", osVersion, model, uid);

            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        } catch (Exception e) {
            TrackingManager.getInstance().logException(e);
            Logger.e("CommunitySettingsFragment::getSupportIntent", e);

        }
        return emailIntent;
    }

    public static int dpToPx(int dp) {
        // Rounds the float result. At density 2.625, 10 dp becomes 26.25 and then 26 px.
        return Math.round(dpToPx((float) dp));
    }

    public static float dpToPx(float dp) {
        // Uses the system display metrics, so no Context is needed.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * metrics.density;
    }

    public static boolean supportsDiscover() {
        // Returns true in every case.
        return true;
    }
}
