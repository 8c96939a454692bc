/*
 * Callback that answers a yes-or-no question given an Android Context.
 */
package com.elbedor.android.lib.common.util;

import android.content.Context;

public interface ContextualPredicate {

    boolean evaluate(Context context);
}
