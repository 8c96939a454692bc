// Stand-in for com.mapbox.mapboxsdk.maps.MapView of the Mapbox Maps SDK 9.2, whose native renderer can't load here:
// a plain FrameLayout that draws nothing. It owns one MapboxMap, which becomes ready on the main looper's next turn
// after the view is created (getMapAsync callbacks wait until then), and turns taps and long presses on the view
// into map clicks at the tapped coordinate.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mapReadyCallbacks = new ArrayList<>();
    private MapboxMap mapboxMap;
    private boolean mapReady;
    private boolean destroyed;
    private GestureDetector gestureDetector;

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        mapboxMap = new MapboxMap(this);
        setClickable(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mapReady) {
                    mapboxMap.notifyOnMapClick(mapboxMap.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mapReady) {
                    mapboxMap.notifyOnMapLongClick(mapboxMap.getProjection().fromScreenLocation(new PointF(e.getX(), e.getY())));
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                mapReady = true;
                List<OnMapReadyCallback> callbacks = new ArrayList<>(mapReadyCallbacks);
                mapReadyCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mapboxMap);
                }
            }
        });
    }

    /** Hands over the map: at once when it is ready, else as soon as it is. */
    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (mapReady) {
            callback.onMapReady(mapboxMap);
        } else if (!destroyed) {
            mapReadyCallbacks.add(callback);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        mapReady = false;
        mapReadyCallbacks.clear();
        handler.removeCallbacksAndMessages(null);
        mapboxMap.onDestroy();
    }
}
