/*
 * Looks up places by id in a map's offline search index. getPlaceIndexable fetches the index and
 * its language from OfflineAlgoliaManager, finds the entry by UID and tags it with that language.
 * placeExistsInMap and getPlace both build on that lookup, and getPlace turns the entry into a
 * Place through PlaceFactory.
 */
package com.elbedor.android.lib.poi.entities.offlinealgolia;

import android.content.Context;
import android.util.Pair;

import com.algolia.search.Index;
import com.elbedor.android.lib.common.search.OfflineAlgoliaManager;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

public class OfflinePlaceHelper {

    /**
     * The same object is passed with every getSearchIndex call made from this class.
     */
    private static final Object GET_OBJECT_CONTEXT = new Object();

    public static boolean placeExistsInMap(int mapId, long placeId){
        return getPlaceIndexable(mapId, placeId) != null;
    }

    public static PlaceIndexable getPlaceIndexable(int mapId, long placeId) {
        // first is the index and second the language it was loaded in. A null pair means the map
        // has no index, so the lookup yields null.
        Pair<Index<PlaceIndexable>, String> mapIndexInfo = OfflineAlgoliaManager.getInstance().getSearchIndex(mapId, GET_OBJECT_CONTEXT);
        if (mapIndexInfo == null) {
            return null;
        }
        // Entries are keyed by the place id as a decimal string, matching PlaceIndexable.getUID,
        // so id 42 is looked up as "42".
        PlaceIndexable placeIndexable = (PlaceIndexable) mapIndexInfo.first.getEntryByUID(String.valueOf(placeId));
        if (placeIndexable != null) {
            // The language is stored on the entry because it is not part of the indexed record
            // itself.
            placeIndexable.setLoadedLanguage(mapIndexInfo.second);
        }
        return placeIndexable;
    }

    public static Place getPlace(Context context, int mapId, long placeId) {
        PlaceIndexable placeIndexable = getPlaceIndexable(mapId, placeId);
        if (placeIndexable == null) {
            return null;
        }
        return PlaceFactory.createFromAlgolia(placeIndexable, context.getContentResolver());
    }
}
