/*
 * Holds the state of one sync run: a fixed timestamp, the adapter, a property-change listener, the
 * user id, a cancellation source and the collections built up during the run. Content URIs and
 * post-processing runnables are added through synchronized methods and read back through getters
 * that return the live collections.
 */
package com.elbedor.android.lib.hub.sync;

import android.net.Uri;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;

import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class SyncContext {
    /**
     * Taken once at construction, so every step of the run that uses getNow sees the same time.
     */
    private final Date now = new Date();
    private final ElbedorSyncAdapter syncAdapter;
    private final UserPropertyChangeListener userPropertyChangeListener;
    private final String logToken;
    private final Long userId;
    private final CancellationTokenSource cts;
    private final Set<Uri> contentUris;
    private final List<Runnable> postProcessRunnables;

    SyncContext(ElbedorSyncAdapter syncAdapter, UserPropertyChangeListener userPropertyChangeListener, ElbedorHub.HubUserInfo hubUserInfo, CancellationTokenSource cancellationTokenSource) {
        this.syncAdapter = syncAdapter;
        // A null listener becomes one whose every method throws UnsupportedOperationException, so
        // the getter never returns null but any property change fails unless a listener was passed
        // in.
        this.userPropertyChangeListener =
                userPropertyChangeListener == null ?
                        new UserPropertyChangeListener() {
                            @Override
                            public void onUserPropertyAdded(HubUserProperty property) {
                                throw new UnsupportedOperationException("not implemented");
                            }

                            @Override
                            public void onUserPropertyUpdated(HubUserProperty property) {
                                throw new UnsupportedOperationException("not implemented");
                            }

                            @Override
                            public void onUserPropertyRemoved(HubUserProperty property) {
                                throw new UnsupportedOperationException("not implemented");
                            }
                        } :
                        userPropertyChangeListener;
        // Random value from 0 to 255 shown in hex, for example 0x0 up to 0xff; the seed is the
        // creation millisecond, so two contexts made in the same millisecond get the same token.
        this.logToken = "0x" + Integer.toHexString(new Random(now.getTime()).nextInt(256));
        // Null when no user info is given.
        this.userId = hubUserInfo != null ? hubUserInfo.userId : null;
        this.cts = cancellationTokenSource;
        // A set, so adding the same URI twice keeps one entry.
        this.contentUris = new HashSet<>();
        this.postProcessRunnables = new ArrayList<>();
    }

    public Date getNow() {
        return now;
    }

    public ElbedorSyncAdapter getSyncAdapter() {
        return syncAdapter;
    }

    public UserPropertyChangeListener getUserPropertyChangeListener() {
        return userPropertyChangeListener;
    }

    public String getLogToken() {
        return logToken;
    }

    public Long getUserId() {
        return userId;
    }

    public synchronized CancellationToken getCancellationToken() {
        return cts.getToken();
    }

    public synchronized void addContentUri(Uri u) {
        contentUris.add(u);
    }

    /**
     * Returns the live set, not a copy; additions are locked on this context but reads through
     * this getter are not.
     */
    public Set<Uri> getContentUris() {
        return contentUris;
    }

    public synchronized void addPostProcessRunnable(Runnable r) {
        postProcessRunnables.add(r);
    }

    /**
     * Returns the live list in the order the runnables were added.
     */
    public List<Runnable> getPostProcessRunnables() {
        return postProcessRunnables;
    }
}
