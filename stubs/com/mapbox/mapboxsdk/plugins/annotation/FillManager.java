// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.FillManager of the Mapbox annotation plugin (for Maps SDK
// 9.2): keeps its fills in a GeoJSON source drawn by its own fill layer of the style.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public class FillManager {

    private static int managerCount;

    private final GeoJsonSource source;
    /** The fills by id. */
    private final LongSparseArray<Fill> annotations = new LongSparseArray<>();
    private long currentId;

    public FillManager(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, @NonNull Style style) {
        int number = ++managerCount;
        source = new GeoJsonSource("mapbox-android-fill-source-" + number);
        style.addSource(source);
        style.addLayer(new FillLayer("mapbox-android-fill-layer-" + number, source.getId()));
    }

    public Fill create(@NonNull FillOptions options) {
        Fill fill = options.build(currentId++);
        annotations.put(fill.getId(), fill);
        updateSource();
        return fill;
    }

    public void deleteAll() {
        annotations.clear();
        updateSource();
    }

    /** Nothing to stop: this stand-in listens to no map event. */
    public void onDestroy() {
    }

    private void updateSource() {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < annotations.size(); i++) {
            features.add(annotations.valueAt(i).toFeature());
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }
}
