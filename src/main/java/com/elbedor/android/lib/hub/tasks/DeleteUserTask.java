package com.elbedor.android.lib.hub.tasks;

import android.content.Context;
import android.os.Handler;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.AllAppsSyncHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.requests.DeleteUserRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

import java.util.concurrent.ExecutionException;

/**
 * An async task used to delete a user's Elbedor account
 */
public class DeleteUserTask extends HubTask {

    private DeleteUserListener listener;

    /**
     * The default implementations used by this task
     */
    private static final DeleteUserListener defaultListener = new DeleteUserListener() {

        @Override
        public void onDeleteUserCompletedSuccessfully() {
        }

        @Override
        public void onDeleteUserFailed() {
        }

        @Override
        public <T extends Continueable & Abortable> void onDeleteUserAboutToStart(T ops) {
            ops.doContinue();
        }
    };

    /**
     * Set up the listener that will be sent events about this deletion, and run the task. If the listener is
     * not specified, a default implementation will be used
     */
    public DeleteUserTask(Context context, DeleteUserListener listener, Handler postHandler) {
        super(context, postHandler);
        // A null listener is replaced, so listener is never null after construction.
        this.listener = (listener == null) ? defaultListener : listener;
    }

    /**
     * Stops any running sync before the account is deleted.
     */
    private void handleInit() {
        ElbedorHub hub = ElbedorHub.getInstance(getContext());
        hub.cancelSync();
    }

    /**
     * Posts onDeleteUserAboutToStart to the handler thread and blocks this background thread until
     * the listener calls doContinue or doAbort. get() has no timeout, so if neither is called the
     * wait never ends.
     */
    private boolean handleBailout() {
        final CallbackFuture callback = new CallbackFuture();
        this.runCallback(new Runnable() {
            @Override
            public void run() {
                listener.onDeleteUserAboutToStart(callback);
            }
        });
        // Wait for a response as to whether the deletion should proceed
        boolean proceed = false;
        while (true) {
            try {
                // Wait for the callback to return, storing only CONTINUE result
                switch (callback.get()) {
                    case CONTINUE:
                        proceed = true;
                        break;
                    case ABORT:
                        proceed = false;
                        break;
                    default:
                        continue;
                }
                break;
            } catch (InterruptedException e) {
            }
        }
        return proceed;
    }

    private boolean handleDeleteUser() {
        HubUser self = HubUser.getSelf(getContext().getContentResolver());
        // Read before logout so the tracked state describes the account being deleted.
        String loginState = TrackingManager.getLoginState(self);

        // Delete the user on the Hub
        ElbedorHub hub = ElbedorHub.getInstance(getContext());
        RequestFuture<EmptyHubResponse> future = RequestFuture.newFuture();
        hub.query(new DeleteUserRequest(future, future));

        // Wait for either an exception or response indicating success
        boolean success = true;
        while (true) {
            try {
                // The value is not used. Only whether the request threw matters here.
                future.get();
                break;
            } catch (InterruptedException e) {
                continue;
            } catch (ExecutionException e) {
                success = false;
                break;
            }
        }

        // Delete the user's account from the local database after they have successfully deleted their account
        // from the hub. This pretty much reuses the code from logging out
        if (success) {
            // The local logout runs only after the hub has confirmed the deletion. The profile
            // sync is skipped if the logout fails, because of the short-circuit &&.
            success = hub.logout(true) && AllAppsSyncHelper.syncAllInstalledElbedorAppsSync(getContext(),
                    true, "post_deleteuser_profile", false, true);
        }

        if (success) {
            // Track User_delete event
            TrackingManager.getInstance().tagEvent("User_delete", "login_state", loginState);
        } else {
            // Failure is reported here. Success is reported from onPostExecute.
            this.runCallback(new Runnable() {
                @Override
                public void run() {
                    listener.onDeleteUserFailed();
                }
            });
        }
        return success;
    }

    private void handlePostSync() {
        // Runs asynchronously, so the task's result does not wait for it.
        AllAppsSyncHelper.syncAllInstalledElbedorAppsAsync(getContext(), true, "post_deleteuser", false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        this.handleInit();
        // If the listener aborts, neither the success nor the failure callback is sent.
        if (this.handleBailout()) {
            if (this.handleDeleteUser()) {
                this.handlePostSync();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Success is still posted through the handler, so all listener events arrive on the same
        // thread.
        if (success != null && success.booleanValue()) {
            this.runCallback(new Runnable() {
                @Override
                public void run() {
                    listener.onDeleteUserCompletedSuccessfully();
                }
            });
        }
    }

    public interface DeleteUserListener {
        void onDeleteUserCompletedSuccessfully();

        void onDeleteUserFailed();

        <T extends Continueable & Abortable> void onDeleteUserAboutToStart(T ops);
    }
}
