/*
 * Wraps one hosted Algolia index for online point-of-interest lookups: fetching an object and
 * single or multiple searches pass straight to the client's async calls with the caller's
 * completion handler. getSearchableAttributes fetches the index settings once, blocking the
 * calling thread until they arrive, keeps only the attribute names that apply to the current UI
 * language and caches that list for later calls.
 */
package com.elbedor.android.lib.common.search;

import com.fennovo.algolia.saas.Client;
import com.fennovo.algolia.saas.CompletionHandler;
import com.fennovo.algolia.saas.Index;
import com.fennovo.algolia.saas.Query;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetObjectCompletionHandler;
import com.elbedor.android.lib.common.search.online.OnlineAlgoliaGetSettingsFuture;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineAlgoliaManager {

    private static final String ALGOLIA_INDEX = "citymaps2go_pois";
    /**
     * Matches an attribute that may be wrapped as "modifier(...)" and captures either one token of
     * letters, digits and hyphens or underscore-joined tokens whose last part has at least three
     * characters or equals the language code; with "de", "unordered(name_de)" yields "name_de" and
     * "name_fr" is dropped.
     */
    private static final String SEARCHABLE_ATTRIBUTES_REGEX_TEMPLATE = "^(?:.*?\\()?((?:[A-Za-z0-9\\-]+)|(?:(?:[A-Za-z0-9\\-]+_)+(?:(?:[A-Za-z0-9\\-]{3,})|(?:%1$s))))(?:\\))?$";
    private static OnlineAlgoliaManager mInstance;
    private final Index index;
    private List<String> searchableAttributes;

    public static OnlineAlgoliaManager getInstance() {
        if (mInstance == null) {
            mInstance = new OnlineAlgoliaManager();
        }
        return mInstance;
    }

    private OnlineAlgoliaManager() {
        Client client = new Client("YOUR_APP_ID", "YOUR_API_KEY");
        // Connection attempts give up after 500 ms, while reads and searches are allowed 10 s.
        client.setConnectTimeout(500);
        client.setReadTimeout(10000);
        client.setSearchTimeout(10000);
        index = client.getIndex(ALGOLIA_INDEX);
    }

    public void getOnlineAlgoliaObject(long objectID, OnlineAlgoliaGetObjectCompletionHandler completionHandler) {
        index.getObjectAsync(Long.toString(objectID), completionHandler);
    }

    /**
     * Blocks until the settings request completes; synchronized so concurrent callers wait for one
     * fetch instead of each starting their own.
     */
    public synchronized List<String> getSearchableAttributes() {
        if (searchableAttributes == null) {
            OnlineAlgoliaGetSettingsFuture get = new OnlineAlgoliaGetSettingsFuture();
            index.getSettingsAsync(get);
            // An interrupt while waiting is swallowed and the wait repeats; only a result, an
            // execution failure or a JSON error leaves the loop.
            while (true) {
                try {
                    JSONObject settings = get.get();
                    JSONArray searchableAttributesJson = settings.getJSONArray("attributesToIndex");
                    if (searchableAttributesJson == null || searchableAttributesJson.length() == 0) {
                        // An empty or failed result returns null without caching anything, so the
                        // next call fetches the settings again.
                        return null;
                    }
                    // The pattern uses the UI language at the time of the first successful fetch;
                    // the cached list does not follow later language changes.
                    String languageCode = DeviceHelper.getCurrentUILanguageConstant().getUiLang();
                    Pattern languageCodePattern = Pattern.compile(String.format(Locale.US, SEARCHABLE_ATTRIBUTES_REGEX_TEMPLATE, languageCode));
                    searchableAttributes = new LinkedList<>();
                    for (int i = 0; i < searchableAttributesJson.length(); ++i) {
                        String attribute = searchableAttributesJson.getString(i);
                        Matcher matcher = languageCodePattern.matcher(attribute);
                        if (matcher.matches()) {
                            searchableAttributes.add(matcher.group(1));
                        }
                    }
                    break;
                }
                catch (InterruptedException ignore) {
                }
                catch (ExecutionException | JSONException e) {
                    Logger.e("OnlineAlgoliaManager.getSearchableAttributes", e);
                    return null;
                }
            }
        }
        return searchableAttributes;
    }

    public void search(Query query, CompletionHandler completionHandler) {
        index.searchAsync(query, completionHandler);
    }

    public void searchMultiple(List<Query> queries, CompletionHandler completionHandler) {
        index.searchMultipleAsync(queries, completionHandler);
    }

}
