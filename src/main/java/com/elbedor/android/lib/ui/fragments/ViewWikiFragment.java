package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The fragment shows a wikipedia article. It can show online as well as offline
 * articles. With JS the toc of an offline article can be retrieved.
 */
public class ViewWikiFragment extends ElbedorFragment {

	private static final String ARG_PLACE = "ARG_PLACE";

	private Place place;

	private boolean forceOfflineWiki;
	private WebView webView;
	private String oldAnchor = "";
	private URL baseUrl = null;
	private File wikiDir = null;
	private ZipFile wikiZipFile = null;
	private String tocHtml;

	/**
	 * Javascript Interface class to contain the wikipedia toc html.
	 */
	public class TocProcessor {

		@JavascriptInterface
		public void process(String tocHtm) {
			// JavascriptInterface methods run on a WebView background thread, not the UI thread.
			tocHtml = tocHtm;
		}
	}

	public static ViewWikiFragment newInstance(Place place) {
		ViewWikiFragment fragment = new ViewWikiFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PLACE, place);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d("ViewWikiFragment.onCreateView");

		View view = inflater.inflate(R.layout.fragment_viewwiki, container, false);

		place = getArguments().getParcelable(ARG_PLACE);

		// setup webview
		webView = (WebView) view.findViewById(R.id.fragment_viewwiki_web);
		final WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setJavaScriptEnabled(true);

		// add the javascript interface and web view client
		final Client client = new Client();
		// The name "TocProcessor" must match the window.TocProcessor call injected in
		// onPageFinished.
		webView.addJavascriptInterface(new TocProcessor(), "TocProcessor");
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
			}
		});

		setHasOptionsMenu(true);

		// load the url and decide whether offline or online wiki should be shown
		URI url = null;
		if (DeviceHelper.isOnline(getContext())) {
			// generate the online wiki url
			try {
				final String path = "/wiki/" + place.getLocalizedOnlineWikiArticlePathName();
				// The multi-argument URI constructor quotes characters that are illegal in a path,
				// such as spaces in article names.
				url = new URI("https", DeviceHelper.getCurrentUILanguageConstant() + ".wikipedia.org", path, null);
			} catch (URISyntaxException e) {
				Logger.e("ViewWikiFragment.onCreateView", e);
			}
		}
		// Offline mode is used when the device is offline or the online URI could not be built.
		// This flag controls the toc menu item, request interception and toc extraction.
		forceOfflineWiki = url == null;
		if (url != null) {
			// just load the url in the web view
			webView.loadUrl(url.toString());
		} else {
			DownloadedMap downloadedMap = place.getContainingDownloadedMap();
			final String wikiDirName = downloadedMap != null ? downloadedMap.getWikiDirNameLocalized() : null;
			if (wikiDirName != null) {
				try {
					// The article file name is appended to this base, and later requests are
					// matched against it.
					baseUrl = new URL("file:///" + wikiDirName + "/");
					webView.loadUrl(baseUrl + place.getLocalizedOfflineWikiArticleFileName());

					// check for the zip and fallback to unzipped
					File wikiZipFile = downloadedMap.getWikiFileLocalized();
					// The zip file is preferred. The unzipped wiki directory is used only when no
					// zip exists.
					if (wikiZipFile != null && wikiZipFile.exists()) {
						this.wikiZipFile = new ZipFile(wikiZipFile);
					} else {
						this.wikiDir = downloadedMap.getWikiRootDir();
					}
				} catch (IOException e) {
					Logger.e("ViewWikiFragment.onCreateView", e);
				}
			}
		}

		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_frag_toc);
		if (item != null) {
			item.setVisible(forceOfflineWiki);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.d("ViewWikiFragment.onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Web view client serving offline wiki files from the zip file or the wiki directory.
	 */
	private class Client extends WebViewClient {

		/**
		 * Handles an offline request by serving the contents from the zip file or the wiki directory.
		 * @param urlString the url to handle.
		 * @return the web resource response or null if the file could not be served.
		 */
		private WebResourceResponse shouldInterceptOfflineRequest(String urlString) {
			// Only requests with the base url's protocol (file) are served here. Returning null
			// lets the WebView load anything else itself.
			if (urlString.startsWith(baseUrl.getProtocol())) {
				try {
					File files = new File(new URL(urlString).getPath());
					String fileName = files.getName();
					String dirName = files.getParent();
					fileName = StringHelper.decodeWebViewUrl(fileName);

					// A name that cannot be decoded is not served.
					if (fileName != null) {
						fileName = StringHelper.getWikiFileName(fileName, false);

						// the file may be inside a directory inside the zip
						if (dirName != null) {
							// The parent directory is added back so entries in subdirectories of
							// the zip or wiki directory are found.
							fileName = new File(dirName, fileName).toString();
						}
						// The MIME type is guessed from the file extension and may be null.
						String mimeType = URLConnection.guessContentTypeFromName(fileName);

						// requests below the base url are served from the zip file
						if (wikiZipFile != null && urlString.startsWith(baseUrl.toString())) {
							// strip the leading separator, zip entries are relative
							if (fileName.startsWith(File.separator)) {
								fileName = fileName.substring(File.separator.length());
							}
							final ZipEntry entry = wikiZipFile.getEntry(fileName);
							if (entry != null) {
								return new WebResourceResponse(mimeType, null, wikiZipFile.getInputStream(entry));
							}
						} else if (wikiDir != null) {
							final File wikiFile = new File(wikiDir, fileName);
							// Names containing ".." could resolve outside wikiDir. Such requests
							// get null instead of a file.
							if (!isInsideDirectory(wikiDir, wikiFile)) {
								return null;
							}
							fileName = wikiFile.toString();
							return new WebResourceResponse(mimeType, null, new FileInputStream(fileName));
						}
					}
				} catch (IOException e) {
					Logger.e("ViewWikiFragment.WebViewClient.shouldInterceptOfflineRequest", e);
				}
			}
			return null;
		}

		/**
		 * Returns whether the given file lies inside the given directory.
		 */
		private boolean isInsideDirectory(File dir, File file) throws IOException {
			// Canonical paths resolve ".." and symbolic links before the paths are compared.
			final String dirPath = dir.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			// The trailing separator stops "/data/wiki2/a" from matching the directory
			// "/data/wiki".
			final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.equals(dirPath) || filePath.startsWith(prefix);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			if (forceOfflineWiki) {
				return shouldInterceptOfflineRequest(request.getUrl().toString());
			} else {
				return null;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (view != null && url != null) {
				// only process something if there is an activity which is not finishing
				Activity activity = getLifecycleActivity();
				if (activity != null && !activity.isFinishing()) {
					// process toc html only in offline mode
					if (forceOfflineWiki) {
						// If the page has no element with id 'toc', the script fails before
						// calling process, so tocHtml stays null.
						view.loadUrl("javascript:window.TocProcessor.process(document.getElementById('toc').innerHTML);");
					}
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// always load in same view
			view.loadUrl(url);
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bmp) {
			// reset the toc html
			tocHtml = null;
			super.onPageStarted(view, url, bmp);
		}
	}

	/**
	 * Returns whether the toc html was already processed and is not empty.
	 *
	 * @return true if a non-empty toc html is available.
	 */
	public boolean hasToc() {
		return StringHelper.isNotEmpty(tocHtml);
	}

	public String getTocHtml() {
		return tocHtml;
	}

	public Place getPlace() {
		return place;
	}

	public void loadAnchor(String anchor) {
		Logger.v("ViewWikiFragment.loadAnchor", "loading anchor:" + anchor + " current url:" + webView.getUrl());
		String currentUrl = webView.getUrl();
		// A different previous anchor is removed first so the new one replaces it. For example,
		// "page.html#A" becomes "page.html#B" rather than "page.html#A#B".
		if (!anchor.equals(oldAnchor) && currentUrl.contains("#" + oldAnchor)) {
			currentUrl = currentUrl.replace("#" + oldAnchor, "");
		}
		// If the url already contains this anchor, it is not loaded again.
		if (StringHelper.isNotEmpty(currentUrl) && currentUrl.contains("#" + anchor)) {
			// do not load the anchor, it is already loaded
			Logger.d("ViewWikiFragment.loadAnchor", "anchor already set, skipping.");
			return;
		}
		oldAnchor = anchor;
		webView.loadUrl(currentUrl + "#" + anchor);
	}

	/**
	 * Return true if there is a page in the back stack of the web view.
	 */
	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public void goBack() {
		Logger.d("ViewWikiFragment.goBack");
		webView.goBack();
	}
}
