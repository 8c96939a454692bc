/*
 * Checked exception for search failures whose constructors set only a message and/or cause. The
 * int code is not kept, so getStatusCode always returns 0 and isTransient false.
 */
package com.fennovo.algolia.saas;

import javax.annotation.Nonnull;

public class AlgoliaException extends Exception {
    private static final long serialVersionUID = 1L;

    public AlgoliaException(@Nonnull String reason) { super(reason); }
    public AlgoliaException(@Nonnull String reason, int code) { super(reason); }
    public AlgoliaException(@Nonnull Throwable cause) { super(cause); }
    public AlgoliaException(@Nonnull String reason, @Nonnull Throwable cause) { super(reason, cause); }

    public boolean isTransient() { return false; }
    public int getStatusCode() { return 0; }
}
