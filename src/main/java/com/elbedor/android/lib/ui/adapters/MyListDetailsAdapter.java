/*
 * Shows the places of one saved list as RecyclerView rows, where a left swipe deletes a place and
 * a right swipe moves it to another list, and both also support a multi-select mode. The nested
 * swipe callback records each swiped item in pendingDeletes or pendingMoves. A delete posts a
 * delayed runnable on the Handler at once. A move first stores a null placeholder and asks the
 * listener for a target, and the host must then call moveFinished or moveCancelled.
 * onBindViewHolder checks both maps before anything else and shows an undo or move banner instead
 * of the normal row. When a delayed runnable fires it calls the listener, removes the item from
 * data, shifts the position-based selection and notifies the removal.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubListPlace;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.drawables.RectangularInnerShadowDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MyListDetailsAdapter extends RecyclerView.Adapter<MyListDetailsAdapter.ViewHolder> {
    /**
     * Delay in milliseconds between a swipe (or a confirmed move) and the actual removal; an undo
     * click inside this window cancels the posted runnable.
     */
    private static final int UNDO_TIMEOUT = 2000;

    private Context ctx;

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that built the
     * adapter, and every delayed delete or move runs on that thread.
     */
    private Handler handler;

    /**
     * The caller's list reference is kept as is, so clear() and every removal here change that
     * same list.
     */
    private List<HubListPlace> data;

    // Pending deletes and transient state of the items.
    private Map<HubListPlace, Runnable> pendingDeletes;

    /**
     * A key mapped to null means a right swipe is waiting for the host to pick a target list; a
     * non-null MoveRunnable means the move is confirmed and is waiting out UNDO_TIMEOUT.
     */
    private Map<HubListPlace, MoveRunnable> pendingMoves;

    /**
     * A flag indicating whether the selection mode is on
     */
    private boolean selectionOn = false;
    /**
     * The visited marker appears only when this flag, the hasVisited feature and the place's own
     * visited state are all true.
     */
    private boolean visitedOn = false;

    /**
     * A set of positions of selected places
     */
    private Set<Integer> selectedPositions;

    /**
     * May be null; several paths check it before use, and without it swipes are still recorded but
     * nothing is removed.
     */
    private final OnItemTouchListener listener;

    /**
     * Built once in the constructor and handed out by getTouchHelperCallback, so the host can
     * attach it to an ItemTouchHelper.
     */
    private final ItemTouchHelperCallback touchHelperCallback;

    /**
     * Turns horizontal swipes into pending deletes (left) or move requests (right) and paints a
     * coloured, shadowed strip behind the row while it slides.
     */
    private class ItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

        private final Drawable deleteDrawable;
        private final Drawable moveDrawable;

        private ItemTouchHelperCallback(Context context) {
            // Drag directions are 0, so rows cannot be dragged; swipes are allowed both left and
            // right.
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            int shadowColor = ContextCompat.getColor(context, R.color.list_detail_swipe_shadow_color);
            int shadowSize = DeviceHelper.dpToPx(4);

            // Each background is a colour layer with an inner shadow on top; it is built once and
            // reused, and only its bounds change on each draw.
            deleteDrawable = new LayerDrawable(new Drawable[]{
                    ContextCompat.getDrawable(context, R.drawable.list_place_swipe_delete_background),
                    new RectangularInnerShadowDrawable(shadowColor, shadowSize)
            });
            moveDrawable = new LayerDrawable(new Drawable[]{
                    ContextCompat.getDrawable(context, R.drawable.list_place_swipe_move_background),
                    new RectangularInnerShadowDrawable(shadowColor, shadowSize)
            });
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Reordering is not supported, so any drag move is refused.
            return false;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // An item that is already pending a delete or a move cannot be swiped again, which
            // stops a second runnable being posted or the map entry being replaced.
            HubListPlace item = getItem(viewHolder.getAdapterPosition());
            if (item != null && (pendingDeletes.containsKey(item) || pendingMoves.containsKey(item))) {
                return 0;
            }

            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A stale or NO_POSITION value gives null from getItem and getPlace, and the swipe is
            // then ignored.
            final int position = viewHolder.getAdapterPosition();
            final HubListPlace listPlace = getItem(position);
            final Place place = getPlace(position);
            if (listPlace == null || place == null) {
                return;
            }

            switch (direction) {
                case ItemTouchHelper.LEFT: {
                    // Swipe left
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onItemDeleted(place);
                                int index = indexOf(listPlace);
                                data.remove(index);
                                shiftSelectionAfterRemoval(index);
                                notifyItemRemoved(index);
                                HubList list = listener.getList();
                                TrackingManager.getInstance().tagEvent("List_detail_screen_swipe",
                                        list != null ? list.getTrackingParams() : new HashMap<String, Object>(),
                                        "swipe_action", "delete",
                                        "success_status", "success");
                            }
                        }
                    };
                    // The map entry is what makes onBindViewHolder show the undo banner; the
                    // runnable stays cancellable through the same entry until it fires.
                    pendingDeletes.put(listPlace, runnable);
                    handler.postDelayed(runnable, UNDO_TIMEOUT);
                    break;
                }
                case ItemTouchHelper.RIGHT: {
                    // Swipe right
                    if (listener != null) {
                        // A null placeholder only marks the item; moveFinished replaces it with a
                        // MoveRunnable once the host knows the target list.
                        pendingMoves.put(listPlace, null);
                        listener.onItemMoveRequested(place);
                    }
                    break;
                }
            }
            // Rebinding the swiped row draws it again from the pending maps, so it shows the undo
            // or move banner instead of the slid-out content.
            notifyItemChanged(position);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Nothing to draw for a view without an adapter position
            if (viewHolder.getAdapterPosition() == View.NO_ID) {
                return;
            }

            View itemView = viewHolder.itemView;
            // The strip covers only the uncovered part of the row. For example, with right = 1080
            // and dX = -300 the delete background spans x 780 to 1080.
            if (dX < 0) {
                // Swipe left
                deleteDrawable.setBounds(itemView.getRight() + Math.round(dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                deleteDrawable.draw(c);
            } else if (dX > 0) {
                // Swipe right
                moveDrawable.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + Math.round(dX), itemView.getBottom());
                moveDrawable.draw(c);
            }

            // The super call then translates the item view over the background painted here.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };

    public ItemTouchHelper.Callback getTouchHelperCallback() {
        return touchHelperCallback;
    }

    /**
     * The data list is used directly and not copied. Stable ids come from each HubListPlace id
     * through getItemId.
     */
    public MyListDetailsAdapter(List<HubListPlace> data, Context ctx, boolean selectionOn, boolean visitedOn, OnItemTouchListener listener) {
        this.ctx = ctx;
        this.handler = new Handler();
        this.data = data;
        this.pendingDeletes = new HashMap<>();
        this.pendingMoves = new HashMap<>();
        this.selectionOn = selectionOn;
        this.visitedOn = visitedOn;
        this.selectedPositions = new HashSet<>();
        this.listener = listener;
        this.touchHelperCallback = new ItemTouchHelperCallback(ctx);
        setHasStableIds(true);
    }

    public void clear() {
        clear(true);
    }

    /**
     * Cancels every posted delete and move so none can fire against the emptied list, and leaves
     * selection mode off with nothing selected.
     */
    private synchronized void clear(boolean notifyDataSetChanged) {
        data.clear();
        for (Runnable r : pendingDeletes.values()) {
            handler.removeCallbacks(r);
        }
        pendingDeletes.clear();
        for (Runnable r : pendingMoves.values()) {
            handler.removeCallbacks(r);
        }
        pendingMoves.clear();
        selectionOn = false;
        clearSelection(false);
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v;
        // Every row uses the same layout; viewType is not used.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mylist_content_item, parent, false);

        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int listPosition) {
        // Without a context nothing can be resolved, so the holder keeps whatever it last showed.
        if (ctx == null) {
            return;
        }

        final HubListPlace item = getItem(listPosition);
        if (item == null) {
            return;
        }

        ContentResolver cr = ctx.getContentResolver();
        Resources resources = ctx.getResources();

        // The list and the place are read through the ContentResolver each time a row is bound.
        final HubList list = item.getList(cr);
        final Place place = item.getPlace(cr);

        // A pending delete shows only the undo banner, naming the place and its current list, and
        // skips the rest of the binding.
        if (pendingDeletes.containsKey(item)) {
            holder.rlUndoDelete.setVisibility(View.VISIBLE);
            holder.rlMove.setVisibility(View.GONE);
            holder.llUndoMove.setVisibility(View.GONE);
            holder.tvUndoDelete.setText(ctx.getString(R.string.place_removed_from_list, place.getLocalizedName(), list.getName()));
            return;
        } else if (pendingMoves.containsKey(item)) {
            // A null runnable means the target is not chosen yet, so the plain move background
            // shows. A confirmed move shows the undo banner with the target list's name.
            final MoveRunnable runnable = pendingMoves.get(item);
            if (runnable != null) {
                holder.llUndoMove.setVisibility(View.VISIBLE);
                holder.rlMove.setVisibility(View.GONE);
                holder.tvUndoMove.setText(ctx.getString(R.string.place_moved_to_list, place.getLocalizedName(), runnable.list.getName()));
            } else {
                holder.llUndoMove.setVisibility(View.GONE);
                holder.rlMove.setVisibility(View.VISIBLE);
                holder.tvUndoMove.setText(null);
            }
            holder.rlUndoDelete.setVisibility(View.GONE);
            return;
        } else {
            holder.rlUndoDelete.setVisibility(View.GONE);
            holder.rlMove.setVisibility(View.GONE);
            holder.llUndoMove.setVisibility(View.GONE);
        }

        // Selection is kept by position, so a recycled holder takes its checkbox state from
        // selectedPositions for the position it now shows.
        if (selectionOn) {
            holder.selectionBox.setVisibility(View.VISIBLE);
            if (selectedPositions.contains(listPosition)) {
                holder.selectionBox.setImageResource(R.drawable.selected_1);
            } else {
                holder.selectionBox.setImageResource(R.drawable.unselected);
            }
        } else {
            holder.selectionBox.setVisibility(View.GONE);
        }

        AppFeatureManager featureMgr = AppFeatureManager.getInstance();

        holder.placeName.setText(place.getLocalizedName());
        // Clears any bitmap left from the row's previous place before the category icon is set
        // below.
        holder.placeImageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        holder.visitedImageView.setVisibility(visitedOn && featureMgr.hasVisited() && place.isVisited() ? View.VISIBLE : View.GONE);
        holder.placeCategory.setText(place.getPrimaryCategory().getLocalizedName());

        Integer price_level = place.getPriceLevel();

        // Only positive levels are shown; null or 0 hides the price text.
        if (price_level != null && price_level > 0) {
            String priceLevel = "";

            if (price_level > 0) {
                String code = UnitHelper.getCurrencyCode(Locale.getDefault());
                String curr = UnitHelper.getCurrencySymbol(code);


                // Currency symbols longer than one character are replaced with UnitHelper's USD
                // symbol, so each level step is a single character.
                if (curr.length() > 1) {
                    curr = UnitHelper.getUSDCurrencySymbol();
                }

                // Always four symbols, with the ones above the level greyed. For example, level 2
                // with "$" gives "$$<font color=#EAEAEA>$$</font>". Levels above 4 leave the
                // string empty, so only the dash prefix is shown.
                if (price_level == 1) priceLevel = curr + "<font color=#EAEAEA>" + curr + curr + curr + "</font>";
                else if (price_level == 2) priceLevel = curr + curr + "<font color=#EAEAEA>" + curr + curr + "</font>";
                else if (price_level == 3) priceLevel = curr + curr + curr + "<font color=#EAEAEA>" + curr + "</font>";
                else if (price_level == 4) priceLevel = curr + curr + curr + curr;
            }

            // Html.fromHtml renders the font tag so that the unused symbols appear in the grey
            // colour.
            priceLevel = "\u2014 " + priceLevel;

            holder.tvPriceLevel.setText(Html.fromHtml(priceLevel));
            holder.tvPriceLevel.setVisibility(View.VISIBLE);
        } else {
            holder.tvPriceLevel.setVisibility(View.GONE);
        }

        // The category icon is shown centered first, and a cover thumbnail replaces it once one
        // arrives.
        int icon = place.getPrimaryCategory().getCategoryIconDrawableResourceId();
        holder.placeImageView.setScaleType(ImageView.ScaleType.CENTER);
        holder.placeImageView.setImageResource(icon);

        // Image loading.
        if (place.getUniqueId() != null) {
            // The listener holds this holder and listPosition, which matter when the response
            // arrives later.
            ElbedorImageLoader.getInstance().getCoverImage(place.getUniqueId(), ElbedorImageLoader.Size.THUMB, true,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.d("MyListDetailsAdapter.onErrorResponse", error);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {

                            if (container.getBitmap() != null) {
                                // Bitmap loaded with the volley.
                                if (isImmediate) {
                                    holder.placeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    holder.placeImageView.setImageBitmap(container.getBitmap());
                                } else {
                                    notifyItemChanged(listPosition);
                                }
                            }
                        }
                    });
        }

        if (StringHelper.isNotEmpty(place.getUserNote())) {
            holder.notesImageView.setVisibility(View.VISIBLE);
        } else {
            holder.notesImageView.setVisibility(View.GONE);
        }

        Float score;
        // A place with booking data uses the booking score on the blue badge unless the
        // HIDE_BOOKING_COM user property is set; otherwise the user-visible score goes on the grey
        // badge.
        if (place.hasBooking() && !UserPropertyManager.getInstance().has("HIDE_BOOKING_COM")) {
            score = place.getBookingReviewsScore();
            holder.tvScore.setBackgroundColor(resources.getColor(R.color.color_poi_blue));
        } else {
            score = place.getUserVisibleScore();
            holder.tvScore.setBackgroundColor(resources.getColor(R.color.color_darker_gray));
        }

        // A null or non-positive score hides the badge; other values are shown with one decimal
        // place.
        if (score != null && score > 0) {
            holder.tvScore.setText(StringHelper.formatToOneDecimalPlace(score));
            holder.tvScore.setVisibility(View.VISIBLE);
        } else {
            holder.tvScore.setVisibility(View.GONE);
        }

        LocationEngine locationEngine = LocationEngine.getInstance(ctx);
        String distance;

        // Without a location engine the distance stays empty, and the location description then
        // fills the location field alone.
        if (locationEngine != null) {
            Location currLocation = locationEngine.getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);
            distance = UnitHelper.getFormattedDistance(ctx, place.getDistance(currLocation));
        } else {
            distance = "";
        }

        String location = place.getLocalizedLocationDescription();

        // When a distance is shown, the location is formatted with an empty first string, so it
        // follows the distance with the resource's separator.
        if (!StringHelper.isEmpty(distance)) {
            holder.placeDistance.setText(distance);

            if (!StringHelper.isEmpty(location)) {
                holder.placeLocation.setText(resources.getString(R.string.two_strings_separated_by_space, "", location));
            }
        } else {
            holder.placeLocation.setText(location);
        }
    }

    @Override
    public synchronized int getItemCount() {
        return data.size();
    }

    @Override
    public synchronized long getItemId(int i) {
        HubListPlace item = getItem(i);
        return item != null ? item.getId() : -1;
    }

    /**
     * Turning selection off also drops every selected position; turning it on keeps the ones
     * already selected.
     */
    public synchronized void setSelectionState(boolean selectionOn, boolean updateScreen) {
        this.selectionOn = selectionOn;
        if (!selectionOn) {
            selectedPositions.clear();
        }
        if (updateScreen) {
            notifyDataSetChanged();
        }
    }

    /**
     * Turns selection mode on and selects every position from 0 to count-1. For example, 3 items
     * give {0, 1, 2}.
     */
    public synchronized void selectAll() {
        this.selectionOn = true;
        int count = getItemCount();
        clearSelection(false);

        for (int i = 0; i < count; i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        clearSelection(true);
    }

    /**
     * The boolean lets callers such as clear() skip the redraw when they will notify changes
     * themselves.
     */
    public void clearSelection(boolean notifyDataSetChanged) {
        selectedPositions.clear();
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    public synchronized int getSelectionCount() {
        return selectedPositions.size();
    }

    /**
     * Only null placeholders from right swipes are confirmed; entries that already hold a
     * MoveRunnable are skipped. The target list is queried again for each entry. setValue during
     * entrySet iteration is not a structural change, so the loop can go on.
     */
    public void moveFinished(long newListLocalId) {
        for (final Map.Entry<HubListPlace, MoveRunnable> entry : pendingMoves.entrySet()) {
            if (entry.getValue() != null) {
                continue;
            }
            final int pos = indexOf(entry.getKey());
            final Place place = getPlace(pos);
            final HubList newList = HubList.queryByLocalId(ctx.getContentResolver(), newListLocalId);
            // The entry stays in the map as a null placeholder, so that row keeps showing the move
            // background.
            if (place == null || newList == null) {
                // Unable to find the place/list.
                continue;
            }
            MoveRunnable runnable = new MoveRunnable(newList) {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onItemMoved(place, newList);
                        int index = indexOf(entry.getKey());
                        data.remove(index);
                        shiftSelectionAfterRemoval(index);
                        notifyItemRemoved(index);
                        HubList list = listener.getList();
                        TrackingManager.getInstance().tagEvent("List_detail_screen_swipe",
                                list != null ? list.getTrackingParams() : new HashMap<String, Object>(),
                                "swipe_action", "move",
                                "success_status", "success");
                    }
                }
            };
            entry.setValue(runnable);
            handler.postDelayed(runnable, UNDO_TIMEOUT);
            // Rebinds the row so it now shows the undo-move banner with the target list's name.
            notifyItemChanged(pos);
        }
    }

    /**
     * Drops only the null placeholders, so moves that are already confirmed keep their countdown.
     * Removal goes through the iterator so that the entry-set iteration stays valid.
     */
    public void moveCancelled() {
        Iterator<Map.Entry<HubListPlace, MoveRunnable>> iterator = pendingMoves.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<HubListPlace, MoveRunnable> entry = iterator.next();
            if (entry.getValue() != null) {
                continue;
            }
            int position = indexOf(entry.getKey());
            iterator.remove();
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }

        // The cancel event is sent even when no placeholder was removed.
        HubList list = listener.getList();
        TrackingManager.getInstance().tagEvent("List_detail_screen_swipe",
                list != null ? list.getTrackingParams() : new HashMap<String, Object>(),
                "swipe_action", "move",
                "success_status", "cancel");
    }

    /**
     * Returns null for a null list or an out-of-range position, including NO_POSITION (-1), so
     * callers test for null instead of catching exceptions.
     */
    private synchronized HubListPlace getItem(int position) {
        if (data == null || position < 0 || position >= data.size()) {
            return null;
        }
        return data.get(position);
    }

    private synchronized Place getPlace(int position) {
        HubListPlace item = getItem(position);
        return item != null ? item.getPlace(ctx.getContentResolver()) : null;
    }

    /**
     * Rebuilds the selection after one row is removed: the removed index is dropped and later
     * indexes move down by one. For example, {1, 3, 5} with index 3 removed becomes {1, 4}.
     */
    private synchronized void shiftSelectionAfterRemoval(int index) {
        Set<Integer> shifted = new HashSet<>();
        for (int p : selectedPositions) {
            if (p < index) {
                shifted.add(p);
            } else if (p > index) {
                shifted.add(p - 1);
            }
        }
        selectedPositions = shifted;
    }

    /**
     * The order follows the iteration of the HashSet, which is not defined, so the result is not
     * sorted by position.
     */
    public synchronized ArrayList<Place> getSelectedPlaces() {
        ArrayList<Place> selected = new ArrayList<>();
        for (int selectedPosition : selectedPositions) {
            Place place = getPlace(selectedPosition);
            if (place != null) {
                selected.add(place);
            }
        }
        return selected;
    }

    /**
     * Removes rows from the highest position down, so lower positions stay valid. For example, {2,
     * 5} removes 5 first; going upward would shift 5 to 4 after removing 2. Pending runnables for
     * removed items are cancelled so they cannot fire later, and no listener callback is made.
     */
    public synchronized void removeSelectedPlaces() {
        List<Integer> selectedPositionList = new ArrayList<>(selectedPositions.size());
        selectedPositionList.addAll(selectedPositions);
        Collections.sort(selectedPositionList);
        for (int i = selectedPositionList.size() - 1; i >= 0; i--) {
            int position = selectedPositionList.get(i);
            HubListPlace item = getItem(position);
            if (item != null) {
                Runnable del = pendingDeletes.remove(item);
                if (del != null) {
                    handler.removeCallbacks(del);
                }
                MoveRunnable move = pendingMoves.remove(item);
                if (move != null) {
                    handler.removeCallbacks(move);
                }
            }
            data.remove(position);
        }
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public synchronized List<HubListPlace> getData() {
        return data;
    }

    /**
     * Lookup uses HubListPlace.equals and returns -1 when the item is absent.
     */
    public synchronized int indexOf(HubListPlace hubListPlace) {
        if (data == null) {
            return -1;
        }

        return data.indexOf(hubListPlace);
    }

    /**
     * clear(false) first cancels all pending work and empties the old list object, then the new
     * list becomes the backing data.
     */
    public synchronized void setData(List<HubListPlace> data) {
        clear(false);
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Host callbacks: a tap outside selection mode, a delete or move once its undo window ends, a
     * request for a move target, and the list used to fill tracking parameters.
     */
    public interface OnItemTouchListener {
        void onItemTouched(Place p);

        void onItemDeleted(Place place);

        void onItemMoveRequested(Place place);

        void onItemMoved(Place place, HubList newList);

        HubList getList();
    }

    /**
     * Carries the target list so that onBindViewHolder can name it in the undo-move banner while
     * the runnable is pending.
     */
    private abstract class MoveRunnable implements Runnable {
        private final HubList list;

        private MoveRunnable(HubList list) {
            this.list = list;
        }
    }

    /**
     * One click listener handles the row and both undo buttons, and onClick uses the item's
     * pending state to decide what a click means.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView placeImageView;
        private ImageView visitedImageView;
        private TextView placeName;
        private ImageView notesImageView;
        private TextView placeCategory;
        private TextView placeDistance;
        private TextView placeLocation;
        private ImageView selectionBox;
        private TextView tvScore;
        private TextView tvPriceLevel;
        private LinearLayout rlUndoDelete;
        private Button btnUndoDelete;
        private TextView tvUndoDelete;
        private RelativeLayout rlMove;
        private LinearLayout llUndoMove;
        private Button btnUndoMove;
        private TextView tvUndoMove;

        /**
         * Uses the adapter's ctx for colours and drawables, so the adapter must have a context
         * before any view holder is created.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.placeImageView = (ImageView) itemView.findViewById(R.id.my_list_item_image);
            this.visitedImageView = (ImageView) itemView.findViewById(R.id.my_list_item_visited);
            this.placeName = (TextView) itemView.findViewById(R.id.mylist_item_name);
            this.notesImageView = (ImageView) itemView.findViewById(R.id.mylist_notes);
            this.placeCategory = (TextView) itemView.findViewById(R.id.mylist_item_category);
            this.placeDistance = (TextView) itemView.findViewById(R.id.mylist_item_distance);
            this.placeLocation = (TextView) itemView.findViewById(R.id.mylist_item_location);
            this.selectionBox = (ImageView) itemView.findViewById(R.id.my_list_item_select);
            this.tvScore = (TextView) itemView.findViewById(R.id.my_list_item_score);
            this.tvPriceLevel = (TextView) itemView.findViewById(R.id.my_list_price_level);
            this.rlUndoDelete = (LinearLayout) itemView.findViewById(R.id.ll_undo_delete);
            this.btnUndoDelete = (Button) itemView.findViewById(R.id.btn_undo_delete);
            this.tvUndoDelete = (TextView) itemView.findViewById(R.id.tv_undo_delete);
            this.rlMove = (RelativeLayout) itemView.findViewById(R.id.rl_move);
            this.llUndoMove = (LinearLayout) itemView.findViewById(R.id.ll_undo_move);
            this.btnUndoMove = (Button) itemView.findViewById(R.id.btn_undo_move);
            this.tvUndoMove = (TextView) itemView.findViewById(R.id.tv_undo_move);

            // Each holder builds its own banner backgrounds with the same inner shadow as the
            // swipe strips.
            int shadowColor = ContextCompat.getColor(ctx, R.color.list_detail_swipe_shadow_color);
            int shadowSize = DeviceHelper.dpToPx(4);
            rlUndoDelete.setBackground(new LayerDrawable(new Drawable[]{
                    new ColorDrawable(ContextCompat.getColor(ctx, R.color.list_detail_swipe_poi_delete)),
                    new RectangularInnerShadowDrawable(shadowColor, shadowSize)
            }));
            this.btnUndoDelete.setOnClickListener(this);
            rlMove.setBackground(new LayerDrawable(new Drawable[]{
                    ContextCompat.getDrawable(ctx, R.drawable.list_place_swipe_move_background),
                    new RectangularInnerShadowDrawable(shadowColor, shadowSize)
            }));
            llUndoMove.setBackground(new LayerDrawable(new Drawable[]{
                    new ColorDrawable(ContextCompat.getColor(ctx, R.color.list_detail_swipe_poi_move)),
                    new RectangularInnerShadowDrawable(shadowColor, shadowSize)
            }));
            this.btnUndoMove.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A stale or NO_POSITION value makes getItem return null, and the click is ignored.
            int position = getAdapterPosition();
            HubListPlace item = MyListDetailsAdapter.this.getItem(position);
            if (item == null) {
                return;
            }

            // While a move is pending, only the undo-move button does anything; taps on the row
            // itself are ignored.
            if (pendingMoves.containsKey(item)) {
                if (v == btnUndoMove) {
                    Runnable runnable = pendingMoves.remove(item);
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    notifyItemChanged(position);
                    HubList list = listener != null ? listener.getList() : null;
                    TrackingManager.getInstance().tagEvent("List_detail_screen_swipe",
                            list != null ? list.getTrackingParams() : new HashMap<String, Object>(),
                            "swipe_action", "move",
                            "success_status", "undo");
                }
                // Item is in process of moving.
            } else if (pendingDeletes.containsKey(item)) {
                // While a delete is pending, only the undo-delete button acts; cancelling the
                // runnable and rebinding brings the normal row back.
                if (v == btnUndoDelete) {
                    Runnable runnable = pendingDeletes.remove(item);
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    notifyItemChanged(position);

                    HubList list = listener.getList();
                    TrackingManager.getInstance().tagEvent("List_detail_screen_swipe",
                            list != null ? list.getTrackingParams() : new HashMap<String, Object>(),
                            "swipe_action", "delete",
                            "success_status", "undo");
                }
                // Item is in process of deleting.
            } else if (selectionOn) {
                // Set has only remove(Object), so position is boxed and the value is removed. The
                // checkbox image is updated in place without notifying the adapter.
                if (selectedPositions.contains(position)) {
                    selectedPositions.remove(position);
                    this.selectionBox.setImageResource(R.drawable.unselected);
                } else {
                    selectedPositions.add(position);
                    this.selectionBox.setImageResource(R.drawable.selected_1);
                }
            } else if (listener != null) {
                Place place = getPlace(position);
                if (place != null) {
                    listener.onItemTouched(place);
                }
            }
        }
    }
}
