package com.elbedor.android.lib.ui.fragments.supertypes;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elbedor.android.lib.common.tracking.NamedScreen;

/**
 * The base of the app's fragments.
 */
public abstract class ElbedorFragment extends Fragment implements NamedScreen {

    /**
     * @return the activity this fragment is attached to, null when detached
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public String getScreenName() {
        return getClass().getSimpleName();
    }
}
