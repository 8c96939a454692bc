/*
 * Shows a hub message as a web page under a toolbar carrying the message's title and subtitle. A
 * no-internet panel with a retry button replaces the page when the device is offline. The view is
 * inflated and wired once, and later onCreateView calls return the cached root view. An app-ad
 * card is set up with store-specific wording and a close button that hides it and logs an event,
 * while onResume hides the card on every resume.
 */
package com.elbedor.android.lib.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverContentFragment;

public class MonetizationStoryFragment extends DiscoverContentFragment{



	private Button btnRetry;
	private WebView mWebView;
	private View vNoInternet;
	private CardView cvAppAd;

	public static MonetizationStoryFragment newInstance(HubMessage message, int listPosition) {
		MonetizationStoryFragment fragment = new MonetizationStoryFragment();
		fragment.setArguments(getArguments(message, listPosition));
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning the existing rootView skips inflation, init and listener setup, so the page is
		// not reloaded when the view is requested again.
		if (rootView != null){
			return rootView;
		}
		rootView = inflater.inflate(R.layout.fragment_monetization, container, false);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.discover_content_toolbar);

		toolbar.setSubtitleTextColor(Color.RED);

		toolbar.setTitle(message.getTitle());
		toolbar.setSubtitle(message.getSubTitle());

		// init must run before the WebView settings and loadWeb, since it assigns mWebView,
		// vNoInternet and btnRetry.
		init();

        mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		mWebView.setWebViewClient(new WebViewClient());

		loadWeb();

		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadWeb();
			}
		});



		return rootView;
	}

	private void init() {
		mWebView = (WebView) rootView.findViewById(R.id.monetization_webview);
		vNoInternet = rootView.findViewById(R.id.ll_no_internet);
		// The retry button is found inside the no-internet panel, so it can only be pressed while
		// that panel is visible.
		btnRetry = (Button) vNoInternet.findViewById(R.id.btn_retry);

		cvAppAd = (CardView) rootView.findViewById(R.id.cv_app_ad);

		ImageView vButtonClose = (ImageView) rootView.findViewById(R.id.btn_app_ad_close);
		TextView vTextOpenInStore = (TextView) rootView.findViewById(R.id.tv_app_ad_text_open_in_store);
		// Only the samsung store value gets the Samsung wording. Every other value, amazon
		// included, gets the Play wording.
		if ("samsung".equals(ElbedorBuildConfig.getReviewStore())) {
			vTextOpenInStore.setText(R.string.view_in_store_samsung);
		} else {
			vTextOpenInStore.setText(R.string.view_in_store_play);
		}

		ImageView vAppIcon = (ImageView) rootView.findViewById(R.id.iv_app_ad_app_icon);
		TextView vTextLine1 = (TextView) rootView.findViewById(R.id.tv_app_ad_text_line1);
		TextView vTextLine2 = (TextView) rootView.findViewById(R.id.tv_app_ad_text_line2);

		vAppIcon.setImageResource(R.drawable.ic_viator_install_logo);
		vTextLine1.setText(R.string.viator_app_ad_webview_line1);
		vTextLine2.setText(R.string.viator_app_ad_webview_line2);

		vButtonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cvAppAd.setVisibility(View.GONE);

				TrackingManager.getInstance().tagEvent("GYG_app_ad_disabled", "screen", "monetization_story");
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// the app ad stays hidden on this screen
		cvAppAd.setVisibility(View.GONE);
	}



	private void loadWeb(){
		// Connectivity is checked on each call. Online hides the panel and loads the message URL,
		// while offline shows the panel and leaves the WebView untouched. Retry simply repeats
		// this check.
		if (DeviceHelper.isOnline(getLifecycleActivity())){
			vNoInternet.setVisibility(View.GONE);
			mWebView.loadUrl(message.getUrl());
		}  else {
			vNoInternet.setVisibility(View.VISIBLE);
		}
	}
}
