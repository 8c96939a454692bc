/*
 * Gives each A/B test a lasting outcome and applies it. Each constant names a test and a decision
 * class that must offer static fromOrdinal(int), values(), isApplicable() and getControlGroup(),
 * all reached by reflection. getDecision returns the cached outcome, else the ordinal stored in
 * the "ABTests" preferences, else a weighted random outcome (or the control group when not
 * applicable), which it tracks and stores so later launches reuse it.
 */
package com.elbedor.android.lib.common.abtests;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.abtests.tests.ABTestDemo;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public enum ABTest {

    DEMO("demo", ABTestDemo.class);

    private String name;
    private Class<? extends ABTestDecision> clazz;
    private ABTestDecision decision;

    private static final Random random = new Random();
    /**
     * Created when the enum class initializes, so CityMaps2GoApplication.get() must already return
     * the application when any ABTest is first touched.
     */
    private static final SharedPreferences prefs = CityMaps2GoApplication.get().getSharedPreferences("ABTests", Context.MODE_PRIVATE);

    ABTest(String name, Class<? extends ABTestDecision> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    /**
     * Synchronized so concurrent callers share one draw per test. A reflection or cast failure is
     * logged and leaves decision null, so the next call tries again.
     */
    public synchronized ABTestDecision getDecision() {

        if (decision == null) {
            try {
                Method m = clazz.getDeclaredMethod("fromOrdinal", int.class);

                if (prefs.contains(name)) {
                    decision = (ABTestDecision) m.invoke(null, prefs.getInt(name, 0));

                } else {

                    Method valuesMethod = clazz.getDeclaredMethod("values");
                    Method isApplicableMethod = clazz.getDeclaredMethod("isApplicable");

                    Integer applicable = (Integer) isApplicableMethod.invoke(null);
                    if (applicable == ABTestDecision.APPLICABLE) {
                        ABTestDecision[] decisions = (ABTestDecision[]) valuesMethod.invoke(null);

                        List<ABTestPossibility> possibilities = new ArrayList<>(decisions.length);
                        for (ABTestDecision d : decisions) {
                            possibilities.add(d.asPossibility());
                        }

                        ABTestPossibility winningPossibility = decide(possibilities);

                        // The winner's id is passed to fromOrdinal, so possibility ids must match
                        // decision ordinals.
                        decision = (ABTestDecision) m.invoke(null, winningPossibility.getId());

                        TrackingManager.getInstance().tagEvent("ab_test_" + name, "ab_test_selection", decision.getName());
                    } else {
                        Logger.i("ABTest.getDecision", "ABTest " + name + " is not applicable (" + applicable + ")");

                        Method controlGroupMethod = clazz.getDeclaredMethod("getControlGroup");
                        decision = (ABTestDecision) controlGroupMethod.invoke(null);
                    }

                    // Stored on both paths, so a test that was not applicable keeps its control
                    // group on later calls even if it becomes applicable.
                    prefs.edit().putInt(name, decision.getOrdinal()).apply();

                }
            } catch (Exception e) {
                Logger.e("ABTest.getDecision", "could not decide ABTest " + name, e);
            }
        }

        if (decision != null) {
            Logger.i("ABTest.getDecision", "ABTest '" + name + "' decided to '" + decision.getName() + "'");
        } else {
            Logger.e("ABTest.getDecision", "ABTest '" + name + "' could not be decided!");
        }

        return decision;
    }

    /**
     * Percentages are scaled to sum to 1 and a uniform value in [0,1) picks the first cumulative
     * bound it does not exceed. Example: 30 and 10 scale to 0.75 and 0.25; d = 0.8 passes 0.75 and
     * stops at 1.0, choosing the second. A single entry is returned unscaled; an empty list or a
     * zero sum gives null.
     */
    private ABTestPossibility decide(List<ABTestPossibility> possibilities) {

        if (possibilities == null || possibilities.size() == 0) {
            return null;
        }

        if (possibilities.size() == 1) {
            return possibilities.get(0);
        }

        float sum = 0;
        for (ABTestPossibility p : possibilities) {
            sum += p.getPercentage();
        }

        if (sum == 0) {
            return null;
        }

        // if percentages don't add up to 1: scale!
        float inverseSum = 1 / sum;
        for (ABTestPossibility p : possibilities) {
            p.scalePercentage(inverseSum);
        }


        float d = random.nextFloat();

        // pick the possibility whose cumulative range contains the random value
        float mark = 0.0f;
        for (ABTestPossibility p : possibilities) {
            mark += p.getPercentage();

            if (d <= mark) {
                return p;
            }
        }

        // fall back to the last possibility on rounding errors
        return possibilities.get(possibilities.size() - 1);
    }

    /**
     * Applies every test's decision, stored ones included; tests that could not be decided are
     * skipped.
     */
    public static void decideUndecidedTestsAndApply(Context context) {
        for (ABTest test : values()) {
            ABTestDecision decision = test.getDecision();
            if (decision != null) {
                decision.apply(context);
            }
        }
    }
}
