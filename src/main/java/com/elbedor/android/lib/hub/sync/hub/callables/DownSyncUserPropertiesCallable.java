/*
 * Downloads user properties changed since the stored "properties" timestamp and merges them into
 * local records keyed by property key. Each merged property is sorted into a removed, updated or
 * added list according to how its deleted flag changed. A post-process runnable registered with
 * the sync context then reports these lists to the user property change listener. Unlike user
 * places, the timestamp advance depends only on isFinished() and the response timestamp, not on a
 * count of stored rows.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubDownsyncTimestamp;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.requests.SyncUserPropertiesRequest;
import com.elbedor.android.lib.hub.responses.UserPropertiesResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DownSyncUserPropertiesCallable extends HubSyncCallable<SyncUserPropertiesRequest, UserPropertiesResponse> {

    private HubDownsyncTimestamp lastSyncTimestamp;

    public DownSyncUserPropertiesCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    SyncUserPropertiesRequest getRequest(RequestFuture<UserPropertiesResponse> future, boolean loadMoreAvailable, int requestCounter) {
        // Reloaded at the start of a request sequence or if never loaded. Follow-up pages reuse
        // the same object and starting time.
        if (!loadMoreAvailable || lastSyncTimestamp == null) {
            lastSyncTimestamp = HubDownsyncTimestamp.query(cr, "properties");
        }

        Logger.v("DownSyncUserPropertiesCallable.getRequest(" + syncContext.getLogToken() + ")", (requestCounter > 0 ? requestCounter + " requests completed so far" : ""));

        return new SyncUserPropertiesRequest(lastSyncTimestamp.getTimestamp(), future, future);
    }

    @Override
    void onResponse(UserPropertiesResponse response) throws Exception {
        Collection<HubUserProperty> properties = response.getProperties();
        // These lists are final so the post-process runnable can capture them. They are filled on
        // this thread before the runnable is registered.
        final Collection<HubUserProperty> removedProperties = new ArrayList<HubUserProperty>();
        final Collection<HubUserProperty> updatedProperties = new ArrayList<HubUserProperty>();
        final Collection<HubUserProperty> addedProperties = new ArrayList<HubUserProperty>();

        if (!properties.isEmpty()) {
            rowsChanged += properties.size();

            Logger.v("DownSyncUserPropertiesCallable.onResponse(" + syncContext.getLogToken() + ")", "adding/updating " + properties.size() + " user properties");

            final Map<String, HubUserProperty> localProperties = new HashMap<String, HubUserProperty>();
            // Local properties are indexed by key. If two share a key, the later one replaces the
            // earlier one in the map.
            Collection<HubUserProperty> propertyEntities = HubUserProperty.query(cr, null, null, null);
            for (HubUserProperty property: propertyEntities) {
                checkCancellation();
                localProperties.put(property.getKey(), property);
            }

            for (HubUserProperty remote: properties) {
                checkCancellation();
                HubUserProperty local = localProperties.get(remote.getKey());

                // Update the object
                if (local != null) {
                    // The flag is captured before the merge so the transition can be classified.
                    // For example, false to true means removed, true to false means added, and an
                    // unchanged flag means updated, even if nothing else changed.
                    boolean localDeleted = local.isDeleted();
                    local.updateFrom(remote);
                    if (localDeleted != local.isDeleted()) {
                        if (!localDeleted && local.isDeleted()) {
                            removedProperties.add(local);
                        } else {
                            addedProperties.add(local);
                        }
                    } else {
                        updatedProperties.add(local);
                    }
                    // The merged local object is persisted in place of the remote one, keeping the
                    // local record's identity.
                    remote = local;
                } else {
                    // A key with no local match is reported as added, whatever its deleted flag.
                    addedProperties.add(remote);
                }

                // Persist the object
                remote.persist(cr, syncContext.getNow(), true);
                addTouchedContentUri(remote.getContentUri());

                remote.persistSyncDate(cr, syncContext.getNow());
            }
        }

        // Dispatch the events at the end of the sync process - after all content has been persisted and all post-processing has taken place.
        syncContext.addPostProcessRunnable(new Runnable() {

            @Override
            public void run() {
                for (HubUserProperty property: removedProperties) {
                    syncContext.getUserPropertyChangeListener().onUserPropertyRemoved(property);
                }

                for (HubUserProperty property: updatedProperties) {
                    syncContext.getUserPropertyChangeListener().onUserPropertyUpdated(property);
                }

                for (HubUserProperty property: addedProperties) {
                    syncContext.getUserPropertyChangeListener().onUserPropertyAdded(property);
                }
            }

        });

        checkCancellation();

        final Date timestamp = response.getTimestamp();
        // Advances only when isFinished() holds and the response carries a timestamp.
        if (isFinished() && timestamp != null) {
            lastSyncTimestamp.setTimestamp(timestamp);
            lastSyncTimestamp.persist(cr, syncContext.getNow(), true);
        }

    }

}
