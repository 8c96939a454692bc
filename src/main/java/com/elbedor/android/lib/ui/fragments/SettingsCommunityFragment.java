/*
 * Shows a settings page with four rows for the social pages, the newsletter and support.
 * onCreateView creates the rows and adds them to the layout's container. The fragment is the click
 * listener for each row, and onClick tells the rows apart by reference. The two social rows open a
 * web address. The newsletter row composes a subscription email, and the support row builds a
 * support request whose subject names the unlocked product. Each intent is launched through
 * DeviceHelper.startImplicitIntent.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.SettingsItemView;

public class SettingsCommunityFragment extends ElbedorFragment implements View.OnClickListener{

    /**
     * These fields keep the row views so onClick can match the clicked view against them by
     * reference.
     */
    SettingsItemView facebook;
    SettingsItemView twitter;
    SettingsItemView newsletter;
    SettingsItemView support;
    
    //////////////////////////////////////////////////////////////////
    //	CONSTRUCTOR
    //////////////////////////////////////////////////////////////////
    public SettingsCommunityFragment() {
        // Required empty public constructor
    }
    
    //////////////////////////////////////////////////////////////////
    //	LIFECYCLE CALLBACKS
    //////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("SettingsCommunityFragment.onCreateView()", "");
        FragmentActivity a = getLifecycleActivity();
        LayoutInflater contextThemeWrapperInflater = LayoutInflater.from(a);
        // Inflated with no parent; the fragment framework attaches the returned view to its
        // container.
        View v = contextThemeWrapperInflater.inflate(R.layout.fragment_settings_community, null);

        facebook = new SettingsItemView(a, this,
                R.drawable.socialfacebookicon, R.string.likeonfacebook);

        twitter = new SettingsItemView(a, this,
                R.drawable.socialtwittericon, R.string.followontwitter);

        newsletter = new SettingsItemView(a, this,
                R.drawable.socialnewslettericon, R.string.subscribe_to_newsletter);

        support = new SettingsItemView(a, this,
                R.drawable.socialemailicon, R.string.contact_elbedor_support);

        // The four rows are added in display order below.
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.settings_ll_items);

        layout.addView(facebook);
        layout.addView(twitter);
        layout.addView(newsletter);
        layout.addView(support);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //////////////////////////////////////////////////////////////////
    //	PRIVATE METHODS
    //////////////////////////////////////////////////////////////////
    private void onNewsletterClicked() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"subscribe@newsletter.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.subscribe));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.please_subscribe_newsletter));
        // Sends the user to an email app with the address, subject and body prefilled from
        // resources.
        DeviceHelper.startImplicitIntent(getLifecycleActivity(), emailIntent);
	}

	private void onSupportClicked(){
        final FragmentActivity a = getLifecycleActivity();
        // subject names the unlocked product, if any
        String subject = "Android Support";
        // PREMIUM is checked first, so when both products are unlocked only the premium name is
        // added, giving "Android Support - " followed by that name.
        if (ElbedorProduct.PREMIUM.isUnlocked()) {
            subject += " - " + getResources().getString(ElbedorProduct.PREMIUM.getNameResId());
        } else if (ElbedorProduct.PRO.isUnlocked()) {
            subject += " - " + getResources().getString(ElbedorProduct.PRO.getNameResId());
        }
        // no default message
        String message = null;

        Intent intent = DeviceHelper.getSupportIntent(a, subject, message, null);
        DeviceHelper.startImplicitIntent(a, intent);
	}

    //////////////////////////////////////////////////////////////////
    //	ONCLICK
    //////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View view) {
        final FragmentActivity a = getLifecycleActivity();
        // Clicks that arrive with no activity attached are ignored.
        if (a == null) {
            return;
        }

        // Compares by reference against the rows created in onCreateView; a view that matches none
        // of them does nothing.
        if(facebook == view) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/examplemaps"));
            DeviceHelper.startImplicitIntent(a, intent);
        } else if(twitter == view) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://mobile.twitter.com/examplemaps"));
            DeviceHelper.startImplicitIntent(a, intent);
        } else if(newsletter == view) {

            onNewsletterClicked();

        } else if(support == view) {
            onSupportClicked();
        }
    }
}
