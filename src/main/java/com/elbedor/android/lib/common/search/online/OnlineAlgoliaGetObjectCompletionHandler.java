/*
 * Adapts the completion callback of a single-object fetch into two abstract callbacks. On success,
 * the JSON object is converted to a Gson tree and deserialized into an OnlineAlgoliaPlace. On
 * error, the error is logged and passed on.
 */
package com.elbedor.android.lib.common.search.online;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.fennovo.algolia.saas.AlgoliaException;
import com.fennovo.algolia.saas.CompletionHandler;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.JsonToGsonHelper;
import com.elbedor.android.lib.poi.entities.onlinealgolia.OnlineAlgoliaPlace;

import io.gsonfire.GsonFireBuilder;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class OnlineAlgoliaGetObjectCompletionHandler implements CompletionHandler {

    final private static Gson gson = new GsonFireBuilder().createGsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public void requestCompleted(JSONObject object, AlgoliaException error) {
        if (error == null) {
            Logger.i("OnlineAlgoliaGetObjectCompletionHandler.requestCompleted: " + object);
            // A successful response with a null object triggers neither callback.
            if (object != null) {
                try {
                    onObjectLoaded(gson.fromJson(JsonToGsonHelper.convertObject(object), OnlineAlgoliaPlace.class));
                } catch (JSONException ignored) {
                    // The checked conversion failure is rethrown unchecked, out of
                    // requestCompleted.
                    throw new JsonParseException(ignored);
                }
            }
        } else {
            Logger.w("OnlineAlgoliaGetObjectCompletionHandler.requestCompleted", error);
            onObjectLoadFailed(error);
        }
    }

    abstract public void onObjectLoaded(OnlineAlgoliaPlace place);
    abstract public void onObjectLoadFailed(AlgoliaException error);
}
