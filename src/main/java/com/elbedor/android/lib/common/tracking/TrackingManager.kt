/*
 * Collects analytics events, user properties and crash-report keys, and routes them to the
 * registered event sinks and to Firebase Analytics and Crashlytics. Every tagEvent-style overload
 * builds a single attribute map and wraps the sink dispatch in a Runnable that goes through defer.
 * Before trackingInitialized has finished, defer only queues these runnables; afterwards it
 * submits them to a single worker thread, and the first task on that thread drains the queue.
 * isEnabled gates both the queueing in defer and each runnable at run time, and every change to it
 * is mirrored into Firebase's collection flag. Companion helpers turn attribute values into
 * strings using cached US-locale number formats.
 */
package com.elbedor.android.lib.common.tracking

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.util.Pair
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elbedor.android.lib.CityMaps2GoApplication
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.ElbedorRuntimeHelper
import com.elbedor.android.lib.common.helpers.DeviceHelper
import com.elbedor.android.lib.common.helpers.PreferenceHelper
import com.elbedor.android.lib.common.helpers.TrackingHelper
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory
import com.elbedor.android.lib.common.iap.ElbedorProduct
import com.elbedor.android.lib.common.userproperties.UserPropertyManager
import com.elbedor.android.lib.hub.ElbedorHub
import com.elbedor.android.lib.hub.database.HubContract
import com.elbedor.android.lib.hub.entities.HubList
import com.elbedor.android.lib.hub.entities.HubUser
import com.elbedor.android.lib.hub.entities.HubUserProperty
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.poi.entities.PlaceFactory
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TrackingManager internal constructor() {

    /*
     * attributes
     */
    private val defaultEventAttributes: MutableMap<String, Any?> = HashMap()


    /*
     * state
     */
    var isEnabled = false
        /**
         * Each assignment also forwards the flag to Firebase Analytics collection, so Firebase
         * collection and the local gate in defer and the event runnable always change together.
         */
        internal set(enabled) {
            field = enabled
            FirebaseHelper.setAnalyticsCollectionEnabled(field)
        }
    /**
     * Set to true only inside the drain task, under this manager's monitor, and defer reads it
     * under the same monitor. A deferred runnable is therefore either in the queue when the drain
     * copies it, or it is submitted after the drain task and runs behind it on the same thread.
     */
    internal var isInitialized = false

    /*
     * thread management
     */
    private var trackingExecutor: ExecutorService? = null
    /**
     * Holds runnables deferred before initialization; it is read and written only while holding
     * the manager's monitor.
     */
    private val runnableQueue: Queue<Runnable> = LinkedList()

    /**
     * Each pair holds a flag bit and a sink; an event reaches a sink only when that bit is set in
     * the event's sink mask. Iteration order over the HashSet is not defined.
     */
    private val sinks = HashSet<Pair<Int, EventSink>>()
    /**
     * Null until trackingInitialized stores the application's resolver; init, the save-count
     * property and addDefaultAttributes all query through it.
     */
    private var contentResolver: ContentResolver? = null

    /**
     * Both sinks are registered at construction; trackingInitialized removes the Firebase sink
     * again when the process is not in the foreground.
     */
    init {
        sinks.add(Pair(FLAG_SINK_HUB, HubEventSink(CityMaps2GoApplication.get())))
        sinks.add(Pair(FLAG_SINK_FIREBASE, FirebaseEventSink()))
    }

    /**
     * These values are read when init runs, and events tagged later reuse them unchanged.
     */
    private fun initDefaultEventAttributes(preferenceHelper: PreferenceHelper) {
        defaultEventAttributes["app_name"] = ElbedorBuildConfig.getApplicationId()
        defaultEventAttributes["num_of_app_starts"] = preferenceHelper.numAppstarts
        defaultEventAttributes["Google_ad_id"] = preferenceHelper.googleAdId
        defaultEventAttributes["build_number"] = ElbedorBuildConfig.getVersionCode()
    }

    /**
     * Formats the first-start timestamp as a four-digit year, a dash and a two-digit month, in the
     * device's default time zone; the US locale keeps the digits ASCII.
     */
    private fun initCustomDimensionCohort(preferenceHelper: PreferenceHelper) {
        val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
        FirebaseHelper.setUserProperty("Cohort", sdf.format(Date(preferenceHelper.firstAppstart)))
    }

    /**
     * Conditions are checked in priority order: guide app, then PREMIUM, then PRO. PREMIUM
     * therefore also reports has_pro as YES, while PRO alone gives CMTG_unlocked with has_pro YES
     * and has_premium NO.
     */
    private fun initCustomDimensionAppType(userPropertyManager: UserPropertyManager) {
        val appType: String?
        val hasPro: String?
        val hasPremium: String?
        if (ElbedorBuildConfig.isGuideApp()) {
            appType = "Guide"
            hasPro = "NO"
            hasPremium = hasPro
        } else if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
            appType = "CMTG_premium"
            hasPro = "YES"
            hasPremium = hasPro
        } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
            appType = "CMTG_unlocked"
            hasPro = "YES"
            hasPremium = "NO"
        } else {
            appType = "CMTG_locked"
            hasPro = "NO"
            hasPremium = hasPro
        }
        FirebaseHelper.setUserProperty("App_Type", appType)
        FirebaseHelper.setUserProperty("has_pro", hasPro)
        FirebaseHelper.setUserProperty("has_premium", hasPremium)
    }

    /**
     * Combines the review store, guide flag, factory product and unlock state. For example, store
     * "play", factory product BASE, with PRO unlocked but not PREMIUM, yields
     * "CMTG_Play_Lite_unlocked". A null or unmatched store leaves the value null.
     */
    private fun initCustomDimensionDetailedAppType(userPropertyManager: UserPropertyManager) {
        var detailedAppType: String? = null
        val reviewStore = ElbedorBuildConfig.getReviewStore()
        if (reviewStore != null) {
            when (reviewStore) {
                "amazon" -> {
                    if (ElbedorBuildConfig.isGuideApp()) {
                        detailedAppType = "CMTG_Amazon_Guide"
                    } else
                        when (ElbedorBuildConfig.getFactoryProduct()) {
                            ElbedorProduct.BASE -> detailedAppType = if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Amazon_Lite_premium"
                            } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
                                "CMTG_Amazon_Lite_unlocked"
                            } else {
                                "CMTG_Amazon_Lite_stock"
                            }
                            ElbedorProduct.PRO -> detailedAppType = if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Amazon_Pro_premium"
                            } else {
                                "CMTG_Amazon_Pro"
                            }
                            ElbedorProduct.PREMIUM -> detailedAppType = "CMTG_Amazon_ProjectX"
                        }
                }
                "play" -> {
                    if (ElbedorBuildConfig.isGuideApp()) {
                        detailedAppType = "CMTG_Play_Guide"
                    } else
                        when (ElbedorBuildConfig.getFactoryProduct()) {
                            ElbedorProduct.BASE -> detailedAppType = if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Play_Lite_premium"
                            } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
                                "CMTG_Play_Lite_unlocked"
                            } else {
                                "CMTG_Play_Lite_stock"
                            }
                            ElbedorProduct.PRO -> detailedAppType = if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Play_Pro_premium"
                            } else {
                                "CMTG_Play_Pro"
                            }
                            ElbedorProduct.PREMIUM -> detailedAppType = "CMTG_Play_Premium"
                        }
                }
                "samsung" -> {
                    if (ElbedorBuildConfig.isGuideApp()) {
                        detailedAppType = "CMTG_Samsung_Guide"
                    } else
                        when (ElbedorBuildConfig.getFactoryProduct()) {
                            ElbedorProduct.BASE -> detailedAppType = if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Samsung_Lite_premium"
                            } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
                                "CMTG_Samsung_Lite_unlocked"
                            } else {
                                "CMTG_Samsung_Lite_stock"
                            }
                            ElbedorProduct.PRO -> detailedAppType = if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Samsung_Pro_premium"
                            } else {
                                "CMTG_Samsung_Pro"
                            }
                            ElbedorProduct.PREMIUM -> detailedAppType = "CMTG_Samsung_Premium"
                        }
                }
                "huawei" -> {
                    if (ElbedorBuildConfig.isGuideApp()) {
                        detailedAppType = "CMTG_Huawei_Guide"
                    } else
                        when (ElbedorBuildConfig.getFactoryProduct()) {
                            ElbedorProduct.BASE -> detailedAppType = if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Huawei_Lite_premium"
                            } else if (ElbedorProduct.PRO.isUnlocked(userPropertyManager)) {
                                "CMTG_Huawei_Lite_unlocked"
                            } else {
                                "CMTG_Huawei_Lite_stock"
                            }
                            ElbedorProduct.PRO -> detailedAppType = if (ElbedorProduct.PREMIUM.isUnlocked(userPropertyManager)) {
                                "CMTG_Huawei_Pro_premium"
                            } else {
                                "CMTG_Huawei_Pro"
                            }
                            ElbedorProduct.PREMIUM -> detailedAppType = "CMTG_Huawei_Premium"
                        }
                }
            }
        }
        // Skipping the call when nothing matched leaves any earlier App_Type_Detailed value
        // untouched rather than clearing it.
        if (detailedAppType != null) {
            FirebaseHelper.setUserProperty("App_Type_Detailed", detailedAppType)
        }
    }

    /**
     * Runs from init and again whenever the ListPlaces content URI reports a change.
     */
    private fun initCustomDimensionNumberOfSaves() {
        FirebaseHelper.setUserProperty("Number_Of_Saves", TrackingHelper.getGlobalSaveCountString(contentResolver))
    }

    /**
     * Joins the map ids with commas and no trailing separator, so maps a, b and c give "a,b,c".
     * Crashlytics receives only the count, here 3.
     */
    private fun initUserProfileUIDisplayableMaps() {
        val mapManager = MapManager.getInstance()
        val downloadedMaps = mapManager.uiDisplayableDownloadedMaps
        val maps = StringBuilder()
        for (map in downloadedMaps) {
            if (maps.isNotEmpty()) {
                maps.append(",")
            }
            maps.append(map.id)
        }
        FirebaseHelper.setUserProperty("Maps_Downloaded", maps.toString())
        FirebaseHelper.crashlyticsSetCustomKey("Maps_Downloaded", downloadedMaps.size)
    }

    /**
     * A user id of 0, or a missing hub instance, both count as no customer and yield null.
     */
    private fun getCustomerId(): String? {
        val userId = ElbedorHub.getInstance()?.peekUserId() ?: 0L
        return if (userId != 0L) userId.toString() else null
    }

    /**
     * When there is no customer id, the call is skipped, so a user id set earlier stays in place.
     */
    private fun initCustomerData() {
        val customerId = getCustomerId()
        if (customerId != null) {
            FirebaseHelper.setUserId(customerId)
        }
    }

    /**
     * isEnabled is assigned first, so Firebase's collection flag is set before any user property
     * is pushed. The receiver and observers registered below keep the product-, map- and
     * user-derived properties current after startup.
     */
    private fun init(ctx: Context) {
        val preferenceHelper = PreferenceHelper.getInstance(ctx)
        val userPropertyManager = UserPropertyManager.getInstance()

        isEnabled = isUsageTrackingEnabled
        initDefaultEventAttributes(preferenceHelper)
        initCustomDimensionCohort(preferenceHelper)
        initCustomDimensionAppType(userPropertyManager)
        initCustomDimensionDetailedAppType(userPropertyManager)
        initCustomDimensionNumberOfSaves()
        initUserProfileUIDisplayableMaps()
        initCustomerData()

        val intentFilter = IntentFilter().apply {
            addAction("ELBEDOR_PRODUCT_CHANGED")
            addAction("uiDisplayableMapsChanged")
            addAction("userid_changed")
        }
        // A product change recomputes both app-type properties, a change of displayable maps
        // rebuilds Maps_Downloaded, and a user id change re-applies the customer id.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "ELBEDOR_PRODUCT_CHANGED" -> {
                        initCustomDimensionAppType(userPropertyManager)
                        initCustomDimensionDetailedAppType(userPropertyManager)
                    }
                    "uiDisplayableMapsChanged" -> initUserProfileUIDisplayableMaps()
                    "userid_changed" -> initCustomerData()
                }
            }
        }, intentFilter)

        // With a null Handler, onChange is not posted to any Looper. Passing true for descendants
        // means changes under sub-URIs of the users URI also re-apply the customer id.
        contentResolver!!.registerContentObserver(HubContract.Users.getContentUri(), true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                initCustomerData()
            }
        })
        contentResolver!!.registerContentObserver(HubContract.ListPlaces.getContentUri(), true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                initCustomDimensionNumberOfSaves()
            }
        })
    }

    /**
     * A missing opt-out property means tracking is enabled. When the property exists,
     * getNumberValue is called with 0L, and tracking counts as enabled only if the result is
     * non-null and exactly 0; a stored 1 therefore means disabled.
     */
    val isUsageTrackingEnabled: Boolean
        get() {
            val usageTrackingPropertyValue = UserPropertyManager.getInstance()["UsageTrackingOptOutUserFeature"]
            return if (usageTrackingPropertyValue != null) {
                val value = usageTrackingPropertyValue.getNumberValue(0L)
                value != null && value == 0L
            } else {
                true
            }
        }

    /**
     * Encodes enabled as 0 and disabled as 1, and writes only when the stored value would actually
     * change. When no property exists and tracking is being enabled, nothing is written, because
     * absence already reads as enabled. isEnabled is updated in every case.
     */
    fun setUsageTrackingEnabled(trackingEnabled: Boolean) {
        val userPropertyManager = UserPropertyManager.getInstance()

        var usageTrackingPropertyValue = userPropertyManager["UsageTrackingOptOutUserFeature"]

        if (usageTrackingPropertyValue != null) {
            val newValue = if (trackingEnabled) 0L else 1L
            val oldValue = usageTrackingPropertyValue.getNumberValue(0L)
            if (oldValue != null && oldValue == newValue) {
                usageTrackingPropertyValue = null // not changed
            } else {
                usageTrackingPropertyValue.setNumberValue(newValue)
            }
        } else if (!trackingEnabled) {
            usageTrackingPropertyValue = HubUserProperty("UsageTrackingOptOutUserFeature", 1L)
        }

        if (usageTrackingPropertyValue != null) {
            userPropertyManager.insertOrUpdate(usageTrackingPropertyValue)
        }

        isEnabled = trackingEnabled
    }

    /**
     * Orders the startup work: drop the Firebase sink for background processes, store the
     * resolver, set Crashlytics keys, create the executor, run init on the calling thread, and
     * finally submit the drain task.
     */
    fun trackingInitialized(app: CityMaps2GoApplication, foreground: Boolean) {
        if (!foreground) {
            val iterator = sinks.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().second is FirebaseEventSink) {
                    iterator.remove()
                }
            }
        }

        contentResolver = app.contentResolver

        FirebaseHelper.crashlyticsSetCustomKey("PROCESS_NAME", ElbedorRuntimeHelper.getProcessName())
        FirebaseHelper.crashlyticsSetCustomKey("APP_LANG", DeviceHelper.getCurrentUILanguageConstant().uiLang)

        // One worker thread with a queue bounded at 10000 tasks. CallerRunsPolicy runs an
        // overflowing task on the submitting thread instead of rejecting it.
        trackingExecutor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(10000),
                NamedThreadFactory("tracking-worker-%1\$d"),
                ThreadPoolExecutor.CallerRunsPolicy())

        // init runs synchronously before the drain task is submitted, so user properties and
        // listeners are in place before any queued event runs.
        init(app)

        // Being the first task on the single worker thread, the drain runs ahead of anything defer
        // submits once isInitialized turns true, which keeps queued events in their original
        // order.
        trackingExecutor?.submit(Runnable {
            // process the previously queued events
            val queuedRunnables: Queue<Runnable>

            // The queue is copied and cleared under the lock but run outside it, so callers of
            // defer are not blocked while the backlog executes.
            synchronized(this@TrackingManager) {
                isInitialized = true
                queuedRunnables = LinkedList(runnableQueue)
                runnableQueue.clear()
            }

            var r = queuedRunnables.poll()
            while (r != null) {
                // Each queued runnable is guarded on its own, so one failing event is logged and
                // the rest of the backlog still runs.
                try {
                    r.run()
                } catch (t: Throwable) {
                    Logger.e("Could not execute queued up tracking:", t)
                }

                r = queuedRunnables.poll()
            }
        })
    }

    /**
     * While tracking is disabled, the given runnable is dropped and any backlog is discarded as
     * well, so events queued before initialization are lost if tracking is switched off first. The
     * submit happens outside the lock, and the returned Future is ignored.
     */
    fun defer(r: Runnable) {
        synchronized(this) {
            if (!isEnabled) {
                runnableQueue.clear()
                return
            }

            if (!isInitialized) {
                runnableQueue.add(r)
                return
            }
        }
        trackingExecutor!!.submit(r)
    }

    /**
     * Tracks an exception.
     */
    fun logException(throwable: Throwable?) {
        // Goes through the same enabled and initialized gating as events.
        defer(CrashlyticsRecordExceptionTask(throwable))
    }

    /**
     * Tracks a screen view.
     */
    fun tagScreen(name: String?) {
        defer(CrashlyticsLogScreenTask(name))
    }

    /**
     * Every tagEvent overload forwards to tagEventWithTargetAndLTV with DEFAULT_SINK_MASK, which
     * selects every sink, and an LTV of 0 unless one is given.
     */
    fun tagEvent(eventName: String) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, DEFAULT_LTV.toLong(),
            TrackingManager.EMPTY_ATTRIBUTES)
    }

    /**
     * The vararg values are read as alternating name and value pairs; the parsing happens in the
     * attributesMap overload of tagEventWithTargetAndLTV.
     */
    fun tagEvent(eventName: String, vararg attributes: Any?) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, DEFAULT_LTV.toLong(), *attributes)
    }

    fun tagEvent(eventName: String, attributes: Map<String, Any?>) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, DEFAULT_LTV.toLong(), attributes)
    }

    /**
     * Entries from attributesMap take precedence over vararg pairs that use the same name.
     */
    fun tagEvent(eventName: String, attributesMap: Map<String, Any?>, vararg attributes: Any?) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, DEFAULT_LTV.toLong(), attributesMap, *attributes)
    }

    /**
     * Tracks an event with a given ltv value.
     */
    fun tagEventWithLTV(eventName: String, ltv: Long) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, ltv,
            TrackingManager.EMPTY_ATTRIBUTES)
    }

    fun tagEventWithLTV(eventName: String, ltv: Long, vararg attributes: Any?) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, ltv, *attributes)
    }

    fun tagEventWithLTV(eventName: String, ltv: Long, attributes: Map<String, Any?>) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, ltv, attributes)
    }

    fun tagEventWithLTV(eventName: String, ltv: Long, attributesMap: Map<String, Any?>, vararg attributes: Any?) {
        tagEventWithTargetAndLTV(DEFAULT_SINK_MASK, eventName, ltv, attributesMap, *attributes)
    }

    /**
     * Tracks an event for the given targets
     */
    fun tagEventWithTarget(sinkMask: Long, eventName: String) {
        tagEventWithTargetAndLTV(sinkMask, eventName, DEFAULT_LTV.toLong(),
            TrackingManager.EMPTY_ATTRIBUTES)
    }

    fun tagEventWithTarget(sinkMask: Long, eventName: String, vararg attributes: Any?) {
        tagEventWithTargetAndLTV(sinkMask, eventName, DEFAULT_LTV.toLong(), *attributes)
    }

    fun tagEventWithTarget(sinkMask: Long, eventName: String, attributes: Map<String, Any?>) {
        tagEventWithTargetAndLTV(sinkMask, eventName, DEFAULT_LTV.toLong(), attributes)
    }

    fun tagEventWithTarget(sinkMask: Long, eventName: String, attributesMap: Map<String, Any?>, vararg attributes: Any?) {
        tagEventWithTargetAndLTV(sinkMask, eventName, DEFAULT_LTV.toLong(), attributesMap, *attributes)
    }

    fun tagEventWithTargetAndLTV(sinkMask: Long, eventName: String, ltv: Long, vararg attributes: Any?) {
        // Wraps the pairs with an empty map so that all parsing happens in one place.
        tagEventWithTargetAndLTV(sinkMask, eventName, ltv, emptyMap<String, Any?>(), *attributes)
    }

    /**
     * Names are taken with toString, so a null name becomes "null", and an odd count gives the
     * last name a null value. Only the first occurrence of a name is kept. For example, ("a", 1,
     * "a", 2, "b") yields a=1 and b=null.
     */
    fun tagEventWithTargetAndLTV(sinkMask: Long, eventName: String, ltv: Long, attributesMap: Map<String, Any?>, vararg attributes: Any?) {
        val allAttributes = attributesMap.toMutableMap()

        var i = 0
        while (i < attributes.size) {
            val name = attributes[i++].toString()
            var value: Any? = null
            if (i < attributes.size) {
                value = attributes[i++]
            }
            if (!allAttributes.containsKey(name)) {
                allAttributes[name] = value
            }
        }

        tagEventWithTargetAndLTV(sinkMask, eventName, ltv, allAttributes)
    }

    /**
     * Every path ends here; the actual dispatch is deferred and runs on the worker thread once
     * tracking is initialized.
     */
    fun tagEventWithTargetAndLTV(sinkMask: Long, eventName: String, ltv: Long, attributes: Map<String, Any?>) {
        defer(object : Runnable {
            override fun run() {

                // Rechecked at run time because tracking can be disabled after the runnable was
                // queued or submitted.
                if (!isEnabled) {
                    return
                }

                val allAttributes = attributes.toMutableMap()

                // The count queries inside run here, on the worker thread, not on the caller's
                // thread.
                addDefaultAttributes(allAttributes)

                val stringAttributes = stringifyAttributes(allAttributes)
                for (sink in sinks) {
                    try {
                        if (checkBit(sinkMask, sink.first)) {
                            // Each sink receives its own copy of the string map, so one sink
                            // changing it cannot affect the next; the raw allAttributes map itself
                            // is shared by all sinks.
                            sink.second.trackEvent(eventName, ltv, allAttributes, HashMap(stringAttributes))
                        }
                    } catch (throwable: Throwable) {
                        // A throwing sink is logged and skipped, so the remaining sinks still
                        // receive the event.
                        Logger.e("TrackingManager.tagEventWithTargetAndLTV",
                            "event tracking failed", throwable)
                    }

                }

                // Builds a log line such as "Share, ltv=5, {k=v}"; the LTV part appears only when
                // it is above 0, and null-valued attributes are absent because stringifyAttributes
                // drops them.
                val sb = StringBuilder(eventName)
                if (ltv > 0) {
                    sb.append(", ltv=")
                    sb.append(ltv)
                }
                if (stringAttributes.isNotEmpty()) {
                    sb.append(", ")
                    sb.append(stringAttributes)
                }
                Logger.i("TrackingManager.tagEvent($sinkMask)", sb.toString())
            }
        })
    }

    /**
     * Creates a session data map containing the given event attributes together with the default event attributes
     * under the key "attributes". If tracking is disabled, only the application id is put under the key "app".
     */
    fun createSessionDataWithEventAttributes(attributes: Map<String, Any>): Map<String, Any> {

        val result = HashMap<String, Any>()

        if (isEnabled) {
            val allAttributes = HashMap<String, Any?>(attributes)

            addDefaultAttributes(allAttributes)
            result["attributes"] = allAttributes
        } else {
            result["app"] = ElbedorBuildConfig.getApplicationId()
        }

        return result
    }

    /**
     * Values supplied by the caller are never overwritten. Each count is queried only when its key
     * is missing, so passing number_of_saves, for example, also skips the matching Crashlytics key
     * update.
     */
    private fun addDefaultAttributes(attributes: MutableMap<String, Any?>) {
        for ((key, value) in defaultEventAttributes) {
            if (!attributes.containsKey(key)) {
                attributes[key] = value
            }
        }

        if (!attributes.containsKey("number_of_lists")) {
            attributes["number_of_lists"] = HubList.queryUIListCount(contentResolver)
        }

        if (!attributes.containsKey("number_of_saves")) {
            val numSaves = PlaceFactory.queryGlobalSaveCount(contentResolver)
            attributes["number_of_saves"] = numSaves
            FirebaseHelper.crashlyticsSetCustomKey("number_of_saves", numSaves)
        }

        if (!attributes.containsKey("number_of_notes")) {
            val numNotes = PlaceFactory.queryGlobalNoteCount(contentResolver)
            attributes["number_of_notes"] = numNotes
            FirebaseHelper.crashlyticsSetCustomKey("number_of_notes", numNotes)
        }

        if (!attributes.containsKey("number_of_maps")) {
            val mapManager = MapManager.getInstance()

            attributes["number_of_maps"] = mapManager.uiDisplayableDownloadedMaps.size
        }

        if (!attributes.containsKey("login_state")) {
            // The user read through the resolver may be null, and getLoginState maps that case to
            // "None".
            val user = HubUser.getSelf(contentResolver)

            attributes["login_state"] = getLoginState(user)
        }
    }

    /**
     * Sets the app-start Crashlytics key immediately, then tags App_launch through the normal
     * deferred path.
     */
    fun trackAppLaunchEvent(app: CityMaps2GoApplication) {
        FirebaseHelper.crashlyticsSetCustomKey("NUM_APP_STARTS", PreferenceHelper.getInstance(app).numAppstarts)

        val connMgr = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var activeWifi: NetworkInfo? = null
        // Stops at the first network that reports Wi-Fi and connected; null networks and missing
        // NetworkInfo entries are skipped.
        for (network in connMgr.allNetworks) {
            if (network == null) continue
            val networkInfo = connMgr.getNetworkInfo(network)
            if (networkInfo != null &&
                networkInfo.type == ConnectivityManager.TYPE_WIFI &&
                networkInfo.isConnected) {
                activeWifi = networkInfo
                break
            }
        }

        val wifiStatus = if (activeWifi != null) "connected" else "not_connected"
        val appLang = DeviceHelper.getCurrentLanguage().uiLang
        val appLaunchTrigger = app.appLaunchTrigger
        // user_id is null when there is no customer; it stays in the raw attributes but is dropped
        // from the stringified map.
        tagEvent("App_launch",
                "WIFI_status", wifiStatus,
                "app_lang", appLang,
                "app_launch_trigger", appLaunchTrigger,
                "user_id", getCustomerId())
    }

    /**
     * With DEFAULT_SINK_MASK (-1), every bit is set, so all sinks match; with a mask of 1, bit 2
     * gives 1 and 2 = 0, so the Firebase sink is skipped.
     */
    private fun checkBit(bitfield: Long, bit: Int): Boolean {
        return bitfield and bit.toLong() != 0L
    }

    /**
     * Each method is a no-op when the lazily provided Firebase instance is null. The Crashlytics
     * methods require a non-null message, throwable, key and value whenever Crashlytics is
     * available, because they apply !! before calling it.
     */
    object FirebaseHelper {

        private val analytics: FirebaseAnalytics? by lazy(FirebaseAnalyticsProvider)
        private val crashlytics: FirebaseCrashlytics? by lazy(FirebaseCrashlyticsProvider)

        fun setUserProperty(propertyName: String, propertyValue: String?) {
            analytics?.setUserProperty(propertyName, propertyValue)
        }

        /**
         * Analytics receives the id even when it is null, while Crashlytics is updated only for a
         * non-null id.
         */
        fun setUserId(userId: String?) {
            analytics?.setUserId(userId)
            if (userId != null) {
                crashlytics?.setUserId(userId)
            }
        }

        fun setAnalyticsCollectionEnabled(enabled: Boolean) {
            analytics?.setAnalyticsCollectionEnabled(enabled)
        }

        @JvmStatic
        fun logEvent(name: String, attributes: Bundle?) {
            analytics?.logEvent(name, attributes)
        }

        fun crashlyticsLog(msg: String?) {
            crashlytics?.log(msg!!)
        }

        fun crashlyticsRecordException(throwable: Throwable?) {
            crashlytics?.recordException(throwable!!)
        }

        fun crashlyticsSetCustomKey(key: String?, value: Int) {
            crashlytics?.setCustomKey(key!!, value)
        }

        fun crashlyticsSetCustomKey(key: String?, value: String?) {
            crashlytics?.setCustomKey(key!!, value!!)
        }
    }

    companion object {

        /**
         * Events tagged without an explicit LTV carry 0, so their log line shows no LTV part.
         */
        private const val DEFAULT_LTV = 0

        const val FLAG_SINK_HUB = 1
        const val FLAG_SINK_FIREBASE = 1 shl 1

        /**
         * All 64 bits are set, so every current and future sink flag matches.
         */
        const val DEFAULT_SINK_MASK: Long = -1L

        @JvmStatic
        val instance: TrackingManager by lazy(TrackingManagerInstanceFactory)

        /**
         * Shared and never mutated here, because every path copies attributes with toMutableMap
         * before adding to them.
         */
        private val EMPTY_ATTRIBUTES: Map<String, Any> = HashMap()

        /**
         * These patterns allow at most 0, 1, 7 or 16 fraction digits, with trailing zeros dropped;
         * with "0.#", 2.0 gives "2" and 2.34 gives "2.3".
         */
        const val ZERO_DIGIT_DECIMAL_FORMAT_PATTERN = "0"
        const val ONE_DIGIT_DECIMAL_FORMAT_PATTERN = "0.#"
        const val SEVEN_DIGIT_DECIMAL_FORMAT_PATTERN = "0.#######"
        const val SIXTEEN_DIGIT_DECIMAL_FORMAT_PATTERN = "0.################"

        /**
         * Same pattern strings as the ZERO, SEVEN and SIXTEEN constants above, grouped by value
         * type.
         */
        const val DEFAULT_INTEGER_DECIMAL_FORMAT_PATTERN = "0"
        const val DEFAULT_FLOAT_DECIMAL_FORMAT_PATTERN = "0.#######"
        const val DEFAULT_DOUBLE_DECIMAL_FORMAT_PATTERN = "0.################"

        /**
         * Returns the login state of the given `user`.
         *
         * The returned string is one of "logged_in_email", "logged_in_facebook", "logged_in_email_and_facebook",
         * "anonymous" or "None" if user is `null`.
         *
         * @param user a [HubUser]
         * @return login state of the given `user`
         */
        @JvmStatic
        fun getLoginState(user: HubUser?): String {
            if (user == null) {
                return "None"
            }
            if (user.authenticationStatus == HubUser.AuthenticationStatus.ANONYMOUS) {
                return "anonymous"
            }

            // The email and Facebook flags are combined into one of the three logged-in strings
            // for non-anonymous users.
            val hasCredentials = user.isEmailUser
            val hasFacebook = user.isFacebookUser
            if (hasCredentials && !hasFacebook) {
                return "logged_in_email"
            } else if (!hasCredentials && hasFacebook) {
                return "logged_in_facebook"
            } else {
                return "logged_in_email_and_facebook"
            }
        }



        /**
         * A null input gives null. The US symbols always make the decimal separator a dot, and
         * since the patterns have no grouping, 1234.5 with "0.#" gives "1234.5".
         */
        @JvmStatic
        fun formatWithPattern(d: Double?, decimalFormatPattern: String): String? {
            return if (d == null) {
                null
            } else getNumberFormatForPattern(decimalFormatPattern).format(d)
        }

        /**
         * The Float is widened to Double first: 0.1f becomes 0.10000000149011612, and "0.#######"
         * turns that back into "0.1".
         */
        @JvmStatic
        fun formatWithPattern(f: Float?, decimalFormatPattern: String): String? {
            return formatWithPattern(f?.toDouble(), decimalFormatPattern)
        }

        /**
         * Doubles use 16 fraction digits and Floats 7, integer types none, and any other type its
         * toString. Because DecimalFormat never uses scientific notation with these patterns, 1e10
         * gives "10000000000" and 1.5e-20 rounds to "0".
         */
        @JvmStatic
        fun stringifyAttributeValue(attributeValue: Any?): String? {
            if (attributeValue == null)
                return null

            if (attributeValue is String) {
                return attributeValue
            } else if (attributeValue is Double) {
                return getNumberFormatForPattern(SIXTEEN_DIGIT_DECIMAL_FORMAT_PATTERN).format(attributeValue)
            } else if (attributeValue is Float) {
                return getNumberFormatForPattern(SEVEN_DIGIT_DECIMAL_FORMAT_PATTERN).format(attributeValue)
            } else if (attributeValue is Long || attributeValue is Int || attributeValue is Short || attributeValue is Byte) {
                return getNumberFormatForPattern(ZERO_DIGIT_DECIMAL_FORMAT_PATTERN).format(attributeValue)
            } else {
                return attributeValue.toString()
            }
        }

        /**
         * Entries whose value stringifies to null are omitted, so the result holds only non-null
         * strings.
         */
        private fun stringifyAttributes(attributesMap: Map<String, Any?>): Map<String, String> {
            val result = HashMap<String, String>()
            for ((key, value) in attributesMap) {
                val stringifiedValue = stringifyAttributeValue(value)
                if (key != null && stringifiedValue != null) {
                    result[key] = stringifiedValue
                }
            }
            return result
        }

        /**
         * Caches one NumberFormat per pattern string, all built with US symbols and shared by
         * every caller of the helpers above.
         */
        private val decimalFormatByPatternCache: MutableMap<String, NumberFormat> = HashMap()

        /**
         * A pattern seen for the first time creates and stores its format; later calls return the
         * same instance.
         */
        private fun getNumberFormatForPattern(pattern: String): NumberFormat {
            var result: NumberFormat? = decimalFormatByPatternCache[pattern]

            if (result == null) {
                result = DecimalFormat(pattern, DecimalFormatSymbols(Locale.US))
                decimalFormatByPatternCache[pattern] = result
            }
            return result
        }
    }
}
