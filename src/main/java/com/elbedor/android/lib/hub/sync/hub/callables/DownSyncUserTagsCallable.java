/*
 * Downloads user tags changed since the stored "usertags" timestamp and merges them into local
 * storage. Local tags are indexed by their id, and each remote tag is matched by that same id. A
 * matching local tag is updated in place from the remote one, and a remote tag with no match is
 * persisted as received. Every processed tag is persisted, marked as touched and given a sync
 * date. The timestamp advances once isFinished() holds and the response carries one.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.util.LongSparseArray;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubDownsyncTimestamp;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.hub.requests.SyncUserTagsRequest;
import com.elbedor.android.lib.hub.responses.UserTagsResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class DownSyncUserTagsCallable extends HubSyncCallable<SyncUserTagsRequest, UserTagsResponse> {

    private HubDownsyncTimestamp lastSyncTimestamp;

    public DownSyncUserTagsCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    SyncUserTagsRequest getRequest(RequestFuture<UserTagsResponse> future, boolean loadMoreAvailable, int requestCounter) {
        // Reloaded at the start of a request sequence or if never loaded. Follow-up pages reuse
        // the same object and starting time.
        if (!loadMoreAvailable || lastSyncTimestamp == null) {
            lastSyncTimestamp = HubDownsyncTimestamp.query(cr, "usertags");
        }

        Logger.v("DownSyncUserTagsCallable.getRequest(" + syncContext.getLogToken() + ")", (requestCounter > 0 ? requestCounter + " requests completed so far" : ""));

        return new SyncUserTagsRequest(lastSyncTimestamp.getTimestamp(), future, future);
    }

    @Override
    void onResponse(UserTagsResponse response) {
        ArrayList<HubUserTag> userTags = response.getTags();
        if (!userTags.isEmpty()) {
            rowsChanged += userTags.size();

            Logger.v("DownSyncUserTagsCallable.onResponse(" + syncContext.getLogToken() + ")", "adding/updating " + userTags.size() + " user tags");

            // Keyed by tag id, so matching depends on the remote tag's id being the same value as
            // the local row's id.
            final LongSparseArray<HubUserTag> localTags = new LongSparseArray<HubUserTag>();

            Collection<HubUserTag> tagEntities = HubUserTag.query(cr, null, null, null);
            for (HubUserTag tag: tagEntities) {
                checkCancellation();
                localTags.put(tag.getId(), tag);
            }

            for (HubUserTag remote: userTags) {
                checkCancellation();
                HubUserTag local = localTags.get(remote.getId());

                if (local != null) {
                    // Merging into the local object and persisting it writes to the existing row
                    // instead of inserting the remote copy.
                    local.updateFrom(remote);
                    remote = local;
                }

                remote.persist(cr, syncContext.getNow(), true);
                addTouchedContentUri(remote.getContentUri());

                remote.persistSyncDate(cr, syncContext.getNow());
            }
        }

        // Cancellation is checked once more before the timestamp is touched.
        checkCancellation();

        final Date timestamp = response.getTimestamp();
        if (isFinished() && timestamp != null) {
            lastSyncTimestamp.setTimestamp(timestamp);
            lastSyncTimestamp.persist(cr, syncContext.getNow(), true);
        }
    }

}
