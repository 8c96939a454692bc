/*
 * Turns a deep-link Uri into an Intent to start. Most results are wrapped so that MapActivity
 * opens first and then forwards to the target screen. A lazily built UriMatcher maps custom hosts
 * (iap, popup, redeem, login, poi, story, discount) and web paths on the hub host to tokens, and
 * getDeeplinkIntent switches on that token. Each parameter is read first from the URI query and
 * then from the extras of an optional Intent, through three typed getters. The result is null when
 * nothing matches or a required value is missing.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.common.iap.discounts.PromotionalDiscount;
import com.elbedor.android.lib.ui.activities.ChangePasswordActivity;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.RegistrationActivity;

import java.util.Date;
import java.util.List;

public class DeepLinkHelper {

    private static final int TOKEN_IAP = 1;
    private static final int TOKEN_POPUP = 2;
    private static final int TOKEN_REDEEM = 3;
    private static final int TOKEN_PASSWORD_RESET = 4;
    private static final int TOKEN_VERIFY_EMAIL = 5;
    private static final int TOKEN_LOGIN = 6;
    private static final int TOKEN_POI = 7;
    private static final int TOKEN_STORY = 8;
    private static final int TOKEN_DISCOUNT= 9;

    /**
     * Built once and cached in a static field, so the hub host is read from resources only on the
     * first call.
     */
    private static UriMatcher uriMatcher;

    private static UriMatcher getUriMatcher(Context context) {
        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI("iap", null, TOKEN_IAP);
            uriMatcher.addURI("popup", null, TOKEN_POPUP);
            uriMatcher.addURI("redeem", null, TOKEN_REDEEM);
            uriMatcher.addURI("login", null, TOKEN_LOGIN);
            uriMatcher.addURI("poi", "#", TOKEN_POI);
            uriMatcher.addURI("story", "#", TOKEN_STORY);
            uriMatcher.addURI("discount", null, TOKEN_DISCOUNT);
            // The same resource host backs all six web patterns, so the web forms share the tokens
            // of the custom-scheme forms.
            uriMatcher.addURI(context.getString(R.string.gradle_elbedor_hub_host), "api/2/auth/password/reset", TOKEN_PASSWORD_RESET);
            uriMatcher.addURI(context.getString(R.string.gradle_elbedor_hub_host), "api/2/auth/email/verify", TOKEN_VERIFY_EMAIL);
            uriMatcher.addURI(context.getString(R.string.gradle_elbedor_hub_host), "web/poi/#", TOKEN_POI);
            uriMatcher.addURI(context.getString(R.string.gradle_elbedor_hub_host), "web/poi/#/*", TOKEN_POI);
            uriMatcher.addURI(context.getString(R.string.gradle_elbedor_hub_host), "web/story/#", TOKEN_STORY);
            uriMatcher.addURI(context.getString(R.string.gradle_elbedor_hub_host), "web/story/#/*", TOKEN_STORY);  // story
        }
        return uriMatcher;
    }

    /**
     * Returns the intent for a deep link URI and optional additional parameters provided via intent
     * @param context context used to build the intents
     * @param uri the deep link URI
     * @param additionalParameters optional. Parameters that are provided via intent and not query parameters
     * @return the intent to start, or null if the URI could not be handled
     */
    public static Intent getDeeplinkIntent(Context context, Uri uri, Intent additionalParameters) {
        Intent intent = null;

        // An unregistered URI gives UriMatcher.NO_MATCH, which falls to the default branch and
        // leaves intent null.
        switch (getUriMatcher(context).match(uri)) {
            case TOKEN_IAP:
                // A missing pid is passed on as null. The source label is fixed to "deep_link",
                // and campaign is optional.
                String skuId = getStringParameter("pid", uri, additionalParameters);
                String source = "deep_link";
                String campaign = getStringParameter("campaign", uri, additionalParameters);
                Intent iapIntent = IAPActivity.getIntentForSKU(context, skuId, source, campaign);
                intent = MapActivity.getForwardToIntentIntent(context, iapIntent, null);
                break;
            case TOKEN_POPUP:
                String title = getStringParameter("title", uri, additionalParameters);
                String msg = getStringParameter("msg", uri, additionalParameters);
                String neg_btn = getStringParameter("neg_btn", uri, additionalParameters);
                String pos_btn = getStringParameter("pos_btn", uri, additionalParameters);
                String pos_url = getStringParameter("pos_url", uri, additionalParameters);
                String push_id = getStringParameter("push_id", uri, additionalParameters);
                intent = MapActivity.getShowPopupIntent(context, title, msg, neg_btn, pos_btn, pos_url, push_id);
                break;
            case TOKEN_REDEEM:
                String code = getStringParameter("code", uri, additionalParameters);
                // silent defaults to true when neither the query nor the extras set it.
                boolean silent = getBooleanParameter("silent", uri, additionalParameters, true);
                intent = MapActivity.getRedeemCodeIntent(context, code, silent);
                break;
            case TOKEN_PASSWORD_RESET:
                String resetPasswordToken = getStringParameter("code", uri, additionalParameters);
                // Without a code, intent stays null and the link is ignored. The verify-email
                // branch does the same.
                if (resetPasswordToken != null) {
                    Intent changePasswordIntent = ChangePasswordActivity.getResetPasswordIntent(context, resetPasswordToken);
                    intent = MapActivity.getForwardToIntentIntent(context, changePasswordIntent, null);
                }
                break;
            case TOKEN_VERIFY_EMAIL:
                String verifyEmailToken = getStringParameter("code", uri, additionalParameters);
                if (verifyEmailToken != null) {
                    intent = MapActivity.getVerifyEmailIntent(context, verifyEmailToken);
                }
                break;
            case TOKEN_LOGIN:
                Intent registrationIntent = RegistrationActivity.getDefaultIntent(context);
                intent = MapActivity.getForwardToIntentIntent(context, registrationIntent, null);
                break;
            case TOKEN_POI:
                List<String> segments = uri.getPathSegments();
                // A single segment is the custom form poi/<id>. Longer paths are scanned for "poi"
                // and the next segment is used, so web/poi/42/old-town gives "42" at i = 1. The
                // loop stops one short of the end so that i + 1 is always in range.
                if (segments.size() == 1) {
                    intent = MapActivity.getForwardToPoiIntent(context, segments.get(segments.size() - 1));
                } else {
                    for (int i = 0; i < segments.size() - 1; i++) {
                        if (segments.get(i).equals("poi")) {
                            intent = MapActivity.getForwardToPoiIntent(context, segments.get(i + 1));
                            break;
                        }
                    }
                }
                break;
            case TOKEN_STORY:
                List<String> segments2 = uri.getPathSegments();
                // Same path rule as the POI branch, looking for "story" and forwarding to the
                // discover screen with that id.
                if (segments2.size() == 1) {
                    intent = MapActivity.getForwardToDiscoverIntent(context, segments2.get(segments2.size() - 1));
                } else {
                    for (int i = 0; i < segments2.size() - 1; i++) {
                        if (segments2.get(i).equals("story")) {
                            intent = MapActivity.getForwardToDiscoverIntent(context, segments2.get(i + 1));
                            break;
                        }
                    }
                }
                break;
            case TOKEN_DISCOUNT:
                String productId = getStringParameter("pid", uri, additionalParameters);
                // Values are read as Long. Priority defaults to 1 when absent.
                Long expires = getIntegerParameter("expires", uri, additionalParameters);
                Long duration = getIntegerParameter("duration", uri, additionalParameters);
                String discountId = getStringParameter("discount_id", uri, additionalParameters);
                Long priority = getIntegerParameter("priority", uri, additionalParameters);

                ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();

                PromotionalDiscount promoDiscount = null;
                // Requires a product id, a discount id and an existing IAP handler instance.
                // Otherwise no discount is made and intent stays null.
                boolean isValidDiscount = productId != null && discountId != null && iapHandler != null;
                if (isValidDiscount) {
                    // expires is given in seconds and multiplied by 1000 to get milliseconds for
                    // Date, so 60 becomes Date(60000). It takes precedence over duration when both
                    // are present.
                    if (expires != null) {
                        promoDiscount = new PromotionalDiscount(discountId, productId,
                                priority != null ? priority.intValue() : 1,
                                Discount.StorageType.LOCAL_PREFERENCES, new Date(expires * 1000));
                    }
                    else if (duration != null) {
                        // duration is given in seconds and passed as milliseconds, so 3600 becomes
                        // 3600000. If both expires and duration are absent, promoDiscount stays
                        // null.
                        promoDiscount = new PromotionalDiscount(discountId, productId,
                                priority != null ? priority.intValue() : 1,
                                Discount.StorageType.LOCAL_PREFERENCES, duration * 1000);
                    }
                    // The null check short-circuits, so addDiscount is never called with null.
                    // Navigation happens only if the handler accepts the discount.
                    boolean discountAdded = promoDiscount != null && iapHandler.addDiscount(promoDiscount, context);
                    if (discountAdded) {
                        // The SKU is resolved to a product through the handler, and campaign is
                        // read again from the query or the extras.
                        Intent iapIntent2 = IAPActivity.getIntentForProduct(context, iapHandler.getProductForSku(productId), "deep_link", getStringParameter("campaign", uri, additionalParameters));
                        intent = MapActivity.getForwardToIntentIntent(context, iapIntent2, null);
                    }
                }
                break;
            default:
                break;
        }
        return intent;
    }


    /**
     * The query value wins. An extra of any type is turned into text with toString, so an Integer
     * 5 becomes "5". Returns null when neither source has a non-null value.
     */
    private static String getStringParameter(String name, Uri uri, Intent additionalParameters) {
        String result = uri.getQueryParameter(name);
        if (result != null) {
            return result;
        } else {
            if (additionalParameters != null && additionalParameters.hasExtra(name)) {
                Object obj = additionalParameters.getExtras().get(name);
                if (obj != null) {
                    return obj.toString();
                }
            }
            return null;
        }
    }

    /**
     * Returns a Long. A query value that fails to parse does not end the lookup: ?expires=abc with
     * an extra expires=60 gives 60.
     */
    private static Long getIntegerParameter(String name, Uri uri, Intent additionalParameters) {
        String str = uri.getQueryParameter(name);
        Long result;
        if (str != null) {
            try {
                result = Long.valueOf(str);
                return result;
            }
            catch (NumberFormatException e) {
                // try additionalParameters
            }
        }
        // A String extra is parsed, and an unparsable one yields null. A Number is truncated by
        // longValue, so 2.7 gives 2. Any other type gives null.
        if (additionalParameters != null && additionalParameters.hasExtra(name)) {
            Object obj = additionalParameters.getExtras().get(name);
            if (obj != null) {
                if (obj instanceof String) {
                    try {
                        return Long.parseLong((String) obj);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                if (obj instanceof Number) {
                    return ((Number)obj).longValue();
                }
            }
        }
        return null;
    }

    /**
     * A present query value is read by Uri.getBooleanQueryParameter, where "false" and "0" in any
     * letter case are false and everything else is true.
     */
    private static boolean getBooleanParameter(String name, Uri uri, Intent additionalParameters, boolean fallback) {
        if (uri.getQueryParameter(name) != null) {
            return uri.getBooleanQueryParameter(name, fallback);
        }
        else if (additionalParameters != null && additionalParameters.hasExtra(name)) {
            Object obj = additionalParameters.getExtras().get(name);
            if (obj != null) {
                if (obj instanceof String) {
                    // This comparison is case-sensitive, unlike the query path, so an extra
                    // "FALSE" reads as true.
                    return !"false".equals(obj) && !"0".equals(obj);
                }
                if (obj instanceof Number) {
                    // Any non-zero number is true, for example 2 or -1.
                    return ((Number)obj).longValue() != 0;
                }
                if (obj instanceof Boolean) {
                    return ((Boolean)obj).booleanValue();
                }
            }
        }
        return fallback;
    }
}
