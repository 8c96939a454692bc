/*
 * Renders one downloaded map as a list row whose title, subtitle, progress bar and overflow icon
 * follow the map's status, and routes taps to a listener. Construction inflates the row layout and
 * builds a broadcast receiver. The receiver is registered with LocalBroadcastManager only while
 * the view is attached. Each progress or change broadcast carrying this row's map id either moves
 * the bar or redraws the row. set stores the listener, the map on offer and the downloaded map,
 * then redraws, so a row can be rebound. Taps lead to a retry, a cancel, opening the map, or a
 * popup menu whose items depend on status and on whether an offered map is set.
 */
package com.elbedor.android.lib.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.DownloadedMap.Status;

public class MyMapListCell extends RelativeLayout implements OnClickListener, OnMenuItemClickListener {

	/**
	 * Callbacks fired by row taps and popup menu choices; each call is skipped when no listener is
	 * set.
	 */
	public interface MyMapListCellListener {

		void onMyMapCancelDownload(DownloadedMap downloadedMap);

		void onMyMapDelete(DownloadedMap downloadedMap);

		void onMyMapMediaMissingClicked(DownloadedMap downloadedMap);

		/**
		 * Used for the download, update and re-download menu items alike, with redownload always
		 * true and the wiki flag taken from shouldUpdateIncludeWiki.
		 */
		void onMyMapUpdate(AvailableMap availableMap, boolean redownload, boolean shouldIncludeWiki);

		void onMyMapClick(DownloadedMap downloadedMap);

		void onMyMapDownloadWiki(DownloadedMap downloadedMap);

		void onMyMapRetryDownload(DownloadedMap downloadedMap);

		void onMyMapRetryMove(DownloadedMap downloadedMap);

	}

	/**
	 * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so it only
	 * updates a row that is on screen.
	 */
	private BroadcastReceiver progressReceiver;

	private Context context;

	private ImageView ivOptions;

	private ProgressBar pbDownload;

	private TextView tvTitle;

	private TextView tvSubtitle;

	/**
	 * Map offered for download or update; when null, the download, re-download, update and
	 * articles menu items stay hidden.
	 */
	private AvailableMap availableMap;

	private DownloadedMap downloadedMap;

	private MyMapListCellListener listener;

	/**
	 * Gates the overflow icon in end states; the icon shows only if this is true and at least one
	 * menu action applies.
	 */
	private boolean shouldShowMenu;

	public MyMapListCell(Context context) {
		// Leaves the row unbound; set must be called before the row is attached, because updateUI
		// reads the downloaded map.
		this(context, null, null, null);
	}

	public MyMapListCell(Context context, final boolean shouldShowMenu) {
		this(context, null, shouldShowMenu, null, null);
	}

	public MyMapListCell(final Context context, MyMapListCellListener listener, AvailableMap updateMap, DownloadedMap map) {
		this(context, listener, true, updateMap, map);
	}

	/**
	 * The boolean becomes shouldShowMenu.
	 */
	public MyMapListCell(final Context context, MyMapListCellListener listener, boolean shouldShowUpdate, AvailableMap updateMap, final DownloadedMap map) {
		super(context);
		init(context, listener, shouldShowUpdate, updateMap, map);
	}

	private void init(final Context context, MyMapListCellListener listener, boolean shouldShowUpdate, AvailableMap updateMap, final DownloadedMap map) {
		this.context = context;
		this.shouldShowMenu = shouldShowUpdate;

		// Inflates into this view itself, so the lookups below find its children.
		inflate(context, R.layout.view_drawer_map_list_cell, this);

		tvTitle = (TextView) findViewById(R.id.drawer_map_list_cell_tv_title);
		tvSubtitle = (TextView) findViewById(R.id.drawer_map_list_cell_tv_subtitle);
		ivOptions = (ImageView) findViewById(R.id.drawer_map_list_cell_iv_overflow_menu_icon);
		pbDownload = (ProgressBar) findViewById(R.id.drawer_map_list_cell_pg_download);
		ivOptions.setOnClickListener(this);
		// The row and the overflow icon share one handler; onClick tells them apart by view id.
		this.setOnClickListener(this);

		// Without a map nothing is drawn yet; set binds it later.
		if(map != null) {
			set(listener, updateMap, map);
		}

		progressReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, Intent intent) {
				if(intent == null) {
					return;
				}

				String action = intent.getAction();
				if(action == null) {
					return;
				}

				switch (action) {
				case "download_map.progress_update":
					// Broadcasts for other maps are ignored; a missing map_id extra reads as 0.
					if(downloadedMap != null && intent.getIntExtra("map_id", 0) == downloadedMap.getMapId()) {
						updateDownloadProgress(intent.getIntExtra("download_map.progress", 0));
					}
					break;
				// A status change triggers a full redraw rather than a progress update.
				case "downloadedMapChanged":
					if(downloadedMap != null && intent.getIntExtra("map_id", 0) == downloadedMap.getMapId()) {
						updateUI();
					}
					break;

				default:
					break;
				}
			}

		};

	}

	/**
	 * Returns 0 when no map is bound.
	 */
	public int getMapId() {
		if(downloadedMap != null) {
			return downloadedMap.getMapId();
		} else {
			return 0;
		}

	}

	@Override
	protected void onAttachedToWindow() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("download_map.progress_update");
		filter.addAction("downloadedMapChanged");
		LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, filter);

		// Redraws on attach because status changes broadcast while the row was detached were never
		// received.
		updateUI();

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Paired with registration on attach, so a detached row stops receiving updates.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
	}

	/**
	 * Rebinds the row and redraws at once; returns this for chaining.
	 */
	public MyMapListCell set(MyMapListCellListener listener, AvailableMap updateMap, DownloadedMap map) {
		this.listener = listener;
		this.availableMap = updateMap;
		this.downloadedMap = map;
		updateUI();
		return this;
	}

	/**
	 * Maps each status to subtitle text, enabled state of both texts, progress bar mode and
	 * overflow icon; a status not listed throws IllegalStateException.
	 */
	private void updateUI() {
		tvTitle.setText(downloadedMap.getNameLocalized());
		switch (downloadedMap.getStatus()) {
		//Waiting states
		case WAITING_FOR_DOWNLOAD:
		// Queued work has no measurable progress yet, so the bar spins and no action is offered.
		case WAITING_FOR_MOVE:
			tvSubtitle.setText(getResources().getString(R.string.drawer_item_state_starting));
			tvTitle.setEnabled(true);
			tvSubtitle.setEnabled(true);
			pbDownload.setVisibility(View.VISIBLE);
			pbDownload.setIndeterminate(true);
			pbDownload.setProgress(0);
			ivOptions.setVisibility(View.GONE);
			break;

			//Activity states
		case DOWNLOADING:
			// Uses a determinate bar starting at 0 that progress broadcasts then fill; the icon
			// becomes a cancel button.
			tvSubtitle.setText(getResources().getString(R.string.drawer_item_state_downloading));
			tvTitle.setEnabled(true);
			tvSubtitle.setEnabled(true);
			pbDownload.setVisibility(View.VISIBLE);
			pbDownload.setIndeterminate(false);
			pbDownload.setProgress(0);
			ivOptions.setVisibility(View.VISIBLE);
			ivOptions.setImageResource(R.drawable.ic_drawer_cancel_download);
			break;
		case UNZIPPING:
			// Installing has no measured progress, so the bar spins, but cancel is still offered.
			tvSubtitle.setText(getResources().getString(R.string.drawer_item_state_installing));
			tvTitle.setEnabled(true);
			tvSubtitle.setEnabled(true);
			pbDownload.setVisibility(View.VISIBLE);
			pbDownload.setIndeterminate(true);
			pbDownload.setProgress(0);
			ivOptions.setVisibility(View.VISIBLE);
			ivOptions.setImageResource(R.drawable.ic_drawer_cancel_download);
			break;
		case MOVING:
			// Moving shows a determinate bar at 0 and offers no action.
			tvSubtitle.setText(getResources().getString(R.string.drawer_item_state_moving));
			tvTitle.setEnabled(true);
			tvSubtitle.setEnabled(true);
			pbDownload.setVisibility(View.VISIBLE);
			pbDownload.setIndeterminate(false);
			pbDownload.setProgress(0);
			ivOptions.setVisibility(View.GONE);
			break;

			//Error states
		case DOWNLOAD_FAILED:
			// Failed states hide the bar and icon; tapping the row retries instead, as handled in
			// onClick.
			tvSubtitle.setText(getResources().getString(R.string.drawer_item_state_error));
			tvTitle.setEnabled(true);
			tvSubtitle.setEnabled(true);
			pbDownload.setVisibility(View.GONE);
			ivOptions.setVisibility(View.GONE);
			break;

		case MOVE_FAILED:
			tvSubtitle.setText(getResources().getString(R.string.drawer_item_state_move_error));
			tvTitle.setEnabled(true);
			tvSubtitle.setEnabled(true);
			pbDownload.setVisibility(View.GONE);
			ivOptions.setVisibility(View.GONE);
			break;

			//Not renderable end states
		case NOT_INSTALLED:
		case NOT_RENDERABLE_REMOVED:
		case WAITING_FOR_DELETION:
		case UNEXPECTEDLY_MISSING:
		case GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD:
			tvSubtitle.setText(downloadedMap.getCountryNameLocalized());
			// The title is greyed out because the map can't be shown; the icon appears only when
			// the menu has an action.
			tvTitle.setEnabled(false);
			tvSubtitle.setEnabled(true);
			tvSubtitle.setText(getResources().getString(R.string.drawer_item_state_not_installed));
			pbDownload.setVisibility(View.GONE);
			ivOptions.setVisibility(shouldShowContextMenu() ? View.VISIBLE : View.GONE);
			ivOptions.setImageResource(R.drawable.ic_action_update_deprecated);
			break;
		case MEDIA_MISSING:
			// Both texts are greyed out, and the icon shows a missing-storage symbol; a tap
			// reports the missing media.
			tvSubtitle.setText(downloadedMap.getCountryNameLocalized());
			tvTitle.setEnabled(false);
			tvSubtitle.setEnabled(false);
			pbDownload.setVisibility(View.GONE);
			ivOptions.setVisibility(shouldShowContextMenu() ? View.VISIBLE : View.GONE);
			ivOptions.setImageResource(R.drawable.ic_missing_sd);
			break;

			//Renderable end states
		case DOWNLOADED_OUTDATED:
			tvSubtitle.setText(downloadedMap.getCountryNameLocalized());
			tvTitle.setEnabled(true);
			tvSubtitle.setEnabled(true);
			pbDownload.setVisibility(View.GONE);
			ivOptions.setVisibility(shouldShowContextMenu() ? View.VISIBLE : View.GONE);
			// The missing-wiki icon replaces the update icon when the wiki is intended but not yet
			// downloaded.
			ivOptions.setImageResource(downloadedMap.isWikiIntended(false) && !downloadedMap.isWikiIsDownloadedLocalized() ? R.drawable.ic_action_update_missing_wiki : R.drawable.ic_action_update);
			break;
		case DOWNLOADED_UPTODATE:
			tvSubtitle.setText(downloadedMap.getCountryNameLocalized());
			tvTitle.setEnabled(true);
			tvSubtitle.setEnabled(true);
			pbDownload.setVisibility(View.GONE);
			ivOptions.setVisibility(shouldShowContextMenu() ? View.VISIBLE : View.GONE);
			ivOptions.setImageResource(downloadedMap.isWikiIntended(false) && !downloadedMap.isWikiIsDownloadedLocalized() ? R.drawable.ic_action_update_missing_wiki : R.drawable.ic_drawer_map_menu);
			break;
		default:
			throw new IllegalStateException("Enum value not covered!");
		}
	}

	/**
	 * Switches to determinate because a first progress broadcast can arrive while a waiting state
	 * still shows a spinning bar.
	 */
	public void updateDownloadProgress(int progress) {
		pbDownload.setIndeterminate(false);
		pbDownload.setProgress(progress);
	}

	/**
	 * Only stored; it takes effect on the next updateUI.
	 */
	public void setShouldShowMenu(boolean shouldShowMenu) {
		this.shouldShowMenu = shouldShowMenu;
	}

	/**
	 * Example: with shouldShowMenu true outside the guide app, the delete action alone makes this
	 * true.
	 */
	private boolean shouldShowContextMenu() {
		return shouldShowMenu && (shouldShowDelete() || shouldShowUpdate() || shouldShowRedownload() || shouldShowDownload() || shouldShowDownloadWiki());
	}

	private boolean shouldShowDelete() {
		// Delete is offered in every app except the guide app.
		return !ElbedorBuildConfig.isGuideApp();
	}

	private boolean shouldShowUpdate() {
		// Update is offered only when the map is not up to date and neither download nor
		// re-download applies, so at most one of the three shows.
		return (availableMap != null && downloadedMap.getStatus() != Status.DOWNLOADED_UPTODATE && !shouldShowDownload() && !shouldShowRedownload());
	}

	private boolean shouldShowDownload() {
		// Download applies to maps bundled with the guide and still waiting to be fetched.
		return (availableMap != null && downloadedMap.getStatus() == Status.GUIDE_BUNDLED_WAITING_FOR_DOWNLOAD);
	}

	private boolean shouldShowRedownload() {
		// Re-download applies to maps whose files are unexpectedly missing.
		return (availableMap != null && downloadedMap.getStatus() == Status.UNEXPECTEDLY_MISSING);
	}

	private boolean shouldUpdateIncludeWiki() {
		// Lets the map decide whether its wiki should come along, given the user's preference for
		// downloading articles with maps.
		return downloadedMap.isWikiIntended(PreferenceHelper.getInstance(context).isDownloadWikiAlongWithMapEnabled());
	}

	private boolean shouldShowDownloadWiki() {
		// Articles are offered for renderable maps lacking their wiki, when the offered map has a
		// wiki of nonzero size.
		return downloadedMap.getStatus().isRenderable() && !downloadedMap.isWikiIsDownloadedLocalized() && availableMap != null && availableMap.getWikiDownloadSizeLocalized() > 0;
	}

	@Override
	public void onClick(View v) {
		// Failed and media-missing states take any tap, on the row or the icon, before the other
		// checks run.
		if(downloadedMap.getStatus() == Status.DOWNLOAD_FAILED) {
			if(listener != null) {
				listener.onMyMapRetryDownload(downloadedMap);
			}
		} else if(downloadedMap.getStatus() == Status.MOVE_FAILED) {
			if(listener != null) {
				listener.onMyMapRetryMove(downloadedMap);
			}
		} else if(downloadedMap.getStatus() == Status.MEDIA_MISSING) {
			if(listener != null) {
				listener.onMyMapMediaMissingClicked(downloadedMap);
			}
		} else {
			// A tap on the row body opens transient or renderable maps; icon taps, and row taps in
			// other states, fall through to cancel or the menu.
			if(v.getId() != R.id.drawer_map_list_cell_iv_overflow_menu_icon && (downloadedMap.getStatus().isTransient() || downloadedMap.getStatus().isRenderable())) {
				if(listener != null) {
					listener.onMyMapClick(downloadedMap);
				}
			} else {
				// In these two states the icon is a cancel button, so the tap cancels instead of
				// opening the menu.
				if(downloadedMap.getStatus() == Status.DOWNLOADING || downloadedMap.getStatus() == Status.UNZIPPING) {
					if(listener != null) {
						listener.onMyMapCancelDownload(downloadedMap);
					}
				} else {
					// Anchored to the icon even when the row body was tapped.
					PopupMenu popupMenu = new PopupMenu(context, ivOptions);
					popupMenu.inflate(R.menu.drawer_my_guide_options);
					popupMenu.getMenu().findItem(R.id.context_delete).setVisible(shouldShowDelete());
					MenuItem download = popupMenu.getMenu().findItem(R.id.context_download);
					if(availableMap != null && shouldShowDownload()) {
						// Example: a map size of 120 plus a wiki size of 30, with the wiki
						// included, gives 150, which is formatted into the item title.
						long size = availableMap.getDownloadSizeLocalized() + (shouldUpdateIncludeWiki() ? availableMap.getWikiDownloadSizeLocalized() : 0);
						download.setTitle(getResources().getString(R.string.download) + " (" + StringHelper.formatFileSize(size) + ")");
						download.setVisible(true);
					} else {
						download.setVisible(false);
					}
					MenuItem redownload = popupMenu.getMenu().findItem(R.id.context_redownload);
					if(availableMap != null && shouldShowRedownload()) {
						long size = availableMap.getDownloadSizeLocalized() + (shouldUpdateIncludeWiki() ? availableMap.getWikiDownloadSizeLocalized() : 0);
						redownload.setTitle(getResources().getString(R.string.re_download) + " (" + StringHelper.formatFileSize(size) + ")");
						redownload.setVisible(true);
					} else {
						redownload.setVisible(false);
					}
					MenuItem update = popupMenu.getMenu().findItem(R.id.context_update);
					if(availableMap != null && shouldShowUpdate()) {
						long size = availableMap.getDownloadSizeLocalized() + (shouldUpdateIncludeWiki() ? availableMap.getWikiDownloadSizeLocalized() : 0);
						update.setTitle(getResources().getString(R.string.update) + " (" + StringHelper.formatFileSize(size) + ")");
						update.setVisible(true);
					} else {
						update.setVisible(false);
					}
					MenuItem wiki = popupMenu.getMenu().findItem(R.id.context_download_articles);
					if(availableMap != null && shouldShowDownloadWiki()) {
						wiki.setTitle(getResources().getString(R.string.download_articles) + " (" + StringHelper.formatFileSize(availableMap.getWikiDownloadSizeLocalized()) + ")");
						wiki.setVisible(true);
					} else{
						wiki.setVisible(false);
					}
					// Item choices come back to onMenuItemClick.
					popupMenu.setOnMenuItemClickListener(this);
					popupMenu.show();
				}
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Handled items return true even with no listener; other ids return false so default menu
		// handling applies.
		if(item.getItemId() == R.id.context_delete) {
			if(listener != null) {
				listener.onMyMapDelete(downloadedMap);
			}
			return true;
		} else if(item.getItemId() == R.id.context_download || item.getItemId() == R.id.context_update || item.getItemId() == R.id.context_redownload) {
			if(listener != null && availableMap != null) {
				listener.onMyMapUpdate(availableMap, true, shouldUpdateIncludeWiki());
			}
			return true;
		} else if(item.getItemId() == R.id.context_download_articles) {
			if(listener != null) {
				listener.onMyMapDownloadWiki(downloadedMap);
			}
			return true;
		}
		return false;
	}

}
