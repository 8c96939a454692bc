/*
 * Records a "Save" analytics event for a place without blocking the caller. tagSaveEvent copies
 * its arguments into a one-shot AsyncTask. Its background work reads how many lists the place is
 * now in through the application's content resolver, builds an attribute map, and passes it to the
 * TrackingManager singleton.
 */
package com.elbedor.android.lib.poi.entities;

import android.content.Context;
import android.os.AsyncTask;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.PoiActivity;

import java.util.HashMap;
import java.util.Map;

public class PlaceUtilities {

    /**
     * Returns as soon as the task is started, so the event is tagged later on a background thread,
     * not before this call returns.
     */
    public static void tagSaveEvent(Place place, String saveChannel, PoiActivity.ScreenSource poiScreenSource, Long storyId, boolean noteEditedPriorToSaving, HubList list) {
        new TagSaveEventAsyncTask(place, saveChannel, poiScreenSource, storyId, noteEditedPriorToSaving, list).execute();
    }

    private static class TagSaveEventAsyncTask extends AsyncTask<Void, Void, Void> {

        private final Place place;
        private final String saveChannel;
        private final PoiActivity.ScreenSource poiScreenSource;
        private final Long storyId;
        private final boolean noteEditedPriorToSaving;
        private final HubList list;

        TagSaveEventAsyncTask(Place place, String saveChannel, PoiActivity.ScreenSource poiScreenSource, Long storyId, boolean noteEditedPriorToSaving, HubList list) {
            this.place = place;
            this.saveChannel = saveChannel;
            this.poiScreenSource = poiScreenSource;
            this.storyId = storyId;
            this.noteEditedPriorToSaving = noteEditedPriorToSaving;
            this.list = list;
        }

        @Override
        protected Void doInBackground(Void... avoid) {
            Map<String, Object> attrs = new HashMap<>();
            Context context = CityMaps2GoApplication.get();
            // The count is taken after the save, so the earlier membership is derived by
            // subtracting one: a place now in 3 lists is tagged as was in 2 and is in 3.
            int numberOfListsAfterSave = place.getLists(context.getContentResolver()).size();
            attrs.put("save_channel", saveChannel);
            // A null screen source is stored as a null value under the key rather than leaving the
            // key out.
            attrs.put("poi_screen_came_from", poiScreenSource != null ? poiScreenSource.getNameForTracking() : null);
            DownloadedMap containingMap = place.getContainingDownloadedMap();
            // map_id is added only when the place lies inside a downloaded map; otherwise the key
            // is absent.
            if (containingMap != null) {
                attrs.put("map_id", containingMap.getMapId());
            }
            attrs.put("story_id", storyId);
            attrs.put("note_edited_prior_to_saving", noteEditedPriorToSaving);
            attrs.put("num_lists_save_was_in", numberOfListsAfterSave - 1);
            attrs.put("num_lists_save_is_in", numberOfListsAfterSave);
            // The generic place attributes and then the list's parameters are merged last, so any
            // key they share with the entries above replaces the earlier value.
            attrs.putAll(TrackingHelper.getGenericPlaceAttrs(context, place));
            if (null != list) {
                attrs.putAll(list.getTrackingParams());
            }
            TrackingManager.getInstance().tagEvent("Save", attrs);
            return null;
        }
    }
}
