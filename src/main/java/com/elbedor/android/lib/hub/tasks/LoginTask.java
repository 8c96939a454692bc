package com.elbedor.android.lib.hub.tasks;

import android.content.ContentResolver;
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
import com.elbedor.android.lib.hub.requests.SigninRequest;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import java.util.concurrent.ExecutionException;

/**
 * An async task used to log a user into their Elbedor account
 */
public class LoginTask extends HubTask {

    private LoginListener listener;
    private AuthRequestWithCredentials.Credentials credentials;
    private TokenResponse tokenResponse;

    /**
     * The default implementations used by this task
     */
    private static final LoginListener defaultListener = new LoginListener() {

        @Override
        public void onLoginAboutToStart() {
        }

        @Override
        public void onLoginCompletedSuccessfully() {
        }

        @Override
        public void onLoginFailed(VolleyError loginProblem) {
        }

        @Override
        public <T extends Continueable & Abortable & Retryable> void onPreLoginSyncFailed(T ops) {
            ops.doAbort();
        }
    };

    /**
     * Set up the listener that will be sent events about this login, and run the task. If the listener is
     * not specified, a default implementation will be used
     */
    public LoginTask(Context context, AuthRequestWithCredentials.Credentials credentials, LoginListener listener, Handler postHandler) {
        super(context, postHandler);
        this.listener = (listener == null) ? defaultListener : listener;
        this.credentials = credentials;
    }

    /**
     * Do upsync and login with a token response
     */
    public LoginTask(Context context, TokenResponse tokenResponse, LoginListener listener, Handler postHandler) {
        super(context, postHandler);
        this.listener = (listener == null) ? defaultListener : listener;
        this.tokenResponse = tokenResponse;
    }

    /**
     * Stops any running sync, then syncs all apps synchronously before logging in. If that sync
     * fails, the listener chooses what happens next. CONTINUE logs in anyway, RETRY repeats the
     * sync with a new CallbackFuture, and ABORT returns false. After an abort, no login callback
     * is sent.
     */
    private boolean handlePresync() {
        retry:
        while (true) {
            ElbedorHub hub = ElbedorHub.getInstance(getContext());
            hub.cancelSync();
            if (!AllAppsSyncHelper.syncAllInstalledElbedorAppsSync(getContext(),
                    true, "pre_login", true)) {
                final CallbackFuture callback = new CallbackFuture();
                this.runCallback(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPreLoginSyncFailed(callback);
                    }
                });
                // Wait for a response as to whether the sync should retry
                boolean proceed = false;
                loop:
                while (true) {
                    try {
                        // Wait for the callback to return, storing only CONTINUE result
                        switch (callback.get()) {
                            case CONTINUE:
                                proceed = true;
                                break loop;
                            // The same CallbackFuture keeps its result, so a new one is created
                            // for each attempt at the top of the retry loop.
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

    private boolean handleLogin(TokenResponse existingTokenResponse) throws VolleyError {
        // Posted without waiting for the listener.
        this.runCallback(new Runnable() {
            @Override
            public void run() {
                listener.onLoginAboutToStart();
            }
        });

        // Use the saved token response to log the user in
        ElbedorHub hub = ElbedorHub.getInstance(getContext());

        TokenResponse response = null;
        try {
            if(existingTokenResponse!=null) {
                response = existingTokenResponse;
            } else {
                RequestFuture<TokenResponse> future = RequestFuture.newFuture();
                hub.query(new SigninRequest(credentials, future, future));
                // Wait for either an exception or token
                while (true) {
                    try {
                        response = future.get();
                        break;
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
            }
            // Pre-login data
            Context context = getContext();
            ContentResolver cr = context.getContentResolver();
            HubUser originalUser = HubUser.getSelf(cr);
            // Read before hub.login so the tracked state describes the user who was signed in
            // before.
            String loginState = TrackingManager.getLoginState(originalUser);
            // The profile sync runs only if hub.login succeeded.
            boolean success = hub.login(response) && AllAppsSyncHelper.syncAllInstalledElbedorAppsSync(getContext(),
                    true, "post_login_profile", false, true);

            if (success) {
                // Post-login data
                PreferenceHelper prefHelper = PreferenceHelper.getInstance(context);
                // Content of this bool will indicate the "first time login per installation" tracking property
                boolean firstLoginEver = prefHelper.getLoginCount() == 0;
                // Increment login count
                prefHelper.incrementLoginCount();

                // Check if user is a registered and authenticated account
                HubUser loggedInUser = HubUser.getSelf(cr);
                boolean authorisedAccount = loggedInUser != null && loggedInUser.getAuthenticationStatus() == HubUser.AuthenticationStatus.REGISTERED_AUTHENTICATED;
                String loginType = null;
                if (credentials != null) {
                    if (credentials instanceof AuthRequestWithCredentials.EmailCredentials) {
                        // Log in with email address
                        loginType = "email";
                    } else if (credentials instanceof AuthRequestWithCredentials.FacebookCredentials) {
                        // Log in with facebook
                        loginType = "facebook";

                    }
                } else {
                    // Login is through password reset (credentials == null)
                    loginType = "password_reset";

                }
                TrackingManager.getInstance().tagEvent("User_login",
                        "first_time_login_per_installation", firstLoginEver ? 1 : 0, // Must be an int for the tracking method
                        "authorised_account", authorisedAccount ? 1 : 0, // Must be an int for the tracking method
                        "login_type", loginType,
                        "channel", "None",
                        "login_state", loginState);
            }
            return success;
        } catch (ExecutionException e) {
            // Throw the VolleyError sent back
            throw (VolleyError) e.getCause();
        }
    }

    private void handlePostSync() {
        AllAppsSyncHelper.syncAllInstalledElbedorAppsAsync(getContext(), true, "post_login", false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (this.handlePresync()) {
            try {
                if (this.handleLogin(this.tokenResponse)) {
                    this.handlePostSync();
                } else {
                    // Turns a false result into an exception so that it is also reported through
                    // onLoginFailed.
                    throw new RuntimeException("handleLogin returned false");
                }
            } catch (final Throwable t) {
                this.runCallback(new Runnable() {
                    @Override
                    public void run() {
                        // Errors that are not a VolleyError are reported with null.
                        listener.onLoginFailed(t instanceof VolleyError ? (VolleyError) t : null);
                    }
                });
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success != null && success.booleanValue()) {
            this.runCallback(new Runnable() {
                @Override
                public void run() {
                    listener.onLoginCompletedSuccessfully();
                }
            });
        }
    }

    public interface LoginListener {
        void onLoginAboutToStart();

        void onLoginCompletedSuccessfully();

        void onLoginFailed(VolleyError loginProblem);

        <T extends Continueable & Abortable & Retryable> void onPreLoginSyncFailed(T ops);
    }
}
