/*
 * Builds one page of the onboarding pager. The page is picked from the arguments, and the GDPR
 * flag replaces the page with a consent layout. Buttons on each layout call the OnBoardingListener
 * given through setListener. A click that finds no listener does nothing and stays active. On the
 * last page, a radio group and a storage spinner write the user's choices into fields, and
 * persistPreferences saves them before the map or download flow starts. When the pager makes a
 * page visible, a delayed task scrolls the page's marker view into view and pulses the next-page
 * button on tutorial pages.
 */
package com.elbedor.android.lib.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.ui.activities.WebViewActivity;
import com.elbedor.android.lib.ui.adapters.OnboardingAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.util.List;

public class OnBoardingFragment extends ElbedorFragment {
    /**
     * These are argument keys written by newInstance and read back in onCreateView.
     */
    private static final String EXTRA_PAGE = "EXTRA_PAGE";
    private static final String EXTRA_GDPR_NOTICE = "EXTRA_GDPR_NOTICE";
    /**
     * This is resolved in onCreateView and later read by the next-page handler, the page indicator
     * and the delayed visibility task.
     */
    private OnboardingAdapter.OnboardingPage page;
    /**
     * This stays null until setListener is called. Every click handler checks it first and returns
     * without acting when it is null.
     */
    private OnBoardingFragment.OnBoardingListener listener;
    /**
     * The button and its animation are set only when the inflated layout contains the next-page
     * view. The delayed task checks both for null.
     */
    private View nextPageButton;
    private Animation nextPageButtonAnimation;
    /**
     * This view is scrolled into view when the page becomes visible. It is null when the layout
     * has no such view.
     */
    private View scrollToMarker;

    /**
     * The spinner task and the radio group fill these fields, and persistPreferences reads them.
     * selectedStorageLocation stays null until a location is known to be selected.
     */
    private MapManager.StorageLocation selectedStorageLocation;
    private int selectedStorageLocationIndex;
    private int selectedGuideMapDownloadOptionId;

    public OnBoardingFragment() {
    }

    /**
     * The page is stored as its ordinal, and onCreateView turns it back with values()[ordinal].
     * The stored number therefore only makes sense while the enum's constants keep their order.
     */
    public static OnBoardingFragment newInstance(OnboardingAdapter.OnboardingPage page, boolean hasDsgvo) {
        final OnBoardingFragment f = new OnBoardingFragment();
        final Bundle args = new Bundle();
        args.putInt(EXTRA_PAGE, page.ordinal());
        args.putBoolean(EXTRA_GDPR_NOTICE, hasDsgvo);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final Context ctx = getContext();

        // When the fragment has no context, no view is created.
        if (ctx == null) {
            return null;
        }

        View ret = null;

        final Bundle bundle = getArguments();
        if (bundle != null) {
            // A bundle without the page key falls back to the TITLE ordinal.
            final int pageInt = bundle.getInt(EXTRA_PAGE, OnboardingAdapter.OnboardingPage.TITLE.ordinal());
            page = OnboardingAdapter.OnboardingPage.values()[pageInt];
        } else {
            page = OnboardingAdapter.OnboardingPage.TITLE;
        }

        // With no arguments, the GDPR layout is never used.
        final boolean hasDsgvo = bundle != null && bundle.getBoolean(EXTRA_GDPR_NOTICE, false);

        // The consent layout replaces whatever page was requested. Only its links and the final
        // launch button are wired up here.
        if (hasDsgvo) {
            ret = inflater.inflate(R.layout.fragment_onboarding_gdpr_notice, container, false);
            final Language l = DeviceHelper.getCurrentLanguage();
            final View tvTerms = ret.findViewById(R.id.tv_terms);
            final View tvPriv = ret.findViewById(R.id.tv_privacy_policy);

            // The terms and privacy pages are opened in WebViewActivity. Their address includes
            // the current UI language code read above.
            tvTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(
                            WebViewActivity.getDefaultIntent(ctx,
                                    getString(R.string.terms_and_conditions),
                                    "https://res.docs.example/termsandconditions/" + l.getUiLang() + "/android.html",
                                    true
                            )
                    );
                }
            });

            tvPriv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(
                            WebViewActivity.getDefaultIntent(ctx,
                                    getString(R.string.privacy_statements),
                                    "https://res.docs.example/privacypolicy/" + l.getUiLang() + "/android.html",
                                    true
                            )
                    );
                }
            });

            // The button removes its own click listener before calling launchMap, so a quick
            // second tap cannot launch the map twice. When no listener is set, the button stays
            // armed for a later tap.
            ret.findViewById(R.id.tv_onboarding_final_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (OnBoardingFragment.this.listener != null) {
                        v.setOnClickListener(null);
                        listener.launchMap();
                    }
                }
            });

        } else {
            switch (page) {
                case TITLE:
                    ret = inflater.inflate(R.layout.fragment_onboarding_title, container, false);
                    final TextView tvTitleHeader = ret.findViewById(R.id.tv_onboarding_header);
                    // The title header and text put the app name into their string resources. The
                    // text is run through Html.fromHtml so markup in the resource is rendered.
                    tvTitleHeader.setText(getString(
                            R.string.onboarding_title_header,
                            ElbedorRuntimeHelper.getAppName()
                    ));
                    final TextView tvTitleText = ret.findViewById(R.id.tv_onboarding_text);
                    tvTitleText.setText(
                            Html.fromHtml(
                                    getString(R.string.onboarding_title_text, ElbedorRuntimeHelper.getAppName())
                            )
                    );

                    final Language l = DeviceHelper.getCurrentLanguage();
                    final TextView tvTerms = ret.findViewById(R.id.tv_onboarding_terms);
                    final String start = getString(R.string.onboarding_terms_start);
                    final String terms = getString(R.string.terms_and_conditions);
                    final String and = getString(R.string.and);
                    final String privacy = getString(R.string.privacy_statements);
                    // This builds the text start, terms, "and", privacy, with single spaces
                    // between. Only the terms and privacy parts carry click spans, and each span
                    // opens the matching page.
                    SpannableStringBuilder ss = new SpannableStringBuilder(start)
                            .append(" ")
                            .append(terms, new ClickableSpan() {
                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    // updateDrawState is overridden without calling super, so the
                                    // linked words get fake bold only and not the default link
                                    // colour or underline.
                                    ds.setFakeBoldText(true);
                                }

                                @Override
                                public void onClick(View widget) {

                                    startActivity(
                                            WebViewActivity.getDefaultIntent(ctx,
                                                    getString(R.string.terms_and_conditions),
                                                    "https://res.docs.example/termsandconditions/" + l.getUiLang()
                                                            + "/android.html",
                                                    true
                                            )
                                    );
                                }
                            }, 0)
                            .append(" ")
                            .append(and)
                            .append(" ")
                            .append(privacy, new ClickableSpan() {
                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    ds.setFakeBoldText(true);
                                }

                                @Override
                                public void onClick(View widget) {
                                    startActivity(
                                            WebViewActivity.getDefaultIntent(ctx,
                                                    getString(R.string.privacy_statements),
                                                    "https://res.docs.example/privacypolicy/" + l.getUiLang()
                                                            + "/android.html",
                                                    true
                                            )
                                    );
                                }
                            }, 0);

                    tvTerms.setText(ss);
                    // The link movement method is what delivers taps to the ClickableSpans. The
                    // transparent highlight hides the press colour on the tapped span.
                    tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
                    tvTerms.setHighlightColor(Color.TRANSPARENT);
                    break;
                case TUTORIAL_1:
                    // Both tutorial pages share one layout holding two blocks. TUTORIAL_1 removes
                    // the second block here, and TUTORIAL_2 removes the first.
                    ret = inflater.inflate(R.layout.fragment_onboarding_tutorial, container, false);
                    //remove unneeded view
                    final View tutorialLayout2 = ret.findViewById(R.id.rl_tutorial_2);
                    ((ViewGroup) tutorialLayout2.getParent()).removeView(tutorialLayout2);
                    ((TextView) ret.findViewById(R.id.tv_onboarding_header))
                            .setText(R.string.onboarding_tutorial1_header);
                    ((TextView) ret.findViewById(R.id.tv_onboarding_text))
                            .setText(R.string.onboarding_tutorial1_text);
                    break;
                case TUTORIAL_2:
                    ret = inflater.inflate(R.layout.fragment_onboarding_tutorial, container, false);
                    //remove unneeded view
                    final View tutorialLayout1 = ret.findViewById(R.id.rl_tutorial_1);
                    ((ViewGroup) tutorialLayout1.getParent()).removeView(tutorialLayout1);
                    ((TextView) ret.findViewById(R.id.tv_onboarding_header))
                            .setText(R.string.onboarding_tutorial2_header);
                    ((TextView) ret.findViewById(R.id.tv_onboarding_text))
                            .setText(R.string.onboarding_tutorial2_text);
                    break;
                case LAST:
                    ret = inflater.inflate(R.layout.fragment_onboarding_last, container, false);
                    ((TextView) ret.findViewById(R.id.tv_onboarding_header))
                            .setText(R.string.onboarding_tutorial3_header);
                    ((TextView) ret.findViewById(R.id.tv_onboarding_text))
                            .setText(Html.fromHtml(getString(R.string.onboarding_tutorial3_text)));

                    // Both helpers may reveal controls and set the selection fields that
                    // persistPreferences saves when either final button is tapped.
                    setupGuideMapDownloadSelector(ctx, ret);
                    setupMapStorageSelectionSpinner(ctx, ret);

                    ret.findViewById(R.id.tv_onboarding_final_btn_offline_maps)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The choices are saved before the listener check, so they are
                                    // stored even when no listener is set.
                                    persistPreferences();
                                    if (OnBoardingFragment.this.listener != null) {
                                        v.setOnClickListener(null);
                                        // Guide builds download their bundled map, and includeWiki
                                        // is true only when the map-and-wiki radio button is
                                        // checked. Other builds go to map browsing instead.
                                        if (ElbedorBuildConfig.isGuideApp()) {
                                            listener.launchMapDownload(
                                                    ElbedorBuildConfig.getGuideBundledMapId(),
                                                    selectedGuideMapDownloadOptionId == R.id.rb_map_and_wiki
                                            );
                                        } else {
                                            listener.launchBrowseMaps();
                                        }
                                    }
                                }
                            });
                    ret.findViewById(R.id.tv_onboarding_final_btn_online_map)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    persistPreferences();
                                    if (OnBoardingFragment.this.listener != null) {
                                        v.setOnClickListener(null);
                                        listener.launchMap();
                                    }
                                }
                            });
                    break;
            }
        }

        // The next-page wiring applies to any inflated layout that contains the clickable view,
        // the consent layout included.
        nextPageButton = ret.findViewById(R.id.onboarding_next_page_clickable);

        if (nextPageButton != null) {
            nextPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (OnBoardingFragment.this.listener != null) {
                        v.setOnClickListener(null);
                        // This moves to the constant after the current one, so a page with ordinal
                        // 1 goes to values()[2].
                        listener.goToPage(OnboardingAdapter.OnboardingPage.values()[page.ordinal() + 1]);
                    }
                }
            });

            // The button scales from 1.0 to 1.1 around its centre. REVERSE with a repeat count of
            // 5 gives six legs of 250 ms, about 1.5 s in total: grow, shrink, three times over,
            // ending at normal size.
            nextPageButtonAnimation = new ScaleAnimation(
                    1.0f, 1.1f, 1.0f, 1.1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            nextPageButtonAnimation.setRepeatMode(Animation.REVERSE);
            nextPageButtonAnimation.setRepeatCount(5);
            nextPageButtonAnimation.setDuration(250);

            final View llMain = ret.findViewById(R.id.ll_main);
            if (llMain != null) {
                // A tap anywhere on the main layout pulses the next-page button as a hint.
                llMain.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                nextPageButton.startAnimation(nextPageButtonAnimation);
                            }
                        }
                );
            }
        }

        scrollToMarker = ret.findViewById(R.id.should_be_visible);

        final TextView tvPage = ret.findViewById(R.id.tv_onboarding_page_indicator);
        if (tvPage != null) {
            // The indicator shows the one-based page number and the total page count, so the third
            // enum constant shows 3 next to the number of constants.
            tvPage.setText(getString(R.string.two_strings_separated_by_slash,
                    String.valueOf(page.ordinal() + 1),
                    String.valueOf(OnboardingAdapter.OnboardingPage.values().length)
            ));
        }

        return ret;
    }

    /**
     * The wiki choice is saved only in guide builds. The storage location is changed only when the
     * spinner found or received a selectable choice; otherwise the current storage setting is left
     * alone.
     */
    private void persistPreferences() {
        final Context context = getContext();

        if (ElbedorBuildConfig.isGuideApp()) {
            PreferenceHelper.getInstance(context).setDownloadWikiAlongWithMapEnabled(
                    selectedGuideMapDownloadOptionId == R.id.rb_map_and_wiki
            );
        }

        if (selectedStorageLocation != null) {
            MapManager.getInstance().setStorageLocation(selectedStorageLocation);
        }
    }

    /**
     * This runs only for guide builds. Each radio label becomes two lines, and the size line is
     * drawn in light grey at 80% text size.
     */
    private void setupGuideMapDownloadSelector(final Context context, final View root) {
        if (ElbedorBuildConfig.isGuideApp()) {
            final RadioGroup rgDownloadOptions = root.findViewById(R.id.rg_guide_map_download_options);

            final MapManager mapManager = MapManager.getInstance();
            final int bundledMapId = ElbedorBuildConfig.getGuideBundledMapId();
            final AvailableMap map = mapManager.getAvailableMap(bundledMapId);

            // When the bundled map is not available, the labels keep their layout text, but the
            // saved option is still restored below.
            if (map != null) {
                final RadioButton rbMapWithWiki = root.findViewById(R.id.rb_map_and_wiki);

                final String rbMapWithWikiText = context.getString(R.string.guides_download_map_and_wiki);
                // The span starts at the length of the first line, so it covers the newline and
                // the size text. For a 12-character first line, the span runs from index 12 to the
                // end.
                final int separatorIndex = rbMapWithWikiText.length();
                final String rbMapWithWikiSecondLineText =
                        rbMapWithWikiText + '\n' + map.getSizeHelper().getTotalSizeMB();
                final SpannableStringBuilder mapWithWikiLabel = new SpannableStringBuilder(rbMapWithWikiSecondLineText);

                mapWithWikiLabel.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_light_gray)),
                        separatorIndex,
                        rbMapWithWikiSecondLineText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                mapWithWikiLabel.setSpan(
                        new RelativeSizeSpan(0.8f),
                        separatorIndex,
                        rbMapWithWikiSecondLineText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                rbMapWithWiki.setText(mapWithWikiLabel);

                final RadioButton rbMapOnly = root.findViewById(R.id.rb_map_only);
                final String rbMapOnlyText = context.getString(R.string.guides_download_map_only);
                final int separatorIndex2 = rbMapOnlyText.length();
                final String rbMapOnlySecondLineText = rbMapOnlyText + '\n' + map.getSizeHelper().getMapSizeMB();
                final SpannableStringBuilder mapOnlyLabel = new SpannableStringBuilder(rbMapOnlySecondLineText);

                mapOnlyLabel.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_light_gray)),
                        separatorIndex2,
                        rbMapOnlySecondLineText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                mapOnlyLabel.setSpan(
                        new RelativeSizeSpan(0.8f),
                        separatorIndex2,
                        rbMapOnlySecondLineText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                rbMapOnly.setText(mapOnlyLabel);
            }

            // The initial radio choice comes from the saved preference. check is called before the
            // change listener is attached, which is why the field is assigned directly here.
            selectedGuideMapDownloadOptionId =
                    PreferenceHelper.getInstance(context).isDownloadWikiAlongWithMapEnabled()
                            ? R.id.rb_map_and_wiki : R.id.rb_map_only;
            rgDownloadOptions.check(selectedGuideMapDownloadOptionId);
            rgDownloadOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    selectedGuideMapDownloadOptionId = checkedId;
                }
            });
            rgDownloadOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The spinner is shown only when MapManager reports support for more than one storage
     * location. A progress bar stays visible until the locations have loaded off the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void setupMapStorageSelectionSpinner(final Context ctx, final View ret) {
        final MapManager mapManager = MapManager.getInstance();
        if (!mapManager.supportsMultipleStorageLocations(ctx)) {
            return;
        }

        ret.findViewById(R.id.ll_map_storage_location)
                .setVisibility(View.VISIBLE);

        final ProgressBar pbLoading = ret.findViewById(R.id.pbLoading);
        final Spinner spinner = ret.findViewById(R.id.spinner_map_storage_location);

        // The task runs on the thread-pool executor rather than the default serial one. The lint
        // suppression covers the anonymous task's reference to the fragment and its views.
        new AsyncTask<Void, Void, List<MapManager.StorageLocation>>() {
            @Override
            protected List<MapManager.StorageLocation> doInBackground(Void... voids) {
                return mapManager.getStorageLocations(ctx);
            }

            @Override
            protected void onPostExecute(final List<MapManager.StorageLocation> storageLocations) {
                spinner.setAdapter(
                        new StorageLocationSpinnerAdapter(ctx, 0, storageLocations)
                );

                // The first location flagged as selected becomes the initial choice. If none is
                // flagged, the index stays 0 and selectedStorageLocation stays null.
                for (int i=0; i<storageLocations.size(); i++) {
                    final MapManager.StorageLocation location = storageLocations.get(i);
                    if (location.isSelected()) {
                        selectedStorageLocationIndex = i;
                        selectedStorageLocation = location;
                        // The initial selection is applied before the item listener is attached.
                        spinner.setSelection(selectedStorageLocationIndex);
                        break;
                    }
                }

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Positions outside the list are ignored.
                        if (position < 0 || position >= storageLocations.size()) {
                            return;
                        }
                        final MapManager.StorageLocation location = storageLocations.get(position);
                        // Picking a location that cannot be selected snaps the spinner back to the
                        // previous index and leaves both fields unchanged.
                        if (!location.isSelectable()) {
                            spinner.setSelection(selectedStorageLocationIndex);
                            return;
                        }
                        selectedStorageLocationIndex = position;
                        selectedStorageLocation = location;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                pbLoading.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The pager calls this when the page's visibility changes. Work is queued only when the page
     * becomes visible while resumed, and it runs 2500 ms later on the current thread's looper.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed()) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollToMarker != null) {

                        ScrollView scrollView = null;
                        View scrollView1 = scrollToMarker;
                        int ypos = 0;

                        // This climbs from the marker through its parents and adds each view's top
                        // until a ScrollView is reached. The ScrollView's own top is not added, so
                        // ypos is the marker's y within the scrolled content.
                        while (!(scrollView1 instanceof ScrollView) && scrollView1 != null) {
                            ypos += scrollView1.getTop();
                            scrollView1 = (View) (scrollView1.getParent());
                        }
                        if (scrollView1 != null) {
                            scrollView = (ScrollView) scrollView1;
                            final Rect rectangle = new Rect();
                            scrollView1.getDrawingRect(rectangle);

                            // The target puts the marker's bottom edge at the bottom of the
                            // visible area. With ypos 900, a visible height of 600 and a marker
                            // height of 100, the target is 900 - 500 = 400, which shows 400 to
                            // 1000 and ends the view at the marker's bottom.
                            scrollView.smoothScrollTo(0,
                                    ypos - (rectangle.height() - scrollToMarker.getHeight()));
                            scrollView.setSmoothScrollingEnabled(true);
                        }
                    }

                    // Only the two tutorial pages pulse the next-page button after the delay.
                    if (nextPageButton != null && nextPageButtonAnimation != null) {
                        if ((page == OnboardingAdapter.OnboardingPage.TUTORIAL_1)
                                || (page == OnboardingAdapter.OnboardingPage.TUTORIAL_2)) {
                            nextPageButton.startAnimation(nextPageButtonAnimation);
                        }
                    }
                }
            }, 2500);
        }
    }

    public void setListener(OnBoardingFragment.OnBoardingListener l) {
        this.listener = l;
    }

    public interface OnBoardingListener {
        void goToPage(OnboardingAdapter.OnboardingPage page);

        void launchMap();

        void launchMapDownload(int mapId, boolean includeWiki);

        void launchBrowseMaps();
    }

    /**
     * Resource 0 is passed because both views are overridden and inflate their own layouts.
     */
    private static class StorageLocationSpinnerAdapter extends ArrayAdapter<MapManager.StorageLocation> {
        private StorageLocationSpinnerAdapter(Context context, int resource, List<MapManager.StorageLocation> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final Context context = getContext();

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_spinner_expanded_mapstoragelocation,
                        parent,
                        false
                );
            }

            final MapManager.StorageLocation storageLocation = getItem(position);

            final TextView tvName = convertView.findViewById(R.id.tv_storage_name);
            final TextView tvStatus = convertView.findViewById(R.id.tv_storage_status);

            tvName.setText(storageLocation != null ? storageLocation.getDisplayableName(context) : null);

            final String status = storageLocation != null ? storageLocation.getStatusText(context) : null;
            if (StringHelper.isNotEmpty(status)) {
                tvStatus.setText(status);
                tvStatus.setVisibility(View.VISIBLE);
            } else {
                tvStatus.setVisibility(View.GONE);
            }

            tvName.setEnabled(storageLocation == null || storageLocation.isSelectable());

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = getContext();

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_spinner_collapsed_mapstoragelocation,
                        parent,
                        false
                );
            }

            final MapManager.StorageLocation storageLocation = getItem(position);
            ((TextView) convertView).setText(
                    storageLocation != null ? storageLocation.getShortName(context) : null
            );
            convertView.setEnabled(storageLocation == null || storageLocation.isSelectable());
            return convertView;
        }
    }
}
