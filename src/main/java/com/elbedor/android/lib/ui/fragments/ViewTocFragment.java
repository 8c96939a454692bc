/*
 * Builds a table of contents from article HTML passed in the hosting activity's intent, and
 * returns the picked entry's anchor as that activity's result. onAttach reads the intent extras.
 * onCreate parses the HTML into TocHeadline entries, createDetails turns each into an indented
 * TocDetail row, and handleItemClick returns the row's anchor and finishes the activity.
 * createDetails expects generateToc to have filled tocs first.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.ui.fragments.supertypes.ListFragment;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment shows table of contents.
 */
public class ViewTocFragment extends ListFragment {

	public static final String EXTRA_HTML = "html";
	public static final String EXTRA_WIKIENTRY_URI = "wikientry_uri";

	private String paramHtml = null;
	private String paramWikiUri = null;
	private List<TocHeadline> tocs;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// processing arguments
		final Activity activity = (Activity) context;
		paramHtml = activity.getIntent().getStringExtra(EXTRA_HTML);
		paramWikiUri = activity.getIntent().getStringExtra(EXTRA_WIKIENTRY_URI);
	}

	@Override
	public void createDetails() {
		for (TocHeadline toc : tocs) {
			// Indent grows by 15 per nesting level, so headline "2.1" (level 2) gets indent 30;
			// the headline's anchor becomes the row's anchor.
			TocDetail tocs = new TocDetail(0, 0, null, toc.getTitle(), 15 * toc.getLevel(), toc.getUrl());

			settings.add(tocs);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		generateToc(paramHtml);
	}

	// PRIVATE

	private void generateToc(String html) {
		// Assigned before any early return, so createDetails sees an empty list rather than null
		// when parsing fails.
		tocs = new Vector<TocHeadline>();
		if (StringHelper.isEmpty(html)) {
			Logger.e("ViewTocFragment.generateToc", "html was empty or null, wikiUrl:" + paramWikiUri);
			NotificationHelper.showDialog(getLifecycleActivity(), R.string.error_no_toc);
			return;
		}
		// Group 1 is the href, group 2 the dotted number and group 3 the visible text. DOTALL lets
		// the lazy wildcards cross line breaks, while laziness keeps each match to a single entry.
		final Pattern p = Pattern.compile("<a href=\"(.*?)\".*?class=\"tocnumber\">([\\d\\.]+).*?class=\"toctext\">(.*?)</span",
										  Pattern.DOTALL);
		if (p == null) {
			Logger.e("ViewTocFragment.generateToc", "pattern null, wikiUrl:" + paramWikiUri);
			NotificationHelper.showDialog(getLifecycleActivity(), R.string.error_no_toc);
			return;
		}
		Matcher m = p.matcher(html);
		while (m.find()) {
			TocHeadline t = new TocHeadline(m.group(2), m.group(3), m.group(1));
			tocs.add(t);
		}
		// Input that yields no match gets the same error dialog as empty input.
		if (tocs.size() == 0) {
			Logger.e("ViewTocFragment.generateToc", "empty toc:" + paramWikiUri);
			NotificationHelper.showDialog(getLifecycleActivity(), R.string.error_no_toc);
		} else {
			Logger.d("ViewWikiFragment.TocProcessor.process", "processed " + tocs.size() + " headlines");
		}
	}

	/**
	 * The toc point inner class
	 */
	public class TocDetail extends Detail {

		private String anchor = null;

		public TocDetail(int icon, int articles, String difficulty, String title, int indent) {
			super(icon, articles, difficulty, title, indent, null);
		}

		public TocDetail(int icon, int articles, String difficulty, String title, int indent, String anchor) {
			// The anchor is kept in this subclass, not passed to the superclass, which receives
			// null instead.
			super(icon, articles, difficulty, title, indent, null);
			this.anchor = anchor;
		}

		public String getAnchor() {
			return anchor;
		}
	}

	/**
	 * The toc point inner class
	 */
	public class TocHeadline {

		private String url = "";
		private String title = "";
		private int level = 0;

		public TocHeadline(String level, String title, String url) {
			super();
			// Depth is the dot count plus one, so "1" is level 1 and "3.2.1" is level 3.
			int numCount = StringHelper.countMatches(level, ".");
			this.level = numCount + 1;
			this.title = title;
			Logger.v("TocHeadline", "level:" + level + ", title:" + title + ", url:" + url);

			// remove everything in the url before the # tag
			String currentUrl = url;
			if (StringHelper.isNotEmpty(currentUrl)) {
				// Decoding %23 first lets encoded fragments match too. For example,
				// "/wiki/Foo%23History" yields "History". A url without "#" is kept whole.
				currentUrl = currentUrl.replace("%23", "#");
				if (currentUrl.contains("#")) {
					currentUrl = currentUrl.substring(currentUrl.indexOf("#") + 1);
				} else {
					Logger.e("TocHeadline", "invalid url in headline, no dash");
				}
			} else {
				Logger.e("TocHeadline", "invalid url in headline, empty");
				currentUrl = "";
			}
			this.url = currentUrl;
		}

		public int getLevel() {
			return level;
		}

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}
	}

	@Override
	public void handleItemClick(Detail listDetail, Boolean longClick) {
		TocDetail selectedTocDetail = (TocDetail) listDetail;
		Intent data = new Intent();
		Bundle b = new Bundle();
		// The caller receives the anchor under this key; it is an empty string when the headline
		// had no url.
		b.putString("EXTRA_WIKI_ANCHOR", selectedTocDetail.getAnchor());
		data.putExtras(b);
		getLifecycleActivity().setResult(Activity.RESULT_OK, data);
		getLifecycleActivity().finish();
	}
}
