/*
 * Runnable base class holding a long result, 0 until a subclass's run() sets it, read back through
 * getResult.
 */
package com.elbedor.android.lib.common;

public abstract class JNICallback implements Runnable {

    protected long result = 0;

    public long getResult() {
        return result;
    }
}
