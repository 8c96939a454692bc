package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elbedor.android.lib.Logger;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ArrayAdapter whose items are computed off the UI thread: {@link #setCallable(Callable)} runs the callable in the
 * background, then, on the UI thread, replaces the items with its result and tells the listener. When callables are set
 * one after the other, only the result of the latest one is shown. The item views come from the listener.
 */
public class BackgroundCallableArrayAdapter<T> extends ArrayAdapter<T> {

    public interface Listener {
        void onCallableFinished();

        View getCellView(int position, View convertView, ViewGroup parent);
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    /** the number of the latest callable; results of earlier ones are dropped */
    private int generation;

    public BackgroundCallableArrayAdapter(Context context, int resource, Listener listener) {
        super(context, resource);
        this.listener = listener;
    }

    public void setCallable(final Callable<Collection<? extends T>> callable) {
        final int callableGeneration;
        synchronized (this) {
            callableGeneration = ++generation;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (!isLatest(callableGeneration)) {
                    return;
                }
                Collection<? extends T> result = null;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    Logger.e("BackgroundCallableArrayAdapter.setCallable", e);
                }
                final Collection<? extends T> items = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isLatest(callableGeneration)) {
                            return;
                        }
                        setNotifyOnChange(false);
                        clear();
                        if (items != null) {
                            addAll(items);
                        }
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onCallableFinished();
                        }
                    }
                });
            }
        });
    }

    private synchronized boolean isLatest(int callableGeneration) {
        return callableGeneration == generation;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return listener.getCellView(position, convertView, parent);
    }
}
