/*
 * Opens, bookmarks and deletes the Discover messages held by discoverAdapter, and reports each
 * action as a TrackingManager event. openMessage looks a message up by its adapter index and sends
 * native-ad placeholders to an upsell or purchase screen. Other messages are marked opened, then,
 * inside DiscoverActivity, either start another activity or get a story fragment chosen by message
 * type. discoverAdapter is not assigned here, yet onDestroyView and every message method
 * dereference it, so a subclass must set it first. The positions passed in are message indices;
 * when the adapter has a header, item notifications are shifted by one.
 */
package com.elbedor.android.lib.ui.fragments.supertypes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.TagSelectorStoryActivity;
import com.elbedor.android.lib.ui.adapters.DiscoverAdapter;
import com.elbedor.android.lib.ui.fragments.MonetizationStoryFragment;
import com.elbedor.android.lib.ui.fragments.PoiStoryFragment;
import com.elbedor.android.lib.ui.fragments.TutorialStoryFragment;
import com.elbedor.android.lib.ui.views.DiscoverAdView;

import java.util.Collection;
import java.util.Date;

/**
 * This is the super type for the fragments which show discover messages.
 */
public class DiscoverMessagesFragment extends DiscoverNavigationFragment {

    // ===========================================================
    // Fields
    // ===========================================================

    protected DiscoverAdapter discoverAdapter;

    // ===========================================================
    // Fragment Life Cycle
    // ===========================================================

    @Override
    public void onDestroyView() {
        Logger.d("DiscoverMessagesFragment", "onDestroyView()");
        // The ad view's native ad is released before the base class tears the view down.
        DiscoverAdView adView = discoverAdapter.getAdView();
        if (adView != null) {
            adView.removeNativeAd();
        }
        super.onDestroyView();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    protected LongSparseArray<String> initTagList(Context context) {
        // Maps the id of every destination tag in the content provider to its name; the result is
        // empty, not null, when no such tags exist.
        LongSparseArray<String> tagList = new LongSparseArray<>();
        Collection<HubTag> tagsFromDb;
        tagsFromDb = HubTag.query(context.getContentResolver(), HubTag.TagType.Destination, null);
        for (HubTag tag : tagsFromDb) {
            tagList.put(tag.getId(), tag.getName());
        }
        return tagList;
    }

    /**
     * Returns silently, with no tracking, when the index has no message or the fragment is no
     * longer attached to an activity.
     */
    protected void openMessage(int position, boolean updateList, final String screenSource) {
        final HubMessage message = discoverAdapter.getMessage(position);
        if (message == null) {
            return;
        }
        final Activity activity = getLifecycleActivity();
        if(activity == null) {
            return;
        }
        // special handling for native ad placeholder
        if (message.getType() == HubMessage.MessageType.NativeAd) {
            // Ad placeholders never reach the opened-state update or the type switch below.
            trackOpenAd(position);
            if (ElbedorBuildConfig.isGuideApp()) {
                FrameworkHelper.startGuideToCmtgUpsellDialog(activity, "Discover_message_upsell");
            } else {
                startActivity(IAPActivity.getIntentForProduct(activity, ElbedorProduct.PREMIUM, "discover_native_ad_placeholder", null));
            }
            return;
        }
        // The opened date is set only the first time; it is written to the database only when
        // updateList is true, otherwise the change stays on the in-memory message.
        if(!message.isOpened()) {
            message.setOpenedOn(new Date());
            if (updateList) {
                message.persist(activity.getContentResolver());
            }
            // Adapter rows include an optional header, so message index 2 becomes row 3 when a
            // header is present.
            discoverAdapter.notifyItemChanged(position + (discoverAdapter.hasHeader() ? 1 : 0));
        }

        // Outside DiscoverActivity only the opened-state update happens; no open event is tracked
        // and no content is shown.
        if (activity instanceof DiscoverActivity) {
            final DiscoverContentFragment discoverContentFragment;

            // analytics:
            int listPosition = position + 1;
            // The tracked and forwarded position is 1-based, so adapter index 0 is reported and
            // passed to the story as 1.
            trackOpenMessage(message, listPosition, screenSource);

            switch (message.getType()) {
                case InterestSelection:
                    Intent interestPickerIntent = new Intent(activity, TagSelectorStoryActivity.class);
                    // Reuses the DiscoverContentFragment argument bundle, so the started activity
                    // receives the message and position under the same keys that fragment reads.
                    interestPickerIntent.replaceExtras(DiscoverContentFragment.getArguments(message, listPosition));
                    interestPickerIntent.putExtra("CAME_FROM", "interest_request_story");
                    startActivity(interestPickerIntent);
                    // return from here as there won't be any story
                    return;
                case SinglePoi:
                case MultiPoi:
                    discoverContentFragment = PoiStoryFragment.newInstance(message, listPosition);
                    break;
                case Web:
                    discoverContentFragment = PoiStoryFragment.newInstance(message, listPosition);
                    break;
                case Feedback:
                    // Feedback messages open an email chooser with a localized subject and body
                    // instead of a story.
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@support.example"));
                    i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.discover_feedback_subject));
                    i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.discover_feedback_text));
                    startActivity(Intent.createChooser(i, "Email"));
                    return;
                case Tutorial:
                    discoverContentFragment = TutorialStoryFragment.newInstance(message, listPosition);
                    break;
                case Monetization:
                    discoverContentFragment = MonetizationStoryFragment.newInstance(message, listPosition);
                    break;
                // Any other type shows nothing, although the open event above has already been
                // sent.
                default:
                    discoverContentFragment = null;
                    break;
            }

            if (discoverContentFragment != null) {
                ((DiscoverActivity) activity).showContentFragment(discoverContentFragment);
            }
        }
    }

    /**
     * Flips the liked state of the message at the given index and saves it. The event reports the
     * 0-based index, unlike openMessage, which reports a 1-based one.
     */
    protected void bookmarkMessage(final int position, final HubMessage.MessageTrigger trigger, final String screenSource) {
        HubMessage message = discoverAdapter.getMessage(position);
        if (message != null) {
            Context context = getContext();
            ContentResolver contentResolver = context != null ? context.getContentResolver() : null;
            // Without a context nothing is changed or tracked.
            if (contentResolver == null) {
                return;
            }
            // A trigger is only filled in when the message has none, so an existing trigger is
            // never overwritten.
            if (trigger != null && message.getTrigger() == null) {
                message.setTrigger(trigger);
            }
            if (!message.isPersisted()) {
                // Loading the stored copy first makes the toggle below apply to the database state
                // rather than to whatever the adapter holds.
                message.loadFromDb(contentResolver);
            }
            message.setLiked(!message.isLiked());
            message.persist(contentResolver);
            TrackingManager.getInstance()
                    .tagEvent("Discover_message_bookmarked",
                            "bookmarked", message.isLiked() ? "YES" : "NO",
                            "destination_tag", message.getFirstDestinationTagId(contentResolver),
                            "message_id", message.getId(),
                            "message_name", message.getTitle_en(),
                            "message_type", message.getType(),
                            "list_position", position,
                            "screen_source", screenSource);
            // Same header offset as in openMessage, so the bookmarked row redraws.
            discoverAdapter.notifyItemChanged(position + (discoverAdapter.hasHeader() ? 1 : 0));
        }
    }

    /**
     * The message is read before the adapter removes it, so its fields are still available for the
     * event. The destination tag is sent as null when the fragment has no context.
     */
    protected void deleteMessage(final int position) {
        final HubMessage message = discoverAdapter.getMessage(position);
        if (message != null) {
            Context context = getContext();
            ContentResolver contentResolver = context != null ? context.getContentResolver() : null;
            // Removal happens even when no context is available; only the tag lookup depends on
            // it.
            discoverAdapter.deleteMessage(position);
            TrackingManager.getInstance()
                    .tagEvent("Discover_message_deleted",
                            "destination_tag", contentResolver != null ? message.getFirstDestinationTagId(contentResolver) : null,
                            "message_id", message.getId(),
                            "message_name", message.getTitle_en(),
                            "message_type", message.getType(),
                            "list_position", position);
        }
    }

    /**
     * Takes the already 1-based position from openMessage and reports it unchanged.
     */
    private void trackOpenMessage(final HubMessage message, final int listPosition, final String screenSource) {
        if (message != null) {
            Context context = getContext();
            ContentResolver contentResolver = context != null ? context.getContentResolver() : null;
            TrackingManager.getInstance()
                    .tagEvent("Discover_message_opened",
                            "destination_tag", contentResolver != null ? message.getFirstDestinationTagId(contentResolver) : null,
                            "message_id", message.getId(),
                            "message_name", message.getTitle_en(),
                            "message_type", message.getType(),
                            "list_position", listPosition,
                            "screen_source", screenSource);
        }
    }

    private void trackOpenAd(int position) {
        // The placement is 1-based, so adapter index 0 is tagged as "discover_1".
        TrackingManager.getInstance()
                .tagEvent("Ad_click",
                        "screen", "discover",
                        "type", "native_placeholder_IAP",
                        "placement", "discover_" + (position + 1));
    }
}
