/*
 * Callback for an action that needs an Android Context to run.
 */
package com.elbedor.android.lib.common.util;

import android.content.Context;

public interface ContextualRunnable {
    void run(Context context);
}
