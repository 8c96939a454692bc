/*
 * Gathers several throwables under one message and keeps them in a list, which toString prints
 * after the message.
 */
package com.elbedor.android.lib.common.exceptions;

import java.util.ArrayList;
import java.util.List;

public class MultiException extends ElbedorException {

    private List<Throwable> causes;

    public MultiException(String message, Throwable... causes) {
        super(message);
        // A null array gives an empty list, and null entries are dropped. For example, (msg, a,
        // null, b) keeps [a, b].
        this.causes = new ArrayList<>(causes != null ? causes.length : 0);
        if (causes != null) {
            for (Throwable cause : causes) {
                if (cause != null) {
                    this.causes.add(cause);
                }
            }
        }
    }

    @Override
    public String toString() {
        return MultiException.class.getName() + ": " + getMessage() + "\ncauses=" + causes;
    }
}
