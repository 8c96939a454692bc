/*
 * Reads the install referrer once per install, pulls campaign parameters out of it and turns
 * utm_content into a deep link into this app. getInstallReferrer checks a fetched flag in
 * PreferenceHelper, then opens an asynchronous Install Referrer connection; all work happens in
 * the listener callback. On an OK response the raw referrer is parsed as a query string. Missing
 * values are filled first from a nested "referrer" parameter as it is, then from its URL-decoded
 * form. The fetched flag is set only after OK, so other responses leave the next call free to try
 * again.
 */
package com.elbedor.android.lib.common.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.elbedor.android.lib.CityMaps2GoApplication
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.common.helpers.PreferenceHelper
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Query keys looked up both in the outer referrer string and in the nested one found under
 * REFERRER.
 */
private const val UTM_SOURCE = "utm_source"
private const val UTM_MEDIUM = "utm_medium"
private const val UTM_TERM = "utm_term"
private const val UTM_CONTENT = "utm_content"
private const val UTM_CAMPAIGN = "utm_campaign"
private const val ADJUST_REFTAG = "adjust_reftag"
private const val REFERRER = "referrer"

fun getInstallReferrer(context: Context) {
    val preferenceHelper = PreferenceHelper.getInstance(context)
    // The flag is only set at the end of the OK branch, so this returns early only after one full
    // successful read.
    if (preferenceHelper.isInstallReferrerFetched) {
        return
    }
    val referrerClient = InstallReferrerClient.newBuilder(context).build()
    // The connection is asynchronous: this function returns at once and the results arrive later
    // in the listener.
    referrerClient.startConnection(object : InstallReferrerStateListener {

        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    Logger.i("getInstallReferrer()", "onInstallReferrerSetupFinished(InstallReferrerResponse.OK)")
                    val response: ReferrerDetails = referrerClient.installReferrer
                    val referrerUrl = response.installReferrer
                    Logger.i("getInstallReferrer()", "onInstallReferrerSetupFinished(InstallReferrerResponse.OK): " +
                            "\nreferrerUrl=${referrerUrl}, " +
                            "\nreferrerClickTime=${response.referrerClickTimestampSeconds}, " +
                            "\nappInstallTime=${response.installBeginTimestampSeconds}, " +
                            "\ninstantExperienceLaunched=${response.googlePlayInstantParam}")

                    // The raw referrer has no scheme or "?", so prefixing "?" makes Uri treat the
                    // whole string as a query; "utm_source=a&utm_medium=b" becomes
                    // "?utm_source=a&utm_medium=b", and getQueryParameter returns decoded values.
                    val referrer: Uri = Uri.parse("?$referrerUrl")
                    var utmSource = referrer.getQueryParameter(UTM_SOURCE)
                    var utmMedium = referrer.getQueryParameter(UTM_MEDIUM)
                    var utmTerm = referrer.getQueryParameter(UTM_TERM)
                    var utmContent = referrer.getQueryParameter(UTM_CONTENT)
                    var utmCampaign = referrer.getQueryParameter(UTM_CAMPAIGN)
                    var adjustRefTag = referrer.getQueryParameter(ADJUST_REFTAG)

                    // The value arrives already decoded once, so it may itself be a query string
                    // such as "utm_source=x&utm_term=y".
                    val referrerContainer = referrer.getQueryParameter(REFERRER)
                    if (referrerContainer != null) {
                        val containedRef: Uri = Uri.parse("?$referrerContainer")

                        // Outer values take precedence: each nested lookup only fills a parameter
                        // that is still null.
                        if (utmSource == null) {
                            utmSource = containedRef.getQueryParameter(UTM_SOURCE)
                        }
                        if (utmMedium == null) {
                            utmMedium = containedRef.getQueryParameter(UTM_MEDIUM)
                        }
                        if (utmTerm == null) {
                            utmTerm = containedRef.getQueryParameter(UTM_TERM)
                        }
                        if (utmContent == null) {
                            utmContent = containedRef.getQueryParameter(UTM_CONTENT)
                        }
                        if (utmCampaign == null) {
                            utmCampaign = containedRef.getQueryParameter(UTM_CAMPAIGN)
                        }
                        if (adjustRefTag == null) {
                            adjustRefTag = containedRef.getQueryParameter(ADJUST_REFTAG)
                        }

                        // This second pass handles double encoding. The outer
                        // "referrer=utm_source%253Dx" yields "utm_source%3Dx", which has no
                        // utm_source key; URLDecoder turns it into "utm_source=x", so utm_source
                        // becomes "x".
                        try {
                            val decodedContainedRef: Uri = Uri.parse(
                                    "?${URLDecoder.decode(referrerContainer, "UTF-8")}")
                            if (utmSource == null) {
                                utmSource = decodedContainedRef.getQueryParameter(UTM_SOURCE)
                            }
                            if (utmMedium == null) {
                                utmMedium = decodedContainedRef.getQueryParameter(UTM_MEDIUM)
                            }
                            if (utmTerm == null) {
                                utmTerm = decodedContainedRef.getQueryParameter(UTM_TERM)
                            }
                            if (utmContent == null) {
                                utmContent = decodedContainedRef.getQueryParameter(UTM_CONTENT)
                            }
                            if (utmCampaign == null) {
                                utmCampaign = decodedContainedRef.getQueryParameter(UTM_CAMPAIGN)
                            }
                            if (adjustRefTag == null) {
                                adjustRefTag = decodedContainedRef.getQueryParameter(ADJUST_REFTAG)
                            }
                        } catch (e: UnsupportedEncodingException) {
                            // A decode failure only logs; values found in the earlier passes are
                            // kept.
                            Logger.e("getInstallReferrer()", "Could not URLDecode referrer", e)
                        }
                    }

                    Logger.i("getInstallReferrer()", "Extracted parameters: "
                            + "utm_source='${utmSource}', "
                            + "utm_medium='${utmMedium}', "
                            + "utm_term='${utmTerm}', "
                            + "utm_content='${utmContent}', "
                            + "utm_campaign='${utmCampaign}', "
                            + "adjust_reftag='${adjustRefTag}'"
                    )

                    // utm_content is treated as a URL-encoded deep link URI; with no utm_content,
                    // no intent is built.
                    if (utmContent != null) {
                        try {
                            val deepLinkUri = Uri.parse(URLDecoder.decode(utmContent, "UTF-8"))
                            val deepLinkIntent = Intent(Intent.ACTION_VIEW, deepLinkUri)
                            // Setting the package limits resolution to this app's own activities.
                            deepLinkIntent.`package` = ElbedorBuildConfig.getApplicationId()
                            // Verify it resolves
                            val activities = context.packageManager.queryIntentActivities(deepLinkIntent, PackageManager.MATCH_DEFAULT_ONLY)
                            // If no activity matches, the link is dropped, yet the fetched flag is
                            // still set below.
                            if (activities.isNotEmpty()) {
                                // Start the deep link intent right away if the app is already in use.
                                // Otherwise store it in preferences and start it when app is started.
                                val application = CityMaps2GoApplication.get()
                                if (application.appUsageActivityCount > 0) {
                                    context.startActivity(deepLinkIntent)
                                } else {
                                    preferenceHelper.deferredDeepLinkUri = deepLinkUri
                                }
                            }
                        } catch (e: UnsupportedEncodingException) {
                            Logger.e("getInstallReferrer()", "Could not URLDecode utm_content", e)
                        } catch (e: IllegalArgumentException) {
                            Logger.e("getInstallReferrer()", "Could not URLDecode utm_content", e)
                        }
                    }
                    // Marks the referrer as handled whether or not a deep link was found or
                    // started.
                    preferenceHelper.setInstallReferrerFetched()
                }
                // Nothing is stored here, so a later call to getInstallReferrer tries again.
                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                    //API not available on the current Play Store app
                    Logger.w("getInstallReferrer()", "onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)")
                }
                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                    //Connection couldn't be established
                    Logger.w("getInstallReferrer()", "onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE)")
                }
            }
            // Runs after every response code, including codes the when does not list, so each
            // connection is closed once setup reports back.
            referrerClient.endConnection()
        }

        // A disconnect is only logged; there is no reconnect, and the flag stays unset unless OK
        // was handled.
        override fun onInstallReferrerServiceDisconnected() {
            Logger.i("getInstallReferrer()", "onInstallReferrerServiceDisconnected()")
        }
    })
}
