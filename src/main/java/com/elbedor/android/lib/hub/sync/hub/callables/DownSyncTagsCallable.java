/*
 * Downloads the tags changed on the hub since the stored "tags" sync timestamp and merges them
 * into the local store. getRequest loads that timestamp row and sends it as the since-date.
 * onResponse matches incoming tags to local ones by id and writes a tag only when it is new or its
 * merge reports a change. It then advances the timestamp row.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.util.LongSparseArray;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubDownsyncTimestamp;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.requests.SyncTagsRequest;
import com.elbedor.android.lib.hub.responses.TagsResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.ArrayList;
import java.util.Date;

public class DownSyncTagsCallable extends HubSyncCallable<SyncTagsRequest, TagsResponse> {
    /**
     * Set by getRequest and written back by onResponse.
     */
    private HubDownsyncTimestamp lastSyncTimestamp;

    public DownSyncTagsCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    SyncTagsRequest getRequest(RequestFuture<TagsResponse> future, boolean isRetry, int requestCount) {
        // A retry reuses the cached row, so it resends the same since-date.
        if(!isRetry || lastSyncTimestamp == null) {
            lastSyncTimestamp = HubDownsyncTimestamp.query(cr, "tags");
        }
        Logger.v("DownSyncTagsCallable.getRequest("+syncContext.getLogToken()+")", "requesting tags modified since " + lastSyncTimestamp.getTimestamp() + (requestCount > 0 ? ", " + requestCount + " requests so far" : ""));
        return new SyncTagsRequest(lastSyncTimestamp.getTimestamp(), future, future);
    }

    @Override
    void onResponse(TagsResponse response) {
        ArrayList<HubTag> tags = response.getTags();

        if(!tags.isEmpty()) {
            rowsChanged += tags.size();

            Logger.v("DownSyncTagsCallable.onResponse("+syncContext.getLogToken()+")", "adding/updating " + tags.size() + " tags");

            // Local tags are indexed by id, not by a hub id, for one lookup per incoming tag.
            LongSparseArray<HubTag> localTags = new LongSparseArray<HubTag>();
            for(HubTag localTag : HubTag.query(cr, null, null, null)) {
                checkCancellation();
                localTags.put(localTag.getId(), localTag);
            }

            for(HubTag tag : tags) {
                checkCancellation();

                HubTag localTag = localTags.get(tag.getId());
                boolean persist = true;
                if(localTag != null) {
                    // updateFrom's result decides the write, so an unchanged tag is neither
                    // persisted nor recorded as touched, though it still counts in rowsChanged.
                    persist = localTag.updateFrom(tag);
                } else {
                    localTag = tag;
                }

                if(persist) {
                    localTag.persist(cr, syncContext.getNow(), true);
                    addTouchedContentUri(localTag.getContentUri());
                    localTag.persistSyncDate(cr, syncContext.getNow());
                }
            }
        }

        checkCancellation();
        Date timestamp = response.getTimestamp();
        // The since-date advances only when isFinished() holds and a timestamp was returned.
        if(isFinished() && timestamp != null) {
            lastSyncTimestamp.setTimestamp(timestamp);
            lastSyncTimestamp.persist(cr, syncContext.getNow(), true);
        }
    }
}
