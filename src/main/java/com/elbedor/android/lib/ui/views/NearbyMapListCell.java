/*
 * Shows one map available nearby as a list row with its name and a subtitle of article count,
 * download size and country, and reports row taps to a listener. It reuses the downloaded-map row
 * layout but swaps the icon for a download symbol. Binding through set stores the listener, map
 * and country name and redraws at once.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.model.AvailableMap;

public class NearbyMapListCell extends RelativeLayout implements OnClickListener {

	public interface NearbyMapListCellListener {

		void onNearbyMapClicked(AvailableMap availableMap);

	}

	private TextView tvTitle;

	private TextView tvSubtitle;

	private AvailableMap availableMap;

	private String countryName;

	private NearbyMapListCellListener listener;

	private Context context;

	public NearbyMapListCell(Context context) {
		super(context);
		// Leaves the row unbound; set must be called before updateUI, which reads the map.
		init(context, null, null, null);
	}

	public NearbyMapListCell(final Context context, NearbyMapListCellListener listener, AvailableMap updateMap, String countryName) {
		super(context);
		init(context, listener, updateMap, countryName);
	}

	private void init(final Context context, NearbyMapListCellListener listener, AvailableMap updateMap, String countryNameLocalized) {
		this.context = context;
		inflate(getContext(), R.layout.view_drawer_map_list_cell, this);

		ImageView ivIcon = (ImageView) findViewById(R.id.drawer_map_list_cell_iv_icon);
		ivIcon.setImageResource(R.drawable.ic_drawer_download);

		tvTitle = (TextView) findViewById(R.id.drawer_map_list_cell_tv_title);
		tvSubtitle = (TextView) findViewById(R.id.drawer_map_list_cell_tv_subtitle);
		this.setOnClickListener(this);

		// Binding needs both a map and a country name; otherwise the row stays blank until set is
		// called.
		if(updateMap != null && countryNameLocalized != null) {
			set(listener, updateMap, countryNameLocalized);
		}

		if(availableMap != null) {
			updateUI();
		}

	}

	@Override
	public void onClick(View v) {
		// Reports the bound map, which is null for an unbound row.
		if(listener != null) {
			listener.onNearbyMapClicked(availableMap);
		}
	}

	/**
	 * Returns 0 when no map is bound.
	 */
	public int getMapId() {
		if(availableMap != null) {
			return availableMap.getMapId();
		}
		return 0;
	}

	public NearbyMapListCell set(NearbyMapListCellListener listener, AvailableMap map, String countryNameLocalized) {
		this.listener = listener;
		this.availableMap = map;
		this.countryName = countryNameLocalized;
		updateUI();
		return this;
	}

	public void updateUI() {
		tvTitle.setText(availableMap.getNameLocalized());

		Integer wikiArticleLocalized = availableMap.getWikiArticleLocalized();
		// A missing article count is shown as 0 articles.
		int articleCount = (wikiArticleLocalized == null) ? 0 : wikiArticleLocalized;
		AvailableMap.AvailableMapSizeHelper sizeHelper = availableMap.getSizeHelper();

		String subtitle;
		// With articles downloaded alongside maps, the size shown is the total size; otherwise it
		// is the map size alone. Either way the subtitle joins three parts: article count, size
		// and country.
		if (PreferenceHelper.getInstance(getContext()).isDownloadWikiAlongWithMapEnabled()) {
			subtitle = context.getString(R.string.three_strings_separated_by_comma,
					getResources().getQuantityString(R.plurals.searchResultArticles, articleCount, articleCount),
					sizeHelper.getTotalSizeMB(),
					countryName);
		} else {
			subtitle = context.getString(R.string.three_strings_separated_by_comma,
					getResources().getQuantityString(R.plurals.searchResultArticles, articleCount, articleCount),
					sizeHelper.getMapSizeMB(),
					countryName);
		}
		tvSubtitle.setText(subtitle);
	}

}
