/*
 * Describes one A/B test with three groups, each holding its own numeric id, a share of users and
 * a label. The shares add up to 1.0 (0.5 + 0.25 + 0.25). A static lookup table, filled when the
 * class loads, maps each id back to its constant. asPossibility packs the id and the share into an
 * ABTestPossibility.
 */
package com.elbedor.android.lib.common.abtests.tests;

import android.content.Context;
import android.util.SparseArray;

import com.elbedor.android.lib.common.abtests.ABTestDecision;
import com.elbedor.android.lib.common.abtests.ABTestPossibility;

public enum ABTestDemo implements ABTestDecision {

    CONTROL_GROUP(0, 0.5f, "control"),
    TEST_GROUP_1(1, 0.25f, "group_1"),
    TEST_GROUP_2(2, 0.25f, "group_2");

    /**
     * Keyed by the constructor's ordinal field, not by Enum.ordinal(). The static block fills it
     * after all three constants exist, so every id is present before fromOrdinal runs.
     */
    private static SparseArray<ABTestDemo> ordinals = new SparseArray<>();

    static {
        for (final ABTestDemo e : ABTestDemo.values()) {
            ordinals.put(e.ordinal, e);
        }
    }

    private int ordinal;
    private float percentage;
    private String name;

    ABTestDemo(int ordinal, float percentage, String name) {
        this.ordinal = ordinal;
        this.percentage = percentage;
        this.name = name;
    }

    /**
     * Returns null for an id with no group, for example 3.
     */
    public static ABTestDemo fromOrdinal(int ordinal) {
        return ordinals.get(ordinal);
    }

    public static ABTestDemo getControlGroup() {
        return CONTROL_GROUP;
    }

    @Override
    public boolean isControlGroup() {
        // Only CONTROL_GROUP compares equal, so both test groups return false.
        return ABTestDemo.this.equals(ABTestDemo.getControlGroup());
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public float getPercentage() {
        return percentage;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ABTestPossibility asPossibility() {
        return new ABTestPossibility(ordinal, percentage);
    }

    public static int isApplicable() {
        return 0;
    }

    @Override
    public void apply(Context context) {
    }
}
