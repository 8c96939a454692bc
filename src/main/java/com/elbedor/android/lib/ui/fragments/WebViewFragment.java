package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.net.URI;
import java.util.Locale;

public class WebViewFragment extends ElbedorFragment {

	private static final String ARG_URL;
	static {
		ARG_URL = "url";
	}

	private static final String ARG_SUPPORT_ZOOM = "";

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_web_view, container, false);

		webView = (WebView) view.findViewById(R.id.web_view_fragment_web_view);


		final WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setUseWideViewPort(true);
		// Scripts in the page cannot open new windows on their own.
		webViewSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webViewSettings.setLoadWithOverviewMode(true);

		webView.setWebViewClient(new InterceptingWebViewClient());

		Bundle arguments = getArguments();
		if (arguments != null) {
			String url = arguments.getString(ARG_URL, null);
			if (url != null) {
				webView.loadUrl(url);
			}

			// Zoom stays off when the argument is missing. Zoom settings are applied only when
			// arguments exist.
			boolean supportZoom = arguments.getBoolean(ARG_SUPPORT_ZOOM, false);
			webViewSettings.setSupportZoom(supportZoom);
			webViewSettings.setBuiltInZoomControls(supportZoom);
			// Pinch zoom works when it is enabled, but no on-screen zoom buttons are shown.
			webViewSettings.setDisplayZoomControls(false);
		}

		return view;
	}

	/**
	 * Adds URL arguments and loads it in the already initialized web view.
	 *
	 * @param url URL to be loaded
	 * @param supportZoom should the zoom be enabled or not
	 */
	public void setArguments(String url, Boolean supportZoom) {
		// use existing or create a new bundle
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}

		// add both arguments
		args.putString(ARG_URL, url);
		args.putBoolean(ARG_SUPPORT_ZOOM, supportZoom);
		// A Fragment rejects new arguments once its state has been saved.
		setArguments(args);

		// load the url in the current web view instance
		if (webView != null && url != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * Web view client to intercept in-app purchase (openiap://) and load all the other
	 * urls in the existing web view.
	 */
	private class InterceptingWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// we must get an activity for further handling
			// if there is no activity, forget it...
			FragmentActivity activity = getLifecycleActivity();
			if (activity != null) {
				if (url != null) {
					// now create the uri
					URI uri;
					try {
						// A malformed url throws here. It is then treated as having no scheme and
						// is passed to super.
						uri = URI.create(url);
					} catch (IllegalArgumentException e) {
						uri = null;
					}

					// extract the scheme from the uri (maybe null here)
					String scheme = uri != null ? uri.getScheme() : null;
					if (scheme != null) {
						// Locale.US keeps case folding independent of the device locale.
						switch (scheme.toLowerCase(Locale.US)) {
							case "openiap":
								// if the protocol is the openiap protocol, start iap activity
								startActivity(IAPActivity.getDefaultIntent(activity, uri.getHost(), null));
								return true;
						}
					}
				}
			}

			// in all other cases pass to super
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
