/*
 * Fetches the user profile from the hub with a request that carries no timestamp, and stores it as
 * the local self user. If a self record already exists, it is updated in place from the response.
 * Otherwise the received user becomes the self record under id 0. A response without a user
 * changes nothing.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.requests.SyncUserProfileRequest;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

public class DownSyncUserProfileCallable extends HubSyncCallable<SyncUserProfileRequest, UserProfileResponse> {

    public DownSyncUserProfileCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    SyncUserProfileRequest getRequest(RequestFuture<UserProfileResponse> future, boolean loadMoreAvailable, int requestCounter) {
        Logger.v("DownSyncUserProfileCallable.getRequest(" + syncContext.getLogToken() + ")", (requestCounter > 0 ? requestCounter + " requests completed so far" : ""));

        // The future is both the success and the error listener, so the request's outcome arrives
        // through it.
        return new SyncUserProfileRequest(future, future);
    }

    @Override
    void onResponse(UserProfileResponse response) {
        HubUser user = response.getUser();
        // A missing user leaves rowsChanged and local data untouched.
        if (user != null) {
            Logger.v("DownSyncUserProfileCallable.onResponse(" + syncContext.getLogToken() + ")", "updating user profile");
            rowsChanged++;

            // Get the current user...
            HubUser currentSelfUser = HubUser.getSelf(cr);
            if (currentSelfUser != null) {
                // Merging into the existing object keeps its local identity, so the persist below
                // writes to the existing row.
                currentSelfUser.updateFrom(user);
                user = currentSelfUser;
            } else {
                user.setId(0l); // the own user is stored with id 0
            }
            user.persist(cr, syncContext.getNow(), true);
            addTouchedContentUri(user.getContentUri());

            user.persistSyncDate(cr, syncContext.getNow());
        }
    }

}
