/*
 * Long-press handler that, when ElbedorIAPHandler.getInstance() returns an instance, shows a toast
 * using the owning DrawerFragment's mContext and consumes all purchases. It always returns true,
 * so the long click is reported as handled.
 */
package com.elbedor.android.lib.ui.fragments;

import android.view.View;
import android.widget.Toast;

import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;

class DrawerFragmentClosure implements View.OnLongClickListener {

    final DrawerFragment fragment;

    DrawerFragmentClosure(DrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {

        final ElbedorIAPHandler elbedorIABHandler = ElbedorIAPHandler.getInstance();

        if (elbedorIABHandler != null) {
            Toast.makeText(this.fragment.mContext, "Consuming all Purchases", Toast.LENGTH_LONG).show();
            elbedorIABHandler.consumeAllPurchases();
        }

        return true;
    }
}
