/*
 * Shows a four-page tutorial in a ViewPager with page dots, back and forward arrows, and a pulsing
 * highlight on each page's illustration. The inner Adapter inflates each page and stores the view
 * to pulse in the shared TutorialPage entry. onPageSelected updates the dots and arrows and, after
 * one second, calls startAnimation, which schedules itself again five seconds after each run for
 * as long as that page stays current. The current page survives recreation through
 * onSaveInstanceState and onCreateView. rootView and toolbar are fields of the supertype.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverContentFragment;

public class TutorialStoryFragment extends DiscoverContentFragment implements ViewPager.OnPageChangeListener {
    
    private static final String EXTRA_CURRENT_PAGE = "current_page";

    private ViewPager viewPager;
    private View[] pageIndicators;
    private ImageView ivBack;
    private ImageView ivForward;

    /**
     * Each entry holds an illustration layout, the id of the view inside it to pulse, an icon, and
     * a description. The first two pages share one layout but pulse different views.
     */
    private final TutorialPage[] pages = new TutorialPage[] {
            new TutorialPage(R.layout.view_tutorial_story_illustration_1_2, R.id.iv_tutorial_story_illustration_personalize, R.drawable.ic_discover_tut_explore_icon, R.string.discover_tutorial_description_01),
            new TutorialPage(R.layout.view_tutorial_story_illustration_1_2, R.id.iv_tutorial_story_illustration_paris, R.drawable.ic_discover_tut_explore_icon, R.string.discover_tutorial_description_02),
            new TutorialPage(R.layout.view_tutorial_story_illustration_3, R.id.iv_tutorial_story_illustration_bookmarked, R.drawable.ic_discover_tut_bookmark, R.string.discover_tutorial_description_03),
            new TutorialPage(R.layout.view_tutorial_story_illustration_4, R.id.iv_tutorial_story_illustration_save, R.drawable.ic_discover_tut_save, R.string.discover_tutorial_description_04),
    };

    /**
     * A single animation instance shared by all pages, so starting it on one page replaces its
     * listener for every page.
     */
    private Animation highlightAnimation;

    public static TutorialStoryFragment newInstance(HubMessage message, int storyIndex) {
        TutorialStoryFragment fragment = new TutorialStoryFragment();

        fragment.setArguments(getArguments(message, storyIndex));

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scales from 1 to 1.2 around the view's centre. With REVERSE and a repeat count of 5 it
        // runs six passes of 250 ms (grow, shrink, and so on), about 1.5 s in total, and the sixth
        // pass ends back at normal size.
        highlightAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        highlightAnimation.setRepeatMode(Animation.REVERSE);
        highlightAnimation.setRepeatCount(5);
        highlightAnimation.setDuration(250);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        // Without a context no view is created.
        if (context == null) return null;

        rootView = inflater.inflate(R.layout.fragment_tutorial_story, container, false);

        LinearLayout llIndicator = rootView.findViewById(R.id.ll_discover_tutorial_page_indicator);
        // One indicator per page, in page order. The selector drawable shows whichever indicator
        // is marked selected.
        pageIndicators = new View[pages.length];
        for (int index = 0; index < pages.length; index++) {
            ImageView indicator = new ImageView(context);
            indicator.setImageResource(R.drawable.selector_page_indicator);
            llIndicator.addView(indicator);
            pageIndicators[index] = indicator;
        }

        ivBack = rootView.findViewById(R.id.iv_discover_tutorial_back);
        ivForward = rootView.findViewById(R.id.iv_discover_tutorial_forward);

        viewPager = (ViewPager) rootView.findViewById(R.id.vp_discover_tutorial);
        viewPager.setAdapter(new Adapter());
        viewPager.addOnPageChangeListener(this);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = viewPager.getCurrentItem();
                // The bounds checks keep the arrows from moving past the first or last page, even
                // while they are hidden.
                if (currentItem > 0) viewPager.setCurrentItem(currentItem - 1);
            }
        });

        ivForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = viewPager.getCurrentItem();
                if (currentItem < pages.length - 1) viewPager.setCurrentItem(currentItem + 1);
            }
        });

        // Restores the saved page, or falls back to the first page.
        int currentPage = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_CURRENT_PAGE, 0) : 0;
        viewPager.setCurrentItem(currentPage);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // viewPager is null if the view was never created, in which case page 0 is saved.
        outState.putInt(EXTRA_CURRENT_PAGE, viewPager != null ? viewPager.getCurrentItem() : 0);
    }

    @Override
    protected int getCollapsedToolbarIconColor(Context context) {
        return Color.WHITE;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (toolbar != null) toolbar.setTitle(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-runs the selection logic so the page shown on resume gets its dots, arrows and
        // highlight animation even when no page-change event has fired.
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(final int position) {
        // Marks exactly the selected page's dot and clears all the others.
        for (int index = 0; index < pages.length; index++) pageIndicators[index].setSelected(index == position);

        ivBack.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        ivForward.setVisibility(position == pages.length -1 ? View.INVISIBLE : View.VISIBLE);

        // The one-second delay lets the page settle. startAnimation checks again that this page is
        // still current, so swiping away quickly cancels the highlight.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnimation(position);
            }
        }, 1000);
    }

    private void startAnimation(final int position) {
        // Runs only while the page is current and its highlight view was found. highlight stays
        // null until the Adapter instantiates that page.
        if (viewPager.getCurrentItem() == position && pages[position].highlight != null) {
            highlightAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarts five seconds after each run. Because startAnimation checks the
                    // current page again, the loop ends once the user leaves the page.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAnimation(position);
                        }
                    }, 5000L);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            pages[position].highlight.startAnimation(highlightAnimation);
        }
    }

    /**
     * Resource ids for one page, plus the highlight view that the Adapter fills in when the page
     * is inflated.
     */
    private static class TutorialPage {
        private int sv_illustration;
        private int highlightId;
        private int icon;
        private int description;
        private View highlight;

        private TutorialPage(int sv_illustration, int highlightId, int icon, int description) {
            this.sv_illustration = sv_illustration;
            this.highlightId = highlightId;
            this.icon = icon;
            this.description = description;

            this.highlight = null;
        }
    }

    private class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Context context = getContext();
            if (context == null) return null;

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.view_tutorial_story_page, container, false);

            ((ImageView) view.findViewById(R.id.iv_discover_tutorial_explanation)).setImageResource(pages[position].icon);
            ((TextView) view.findViewById(R.id.tv_discover_tutorial_explanation)).setText(pages[position].description);

            RelativeLayout illustrationContainer = (RelativeLayout) view.findViewById(R.id.rl_discover_tutorial_illustration_container);
            View illustration = inflater.inflate(pages[position].sv_illustration, illustrationContainer, false);
            illustrationContainer.addView(illustration);

            // An id of 0 means the page has no highlight. All four pages here have one.
            if (pages[position].highlightId != 0) pages[position].highlight = illustration.findViewById(pages[position].highlightId);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are plain views, so the view returned by instantiateItem is the object removed
            // here and compared in isViewFromObject.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view1, Object object) {
            return view1 == object;
        }
    }
}
