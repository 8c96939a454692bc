package com.elbedor.android.lib.common.abtests;

/**
 * One possible outcome of an A/B test: the id of its decision and its share of the users.
 */
public class ABTestPossibility {

    private final int id;
    private float percentage;

    public ABTestPossibility(int id, float percentage) {
        this.id = id;
        this.percentage = percentage;
    }

    public int getId() {
        return id;
    }

    public float getPercentage() {
        return percentage;
    }

    public void scalePercentage(float factor) {
        percentage *= factor;
    }
}
