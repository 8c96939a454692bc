/*
 * Feeds a RecyclerView with hub messages, optionally preceded by one header row, and splices a
 * single native-ad placeholder message into the list whenever an ad view exists. Each row's view
 * type is its message type token, or VIEW_TYPE_HEADER for the header. onCreateViewHolder maps that
 * type to one of five holders, and onBindViewHolder fills the general and special rows. When
 * header is set, adapter positions are one ahead of message indexes, so every holder subtracts it
 * before calling OnDiscoverClickListener. The messages list is the caller's own list, changed in
 * place by setMessages and deleteMessage.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubNativeAdMessage;
import com.elbedor.android.lib.ui.views.DiscoverAdView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter class for list of messages from hub.
 * <p/>
 */
public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType only for position 0 when header is set, and checked first in
     * onCreateViewHolder and onBindViewHolder.
     */
    private static final int VIEW_TYPE_HEADER = -1;

    private final Context context;
    private final OnDiscoverClickListener onDiscoverClickListener;
    private final LongSparseArray<String> tags;
    /**
     * The list handed to setMessages itself, including any inserted HubNativeAdMessage, so callers
     * and this adapter see the same changes.
     */
    private List<HubMessage> messages;
    /**
     * Null unless a product is locked but available or the app is a guide app; while null, no ad
     * placeholder is inserted or moved.
     */
    private DiscoverAdView adView;
    /**
     * Index in messages of the ad placeholder, recomputed by setMessages and relied on by
     * deleteMessage to keep the ad in place.
     */
    private int facebookAdListIndex = 1;
    /**
     * When true, the unread notice and the overflow (delete) button are hidden on every general
     * row.
     */
    private boolean temporary;
    private boolean header;

    public DiscoverAdapter(final Context context, final String adPlacement, final List<HubMessage> messages, final LongSparseArray<String> tags, final boolean temporary,
                           final boolean header, final OnDiscoverClickListener onDiscoverClickListener) {

        this.context = context;
        this.tags = tags;
        this.temporary = temporary;
        this.header = header;
        this.onDiscoverClickListener = onDiscoverClickListener;

        // The ad view exists when any one of these three conditions holds.
        if ((!ElbedorProduct.PREMIUM.isUnlocked() && ElbedorProduct.PREMIUM.isAvailable())
                || (!ElbedorProduct.PRO.isUnlocked() && ElbedorProduct.PRO.isAvailable())
                || ElbedorBuildConfig.isGuideApp()) {
            adView = new DiscoverAdView(context, adPlacement);
            // With the no-ads feature the view is still created, so setMessages still inserts a
            // placeholder row; only the native ad is not added to it.
            if(!AppFeatureManager.getInstance().hasNoAds()) {
                adView.addNativeAd();
            }
        }

        // Must run after adView is set, because setMessages decides from adView whether to insert
        // the ad placeholder.
        setMessages(messages);
    }

    private int getFacebookAdListIndex(final List<HubMessage> messages) {
        // Puts the ad third, or earlier in short lists: size 0 gives 0, size 1 or 2 gives 1, size
        // 5 gives 2. The result never exceeds size, so the later add() stays in range.
        return messages.size() <= 2 ? Math.min(messages.size(), 1) : 2;
    }

    public DiscoverAdView getAdView() {
        return adView;
    }

    public void setMessages(final List<HubMessage> messages) {
        // An empty list gets no ad. The placeholder is inserted into the caller's list, so passing
        // the same list twice adds a second one.
        if (adView != null && ! messages.isEmpty()) {
            facebookAdListIndex = getFacebookAdListIndex(messages);
            adView.setDiscoverAdListIndex(facebookAdListIndex);
            messages.add(facebookAdListIndex, new HubNativeAdMessage());
        }
        this.messages = messages;
    }

    /**
     * Appends after the existing placeholder without moving it and without notifying the
     * RecyclerView; the caller must notify.
     */
    public void addMessages(final List<HubMessage> messages) {
        this.messages.addAll(messages);
    }

    public List<HubMessage> getMessages() {
        return messages;
    }

    public HubMessage getMessage(final int position) {
        return messages.get(position);
    }

    public boolean hasHeader() {
        return header;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, on top of every message including the ad placeholder.
        return messages.size() + (header ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        final int headerOffset = header ? 1 : 0;
        if (headerOffset != 0 && position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            // Shifts past the header so position 1 maps to messages[0] when header is set.
            return messages.get(position - headerOffset).getType().getToken();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        if (viewType == VIEW_TYPE_HEADER) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_discover_header, parent, false);
            return new ViewHolderHeader(view);
        }

        View view = null;

        HubMessage.MessageType type = HubMessage.MessageType.fromToken(viewType);
        if (type != null) {
            switch (type) {
                case MultiPoi:
                    // nobreak
                case SinglePoi:
                    // nobreak
                case Monetization:
                    // nobreak
                case Web:
                    // These four types share one layout and one holder, and are bound together by
                    // the first fetchViews.
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover, parent, false);
                    return new ViewHolderGeneral(view);
                case Tutorial:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_discover_tutorial, parent, false);
                    return new ViewHolderTutorial(view);
                case InterestSelection:
                    // nobreak
                case Feedback:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_discover_special, parent, false);
                    return new ViewHolderSpecial(view);
                case NativeAd:
                    // Every ad row uses the one shared adView as its item view; ViewHolderAd looks
                    // up ll_upsell inside it.
                    final DiscoverAdView v = adView == null ? null : adView;
                    return new ViewHolderAd(v);

                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover, parent, false);
                    return new ViewHolderGeneral(view);
            }
        }

        return new ViewHolderGeneral(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The header row has nothing to bind.
        if (getItemViewType(position) != VIEW_TYPE_HEADER) {
            final HubMessage.MessageType type =
                    HubMessage.MessageType.fromToken(getItemViewType(position));
            if (type != null) {
                switch (type) {
                    case MultiPoi:
                        // no break
                    case SinglePoi:
                        // no break
                    case Monetization:
                        // no break
                    case Web:
                        // Subtracts the header row so fetchViews receives an index into messages.
                        fetchViews((ViewHolderGeneral) holder, position - (header ? 1 : 0));
                        break;
                    // Tutorial rows show fixed layout content and need no binding.
                    case Tutorial:
                        break;
                    case InterestSelection:
                        // Special rows only get fixed string resources, chosen by message type.
                        fetchViews((ViewHolderSpecial) holder, R.string.tag_title,
                                R.string.discover_interest_item_sub_title);
                        break;
                    case Feedback:
                        fetchViews((ViewHolderSpecial) holder, R.string.discover_feedback_item_title,
                                R.string.discover_feedback_item_sub_title);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Adapter logic.
     */
    private void fetchViews(final ViewHolderGeneral holder, final int position) {
        // position is already a messages index, not an adapter position.
        final HubMessage message = messages.get(position);

        // Unread message notice.

        holder.tvUnreadMessage.setVisibility(temporary || message.isOpened() ? View.GONE :
                View.VISIBLE);

        // Title.

        String title = message.getTitle();
        if (title != null) {
            // Collapses runs of spaces before turning newlines into spaces, so "  A   B\nC "
            // becomes "A B C", while "A \n B" becomes "A   B" because the spaces around the
            // newline are counted only after it is replaced.
            title = title.trim().replaceAll(" +", " ").replaceAll("\n", " ");
            holder.title.setText(title);
        }

        // Image.

        holder.discoverImage.setImageResource(R.drawable.poi_header_placeholder);

        // Location or tag.

        String location = message.getLocationDescription();
        // Without a location description, falls back to the name of the first tag id found in
        // tags; if none match, location stays empty or null.
        if (StringHelper.isEmpty(location)) {
            final List<Long> tagIds = message.getTagIds();
            if (tagIds != null) {
                for (final Long tagId : tagIds) {
                    final String name = tags.get(tagId);
                    if (name != null) {
                        location = name;
                        break;
                    }
                }
            }
        }
        holder.location.setText(location);

        // Badge.

        final String badge = message.getBadgeText();
        holder.badgeText.setText(badge);
        holder.badgeText.setVisibility(StringHelper.isEmpty(badge) ? View.GONE : View.VISIBLE);

        // Web link.

        try {
            final URL url = new URL(message.getUrl());
            // Only the host part of a well-formed URL is shown; an unparsable value is shown
            // verbatim by the catch below.
            holder.weblink.setText(url.getHost());
        } catch (final MalformedURLException e) {
            holder.weblink.setText(message.getUrl());
        }

        // Display.

        holder.title.setVisibility(View.VISIBLE);
        holder.location.setVisibility(View.VISIBLE);
        // Only these four types reach this method; Web rows are the only ones that show the link.
        switch (message.getType()) {
            case MultiPoi:
                // no break
            case SinglePoi:
                // no break
            case Monetization:
                holder.weblink.setVisibility(View.GONE);
                break;
            case Web:
                holder.weblink.setVisibility(View.VISIBLE);
                break;
        }

        // Background image.

        final String bgImageUrl = message.getBgImageUrl();
        if (bgImageUrl != null) {
            // loadImage returns null when the bitmap is not yet cached, which clears the
            // placeholder until the later load triggers a rebind.
            holder.discoverImage.setImageBitmap(loadImage(bgImageUrl));
        }

        // Bookmark button.

        holder.btnBookmark.setSelected(message.isLiked());

        // Delete button.

        holder.btnOverflowMenu
                .setVisibility(temporary || message.getUserMessage().isDeleted() ? View.GONE :
                        View.VISIBLE);
    }

    private void fetchViews(final ViewHolderSpecial holder, final int titleId, final int subTitleId) {
        holder.tvTitle.setText(titleId);
        holder.subTitle.setText(subTitleId);
    }

    /**
     * Returns the cached bitmap for the url, if any; refreshes the list once a
     * non-immediate load delivers a bitmap.
     */
    private Bitmap loadImage(final String url) {
        // Volley calls onResponse once synchronously (isImmediate true), carrying the cached
        // bitmap or null. That case is already covered by returning container.getBitmap(), so only
        // a later, asynchronous delivery refreshes the list.
        final ImageLoader.ImageContainer container = ElbedorImageLoader.getInstance()
                .get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(final ImageLoader.ImageContainer imageContainer, final boolean isImmediate) {
                        if (imageContainer.getBitmap() != null && ! isImmediate) {
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onErrorResponse(final VolleyError volleyError) {
                        Logger.v("DiscoverAdapter.loadImage", "Image error");
                    }
                });

        return container.getBitmap();
    }


    // Actions.

    public void deleteMessage(final int position) {
        final HubMessage message = messages.get(position);
        // The deleted flag is persisted through the content resolver before the message leaves the
        // in-memory list.
        message.setDeleted(true);
        message.persist(context.getContentResolver());
        // Deleting a row above the ad would shift the ad up by one, so the ad first swaps with its
        // successor. For example, with index 2, [a,b,AD,c,d] deleting a becomes [a,b,c,AD,d] and
        // then [b,c,AD,d], keeping the ad at 2. Skipped when no message follows the ad.
        if (adView != null && position < facebookAdListIndex  && facebookAdListIndex + 1 < messages.size()) {
            final HubMessage messageToSwap = messages.get(facebookAdListIndex + 1);
            messages.set(facebookAdListIndex + 1,messages.get(facebookAdListIndex));
            messages.set(facebookAdListIndex, messageToSwap);
        }
        // Removes by object equality rather than by index, because the swap above may have changed
        // what sits at position.
        messages.remove(message);
        notifyDataSetChanged();
    }

    public interface OnDiscoverClickListener {
        void onItemClick(int position);

        void onBookmarkClick(int position);

        void onDeleteClick(int position);
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        private ViewHolderHeader(final View v) {
            super(v);
        }
    }

    private class ViewHolderGeneral extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private TextView location;
        private TextView weblink;
        private TextView badgeText;
        private TextView tvUnreadMessage;
        private ImageView discoverImage;
        private ImageButton btnBookmark;
        private ImageButton btnOverflowMenu;

        private ViewHolderGeneral(final View itemView) {
            super(itemView);
            final FrameLayout flDiscoverItem = (FrameLayout) itemView.findViewById(R.id.discover_item);
            title = (TextView) itemView.findViewById(R.id.discover_title);
            location = (TextView) itemView.findViewById(R.id.discover_location);
            weblink = (TextView) itemView.findViewById(R.id.discover_weblink);
            badgeText = (TextView) itemView.findViewById(R.id.discover_badge_text);
            tvUnreadMessage = (TextView) itemView.findViewById(R.id.discover_new_text);
            discoverImage = (ImageView) itemView.findViewById(R.id.discover_image);
            btnBookmark = (ImageButton) itemView.findViewById(R.id.btn_bookmark);
            btnOverflowMenu = (ImageButton) itemView.findViewById(R.id.btn_overflow_menu);

            flDiscoverItem.setOnClickListener(this);
            btnBookmark.setOnClickListener(this);
            btnOverflowMenu.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Converts the adapter position to a messages index. The bounds check drops clicks on
            // rows no longer in the list, such as during removal.
            int position = getAdapterPosition() - (header ? 1 : 0);
            if (position >= 0 && messages != null && position < messages.size()) {
                if (view.getId() == R.id.discover_item) {
                    onDiscoverClickListener.onItemClick(position);
                } else if (view.getId() == R.id.btn_bookmark) {
                    onDiscoverClickListener.onBookmarkClick(position);
                } else if (view.getId() == R.id.btn_overflow_menu) {
                    // The popup is anchored on this holder's overflow button; only the delete item
                    // reaches the listener, using the position captured at click time.
                    PopupMenu popupMenu = new PopupMenu(context, btnOverflowMenu);
                    popupMenu.inflate(R.menu.discover_item_options);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.discover_item_delete) {
                                onDiscoverClickListener.onDeleteClick(position);
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            }
        }
    }

    private class ViewHolderAd extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout llUpsell;

        private ViewHolderAd(final View itemView) {
            super(itemView);
            llUpsell = (LinearLayout)itemView.findViewById(R.id.ll_upsell);
            llUpsell.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition() - (header ? 1 : 0);
            // The position passed on is the placeholder's index in messages.
            onDiscoverClickListener.onItemClick(position);
        }
    }

    private class ViewHolderTutorial extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ViewHolderTutorial(final View itemView) {
            super(itemView);
            final CardView cvDiscoverItem = (CardView) itemView.findViewById(R.id.cv_discover_tutorial_item);
            cvDiscoverItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition() - (header ? 1 : 0);
            // Reports the tutorial row's index in messages, with the header removed.
            onDiscoverClickListener.onItemClick(position);
        }
    }

    private class ViewHolderSpecial extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvTitle;
        private TextView subTitle;

        private ViewHolderSpecial(final View itemView) {
            super(itemView);
            final CardView cvDiscoverItem = (CardView) itemView.findViewById(R.id.cv_discover_special_item);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_discover_special_title);
            subTitle = (TextView) itemView.findViewById(R.id.tv_discover_special_subtitle);
            cvDiscoverItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition() - (header ? 1 : 0);
            // Interest-selection and feedback rows both report plain item clicks; the listener
            // tells them apart by the message at that index.
            onDiscoverClickListener.onItemClick(position);
        }
    }
}
