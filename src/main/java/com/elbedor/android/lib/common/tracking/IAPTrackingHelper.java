/*
 * Tags an in-app purchase event with a lifetime value read from a remote JSON file.
 * trackIAPWithLTV starts a background task on the shared thread pool. doInBackground downloads the
 * file; then onPostExecute, on the main thread, looks up the value for the purchased product and
 * passes it with the attributes to TrackingManager. A failed download or lookup still tags the
 * event, with a value of zero.
 */
package com.elbedor.android.lib.common.tracking;

import android.os.AsyncTask;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.FileHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPTrackingHelper {

    public static void trackIAPWithLTV(Map<String, Object> attributes) {
        // THREAD_POOL_EXECUTOR runs this task in parallel rather than queuing it behind others on
        // AsyncTask's serial default executor.
        new LTVPlayIAP(attributes).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class LTVPlayIAP extends AsyncTask<String, String, String> {

        private final Map<String, Object> attributes;

        private LTVPlayIAP(Map<String, Object> attributes) {
            this.attributes = attributes;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                final String content = FileHelper.getUrlContentAsString(new URL("https://assets.example/ltv.json"));
                // An empty file returns null, the same as a failed download, and onPostExecute
                // treats both as having no value.
                if (!content.isEmpty()) {
                    return content;
                }
            } catch (IOException e) {
                Logger.e("LTVPlayIap.doInBackground", "Could not download ltv json", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String ltvJsonString) {
            // Stays zero unless a lookup succeeds, so the event is always tagged.
            long ltvValue = 0;
            if (StringHelper.isNotEmpty(ltvJsonString)) {
                try {
                    final JSONObject ltvJson = new JSONObject(ltvJsonString);
                    final String appStore = (String) attributes.get("app_store");
                    final String productId = (String) attributes.get("in_app_purchase_name");
                    try {
                        // product specific value first, generic store value as fallback
                        ltvValue = ltvJson.getLong(String.format(Locale.US, "android_iap_%1$s_%2$s_%3$s", ElbedorBuildConfig.getIapStore(), ElbedorBuildConfig.getFlavorVersion(), productId));
                    } catch (JSONException ignored) {
                        if ("play".equals(appStore)) {
                            // If this store key is also missing, getLong throws a JSONException
                            // that the outer catch handles, so the value stays zero. Any other
                            // app_store value also leaves it at zero.
                            ltvValue = ltvJson.getLong("Android_play_IAP");
                        } else if ("samsung".equals(appStore)) {
                            ltvValue = ltvJson.getLong("Android_samsung_IAP");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            TrackingManager.getInstance().tagEventWithLTV("In_app_purchase", ltvValue, attributes);
        }
    }
}
