/*
 * Gives a screen separate names for tours campaigns and tracking; serializable.
 */
package com.elbedor.android.lib.common.tracking;

import java.io.Serializable;

public interface ScreenSource extends Serializable {
    String getNameForToursCampaign();
    String getNameForTracking();
}
