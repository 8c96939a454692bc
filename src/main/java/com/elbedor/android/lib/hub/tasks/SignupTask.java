/*
 * Runs a user signup on a background task in three steps: a blocking sync of the installed apps
 * before signup, the signup request itself, and a fire-and-forget sync afterwards. When the first
 * sync fails, the listener gets a future and the worker thread blocks until the listener chooses
 * to abort, continue or retry. Signup sends a SignupRequest, logs in with the returned token and
 * records a tracking event. Each listener callback goes through runCallback, and failures are
 * reported once through onSignupFailed.
 */
package com.elbedor.android.lib.hub.tasks;

import android.content.Context;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.AllAppsSyncHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.requests.SignupRequest;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import java.util.concurrent.ExecutionException;

public class SignupTask extends HubTask {

    /**
     * Never null after construction, because a null argument is replaced by defaultListener.
     */
    private SignupListener listener;

    private String name;
    private AuthRequestWithCredentials.Credentials credentials;

    /**
     * Used when the caller passes no listener: a failed pre-signup sync aborts the whole signup,
     * and the other callbacks do nothing.
     */
    private static final SignupListener defaultListener = new SignupListener() {
        @Override
        public void onSignupAboutToStart() {

        }

        @Override
        public void onSignupCompletedSuccessfully() {

        }

        @Override
        public <T extends Continueable & Abortable & Retryable> void onPreSignupSyncFailed(T future) {
            future.doAbort();
        }

        @Override
        public void onSignupFailed(VolleyError error) {

        }
    };

    /**
     * Throws IllegalArgumentException when email credentials come without a name. Other credential
     * types accept a null name.
     */
    public SignupTask(Context context, String name, AuthRequestWithCredentials.Credentials credentials, SignupListener listener, Handler handler) {
        super(context, handler);
        this.listener = listener == null ? defaultListener : listener;
        this.name = name;
        this.credentials = credentials;
        if ((credentials instanceof AuthRequestWithCredentials.EmailCredentials) && name == null) {
            throw new IllegalArgumentException("Name cannot be null for email-logins");
        }
    }

    /**
     * @return true if the signup should be attempted, false if presync failed and the signup was aborted
     */
    private boolean handlePresync() {
        // Labelled so RETRY can re-run the sync from the inner wait loop. Each failed sync hands
        // the listener a fresh CallbackFuture, so an old answer cannot leak into a new attempt.
        presync:
        while(!AllAppsSyncHelper.syncAllInstalledElbedorAppsSync(getContext(), true, "pre_signup", true)) {
            final CallbackFuture future = new CallbackFuture();
            runCallback(new Runnable() {
                @Override
                public void run() {
                    listener.onPreSignupSyncFailed(future);
                }
            });

            // future.get() blocks the worker thread until the listener answers. An interrupt is
            // swallowed and the wait starts again.
            while (true) {
                try {
                    CallbackFuture.CallbackResult action = future.get();
                    switch (action) {
                        case ABORT: return false;
                        case CONTINUE: return true;
                        case RETRY: continue presync;
                    }
                } catch (InterruptedException e) { }
            }
        }
        // Reached only when a sync attempt succeeds, so a later signup starts with no listener
        // decision.
        return true;
    }

    private boolean handleSignup() throws VolleyError {
        runCallback(new Runnable() {
            @Override
            public void run() {
                listener.onSignupAboutToStart();
            }
        });

        ElbedorHub api = ElbedorHub.getInstance(getContext());
        TokenResponse tokenResponse;
        boolean result = false;
        try {
            RequestFuture<TokenResponse> future = RequestFuture.newFuture();
            // The RequestFuture serves as both the success and the error listener, so future.get()
            // either yields the token or throws ExecutionException.
            api.query(new SignupRequest(name, credentials, future, future));

            while(true) {
                try {
                    tokenResponse = future.get();
                    break;
                } catch (InterruptedException e) {
                    // keep waiting for the response
                }
            }
            Context context = getContext();

            // Read before login() so the tracked state describes the user as they were before this
            // signup.
            String loginState = TrackingManager.getLoginState(HubUser.getSelf(context
                    .getContentResolver()));

            // Result becomes true only if login succeeds and the synchronous post-signup profile
            // sync also succeeds. Otherwise the method returns false and no event is tagged.
            if (ElbedorHub.getInstance(getContext()).login(tokenResponse)) {
                if (AllAppsSyncHelper.syncAllInstalledElbedorAppsSync(getContext(), true, "post_signup_profile", false, true)) {
                    result = true;
                }
            }

            if (result) {
                PreferenceHelper prefs = PreferenceHelper.getInstance(context);

                boolean firstTimeLogin = false;
                // Checked before incrementLoginCount, so a stored count of 0 marks this as the
                // first login on this installation. That count then becomes 1.
                if (prefs.getLoginCount() == 0) {
                    firstTimeLogin = true;
                }

                prefs.incrementLoginCount();

                // Stays null for credential types other than email or Facebook, and is tagged as
                // null.
                String loginType = null;

                if (credentials instanceof AuthRequestWithCredentials.EmailCredentials) {
                    loginType = "email";
                } else if (credentials instanceof AuthRequestWithCredentials.FacebookCredentials) {
                    loginType = "facebook";
                }

                TrackingManager.getInstance().tagEvent("User_register", "first_time_login_per_installation", firstTimeLogin ? 1 : 0, "login_type", loginType, "channel", "None", "login_state", loginState);
            }
        } catch (ExecutionException e) {
            // Rethrows the request's own error so doInBackground can pass it to onSignupFailed.
            throw (VolleyError) e.getCause();
        }
        return result;
    }

    private void handlePostSync() {
        AllAppsSyncHelper.syncAllInstalledElbedorAppsAsync(getContext(), true, "post_signup", false);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        if (!handlePresync()) { return false; }

        try {
            // A false result is turned into an exception so it takes the same failure path. The
            // listener then receives a null error.
            if (!handleSignup()) {
                throw new RuntimeException("handleSignup returned false");
            }
        } catch (final Throwable t) {
            runCallback(new Runnable() {
                @Override
                public void run() {
                    listener.onSignupFailed(t instanceof VolleyError ? (VolleyError) t : null);
                }
            });
            return false;
        }

        // Runs only after a successful signup and does not block the task's result.
        handlePostSync();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Guards against a null Boolean before unboxing.
        if (success != null && success) {
            runCallback(new Runnable() {
                @Override
                public void run() {
                    listener.onSignupCompletedSuccessfully();
                }
            });
        }
    }

    public interface SignupListener {

        void onSignupAboutToStart();

        void onSignupCompletedSuccessfully();

        void onSignupFailed(VolleyError error);

        <T extends Continueable & Abortable & Retryable> void onPreSignupSyncFailed(T signupSyncTaskFuture);
    }
}
