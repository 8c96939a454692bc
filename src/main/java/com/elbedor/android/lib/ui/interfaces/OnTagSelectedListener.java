/*
 * Callback interface that receives the HubTag that was selected.
 */
package com.elbedor.android.lib.ui.interfaces;

import com.elbedor.android.lib.hub.entities.HubTag;

public interface OnTagSelectedListener {
	public void tagSelected(HubTag tag);
}
