/*
 * Contract for one A/B test outcome; getOrdinal is persisted, and the class's isApplicable must
 * return APPLICABLE for random assignment.
 */
package com.elbedor.android.lib.common.abtests;

import android.content.Context;

public interface ABTestDecision {

    int APPLICABLE = 0;

    boolean isControlGroup();

    float getPercentage();

    String getName();

    int getOrdinal();

    ABTestPossibility asPossibility();

    void apply(Context context);
}
