package com.elbedor.android.lib.common.helpers.concurrency;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory naming its threads after a format whose "%1$d" is replaced by the thread's number.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String nameFormat;
    private final AtomicInteger counter = new AtomicInteger(1);

    public NamedThreadFactory(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, String.format(Locale.US, nameFormat, counter.getAndIncrement()));
    }
}
