/*
 * Shows the interest tags as a checkable list, toggles and persists a tag on tap, and reports the
 * net change to tracking when the view is torn down. The view is built once and then reused
 * through rootView. While it exists, a ContentObserver on the tag and user-tag URIs reloads the
 * list after any change. The tag ids selected when the list is first built form the baseline that
 * fireTracking compares against. onAttach must run before onCreateView, because mContext supplies
 * the content resolver and the adapter's context.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.database.HubContract.Tags;
import com.elbedor.android.lib.hub.database.HubContract.UserTags;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubTag.TagType;
import com.elbedor.android.lib.hub.entities.HubUserTag.UserTagUpdateSource;
import com.elbedor.android.lib.ui.adapters.TagSelectionAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverContentFragment;
import com.elbedor.android.lib.ui.interfaces.OnTagSelectedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Allows users to change their interests.
 */
public class TagSelectorFragment extends DiscoverContentFragment implements OnItemClickListener, OnScrollListener {

    /**
     * Intent extra on the host activity naming where the user came from; tracking reports
     * "tutorial" when it is absent.
     */
    public static final String EXTRA_CAME_FROM = "CAME_FROM";

    /**
     * Milliseconds for each half of the checkmark flip, so a full flip takes 200 ms.
     */
    private static final int FLIP_DURATION = 100;
    /**
     * Set in onAttach and used for the content resolver, the adapter and, cast to Activity, the
     * launching Intent.
     */
    private Context mContext;

    private String finishedType = "skip";

    private OnTagSelectedListener mListener;
    private TagSelectionAdapter mTagListAdapter = null;
    /**
     * Passed to toggleSelected so each change records what caused it.
     */
    private UserTagUpdateSource mSource;

    /**
     * Ids of the tags that were selected when the list was built.
     */
    private Set<Long> selectedTagIdsAtStart;

    private ContentObserver tagsContentObserver;

    public TagSelectorFragment() {
        super();
    }

    public TagSelectorFragment(OnTagSelectedListener listener, UserTagUpdateSource source) {
        super();
        this.mListener = listener;
        this.mSource = source;
    }

    public void setSource(UserTagUpdateSource source) {
        mSource = source;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view that was already built is returned unchanged, which also skips registering the
        // observer and capturing the baseline again.
        if (rootView != null) {
            return rootView;
        }

        if (mContext != null) {
            // new Handler() binds to the calling thread's looper, so onChange runs there. Any
            // change, including this fragment's own persist calls, replaces the adapter's tags
            // with a fresh query.
            tagsContentObserver = new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    // Locks on the fragment instance, the same lock used during view setup, so a
                    // reload cannot interleave with building the adapter.
                    synchronized (TagSelectorFragment.this) {
                        if (mTagListAdapter != null) {
                            mTagListAdapter.setTags(initTagList());
                            mTagListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };

            // true also delivers changes to descendant URIs.
            mContext.getContentResolver().registerContentObserver(Tags.getContentUri(), true, tagsContentObserver);
            mContext.getContentResolver().registerContentObserver(UserTags.getContentUri(), true, tagsContentObserver);
        }

        synchronized (this) {

            rootView = inflater.inflate(R.layout.fragment_tag_selector, container, false);

            // The baseline comes from the same query that fills the adapter, so both agree on the
            // starting selection.
            List<HubTag> tags = initTagList();
            selectedTagIdsAtStart = new HashSet<>();
            for (HubTag tag : tags) {
                if (tag.isSelected()) {
                    selectedTagIdsAtStart.add(tag.getId());
                }
            }

            mTagListAdapter = new TagSelectionAdapter(mContext, tags);

            final ListView tagList = (ListView) rootView.findViewById(R.id.tagSelectionList);

            final View header = inflater.inflate(R.layout.tag_header, tagList, false);
            // A non-selectable header takes list position 0, which is why onItemClick subtracts
            // one.
            tagList.addHeaderView(header, null, false);

            tagList.setAdapter(mTagListAdapter);
            tagList.setOnItemClickListener(this);

            tagList.setOnScrollListener(this);


            return rootView;
        }
    }

    /**
     * added counts tags selected now but not at the start, removed counts tags selected at the
     * start but not now, and selected is the current total. Example: a start of {1,2} and a
     * current selection of {2,3} give added 1, removed 1, total 2. The event is sent only when
     * added or removed is nonzero.
     */
    private void fireTracking() {
        if (mTagListAdapter == null || selectedTagIdsAtStart == null) {
            return;
        }

        List<HubTag> tags = mTagListAdapter.getTags();
        if (tags == null) {
            return;
        }

        int added = 0;
        int removed = 0;
        int selected = 0;

        for (HubTag tag : tags) {
            if (tag.isSelected()) {
                ++selected;
                if (!selectedTagIdsAtStart.contains(tag.getId())) {
                    ++added;
                }
                continue;
            }

            if (selectedTagIdsAtStart.contains(tag.getId())) {
                ++removed;
            }
        }

        if (added > 0 || removed > 0) {
            // The attached context is cast to Activity to read its launching Intent.
            String cameFrom = ((Activity)mContext).getIntent().getStringExtra(EXTRA_CAME_FROM);
            if (cameFrom == null) {
                cameFrom = "tutorial";
            }
            TrackingManager.getInstance().tagEvent("Interest_screen_interaction",
                    "added", added,
                    "removed", removed,
                    "total", selected,
                    "came_from", cameFrom);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /**
     * Each teardown of the view stops observing and reports the net change against the baseline.
     */
    @Override
    public void onDestroyView() {
        if (mContext != null) {
            mContext.getContentResolver().unregisterContentObserver(tagsContentObserver);
        }
        fireTracking();
        super.onDestroyView();
    }

    public void setOnTagSelectedListener(OnTagSelectedListener listener) {
        mListener = listener;
    }

    private List<HubTag> initTagList() {
        // Ordering by "order_index is null" first places tags with a null index after the indexed
        // ones, which then sort ascending by index. The result is a new mutable list.
        return new ArrayList<>(HubTag.query(mContext.getContentResolver(), TagType.Interest, "tags.order_index is null,tags.order_index"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The position is shifted by one to skip the header. If no tag is returned, nothing is
        // persisted, but the flip animation still runs.
        final HubTag tag = mTagListAdapter.getItem(position - 1);
        if (tag != null) {
            tag.toggleSelected(mSource);
            tag.persist(mContext.getContentResolver());
        }

        final ImageView checkedStatusImage = (ImageView) view.findViewById(R.id.tagCheckedStatus);

        // The first half shrinks the icon horizontally to zero about its center and the second
        // half grows it back; fill-after holds each end state.
        final ScaleAnimation topAnim = new ScaleAnimation(
                1f, 0f, 1f, 1f, // from/to x
                Animation.RELATIVE_TO_SELF, 0.5f, // pivot x
                Animation.RELATIVE_TO_SELF, 0.5f // pivot y
        );
        final ScaleAnimation botAnim = new ScaleAnimation(
                0f, 1f, 1f, 1f, // from/to x
                Animation.RELATIVE_TO_SELF, 0.5f, // pivot x
                Animation.RELATIVE_TO_SELF, 0.5f // pivot y
        );

        topAnim.setDuration(FLIP_DURATION);
        topAnim.setFillAfter(true);
        botAnim.setDuration(FLIP_DURATION);
        botAnim.setFillAfter(true);

        topAnim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The icon is swapped at the midpoint, while it has zero width, and then the second
            // half plays.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (tag != null && tag.isSelected()) {
                    checkedStatusImage.setImageResource(R.drawable.ic_interest_checked);
                } else {
                    checkedStatusImage.setImageResource(R.drawable.ic_interest_unchecked);
                }
                checkedStatusImage.startAnimation(botAnim);
            }
        });

        checkedStatusImage.startAnimation(topAnim);

        // The listener is told only after the new state has been persisted.
        if ((mListener != null) && (tag != null)) {
            mListener.tagSelected(tag);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // do nothing
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
