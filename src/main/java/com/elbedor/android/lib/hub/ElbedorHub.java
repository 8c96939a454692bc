package com.elbedor.android.lib.hub;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.BuildConfig;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.requests.AppInstallationTokenRequest;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.requests.DeviceTokenRequest;
import com.elbedor.android.lib.hub.requests.RefreshTokenRequest;
import com.elbedor.android.lib.hub.requests.SigninRequest;
import com.elbedor.android.lib.hub.responses.AppInstallationTokenResponse;
import com.elbedor.android.lib.hub.responses.DeviceTokenResponse;
import com.elbedor.android.lib.hub.responses.TokenResponse;
import com.elbedor.android.lib.hub.sync.HubSyncAdapter;
import com.elbedor.android.lib.hub.sync.SyncCallback;
import com.elbedor.android.lib.hub.sync.SyncObserver;
import com.elbedor.android.lib.receiver.UnplannedLogoutReceiver;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Access to the Elbedor Hub: the Volley queue all hub (and partner) requests go through, the URLs of the hub services,
 * the user's tokens (anonymous bootstrap, refresh, login and logout) and the sync account whose syncs run the
 * hub and event sync adapters.
 * <p>
 * The tokens are kept as user data of the sync account, so the app's processes (and the sync adapters) share them.
 */
public class ElbedorHub {

    /**
     * The services reachable through the hub host, each under its own path prefix.
     */
    public enum Service {
        HUB("api/2"),
        STORY("story"),
        POI("poi"),
        IMAGE("image"),
        PARTNERURLS("partnerurls"),
        GYG("gyg"),
        VIATOR("viator");

        private final String pathPrefix;

        Service(String pathPrefix) {
            this.pathPrefix = pathPrefix;
        }
    }

    /**
     * The current hub user: access token and user id (0 = none).
     */
    public static class HubUserInfo {
        public final String accessToken;
        public final long userId;

        HubUserInfo(String accessToken, long userId) {
            this.accessToken = accessToken;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return "HubUserInfo{" +
                    "userId=" + userId +
                    ", accessToken=" + (StringHelper.isEmpty(accessToken) ? "<none>" : "<set>") +
                    '}';
        }
    }

    private static final String ACCOUNT_NAME = "Elbedor";

    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_APP_INSTALLATION_TOKEN = "app_installation_token";

    private static final String ACTION_USERID_CHANGED = "userid_changed";
    private static final String ACTION_UNPLANNED_LOGOUT = "com.elbedor.android.unplanned_logout";

    private static final long TOKEN_REQUEST_TIMEOUT_MS = 5 * 60 * 1000;

    private static ElbedorHub instance;

    private final Context context;
    private final Account account;
    private final AccountManager accountManager;
    private final RequestQueue requestQueue;
    private final RequestQueue tokenRequestQueue;
    private final ExecutorService tokenExecutor;
    private final Object tokenLock = new Object();
    private final String userAgent;

    public static synchronized ElbedorHub getInstance(Context context) {
        if (instance == null) {
            instance = new ElbedorHub(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * @return the hub, created with the application context if necessary, or null if there is no application yet
     */
    public static ElbedorHub getInstance() {
        synchronized (ElbedorHub.class) {
            if (instance != null) {
                return instance;
            }
        }
        Context application = CityMaps2GoApplication.get();
        return (application != null) ? getInstance(application) : null;
    }

    private ElbedorHub(Context context) {
        this.context = context;
        this.accountManager = AccountManager.get(context);
        this.account = new Account(ACCOUNT_NAME, getAccountType());

        this.requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        this.requestQueue.start();

        // token requests are delivered on their own threads: they are awaited by threads that may block the main looper
        this.tokenRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 2,
                new ExecutorDelivery(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        command.run();
                    }
                }));
        this.tokenRequestQueue.start();
        this.tokenExecutor = Executors.newSingleThreadExecutor();

        this.userAgent = ElbedorBuildConfig.getApplicationId() + "/" + ElbedorBuildConfig.getVersionName()
                + " (" + ElbedorBuildConfig.getVersionCode() + "; Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";

        setUpAccount();
    }

    private static String getAccountType() {
        String buildType = ElbedorBuildConfig.getBuildType();
        if ("debug".equals(buildType)) {
            return Const.ELBEDOR_ACCOUNT_TYPE_DEBUG;
        } else if ("stage".equals(buildType)) {
            return Const.ELBEDOR_ACCOUNT_TYPE_STAGE;
        } else {
            return Const.ELBEDOR_ACCOUNT_TYPE_RELEASE;
        }
    }

    private void setUpAccount() {
        try {
            if (accountManager.addAccountExplicitly(account, null, null)) {
                Logger.i("ElbedorHub.setUpAccount", "added sync account " + account);
                for (String authority : new String[]{HubContract.getContentAuthority(), EventsContract.getContentAuthority()}) {
                    ContentResolver.setIsSyncable(account, authority, 1);
                    ContentResolver.setSyncAutomatically(account, authority, true);
                }
            }
        } catch (Throwable t) {
            Logger.e("ElbedorHub.setUpAccount", "could not add the sync account " + account, t);
        }
    }

    // --- requests

    /**
     * Queues a request (hub requests and any other Volley request).
     */
    public void query(Request<?> request) {
        requestQueue.add(request);
    }

    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * @param relativePath a path relative to the service's base, without a leading slash
     */
    public Uri getUri(Service service, String relativePath) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("http")
                .encodedAuthority(context.getString(R.string.gradle_elbedor_hub_host) + ":" + BuildConfig.LOCAL_SERVER_PORT)
                .appendEncodedPath(service.pathPrefix);
        if (!StringHelper.isEmpty(relativePath)) {
            builder.appendEncodedPath(relativePath);
        }
        return builder.build();
    }

    public String getUserAgent() {
        return userAgent;
    }

    // --- tokens

    private String getStored(String key) {
        try {
            return accountManager.getUserData(account, key);
        } catch (Throwable t) {
            Logger.e("ElbedorHub.getStored", "could not read " + key, t);
            return null;
        }
    }

    private void setStored(String key, String value) {
        try {
            accountManager.setUserData(account, key, value);
        } catch (Throwable t) {
            Logger.e("ElbedorHub.setStored", "could not write " + key, t);
        }
    }

    /**
     * @return the id of the current hub user, 0 if there is none; never blocks
     */
    public long peekUserId() {
        String userId = getStored(KEY_USER_ID);
        try {
            return StringHelper.isEmpty(userId) ? 0 : Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private HubUserInfo peekHubUserInfo() {
        String accessToken = getStored(KEY_ACCESS_TOKEN);
        return StringHelper.isEmpty(accessToken) ? null : new HubUserInfo(accessToken, peekUserId());
    }

    /**
     * Blocks until there is an access token (signing in anonymously or refreshing it if necessary).
     *
     * @return the user info, or null if no access token could be obtained
     */
    public HubUserInfo getHubUserInfo() {
        return getHubUserInfo(false);
    }

    /**
     * @param noWait true to return what is there right away (and to fetch missing tokens in the background)
     */
    public HubUserInfo getHubUserInfo(boolean noWait) {
        if (noWait) {
            if (StringHelper.isEmpty(getStored(KEY_ACCESS_TOKEN)) || StringHelper.isEmpty(getStored(KEY_DEVICE_TOKEN))
                    || StringHelper.isEmpty(getStored(KEY_APP_INSTALLATION_TOKEN))) {
                fetchTokensAsync();
            }
            return peekHubUserInfo();
        }

        HubUserInfo hubUserInfo = peekHubUserInfo();
        if (hubUserInfo == null) {
            fetchTokens();
            hubUserInfo = peekHubUserInfo();
        }
        return hubUserInfo;
    }

    public String getDeviceToken() {
        return getDeviceToken(false);
    }

    /**
     * @param noWait true to return the stored token (maybe null) without fetching it
     */
    public String getDeviceToken(boolean noWait) {
        String deviceToken = getStored(KEY_DEVICE_TOKEN);
        if (StringHelper.isEmpty(deviceToken) && !noWait) {
            fetchTokens();
            deviceToken = getStored(KEY_DEVICE_TOKEN);
        }
        return deviceToken;
    }

    public String getAppInstallationToken() {
        return getAppInstallationToken(false);
    }

    /**
     * @param noWait true to return the stored token (maybe null) without fetching it
     */
    public String getAppInstallationToken(boolean noWait) {
        String appInstallationToken = getStored(KEY_APP_INSTALLATION_TOKEN);
        if (StringHelper.isEmpty(appInstallationToken) && !noWait) {
            fetchTokens();
            appInstallationToken = getStored(KEY_APP_INSTALLATION_TOKEN);
        }
        return appInstallationToken;
    }

    /**
     * Drops the access token, so that the next request gets a fresh one through the refresh token.
     */
    public void invalidateAccessToken() {
        Logger.i("ElbedorHub.invalidateAccessToken");
        setStored(KEY_ACCESS_TOKEN, null);
    }

    private void fetchTokensAsync() {
        tokenExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetchTokens();
            }
        });
    }

    /**
     * Gets the missing tokens: access token (refreshed, or from an anonymous sign in if there is no user),
     * then device token, then app installation token.
     */
    private void fetchTokens() {
        synchronized (tokenLock) {
            if (StringHelper.isEmpty(getStored(KEY_ACCESS_TOKEN))) {
                String refreshToken = getStored(KEY_REFRESH_TOKEN);
                if (!StringHelper.isEmpty(refreshToken)) {
                    try {
                        RequestFuture<TokenResponse> future = RequestFuture.newFuture();
                        tokenRequestQueue.add(new RefreshTokenRequest(refreshToken, future, future));
                        storeTokens(future.get(TOKEN_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS));
                    } catch (Throwable t) {
                        Logger.w("ElbedorHub.fetchTokens", "could not refresh the access token", t);
                    }
                }

                if (StringHelper.isEmpty(getStored(KEY_ACCESS_TOKEN)) && StringHelper.isEmpty(getStored(KEY_REFRESH_TOKEN))) {
                    // no user at all (first start, or logged out): become an anonymous user
                    try {
                        long oldUserId = peekUserId();
                        RequestFuture<TokenResponse> future = RequestFuture.newFuture();
                        tokenRequestQueue.add(new SigninRequest(new AuthRequestWithCredentials.AnonymousCredentials(), future, future));
                        if (storeTokens(future.get(TOKEN_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS)) && oldUserId != peekUserId()) {
                            sendUserIdChanged();
                        }
                    } catch (Throwable t) {
                        Logger.w("ElbedorHub.fetchTokens", "could not sign in anonymously", t);
                    }
                }
            }

            if (!StringHelper.isEmpty(getStored(KEY_ACCESS_TOKEN)) && StringHelper.isEmpty(getStored(KEY_DEVICE_TOKEN))) {
                try {
                    RequestFuture<DeviceTokenResponse> future = RequestFuture.newFuture();
                    tokenRequestQueue.add(new DeviceTokenRequest(future, future));
                    setStored(KEY_DEVICE_TOKEN, future.get(TOKEN_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS).getDeviceToken());
                } catch (Throwable t) {
                    Logger.w("ElbedorHub.fetchTokens", "could not get a device token", t);
                }
            }

            String deviceToken = getStored(KEY_DEVICE_TOKEN);
            if (!StringHelper.isEmpty(getStored(KEY_ACCESS_TOKEN)) && !StringHelper.isEmpty(deviceToken)
                    && StringHelper.isEmpty(getStored(KEY_APP_INSTALLATION_TOKEN))) {
                try {
                    RequestFuture<AppInstallationTokenResponse> future = RequestFuture.newFuture();
                    tokenRequestQueue.add(new AppInstallationTokenRequest(deviceToken, future, future));
                    setStored(KEY_APP_INSTALLATION_TOKEN, future.get(TOKEN_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS).getAppInstallationToken());
                } catch (Throwable t) {
                    Logger.w("ElbedorHub.fetchTokens", "could not get an app installation token", t);
                }
            }
        }
    }

    /**
     * @return true if the response held an access token
     */
    private boolean storeTokens(TokenResponse tokenResponse) {
        if (tokenResponse == null || StringHelper.isEmpty(tokenResponse.getAccessToken())) {
            return false;
        }
        setStored(KEY_ACCESS_TOKEN, tokenResponse.getAccessToken());
        if (!StringHelper.isEmpty(tokenResponse.getRefreshToken())) {
            setStored(KEY_REFRESH_TOKEN, tokenResponse.getRefreshToken());
        }
        if (tokenResponse.getUserId() != 0) {
            setStored(KEY_USER_ID, Long.toString(tokenResponse.getUserId()));
        }
        return true;
    }

    // --- login / logout

    /**
     * Makes the user of the given tokens the current user. If the user changes, the local hub data is reset (it was
     * upsynced before) so that the new user's data can be downsynced.
     *
     * @return false if the response holds no access token
     */
    public boolean login(TokenResponse tokenResponse) {
        if (tokenResponse == null || StringHelper.isEmpty(tokenResponse.getAccessToken())) {
            return false;
        }

        long oldUserId;
        synchronized (tokenLock) {
            oldUserId = peekUserId();
            setStored(KEY_REFRESH_TOKEN, null);
            storeTokens(tokenResponse);
        }
        Logger.i("ElbedorHub.login", "logged in user " + peekUserId() + " (was " + oldUserId + ")");

        if (oldUserId != peekUserId()) {
            resetDatabase();
            sendUserIdChanged();
        }

        // make sure the device and app installation tokens are there
        fetchTokens();
        return true;
    }

    /**
     * Drops the current user's tokens and local hub data.
     *
     * @param planned true when the user logs out (the new anonymous user is fetched right away),
     *                false when the hub forces the logout (the user is notified)
     * @return false if no new (anonymous) user could be obtained after a planned logout
     */
    public boolean logout(boolean planned) {
        Logger.i("ElbedorHub.logout", "logging out user " + peekUserId() + (planned ? "" : " (forced)"));
        cancelSync();

        setStored(KEY_ACCESS_TOKEN, null);
        setStored(KEY_REFRESH_TOKEN, null);
        setStored(KEY_USER_ID, null);

        resetDatabase();
        sendUserIdChanged();

        if (!planned) {
            context.sendBroadcast(new Intent(ACTION_UNPLANNED_LOGOUT).setClass(context, UnplannedLogoutReceiver.class));
            return true;
        }

        return getHubUserInfo() != null;
    }

    private void resetDatabase() {
        try {
            // deleting the root resets the whole hub database
            context.getContentResolver().delete(HubContract.getBaseContentUri(), null, null);
        } catch (Throwable t) {
            Logger.e("ElbedorHub.resetDatabase", t);
        }
    }

    private void sendUserIdChanged() {
        context.sendBroadcast(new Intent(ACTION_USERID_CHANGED).setPackage(context.getPackageName()));
    }

    // --- sync

    /**
     * Cancels the running and pending syncs of the hub account.
     */
    public void cancelSync() {
        ContentResolver.cancelSync(account, null);
    }

    static Bundle buildSyncExtras(String caller, boolean uploadOnly, boolean profileOnly) {
        Bundle extras = new Bundle();
        extras.putString("caller", caller);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        if (uploadOnly) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        }
        if (profileOnly) {
            extras.putBoolean(HubSyncAdapter.EXTRA_ONLY_PROFILE, true);
        }
        return extras;
    }

    /**
     * Requests a full hub sync.
     */
    public void requestSync(String caller) {
        requestSyncForAuthority(HubContract.getContentAuthority(), buildSyncExtras(caller, false, false));
    }

    public void requestSyncForAuthority(String authority, Bundle extras) {
        Logger.i("ElbedorHub.requestSyncForAuthority", "authority: " + authority + ", extras: " + extras);
        ContentResolver.requestSync(account, authority, extras);
    }

    public void requestSyncForAuthority(Context context, SyncCallback callback, String authority, String caller, boolean uploadOnly) {
        requestSyncForAuthority(context, callback, authority, caller, uploadOnly, false);
    }

    /**
     * Requests a sync of the authority; the callback (may be null) is told when this sync starts and finishes.
     */
    public void requestSyncForAuthority(Context context, SyncCallback callback, String authority, String caller, boolean uploadOnly, boolean profileOnly) {
        if (callback != null) {
            SyncObserver.registerObserver(context.getApplicationContext(), authority, callback, true);
        }
        requestSyncForAuthority(authority, buildSyncExtras(caller, uploadOnly, profileOnly));
    }

    /**
     * Follows the hub syncs; unregister the observer with the same context.
     */
    public SyncObserver registerSyncObserver(Context context, SyncCallback callback, boolean singleUse) {
        return SyncObserver.registerObserver(context, HubContract.getContentAuthority(), callback, singleUse);
    }

    public boolean isCurrentlySyncing() {
        return ContentResolver.isSyncActive(account, HubContract.getContentAuthority());
    }

    /**
     * @return true if the sync_started/sync_finished broadcast is about the authority (and this hub's account)
     */
    public boolean verifySyncBroadcastForAuthority(Intent intent, String authority) {
        if (intent == null || authority == null || !authority.equals(intent.getStringExtra("authority"))) {
            return false;
        }
        Account broadcastAccount = intent.getParcelableExtra("account");
        return broadcastAccount == null || account.equals(broadcastAccount);
    }
}
