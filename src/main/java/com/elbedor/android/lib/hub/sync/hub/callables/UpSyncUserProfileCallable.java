/*
 * Uploads the local profile of the signed-in user to the hub and records the sync time when the
 * hub accepts it. getRequest loads the profile due for upsync, fills in a missing hub id from the
 * sync context, and sends the profile. If the stored hub id differs from the context's, it
 * rewrites the id locally, counts the change and sends nothing. onResponse uses the selfUser kept
 * by getRequest, so getRequest must have produced a request first.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.requests.UpsyncUserProfileRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.hub.sync.exceptions.HubSyncClientException;

public class UpSyncUserProfileCallable extends HubSyncCallable<UpsyncUserProfileRequest,
        EmptyHubResponse> {

    private HubUser selfUser;

    public UpSyncUserProfileCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    UpsyncUserProfileRequest getRequest(RequestFuture<EmptyHubResponse> future, boolean isSubsequent,
                                                int currentRequestNumber) {
        // A subsequent call reuses the profile already loaded, unless none was found before.
        if (!isSubsequent || selfUser == null) {
            selfUser = HubUser.getSelfForUpsync(cr);
        }
        if (selfUser != null) {
            Long hubUserId = syncContext.getUserId();
            if (selfUser.getHubId() == null) {
                selfUser.setHubId(hubUserId);
            } else if (!selfUser.getHubId().equals(hubUserId)) {
                String message = "Ignoring attempt to upsync user with wrong hubUserId: (db: "
                        + selfUser.getHubId() + ", token: " + hubUserId + ")";
                Logger.w("UpSyncUserProfileCallable.getRequest(" + syncContext.getLogToken() + ")", message);
                TrackingManager.getInstance().logException(
                        new HubSyncClientException(message));
                selfUser.setHubId(hubUserId);
                selfUser.persist(cr, selfUser.getModifiedOn(), true);
                addTouchedContentUri(selfUser.getContentUri());
                rowsChanged++;
                return null;
            }
            checkCancellation();
            Logger.v("UpSyncUserProfileCallable.getRequest(" + syncContext.getLogToken() + ")",
                    (currentRequestNumber > 0 ? currentRequestNumber + " requests completed so far"
                    : ""));
            return new UpsyncUserProfileRequest(selfUser, future, future);
        }
        return null;
    }

    @Override
    void onResponse(EmptyHubResponse response) {
        Logger.v("UpSyncUserProfileCallable.onResponse(" + syncContext.getLogToken() + ")");
        rowsChanged++;
        checkCancellation();
        // selfUser is the same instance that went out in the request, so the sync date is set on
        // what was sent.
        selfUser.persistSyncDate(cr, syncContext.getNow());
    }


}
