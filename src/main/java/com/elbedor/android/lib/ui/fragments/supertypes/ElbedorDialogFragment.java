package com.elbedor.android.lib.ui.fragments.supertypes;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * The base of the app's dialog fragments.
 */
public abstract class ElbedorDialogFragment extends DialogFragment {

    /**
     * @return the activity this fragment is attached to, null when detached
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
