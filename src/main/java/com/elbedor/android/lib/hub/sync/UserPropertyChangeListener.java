/*
 * Callback contract for a user property that was updated, added or removed; each method receives
 * the affected HubUserProperty.
 */
package com.elbedor.android.lib.hub.sync;

import com.elbedor.android.lib.hub.entities.HubUserProperty;

public interface UserPropertyChangeListener {
    void onUserPropertyUpdated(HubUserProperty hubUserPropertyUpdated);
    void onUserPropertyAdded(HubUserProperty hubUserPropertyAdded);
    void onUserPropertyRemoved(HubUserProperty hubUserPropertyRemoved);
}
