/*
 * Runs the hub sync for the signed-in user by building a graph of Bolts tasks, each an upload or
 * download callable on the inherited sync executor. It then blocks until the base class's final
 * task over all of them completes. Two extras prune the graph: upload drops every download step,
 * and only_profile drops everything but the profile pair. The adapter also serves place lookups
 * through getPersistedPlace, which loads places on its own pool and persists ones that have no id
 * yet. It reacts to the removal of one user property by storing a popup property and broadcasting
 * that a popup is available.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import bolts.Continuation;
import bolts.Task;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncListPlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncListsCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncPrivatePlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncTagsCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserMessagesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserPlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserProfileCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserPropertiesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.DownSyncUserTagsCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncListPlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncListsCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncPrivatePlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncTimezoneCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserMessagesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserPlacesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserProfileCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserPropertiesCallable;
import com.elbedor.android.lib.hub.sync.hub.callables.UpSyncUserTagsCallable;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.PlaceLoadedFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HubSyncAdapter extends ElbedorSyncAdapter implements UserPropertyChangeListener {
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_ONLY_PROFILE = "only_profile";

    /**
     * One core thread with a 1000-slot queue: ThreadPoolExecutor starts extra threads, up to 15,
     * only once the queue is full, and beyond that CallerRunsPolicy runs the load on the calling
     * thread instead of rejecting it; idle extra threads exit after 60 seconds.
     */
    private final ExecutorService getPoiExecutor = new ThreadPoolExecutor(1, 15, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000),
                                                        new NamedThreadFactory("poi-worker-%1$d"), new ThreadPoolExecutor.CallerRunsPolicy());
    /**
     * Maps an id pair to the future of its load; read and changed only while synchronized on the
     * map itself.
     */
    private final Map<UniqueIdHubIdKey, PlaceLoadedFuture> runningPlaceRequests;

    public HubSyncAdapter(Context context, boolean autoInitialize) {
        this(context, autoInitialize, false);
    }

    @SuppressWarnings("WeakerAccess")
    public HubSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        runningPlaceRequests = new HashMap<>(15);
    }

    @Override
    public ContentResolver getContentResolver() {
        // Exposes the inherited resolver field, the same one getPersistedPlace hands to
        // PlaceFactory.
        return mContentResolver;
    }

    @Override
    public ExecutorService getSyncExecutor() {
        // Exposes the inherited executor that every callable scheduled in onPerformSync runs on.
        return syncExecutor;
    }

    /**
     * Added and updated properties are only logged; only removal can trigger an action.
     */
    @Override
    public void onUserPropertyAdded(HubUserProperty newProperty) {

        Logger.v("HubSyncAdapter.onUserPropertyAdded", "newProperty=" + newProperty);

    }

    @Override
    public void onUserPropertyUpdated(HubUserProperty newProperty) {

        Logger.v("HubSyncAdapter.onUserPropertyUpdated", "newProperty=" + newProperty);

    }

    @Override
    public void onUserPropertyRemoved(HubUserProperty oldProperty) {

        Logger.v("HubSyncAdapter.onUserPropertyRemoved", "oldProperty=" + oldProperty);

        if (oldProperty == null) {
            return;
        }

        final Context context = getContext();

        // Only the TUI_TEMP_FULL_UNLOCK key is acted on; other keys fall to the empty default.
        switch (oldProperty.getKey()) {
            case "TUI_TEMP_FULL_UNLOCK": {
                final String value = oldProperty.getStringValue();
                // A removed temporary unlock with a string value, while PRO is still locked,
                // stores that value as SHOW_WEBVIEW_POPUP and then broadcasts
                // FEATURE_POPUP_AVAILABLE; setPackage limits delivery to receivers in this app's
                // own package.
                if (value != null && !ElbedorProduct.PRO.isUnlocked()) {
                    //noinspection ConstantConditions
                    UserPropertyManager.getInstance().insertOrUpdate(new HubUserProperty("SHOW_WEBVIEW_POPUP", value));
                    context.sendBroadcast(new Intent("com.elbedor.android.citymaps2go.FEATURE_POPUP_AVAILABLE").setPackage(context.getPackageName()));
                }
                break;
            }
            default:
        }
    }

    /**
     * Returns the place for either id, loading it through PlaceFactory on getPoiExecutor and
     * blocking until the load's future resolves. The map lookup, load start, wait and removal all
     * run inside one synchronized block on runningPlaceRequests, so concurrent calls on this
     * adapter run one after another. Returns null when both ids are null, and null when the load
     * ends with an ExecutionException, which is logged.
     */
    @Override
    public Place getPersistedPlace(final Long uniqueId, final Long hubId, final SyncContext syncContext) {

        // Checked before the key is built, because the key's constructor throws
        // IllegalArgumentException for this case.
        if (uniqueId == null && hubId == null) {
            return null;
        }

        synchronized (runningPlaceRequests) {

            Place place = null;
            final UniqueIdHubIdKey key = new UniqueIdHubIdKey(uniqueId, hubId);

            PlaceLoadedFuture entry = runningPlaceRequests.get(key);
            boolean persistOnCall = entry == null; //only the caller that started the request removes it again

            if (entry == null) {
                entry = new PlaceLoadedFuture();
                // The listener persists a loaded place only when it has no id yet, stamping it
                // with the sync context's current time, so an already stored place is not written
                // again by this listener.
                PlaceFactory.loadByUniqueIdAsync(uniqueId, hubId, null, mContentResolver, entry, new PlaceFactory.PersistPlaceListener() {
                    @Override
                    public void persistPlace(Place place, ContentResolver contentResolver) {
                        if (place.getId() == null) {
                            place.persist(contentResolver, syncContext.getNow(), true);
                        }
                    }
                }, getPoiExecutor);
                runningPlaceRequests.put(key, entry);
            }

            try {
                // entry.get() can throw InterruptedException; the loop retries until the future
                // completes, so an interrupt never ends the wait.
                while (true) {
                    try {
                        place = entry.get();
                        break;
                    } catch (InterruptedException e) {
                        //retry
                    }
                }
            } catch (ExecutionException e) {
                // A failed load is logged and place stays null, which the method then returns.
                Logger.w("HubSyncAdapter.getPersistedPlace(" + syncContext.getLogToken() + ")", "Could not load place with uniqueId=" + uniqueId, e);
            }

            // Removing the entry before returning makes a later call for the same ids start a
            // fresh load instead of reusing a finished future.
            if (persistOnCall) { //remove the entry if it was created now
                runningPlaceRequests.remove(key);
            }

            return place;
        }
    }

    /**
     * Map key that matches on either id. Example: (5, 9) equals (5, null) through uniqueId and
     * equals (null, 9) through hubId, but (5, null) and (null, 9) are not equal because they share
     * no id.
     */
    private static final class UniqueIdHubIdKey {
        private final Long uniqueId;
        private final Long hubId;

        private UniqueIdHubIdKey(Long uniqueId, Long hubId) {
            if (uniqueId == null && hubId == null) {
                throw new IllegalArgumentException("uniqueId and hubId cannot be null at the same time!");
            }
            this.uniqueId = uniqueId;
            this.hubId = hubId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UniqueIdHubIdKey)) return false;
            UniqueIdHubIdKey that = (UniqueIdHubIdKey) o;
            // A null id never matches: a field counts only when it is non-null on this key and
            // equal on the other.
            return (uniqueId != null && uniqueId.equals(that.uniqueId))
                    || (hubId != null && hubId.equals(that.hubId));
        }

        @Override
        public int hashCode() {
            //keys are equal when either id matches, so all keys must share one hash code
            return 0;
        }

        @Override
        public String toString() {
            return "UniqueIdHubIdKey{" +
                    "uniqueId=" + uniqueId +
                    ", hubId=" + hubId +
                    '}';
        }
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);

        ElbedorHub elbedorHub = ElbedorHub.getInstance(getContext());
        ElbedorHub.HubUserInfo userInfo = elbedorHub.getHubUserInfo();
        // The adapter fills both of the first two slots, where EventSyncAdapter passes null for
        // the second; the context is built before validation so its log token can tag the error
        // line.
        final SyncContext context = new SyncContext(this, this, userInfo, syncCancellationTokenSource);
        final String logToken = context.getLogToken();

        // Invalid user info ends the sync before any task is created or the started broadcast is
        // sent.
        if (userInfo == null || StringHelper.isEmpty(userInfo.accessToken) || userInfo.userId == 0) {
            Logger.e("HubSyncAdapter.onPerformSync(" + logToken + ")", "not starting sync because of invalid HubUserInfo: " + userInfo);
            return;
        }

        // Task count by flags: neither set gives 18 tasks (9 uploads, 9 downloads); upload alone
        // gives the 9 uploads; only_profile alone gives the profile upload and download; both set
        // give the profile upload only.
        final boolean uploadOnly = extras.getBoolean("upload", false);
        final boolean onlyProfile = extras.getBoolean(EXTRA_ONLY_PROFILE, false);

        Logger.i("HubSyncAdapter.onPerformSync(" + logToken + ")", "starting sync: account: " + account.name + " authority: " + authority + " extras: " + extras.toString()
                + " uploadOnly: " + uploadOnly
                + " userId: " + userInfo.userId
        );

        List<Task<Void>> tasks = new ArrayList<>();

        // The profile upload runs in every mode; Task.call starts its callable at once on
        // syncExecutor, so every task without a dependency runs alongside the others.
        Task<Void> upProfileTask = Task.call(new UpSyncUserProfileCallable(context), syncExecutor);
        tasks.add(upProfileTask);

        // These stay null under only_profile; the download branch reads them only under the same
        // !onlyProfile check, where they have been assigned.
        Task<Void> upPrivatePlacesTask = null;
        Task<Void> upListsTask = null;
        Task<Void> upUserPlaces = null;
        Task<Void> upListPlacesTask = null;
        Task<Void> upUserTagsTask = null;
        Task<Void> upUserPropertiesTask = null;

        if (!onlyProfile) {
            upPrivatePlacesTask = Task.call(new UpSyncPrivatePlacesCallable(context), syncExecutor);
            upListsTask = Task.call(new UpSyncListsCallable(context), syncExecutor);
            upUserTagsTask = Task.call(new UpSyncUserTagsCallable(context), syncExecutor);
            final Task<Void> upTimezoneTask = Task.call(new UpSyncTimezoneCallable(context), syncExecutor);
            Task<Void> upMessagesTask = Task.call(new UpSyncUserMessagesCallable(context), syncExecutor);
            // onSuccessTask runs the next callable only after the previous task succeeds; if that
            // task fails or is cancelled, the follower ends the same way without running, so user
            // places are uploaded only after private places.
            upUserPlaces = upPrivatePlacesTask.onSuccessTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    return Task.call(new UpSyncUserPlacesCallable(context), syncExecutor);
                }
            });
            final List<Task<Void>> dependencies = new ArrayList<>();
            dependencies.add(upListsTask);
            dependencies.add(upUserPlaces);
            dependencies.add(upPrivatePlacesTask); //lists and places have to be uploaded before the list places
            // whenAllResult waits for all three and fails if any failed, so a failed list or place
            // upload also skips the list-place upload.
            upListPlacesTask = Task.whenAllResult(dependencies).onSuccessTask(new Continuation<List<Void>, Task<Void>>() {
                @Override
                public Task<Void> then(Task<List<Void>> task) throws Exception {
                    return Task.call(new UpSyncListPlacesCallable(context), syncExecutor);
                }
            });
            // User properties have no upload dependency and start at once.
            upUserPropertiesTask = Task.call(new UpSyncUserPropertiesCallable(context), syncExecutor);

            // Chained tasks are added alongside their roots so getFinalTask receives every task of
            // the upload graph.
            tasks.addAll(Arrays.asList(upPrivatePlacesTask, upListsTask, upUserTagsTask,
                    upTimezoneTask, upMessagesTask, upUserPlaces, upListPlacesTask, upUserPropertiesTask));
        }

        if (!uploadOnly) {

            // Each download follows its matching upload, so server data is fetched after local
            // changes were sent; the profile download runs even under only_profile.
            Task<Void> downProfileTask = upProfileTask.onSuccessTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    return Task.call(new DownSyncUserProfileCallable(context), syncExecutor);
                }
            });
            tasks.add(downProfileTask);

            if (!onlyProfile) {
                // Copied to a final local because the variable is assigned twice above and an
                // anonymous class may only capture final locals; the same holds for the
                // user-properties copy below.
                final Task<Void> finalUpPrivatePlacesTask = upPrivatePlacesTask;

                Task<Void> downPrivatePlacesTask = finalUpPrivatePlacesTask.onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return Task.call(new DownSyncPrivatePlacesCallable(context), syncExecutor);
                    }
                });
                Task<Void> downListsTask = upListsTask.onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return Task.call(new DownSyncListsCallable(context), syncExecutor);
                    }
                });

                // Tag downloads need no upload first and start at once.
                Task<Void> downTagsTask = Task.call(new DownSyncTagsCallable(context), syncExecutor);

                // Messages wait on the profile download, not on the message upload.
                Task<Void> downMessagesTask = downProfileTask.onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return Task.call(new DownSyncUserMessagesCallable(context), syncExecutor);
                    }
                });

                final List<Task<Void>> downTagsDependencies = new ArrayList<>();
                downTagsDependencies.add(upUserTagsTask);
                downTagsDependencies.add(downTagsTask);
                // User tags wait for both the user-tag upload and the tag download.
                Task<Void> downUserTagsTask = Task.whenAllResult(downTagsDependencies).onSuccessTask(new Continuation<List<Void>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Void>> task) throws Exception {
                        return Task.call(new DownSyncUserTagsCallable(context), syncExecutor);
                    }
                });

                final List<Task<Void>> downUserPlacesDependencies = new ArrayList<>();
                downUserPlacesDependencies.add(upUserPlaces);
                downUserPlacesDependencies.add(downPrivatePlacesTask);
                // User places wait for their own upload and for the private-place download.
                Task<Void> downUserPlacesTask = Task.whenAllResult(downUserPlacesDependencies).onSuccessTask(new Continuation<List<Void>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Void>> task) throws Exception {
                        return Task.call(new DownSyncUserPlacesCallable(context), syncExecutor);
                    }
                });

                final List<Task<Void>> listPlacesDependencies = new ArrayList<>();
                listPlacesDependencies.add(upListPlacesTask);
                listPlacesDependencies.add(downPrivatePlacesTask);
                listPlacesDependencies.add(downListsTask);
                // List places wait for the list-place upload and for both the private-place and
                // list downloads.
                Task<Void> downListPlacesTask = Task.whenAllResult(listPlacesDependencies).onSuccessTask(new Continuation<List<Void>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Void>> task) throws Exception {
                        return Task.call(new DownSyncListPlacesCallable(context), syncExecutor);
                    }
                });

                final Task<Void> finalUpUserPropertiesTask = upUserPropertiesTask;
                Task<Void> downUserPropertiesTask = finalUpUserPropertiesTask.onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return Task.call(new DownSyncUserPropertiesCallable(context), syncExecutor);
                    }
                });
                tasks.addAll(Arrays.asList(downPrivatePlacesTask, downListsTask, downTagsTask, downMessagesTask,
                        downUserTagsTask, downUserPlacesTask, downListPlacesTask, downUserPropertiesTask));
            }
        }
        // Sent only after validation passed and the graph is built; skipped when no context is
        // available.
        Context context2 = getContext();
        if (context2 != null) {
            context2.sendBroadcast(new Intent("com.elbedor.android.sync_started")
                    .putExtra("account", account)
                    .putExtra("authority", authority));
        }

        // Every task in the list, the sync result and the sync context go to the base class, whose
        // returned task the loop below waits on.
        Task<Void> finalTask = getFinalTask(account, extras, authority, syncResult, tasks, context);

        // The loop swallows InterruptedException so the method keeps blocking; returning early
        // would let the sync framework treat the sync as finished while tasks still run.
        while (!finalTask.isCompleted()) {
            try {
                finalTask.waitForCompletion();
            } catch (InterruptedException e) {
                //keep waiting until the sync is done
            }
        }
    }

    @Override
    protected String getDebugNotificationMessage(Bundle extras) {
        // Like the event variant but also reports only_profile, e.g. empty extras give
        // "caller=null, uploadOnly=false, profileOnly=false, reason=null".
        return "caller=" + extras.getString("caller") + ", uploadOnly=" + extras.getBoolean("upload", false) + ", profileOnly=" + extras.getBoolean(EXTRA_ONLY_PROFILE, false) + ", reason=" + extras.getString("reason");
    }

    @Override
    protected Map<String, Object> addDefaultTrackingParameters(Map<String, Object> extras) {
        // Takes the base parameters, then calls addToMapIfNotPresent on the incoming extras map
        // with key syncExtra_only_profile and default false, and returns the map produced by the
        // base class.
        final Map<String, Object> params = super.addDefaultTrackingParameters(extras);

        addToMapIfNotPresent(extras, "syncExtra_" + EXTRA_ONLY_PROFILE, false);
        return params;
    }

    @Override
    protected boolean shouldSendDebugLocalNotification() {
        UserPropertyManager userPropertyManager = UserPropertyManager.getInstance();
        // Shown only when the manager exists and holds the DEBUG_SHOW_HUB_SYNC_NOTIFICATIONS
        // property.
        return userPropertyManager != null && userPropertyManager.has("DEBUG_SHOW_HUB_SYNC_NOTIFICATIONS");
    }

    @Override
    protected NotificationManager.NotificationChannelSpec getNotificationChannelSpec() {
        // Hub sync debug notifications use their own channel, apart from the event sync channel.
        return NotificationManager.NotificationChannelSpec.DEBUG_HUBSYNC;
    }

    @Override
    protected String getTrackingEventName() {
        // Event name under which this adapter's sync runs are tracked, distinct from Event_sync.
        return "Hub_sync";
    }
}
