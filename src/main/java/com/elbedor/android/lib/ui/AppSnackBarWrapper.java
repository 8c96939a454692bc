package com.elbedor.android.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * A Material {@link Snackbar} that does not need a view of the caller's screen. Given a running Activity it is shown
 * in that activity's content; given any other context (the application context, or an activity that is finishing) it
 * is shown in a window of its own at the bottom of the screen, so it outlives the screen that made it and its action
 * stays clickable. The window is removed when the snackbar is dismissed.
 */
public class AppSnackBarWrapper {

    private static final long LENGTH_SHORT_MILLIS = 1500L;
    private static final long LENGTH_LONG_MILLIS = 2750L;

    private final Context context;
    private final CharSequence text;
    private final int duration;
    private final Snackbar snackbar;

    /** the host of the snackbar when it has a window of its own, else null */
    private final ViewGroup windowHost;
    private final WindowManager windowManager;
    private Snackbar.Callback callback;

    private AppSnackBarWrapper(Context context, CharSequence text, int duration) {
        this.context = context;
        this.text = text;
        this.duration = duration;

        Activity activity = context instanceof Activity ? (Activity) context : null;
        View activityContent = activity != null && !activity.isFinishing() ? activity.findViewById(android.R.id.content) : null;

        if (activityContent != null) {
            windowHost = null;
            windowManager = null;
            snackbar = Snackbar.make(activityContent, text, duration);
        } else {
            Context themedContext = new ContextThemeWrapper(context.getApplicationContext(), R.style.AppTheme);
            windowManager = (WindowManager) themedContext.getSystemService(Context.WINDOW_SERVICE);
            windowHost = new CoordinatorLayout(themedContext);
            snackbar = Snackbar.make(windowHost, text, duration);
            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // leave the snackbar time to take its view out of the host before the window goes
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            removeWindow();
                        }
                    });
                }
            });
        }
    }

    public static AppSnackBarWrapper make(Context ctx, int textResId, int duration) {
        return new AppSnackBarWrapper(ctx, ctx.getText(textResId), duration);
    }

    public static AppSnackBarWrapper make(Context ctx, CharSequence text, int duration) {
        return new AppSnackBarWrapper(ctx, text, duration);
    }

    public AppSnackBarWrapper setAction(int textResId, View.OnClickListener listener) {
        snackbar.setAction(textResId, listener);
        return this;
    }

    /**
     * The callback is told when the snackbar is shown and when it is dismissed, with the dismiss event
     * ({@link Snackbar.Callback#DISMISS_EVENT_ACTION} when its action was clicked).
     */
    @SuppressWarnings("deprecation")
    public AppSnackBarWrapper setCallback(Snackbar.Callback callback) {
        this.callback = callback;
        snackbar.setCallback(callback);
        return this;
    }

    public void show() {
        if (windowHost != null && !addWindow()) {
            showWithoutWindow();
            return;
        }
        snackbar.show();
    }

    private boolean addWindow() {
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = Settings.canDrawOverlays(context)
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        try {
            windowManager.addView(windowHost, params);
            return true;
        } catch (RuntimeException e) {
            // the system refuses a window of our own (no overlay permission)
            Logger.w("AppSnackBarWrapper.addWindow", e);
            return false;
        }
    }

    private void removeWindow() {
        if (windowHost != null && windowHost.isAttachedToWindow()) {
            windowManager.removeViewImmediate(windowHost);
        }
    }

    /**
     * Without a window the text is shown as a toast; the action can't be offered then, so the snackbar counts as timed
     * out once the toast is gone.
     */
    private void showWithoutWindow() {
        Toast.makeText(context.getApplicationContext(), text,
                duration == Snackbar.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        if (callback != null) {
            final Snackbar.Callback cb = callback;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onShown(snackbar);
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cb.onDismissed(snackbar, Snackbar.Callback.DISMISS_EVENT_TIMEOUT);
                }
            }, duration == Snackbar.LENGTH_SHORT ? LENGTH_SHORT_MILLIS : LENGTH_LONG_MILLIS);
        }
    }
}
