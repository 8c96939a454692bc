/*
 * Supplies the onboarding pager with one page fragment per OnboardingPage constant, in declaration
 * order. Every page gets the same GDPR notice flag and listener that were passed to the
 * constructor.
 */
package com.elbedor.android.lib.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.elbedor.android.lib.ui.fragments.OnBoardingFragment;

public class OnboardingAdapter extends FragmentStatePagerAdapter {

    private OnBoardingFragment.OnBoardingListener listener;
    private boolean gdprNotice;

    public OnboardingAdapter(FragmentManager fm, boolean gdprNotice,
                             OnBoardingFragment.OnBoardingListener listener) {
        super(fm);
        this.gdprNotice = gdprNotice;
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes straight into the enum values, so position 0 is TITLE and position
        // 3 is LAST. Adding a constant adds a page, and getCount grows with it.
        OnBoardingFragment fragment = OnBoardingFragment.newInstance(OnboardingPage.values()[position], gdprNotice);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public int getCount() {
        return OnboardingPage.values().length;
    }

    public enum OnboardingPage {
        TITLE,
        TUTORIAL_1,
        TUTORIAL_2,
        LAST
    }
}
