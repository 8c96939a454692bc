/*
 * Shows a discover story: a collapsing header with the message's background image, title and
 * location, then a list whose header holds the story text, link rows, a spinner and a retry panel,
 * followed by one card per featured place. onCreateView builds these views once and calls
 * loadPois. loadPois works on a thread pool, either fetching the message's content from the hub or
 * loading places by the message's own unique ids, and hands the list to PoiAdapter on the main
 * thread. Cards open the place screen or save the place. Results from either screen come back
 * through onActivityResult, which swaps the updated Place into the row with the same unique id.
 * The views and adapter that loadPois and onActivityResult use are all assigned in onCreateView.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.FeaturedPlace;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.requests.MessageContentRequest;
import com.elbedor.android.lib.hub.responses.MessageContentResponse;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;
import com.elbedor.android.lib.poi.entities.PlaceLoadedFuture;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.ui.adapters.RecyclerAdapterWithHeader;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverContentFragment;
import com.elbedor.android.lib.ui.views.SaveFloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PoiStoryFragment extends DiscoverContentFragment {

    /**
     * Request codes for the save flow and the place screen; onActivityResult treats both the same
     * way and only tells them apart by code.
     */
    private static final int REQUEST_SAVE = 1001;
    private static final int REQUEST_POI = 1002;

    /**
     * Panel in the list header that is shown when a load returns null and hidden again at the
     * start of each loadPois.
     */
    private View vNoInternet;

    /**
     * Arguments are built by the supertype's getArguments; messageStatus may be null, which is
     * what the one-argument overload passes.
     */
    public static PoiStoryFragment newInstance(HubMessage message, Integer messageStatus) {
        PoiStoryFragment result = new PoiStoryFragment();
        Bundle args = getArguments(message, messageStatus);
        result.setArguments(args);
        return result;
    }

    public static PoiStoryFragment newInstance(HubMessage message) {
        return newInstance(message, null);
    }

    private ProgressBar pbLoading;
    private TextView tvPlacesHeading;
    /**
     * Adapter whose header row is the info section; it is created in onCreateView and later used
     * by onPostExecute and onActivityResult.
     */
    private PoiAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated tree is cached, so a repeated call returns it as is without rebinding
        // listeners or loading places again.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_poi_story, container, false);
        // Without a context or a message the bare layout is returned and nothing is loaded;
        // because rootView is already set, later calls also return that unfilled layout.
        if (mContext==null) {
            return rootView;
        }
        if (message ==null) {
            return rootView;
        }

        String bgImageUrl = message.getBgImageUrl();
        if (bgImageUrl !=null){
            final ImageView ivHeaderImage = rootView.findViewById(R.id.iv_discoverstory_headerimage);
            // Volley reports a cache miss with a null bitmap first, so the null check leaves the
            // header image alone until the real bitmap arrives.
            ElbedorImageLoader.getInstance().get(bgImageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        ivHeaderImage.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.d("MyListDetailsFragment.refreshUI.onErrorResponse", error);
                }
            });
        }

        CollapsingToolbarLayout ctl = rootView.findViewById(R.id.ctl_discoverstory);
        ctl.setTitle(message.getTitle());

        TextView tvLocation = rootView.findViewById(R.id.tv_discoverstory_location);
        // The location comes from the message's description, or else from its first destination
        // tag; when neither exists the row is hidden.
        String location = getLocationString(message);
        if (location !=null){
            tvLocation.setText(location);
        } else {
            tvLocation.setVisibility(View.GONE);
        }

        RecyclerView rvContent = rootView.findViewById(R.id.rv_discoverstory_content);
        rvContent.setLayoutManager(new LinearLayoutManager(mContext));

        // The info section is inflated with the RecyclerView as parent only for layout params and
        // is not attached; the adapter shows it as its single header row.
        View infoView = inflater.inflate(R.layout.view_poi_story_info_section, rvContent, false);
        adapter = new PoiAdapter(infoView);
        rvContent.setAdapter(adapter);

        //region info section
        LinearLayout llUrlSubtitle = infoView.findViewById(R.id.ll_discoverstory_info_url_subtitle);
        // Only Web messages get a host. The one listener is shared by the host text and the
        // read-more row, so both open message.getUrl(). For other types both rows are hidden.
        String urlHost = message.getType()== HubMessage.MessageType.Web ? message.extractUrlHost() : null;
        View.OnClickListener urlClickListener = null;
        if (urlHost !=null){
            TextView tvUrlHost = infoView.findViewById(R.id.tv_discoverstory_info_url_host);
            tvUrlHost.setText(getString(R.string.two_strings_separated_by_space,"",urlHost));

            urlClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchWebView(message.getUrl());
                }
            };
            tvUrlHost.setOnClickListener(urlClickListener);
        } else {
            llUrlSubtitle.setVisibility(View.GONE);
        }

        TextView tvInfoText = infoView.findViewById(R.id.tv_discoverstory_info_text);
        // Web stories show the text as a three-line teaser that ends in an ellipsis.
        if (message.getType()== HubMessage.MessageType.Web){
            tvInfoText.setMaxLines(3);
            tvInfoText.setEllipsize(TextUtils.TruncateAt.END);
        }
        String messageText = message.getText();
        if (messageText !=null){
            messageText = messageText.trim();
        }
        if (StringHelper.isNotEmpty(messageText)){
            // Trimmed text that does not end in sentence punctuation gets an ellipsis: "Great
            // walks" becomes "Great walks…", while "Great walks!" stays as it is. Null or blank
            // text hides the view.
            if (!messageText.endsWith(".") && !messageText.endsWith("!") && !messageText.endsWith("?") && !messageText.endsWith("…")){
                messageText = messageText + "…";
            }
            tvInfoText.setText(messageText);
        } else {
            tvInfoText.setVisibility(View.GONE);
        }

        LinearLayout llReadMore = infoView.findViewById(R.id.ll_discoverstory_info_readmore);
        if (urlHost !=null){
            TextView tvUrlReadMore = infoView.findViewById(R.id.tv_discoverstory_info_readmore_url);
            tvUrlReadMore.setText(urlHost);

            llReadMore.setOnClickListener(urlClickListener);
        } else {
            llReadMore.setVisibility(View.GONE);
        }
        //endregion

        pbLoading = infoView.findViewById(R.id.pbLoading);
        tvPlacesHeading = infoView.findViewById(R.id.tv_discoverstory_info_places_heading);

        vNoInternet = infoView.findViewById(R.id.ll_discoverstory_info_no_internet);

        // Retry reruns loadPois, which hides this panel and shows the spinner again.
        Button bRetry = infoView.findViewById(R.id.btn_retry);
        bRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPois();
            }
        });

        loadPois();

        return rootView;
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR instead of the serial default, so the blocking waits inside the
     * loaders run beside other AsyncTasks rather than behind them.
     */
    private void loadPois(){
        vNoInternet.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        new AsyncTask<Void,Void,List<FeaturedPlace>>(){
            @Override
            protected List<FeaturedPlace> doInBackground(Void... voids) {
                List<Long> uniqueIds = message.getUniqueIds();
                // MultiPoi and SinglePoi messages always ask the hub for their content. Other
                // types use the message's own id list, and a null or empty list gives an empty
                // result rather than null.
                if (message.getType()==HubMessage.MessageType.MultiPoi || message.getType()==HubMessage.MessageType.SinglePoi){
                    return loadMessageContent();
                } else if (uniqueIds==null || uniqueIds.isEmpty()) {
                    return new ArrayList<>();
                } else {
                    return loadPoisByUniqueIds(uniqueIds);
                }
            }

            @Override
            protected void onPostExecute(List<FeaturedPlace> result) {
                pbLoading.setVisibility(View.GONE);

                // There are three outcomes. Null shows the retry panel. An empty list shows
                // nothing, and for a Web message opens its URL in a custom tab; for example, a Web
                // story with no ids goes straight to the browser. Otherwise the items are set, and
                // the places heading is made visible only for Web stories.
                if (result==null){
                    vNoInternet.setVisibility(View.VISIBLE);
                } else if (result.isEmpty()){
                    // The getContext check skips the browser launch when the fragment is no longer
                    // attached, because launchWebView needs a context.
                    if (message.getType()== HubMessage.MessageType.Web && getContext()!=null){
                        launchWebView(message.getUrl());
                    }
                } else {
                    if (message.getType()== HubMessage.MessageType.Web){
                        tvPlacesHeading.setVisibility(View.VISIBLE);
                    }
                    adapter.setItems(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the background thread. The request gets the future as both its listener and its
     * error listener, then the call blocks until the hub answers. Every place load is started
     * before any is awaited, so the loads overlap. The response's list is returned with Places
     * attached, or null when there is no context or the request fails.
     */
    private List<FeaturedPlace> loadMessageContent() {
        if (mContext==null){
            return null;
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        ElbedorHub hub = ElbedorHub.getInstance(mContext);
        RequestFuture<MessageContentResponse> contentRequestFuture = RequestFuture.newFuture();
        hub.query(new MessageContentRequest(message.getId(), contentRequestFuture, contentRequestFuture));
        MessageContentResponse response = null;
        try {
            // InterruptedException is swallowed and get() is called again, so the wait ends only
            // with a response or an ExecutionException.
            while (true) {
                try {
                    response = contentRequestFuture.get();
                    break;
                } catch (InterruptedException e) {
                    //try again
                }
            }
            List<FeaturedPlace> result = response.getPois();

            // Links each loaded Place back to its entry by unique id. Entries without an id stay
            // in the result but get no Place and no load. With duplicate ids the later put wins,
            // so every load for that id sets the Place on the last such entry.
            LongSparseArray<FeaturedPlace> idFeaturedPlaceMap = new LongSparseArray<>();
            List<PlaceLoadedFuture> placeLoadedFutures = new ArrayList<>(result.size());
            for (FeaturedPlace featuredPlace : result) {
                Long uniqueId = featuredPlace.getUniqueId();
                if (uniqueId!=null){
                    PlaceLoadedFuture future = new PlaceLoadedFuture();
                    placeLoadedFutures.add(future);
                    PlaceFactory.loadByUniqueIdAsync(uniqueId, null, null, contentResolver, future);
                    idFeaturedPlaceMap.put(uniqueId, featuredPlace);
                }
            }
            for (PlaceLoadedFuture future : placeLoadedFutures) {
                try {
                    Place place;
                    while (true) {
                        try {
                            place = future.get();
                            break;
                        } catch (InterruptedException e) {
                            //try again
                        }
                    }
                    Long uniqueId = place.getUniqueId();
                    if (uniqueId!=null){
                        idFeaturedPlaceMap.get(uniqueId).setPlace(place);
                        // When the message itself is persisted, any loaded place that is not yet
                        // persisted is stored through the content resolver too.
                        if (message.isPersisted() && !place.isPersisted()){
                            place.persist(contentResolver);
                        }
                    }
                } catch (ExecutionException e) {
                    Logger.w("PoiStoryFragment.loadMessageContent",e.getCause());
                }
            }
            return result;
        } catch (ExecutionException e) {
            Logger.w("PoiStoryFragment.loadMessageContent",e.getCause());
        }
        return null;
    }

    /**
     * Uses the same start-all-then-wait pattern, but wraps each loaded Place in a new
     * FeaturedPlace, in the order of the ids. Null ids and failed loads are skipped. If nothing
     * loads, for example ids [5, 7] where both fail, the method returns null, so the retry panel
     * shows instead of the Web fallback.
     */
    private List<FeaturedPlace> loadPoisByUniqueIds(List<Long> uniqueIds) {
        if (mContext==null){
            return null;
        }
        ContentResolver contentResolver = mContext.getContentResolver();

        List<FeaturedPlace> result = new ArrayList<>(uniqueIds.size());

        List<PlaceLoadedFuture> placeLoadedFutures = new ArrayList<>(uniqueIds.size());
        for (Long id : uniqueIds) {
            if (id!=null){
                PlaceLoadedFuture future = new PlaceLoadedFuture();
                placeLoadedFutures.add(future);
                PlaceFactory.loadByUniqueIdAsync(id, null, null, contentResolver, future);
            }
        }
        for (PlaceLoadedFuture future : placeLoadedFutures) {
            try {
                Place place;
                while (true) {
                    try {
                        place = future.get();
                        break;
                    } catch (InterruptedException e) {
                        //try again
                    }
                }
                result.add(new FeaturedPlace(place));
                if (message.isPersisted() && !place.isPersisted()){
                    place.persist(contentResolver);
                }
            } catch (ExecutionException e) {
                Logger.w("PoiStoryFragment.loadMessageContent",e.getCause());
            }
        }
        if (result.isEmpty()){
            return null;
        } else {
            return result;
        }
    }

    /**
     * The tag lookup uses mContext's content resolver; the only caller runs after onCreateView has
     * checked mContext. The method returns null when there is neither a description nor a
     * destination tag.
     */
    private String getLocationString(HubMessage message) {
        String result = message.getLocationDescription();
        if (result==null){
            HubTag destinationTag = message.getFirstDestinationTag(mContext.getContentResolver());
            result = destinationTag !=null ? destinationTag.getName() : null;
        }
        return result;
    }

    /**
     * Opens the URL in a Custom Tab using the default builder settings, with the fragment's
     * current context.
     */
    private void launchWebView(String url) {
        Logger.d("PoiStoryFragment.launchWebView(" + url + ")");

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(getContext(), Uri.parse(url));
    }

    /**
     * Adapter with exactly one header row, the pre-inflated info section, followed by
     * FeaturedPlace cards whose item ids are the places' unique ids.
     */
    private class PoiAdapter extends RecyclerAdapterWithHeader<PoiAdapter.HeaderViewHolder,PoiAdapter.ItemViewHolder,FeaturedPlace> {

        private final View headerView;

        private PoiAdapter(View headerView) {
            // Starts with no items; loadPois supplies them through setItems once loading finishes.
            super(null);
            this.headerView = headerView;

            // Stable ids let RecyclerView match rows by place id across updates; rows without an
            // id report -1 from getItemId.
            setHasStableIds(true);
        }

        @Override
        protected boolean hasHeader() {
            return true;
        }

        @Override
        protected HeaderViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
            // The same header view instance is returned each time, which works because hasHeader
            // gives exactly one header row.
            return new HeaderViewHolder(headerView);
        }

        @Override
        protected void onBindHeaderViewHolder(HeaderViewHolder headerViewHolder, int position) {
            //nothing to do
        }

        @Override
        protected ItemViewHolder onCreateItemViewHOlder(ViewGroup viewGroup, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_poi_story, viewGroup, false));
        }

        /**
         * The image is cleared first so a recycled holder never shows the previous place's
         * picture. A bitmap already in the cache is set directly. A bitmap that arrives later
         * triggers notifyItemChanged(listPosition), and the rebind then finds it in the cache as
         * an immediate response.
         */
        @Override
        protected void onBindItemViewHolder(final ItemViewHolder holder, final int listPosition) {
            FeaturedPlace poi = getItem(listPosition);
            holder.ivImage.setImageBitmap(null);
            if (poi!=null){
                String imageUrl = poi.getImageUrl();
                if (imageUrl != null) {
                    ElbedorImageLoader.getInstance().get(imageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (response.getBitmap() != null) {
                                if (isImmediate) {
                                    holder.ivImage.setImageBitmap(response.getBitmap());
                                    holder.ivImage.setVisibility(View.VISIBLE);
                                } else {
                                    notifyItemChanged(listPosition);
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.d("PoiStoryFragment.onErrorResponse", error);
                        }
                    });
                }

                // The category icon acts as a placeholder, shown together with or instead of the
                // image that loads asynchronously.
                holder.ivImagePlaceholder.setImageResource(poi.getCategory().getCategoryHeaderIconDrawableResourceId());
                holder.tvName.setText(poi.getNameLocalized());
                holder.tvCategory.setText(poi.getCategoryNameLocalized());
                holder.tvLocation.setText(poi.getLocationLocalized());
                String traveltip = poi.getTravelTipLocalized();
                String description = poi.getDescriptionLocalized();
                // The extra section appears when either text exists, and each text then has its
                // own visibility. The travel tip is put into a string resource and parsed as HTML:
                // FROM_HTML_MODE_LEGACY on Android N and later, the one-argument form below that.
                if (traveltip !=null || description !=null){
                    holder.llExtraSection.setVisibility(View.VISIBLE);
                    if (traveltip !=null){
                        holder.tvTraveltip.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            holder.tvTraveltip.setText(Html.fromHtml(getString(R.string.elbedor_travel_tip,traveltip), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            holder.tvTraveltip.setText(Html.fromHtml(getString(R.string.elbedor_travel_tip,traveltip)));
                        }
                    } else {
                        holder.tvTraveltip.setVisibility(View.GONE);
                    }
                    if (description !=null){
                        holder.tvDescription.setVisibility(View.VISIBLE);
                        holder.tvDescription.setText(description);
                    } else {
                        holder.tvDescription.setVisibility(View.GONE);
                    }
                } else {
                    holder.llExtraSection.setVisibility(View.GONE);
                }

                Place place = poi.getPlace();
                // The save button appears only once the place has loaded, is persistable and the
                // fragment has a context; refresh updates its state for this place.
                if (mContext!=null && place !=null && place.isPersistable()){
                    holder.fabSave.setVisibility(View.VISIBLE);
                    holder.fabSave.refresh(place);
                } else {
                    holder.fabSave.setVisibility(View.GONE);
                }
            } else {
                // A null item gets a fixed category's icon, empty texts, and no extra section or
                // save button.
                holder.ivImagePlaceholder.setImageResource(OnlineCategorySingleton.getInstance().getCategory("5755742b7d49db45f067_ulm").getCategoryHeaderIconDrawableResourceId());
                holder.tvName.setText(null);
                holder.tvCategory.setText(null);
                holder.tvLocation.setText(null);
                holder.llExtraSection.setVisibility(View.GONE);
                holder.fabSave.setVisibility(View.GONE);
            }
        }

        @Override
        public long getItemId(int position) {
            FeaturedPlace featuredPlace = getItem(position);
            return featuredPlace!=null && featuredPlace.getUniqueId()!=null ? featuredPlace.getUniqueId() : -1;
        }

        /**
         * Scans the items in order and converts the first matching list index with
         * getAdapterPosition, which accounts for the header. It returns -1 when there are no items
         * or no match.
         */
        private int getPositionByUniqueId(long uniqueId) {
            if (items !=null){
                int index = 0;
                for (FeaturedPlace place : items) {
                    Long id = place.getUniqueId();
                    if (id !=null && id.equals(uniqueId)){
                        return getAdapterPosition(index);
                    }
                    index++;
                }
            }
            return -1;
        }

        /**
         * Replaces the Place on the matching FeaturedPlace and rebinds that row. A null place, a
         * null id or an unknown id does nothing.
         */
        void notifyItemChanged(Place modifiedPlace) {
            Long uniqueId = modifiedPlace != null ? modifiedPlace.getUniqueId() : null;
            if (uniqueId!=null) {
                int posToUpdate = getPositionByUniqueId(uniqueId);
                if (posToUpdate >= 0) {
                    FeaturedPlace featuredPlace = getItem(posToUpdate);
                    if (featuredPlace!=null) {
                        featuredPlace.setPlace(modifiedPlace);
                        notifyItemChanged(posToUpdate);
                    }
                }
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final View rootView;
            private final ImageView ivImage;
            private final ImageView ivImagePlaceholder;
            private final TextView tvName;
            private final TextView tvCategory;
            private final TextView tvLocation;
            private final SaveFloatingActionButton fabSave;
            private final LinearLayout llExtraSection;
            private final TextView tvTraveltip;
            private final TextView tvDescription;

            private ItemViewHolder(View itemView) {
                super(itemView);
                this.rootView=itemView;
                ivImage = rootView.findViewById(R.id.iv_story_item_image);
                ivImagePlaceholder = rootView.findViewById(R.id.iv_story_item_image_placeholder);
                tvName = rootView.findViewById(R.id.tv_story_item_name);
                tvCategory = rootView.findViewById(R.id.tv_story_item_category);
                tvLocation = rootView.findViewById(R.id.tv_story_item_location);
                fabSave = rootView.findViewById(R.id.fab_story_item_save);
                llExtraSection = rootView.findViewById(R.id.ll_story_item_extra_section);
                tvTraveltip = rootView.findViewById(R.id.tv_story_item_traveltip);
                tvDescription = rootView.findViewById(R.id.tv_story_item_description);

                rootView.setOnClickListener(this);

                // Tracking labels are fixed per holder from the message type when the holder is
                // created.
                final String cameFrom;
                final String saveChannel;
                if (message.getType()== HubMessage.MessageType.Web){
                    cameFrom = "discover_webstory";
                    saveChannel = "discover_webstory";
                } else {
                    cameFrom = "discover_poistory";
                    saveChannel = "discover_poistory";
                }

                // The listener reads the place at the holder's current adapter position each time
                // it is called, so a recycled holder reports the row it shows now. Activities in
                // the save flow are started under REQUEST_SAVE.
                fabSave.setSaveListener(new SaveFloatingActionButton.SaveListener() {
                    @Override
                    public Place getPlace() {
                        FeaturedPlace featuredPlace = getItem(getAdapterPosition());
                        return featuredPlace!=null ? featuredPlace.getPlace() : null;
                    }

                    @Override
                    public String getTrackingCameFrom() {
                        return cameFrom;
                    }

                    @Override
                    public String getTrackingSaveChannel() {
                        return saveChannel;
                    }

                    @Override
                    public HubMessage getHubMessage() {
                        return message;
                    }

                    @Override
                    public FragmentManager getFragmentManager() {
                        return PoiStoryFragment.this.getFragmentManager();
                    }

                    @Override
                    public void startActivityForResult(Intent intent) {
                        PoiStoryFragment.this.startActivityForResult(intent, REQUEST_SAVE);
                    }

                    @Override
                    public PoiActivity.ScreenSource getTrackingPoiScreenSource() {
                        return null;
                    }
                });
            }

            /**
             * Tapping a card opens the place screen for its loaded Place together with the story
             * message. Cards without a Place ignore the tap. The result comes back under
             * REQUEST_POI.
             */
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                FeaturedPlace featuredPlace = getItem(position);
                Place place = featuredPlace!=null ? featuredPlace.getPlace() : null;
                if (v == rootView){
                    if (place!=null){
                        Intent intent = PoiActivity.getDefaultIntent(mContext,place,message, PoiActivity.ScreenSource.DISCOVER);
                        startActivityForResult(intent, REQUEST_POI);
                    }
                }
            }
        }
    }

    /**
     * Both codes are handled the same way: RESULT_OK with an "EXTRA_PLACE" parcelable updates the
     * row for that place. Every result is also passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case REQUEST_POI:{
                if (resultCode == Activity.RESULT_OK && data!=null && data.hasExtra("EXTRA_PLACE")){
                    Place modifiedPlace = data.getParcelableExtra("EXTRA_PLACE");
                    adapter.notifyItemChanged(modifiedPlace);
                }
                break;
            }
            case REQUEST_SAVE:{
                if (resultCode == Activity.RESULT_OK && data!=null && data.hasExtra("EXTRA_PLACE")){
                    Place modifiedPlace = data.getParcelableExtra("EXTRA_PLACE");
                    adapter.notifyItemChanged(modifiedPlace);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
