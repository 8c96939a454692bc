/*
 * Shows the change-email layout, and returns no view when the fragment has no context.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class ChangeEmailFragment extends ElbedorFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        if (context != null) {
            return LayoutInflater.from(context).inflate(R.layout.fragment_change_email, container, false);
        }
        return null;
    }
}
