/*
 * Logs the user out on a background thread in four gated steps. It first runs a blocking sync of
 * all installed apps, asking the listener to continue, retry or abort if that sync fails. It then
 * asks the listener to confirm, logs out of the hub and runs a blocking profile sync. Finally it
 * starts a post-logout sync without waiting for it. The failure and success events are posted
 * through the handler. When pre-sync is aborted or the confirmation is declined, the task returns
 * false without any listener callback.
 */
package com.elbedor.android.lib.hub.tasks;

import android.content.Context;
import android.os.Handler;

import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.AllAppsSyncHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubUser;

/**
 * An async task used to log a user out of their Elbedor account
 */
public class LogoutTask extends HubTask {

    /**
     * Never null, because the constructor substitutes defaultListener.
     */
    private LogoutListener listener;

    /**
     * The default implementations used by this task
     */
    private static final LogoutListener defaultListener = new LogoutListener() {

        @Override
        public void onLogoutCompletedSuccessfully() {
        }

        @Override
        public void onLogoutFailed() {
        }

        @Override
        public <T extends Continueable & Abortable> void onLogoutAboutToStart(T ops) {
            // By default the logout goes ahead without asking.
            ops.doContinue();
        }

        @Override
        public <T extends Continueable & Abortable & Retryable> void onPreLogoutSyncFailed(T ops) {
            // By default the task gives up when the pre-logout sync fails, so it ends false with
            // no callback.
            ops.doAbort();
        }
    };

    /**
     * Set up the listener that will be sent events about this log out, and run the task. If the listener is
     * not specified, a default implementation will be used
     */
    public LogoutTask(Context context, LogoutListener listener, Handler postHandler) {
        super(context, postHandler);
        this.listener = (listener == null) ? defaultListener : listener;
    }

    private boolean handlePreSync() {
        retry:
        while (true) {
            ElbedorHub hub = ElbedorHub.getInstance(getContext());
            // Each attempt first cancels any hub sync in progress, then runs a blocking sync of
            // every installed app.
            hub.cancelSync();
            if (!AllAppsSyncHelper.syncAllInstalledElbedorAppsSync(getContext(),
                    true, "pre_logout", true)) {
                // A new future is made for each failure, because an answer left in the old one,
                // such as RETRY, would otherwise end the new wait at once.
                final CallbackFuture callback = new CallbackFuture();
                this.runCallback(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPreLogoutSyncFailed(callback);
                    }
                });
                // Wait for a response as to whether the sync should retry
                boolean proceed = false;
                loop:
                while (true) {
                    // Interrupts are ignored and the wait resumes, so only an answer from the
                    // listener ends it.
                    try {
                        // Wait for the callback to return, storing only CONTINUE result
                        switch (callback.get()) {
                            case CONTINUE:
                                proceed = true;
                                break loop;
                            case RETRY:
                                // Loop around and retry the sync
                                continue retry;
                            case ABORT:
                                proceed = false;
                                break loop;
                            default:
                                continue;
                        }
                    } catch (InterruptedException e) {
                    }
                }
                return proceed;
            } else {
                break;
            }
        }
        return true;
    }

    /**
     * Blocks the background thread until the listener calls doContinue or doAbort on the posted
     * future.
     */
    private boolean handleBailout() {
        final CallbackFuture callback = new CallbackFuture();
        this.runCallback(new Runnable() {
            @Override
            public void run() {
                listener.onLogoutAboutToStart(callback);
            }
        });
        // Wait for a response as to whether the log out should proceed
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

    private boolean handleLogout() {
        // Pre-logout
        HubUser self = HubUser.getSelf(getContext().getContentResolver());
        // The login state is read before hub.logout, so the tracked event records the state the
        // user had when logging out.
        String loginState = TrackingManager.getLoginState(self);

        ElbedorHub hub = ElbedorHub.getInstance(getContext());
        // The profile sync runs only if hub.logout returns true, and either failure makes the
        // result false.
        boolean success = hub.logout(true) && AllAppsSyncHelper.syncAllInstalledElbedorAppsSync(getContext(), true,
                "post_logout_profile", false, true);

        // Post-logout
        if (success) {
            // Track logout
            TrackingManager.getInstance().tagEvent("User_logout", "login_state", loginState);
        } else {
            // Only a failure in this step produces onLogoutFailed.
            this.runCallback(new Runnable() {
                @Override
                public void run() {
                    listener.onLogoutFailed();
                }
            });
        }
        return success;
    }

    private void handlePostSync() {
        // The post-logout sync is started and not awaited, so its outcome does not change the task
        // result.
        AllAppsSyncHelper.syncAllInstalledElbedorAppsAsync(getContext(), true, "post_logout", false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The steps run in order, and each one gates the next, so a false from any step skips the
        // rest.
        if (this.handlePreSync()) {
            if (this.handleBailout()) {
                if (this.handleLogout()) {
                    this.handlePostSync();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the AsyncTask's thread, but the listener is still posted through
        // the handler so that every event arrives on the same thread.
        if (success != null && success.booleanValue()) {
            this.runCallback(new Runnable() {
                @Override
                public void run() {
                    listener.onLogoutCompletedSuccessfully();
                }
            });
        }
    }

    /**
     * A listener must eventually answer through the ops it is given for onLogoutAboutToStart and
     * onPreLogoutSyncFailed, because the background thread waits for that answer with no timeout.
     */
    public interface LogoutListener {
        void onLogoutCompletedSuccessfully();

        void onLogoutFailed();

        <T extends Continueable & Abortable> void onLogoutAboutToStart(T ops);

        <T extends Continueable & Abortable & Retryable> void onPreLogoutSyncFailed(T ops);
    }
}
