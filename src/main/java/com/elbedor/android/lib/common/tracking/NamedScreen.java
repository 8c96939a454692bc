package com.elbedor.android.lib.common.tracking;

/**
 * Implemented by screens that can report their own screen name.
 */
public interface NamedScreen {
    /**
     * Get the name of this screen.
     * @return name of this screen
     */
    String getScreenName();
}
