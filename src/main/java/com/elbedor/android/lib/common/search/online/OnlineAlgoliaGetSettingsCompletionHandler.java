/*
 * Forwards a settings response to onSettingsReceived, or logs the error and hands it to
 * onGetSettingsFailed. Subclasses supply both callbacks.
 */
package com.elbedor.android.lib.common.search.online;

import com.fennovo.algolia.saas.AlgoliaException;
import com.fennovo.algolia.saas.CompletionHandler;
import com.elbedor.android.lib.Logger;

import org.json.JSONObject;

abstract public class OnlineAlgoliaGetSettingsCompletionHandler implements CompletionHandler {

    public void requestCompleted(JSONObject object, AlgoliaException error) {
        if (error == null) {
            Logger.i("OnlineAlgoliaGetSettingsCompletionHandler.requestCompleted: " + object);
            // The object is forwarded unchecked, even when it is null; only the error decides
            // which callback runs.
            onSettingsReceived(object);
        } else {
            Logger.e("OnlineAlgoliaGetSettingsCompletionHandler.requestCompleted", error);
            onGetSettingsFailed(error);
        }
    }

    abstract public void onSettingsReceived(JSONObject settings);
    abstract public void onGetSettingsFailed(AlgoliaException error);
}
