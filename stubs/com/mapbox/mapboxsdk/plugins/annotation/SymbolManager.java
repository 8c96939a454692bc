// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.SymbolManager of the Mapbox annotation plugin (for Maps SDK
// 9.2): keeps its symbols in a GeoJSON source drawn by its own symbol layer of the style. It adds a map click
// listener (so it runs between the listeners added before and after it); a tap within 16 px of a symbol (the
// top-most by sort key) goes to the symbol click listeners and never consumes the map click.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SymbolManager {

    private static final float TOUCH_AREA_PX = 16f;
    private static int managerCount;

    private final MapboxMap mapboxMap;
    private final GeoJsonSource source;
    private final SymbolLayer layer;
    /** The symbols by id. */
    private final LongSparseArray<Symbol> annotations = new LongSparseArray<>();
    private final List<OnSymbolClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private long currentId;

    private Boolean iconAllowOverlap;
    private Boolean iconIgnorePlacement;
    private String iconRotationAlignment;

    private final MapboxMap.OnMapClickListener mapClickResolver = new MapboxMap.OnMapClickListener() {
        @Override
        public boolean onMapClick(@NonNull LatLng point) {
            Symbol clicked = queryClickedSymbol(point);
            if (clicked != null) {
                for (OnSymbolClickListener listener : clickListeners) {
                    listener.onAnnotationClick(clicked);
                }
            }
            return false;
        }
    };

    public SymbolManager(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, @NonNull Style style) {
        this.mapboxMap = mapboxMap;
        int number = ++managerCount;
        source = new GeoJsonSource("mapbox-android-symbol-source-" + number);
        layer = new SymbolLayer("mapbox-android-symbol-layer-" + number, source.getId());
        style.addSource(source);
        style.addLayer(layer);
        mapboxMap.addOnMapClickListener(mapClickResolver);
    }

    @Nullable
    private Symbol queryClickedSymbol(LatLng point) {
        PointF pixel = mapboxMap.getProjection().toScreenLocation(point);
        RectF area = new RectF(pixel.x - TOUCH_AREA_PX, pixel.y - TOUCH_AREA_PX, pixel.x + TOUCH_AREA_PX, pixel.y + TOUCH_AREA_PX);
        Symbol top = null;
        for (Feature feature : mapboxMap.queryRenderedFeatures(area, layer.getId())) {
            Symbol symbol = annotations.get(feature.getNumberProperty(Symbol.ID_KEY).longValue());
            if (symbol != null && (top == null || sortKey(symbol) >= sortKey(top))) {
                top = symbol;
            }
        }
        return top;
    }

    private static float sortKey(Symbol symbol) {
        return symbol.getSymbolSortKey() != null ? symbol.getSymbolSortKey() : 0f;
    }

    public Symbol create(@NonNull SymbolOptions options) {
        Symbol symbol = options.build(currentId++);
        annotations.put(symbol.getId(), symbol);
        updateSource();
        return symbol;
    }

    public void update(@NonNull Symbol symbol) {
        if (annotations.containsKey(symbol.getId())) {
            annotations.put(symbol.getId(), symbol);
            updateSource();
        }
    }

    public void delete(@NonNull Symbol symbol) {
        annotations.remove(symbol.getId());
        updateSource();
    }

    public void delete(@NonNull List<Symbol> symbols) {
        for (Symbol symbol : symbols) {
            annotations.remove(symbol.getId());
        }
        updateSource();
    }

    public void deleteAll() {
        annotations.clear();
        updateSource();
    }

    public void addClickListener(@NonNull OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    public void removeClickListener(@NonNull OnSymbolClickListener listener) {
        clickListeners.remove(listener);
    }

    /** Stops resolving map clicks to symbols and lets go of the symbol click listeners. */
    public void onDestroy() {
        mapboxMap.removeOnMapClickListener(mapClickResolver);
        clickListeners.clear();
    }

    public Boolean getIconAllowOverlap() {
        return iconAllowOverlap;
    }

    public void setIconAllowOverlap(Boolean value) {
        iconAllowOverlap = value;
    }

    public Boolean getIconIgnorePlacement() {
        return iconIgnorePlacement;
    }

    public void setIconIgnorePlacement(Boolean value) {
        iconIgnorePlacement = value;
    }

    public String getIconRotationAlignment() {
        return iconRotationAlignment;
    }

    public void setIconRotationAlignment(String value) {
        iconRotationAlignment = value;
    }

    private void updateSource() {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < annotations.size(); i++) {
            features.add(annotations.valueAt(i).toFeature());
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }
}
