/*
 * Sends the current user's private places to the hub in pages of at most 250, then reconciles the
 * places the hub returns with local rows. getRequest queries the private pins for the context's
 * user id once and converts them to HubPlace. It hands out one page per call, repeats the last
 * page when isSubsequent is set, and returns null once the list is empty. onResponse folds any
 * second local row holding a returned place's unique id into that row, deletes it, then stores the
 * hub's ids and a sync date. isFinished waits for the base class and an empty remainder.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.hub.requests.UpsyncPrivatePlacesRequest;
import com.elbedor.android.lib.hub.responses.PrivatePlacesResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.UserPlace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class UpSyncPrivatePlacesCallable extends HubSyncCallable<UpsyncPrivatePlacesRequest,
        PrivatePlacesResponse> {

    private static final int UPSYNC_PAGE_SIZE = 250;

    private Collection<HubPlace> remainingItems;
    private Collection<HubPlace> lastPage;


    public UpSyncPrivatePlacesCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    UpsyncPrivatePlacesRequest getRequest(RequestFuture<PrivatePlacesResponse> future,
                                          boolean isSubsequent, int currentRequestNumber) {
        // Built only once per callable. An empty query result becomes an empty list, so the query
        // does not run again.
        if (remainingItems == null) {
            Collection<Place> places = PlaceFactory.queryPrivatePinsForUpsync(cr,
                    syncContext.getUserId());
            if (!places.isEmpty()) {
                remainingItems = new ArrayList<>(places.size());
                for (Place osmPlace : places) {
                    checkCancellation();
                    remainingItems.add(osmPlace.toHubPlace());
                }
            }
            if (remainingItems == null) {
                remainingItems = new ArrayList<>();
            }
        }
        Collection<HubPlace> nextPlacesToUpsync;
        // A subsequent call with an earlier page reuses that page, so the same places are sent
        // again.
        if (isSubsequent && lastPage != null) {
            nextPlacesToUpsync = lastPage;
        } else {
            nextPlacesToUpsync = new ArrayList<>(UPSYNC_PAGE_SIZE);
            remainingItems = paginate(remainingItems, nextPlacesToUpsync, UPSYNC_PAGE_SIZE);
        }

        // Kept so that the next subsequent call can resend this page.
        lastPage = nextPlacesToUpsync;
        if (!nextPlacesToUpsync.isEmpty()) {
            checkCancellation();
            Logger.v("UpSyncPrivatePlacesCallable.getRequest(" + syncContext.getLogToken() + ")",
                    (currentRequestNumber > 0 ? currentRequestNumber + " requests completed so far"
                            : ""));
            return new UpsyncPrivatePlacesRequest(nextPlacesToUpsync, future, future);
        } else {
            return null;
        }

    }

    @Override
    void onResponse(PrivatePlacesResponse response) {
        Collection<HubPlace> privatePlaces = response.getPrivatePlaces();
        int len = 0;
        if (!privatePlaces.isEmpty()) {
            len = privatePlaces.size();
            rowsChanged += len;
            Logger.v("UpSyncPrivatePlacesCallable.onResponse(" + syncContext.getLogToken() + ")",
                    "upsynced " + rowsChanged + " private places");
            for (HubPlace hubPlace : privatePlaces) {
                checkCancellation();
                // The returned place's id is looked up as a local id, and its unique id is looked
                // up separately. When both rows exist with different ids, the row found by local
                // id is the duplicate: it is folded into the other row and then deleted.
                Place localPlaceById = PlaceFactory.queryByLocalId(cr, hubPlace.getId());
                Place uniqueIdPlace = PlaceFactory.queryByUniqueId(cr, hubPlace.getUniqueId());
                if (uniqueIdPlace != null && localPlaceById != null &&
                        !uniqueIdPlace.getId().equals(localPlaceById.getId())) {
                    Logger.v("UpSyncPrivatePlacesCallable.onResponse(" + syncContext.getLogToken() + ")",
                            "found a duplicate private place with uniqueid "
                                    + hubPlace.getUniqueId());
                    //we need to either merge this with existing one of delete this.
                    UserPlace localUserPlace = localPlaceById.getUserPlace();
                    // User data is merged only when the duplicate has some. The target gets a
                    // fresh UserPlace keyed to its own id if it had none.
                    if (localUserPlace != null) {
                        UserPlace userPlace = uniqueIdPlace.getUserPlace();
                        if (userPlace == null) {
                            userPlace = new UserPlace(uniqueIdPlace.getId());
                        }
                        userPlace = mergeUserPlaces(userPlace, localUserPlace);
                        userPlace.persist(cr, null, true);
                        addTouchedContentUri(userPlace.getContentUri());
                    }
                    // Each list holding the duplicate loses it and gains the unique-id place
                    // instead, so list membership survives the delete below.
                    Collection<HubList> localLists = localPlaceById.getLists(cr);
                    if (localLists != null) {
                        for (HubList list : localLists) {
                            checkCancellation();
                            HubListPlace hubListPlace = list.removePlace(cr, localPlaceById,
                                    false);
                            // removePlace may return null, and then there is no removal to
                            // persist.
                            if (hubListPlace != null) {
                                hubListPlace.persist(cr, null, true);
                                addTouchedContentUri(hubListPlace.getContentUri());
                            }
                            HubListPlace hubListPlace2 = list.addPlace(cr, uniqueIdPlace, false);
                            hubListPlace2.persist(cr, null, true);
                            addTouchedContentUri(hubListPlace2.getContentUri());
                        }
                    }
                    // The duplicate row is deleted only after its user data and list entries have
                    // been moved.
                    cr.delete(localPlaceById.getItemContentUri(), null, null);
                }
                // Runs for every returned place, whether or not a duplicate was found.
                persistPlace(PlaceFactory.createFromHubPlace(hubPlace, cr));
            }
        }

    }

    /**
     * Folds the source's user data into target and returns target. A source field is used only
     * when it is non-null; when it is null, the target's field stays as it was.
     */
    private UserPlace mergeUserPlaces(UserPlace target, UserPlace list) {
        String listNote = list.getNote();
        Long listColor = list.getColor();
        Date listVisitDate = list.getVisitDate();
        Long listImageId = list.getImageId();
        Long listMessageId = list.getMessageId();
        // Notes are joined rather than chosen. A target note "a" and a source note "b" give
        // "a\nb"; a target without a note takes the source's.
        if (listNote != null) {
            String userPlaceNote = target.getNote();
            if (userPlaceNote != null) {
                target.setNote(userPlaceNote + "\n" + listNote);
            } else {
                target.setNote(listNote);
            }
        }
        if (listColor != null) {
            Long userPlaceColor = target.getColor();
            if (userPlaceColor != null) {
                // The target keeps its color only if it was modified strictly after the source.
                // Equal modification times let the source's color win. The same rule applies to
                // image id and message id below.
                if (target.getModifiedOn().after(list.getModifiedOn())) {
                    target.setColor(userPlaceColor);
                } else {
                    target.setColor(listColor);
                }
            } else {
                target.setColor(listColor);
            }
        }
        if (listVisitDate != null) {
            Date targetVisitDate = target.getVisitDate();
            if (targetVisitDate != null) {
                //keep the earliest date
                if (targetVisitDate.before(listVisitDate)) {
                    target.setVisitDate(targetVisitDate);
                } else {
                    target.setVisitDate(listVisitDate);
                }
            } else {
                target.setVisitDate(listVisitDate);
            }
        }
        if (listImageId != null) {
            Long targetImageId = target.getImageId();
            if (targetImageId != null) {
                //get most recent value
                if (target.getModifiedOn().after(list.getModifiedOn())) {
                    target.setImageId(targetImageId);
                } else {
                    target.setImageId(listImageId);
                }
            } else {
                target.setImageId(listImageId);
            }
        }
        if (listMessageId != null) {
            Long targetMessageId = target.getMessageId();
            if (targetMessageId != null) {
                //get most recent value
                if (target.getModifiedOn().after(list.getModifiedOn())) {
                    target.setMessageId(targetMessageId);
                } else {
                    target.setMessageId(listMessageId);
                }
            } else {
                target.setMessageId(listMessageId);
            }
        }
        return target;

    }

    /**
     * Writes the hub's unique id, hub id and private author id with the sync date. A place without
     * a unique id gets a null sync date instead of the context's time.
     */
    private void persistPlace(Place place) {
        ContentValues cv = new ContentValues();
        Long uniqueId = place.getUniqueId();
        cv.put("uniqueId", place.getUniqueId());
        cv.put("hubId", place.getHubId());
        cv.put("privateAuthorId", place.getPrivateAuthorId());
        place.persistSyncDate(cr, uniqueId != null? syncContext.getNow() : null, cv);
        addTouchedContentUri(place.getContentUri());

    }

    @Override
    boolean isFinished() {
        // Done only when the base class agrees and no unpaged places remain. A list that was never
        // built also counts as empty here.
        return super.isFinished() && (remainingItems == null || remainingItems.isEmpty());
    }


}
