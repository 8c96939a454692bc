// Stand-in for com.mapbox.mapboxsdk.maps.Style of the Mapbox Maps SDK 9.2: the loaded style of a map, keeping its
// URI, sources, layers (in drawing order) and images. Nothing is fetched or drawn.
package com.mapbox.mapboxsdk.maps;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    public interface OnStyleLoaded {
        void onStyleLoaded(@NonNull Style style);
    }

    private final String uri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Drawable> images = new HashMap<>();
    private boolean fullyLoaded;

    Style(String uri) {
        this.uri = uri;
    }

    void onDidFinishLoadingStyle() {
        fullyLoaded = true;
    }

    void clear() {
        fullyLoaded = false;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void addSource(@NonNull Source source) {
        sources.put(source.getId(), source);
    }

    @Nullable
    public Source getSource(String id) {
        return sources.get(id);
    }

    @NonNull
    public List<Source> getSources() {
        return Collections.unmodifiableList(new ArrayList<>(sources.values()));
    }

    public void addLayer(@NonNull Layer layer) {
        layers.add(layer);
    }

    /** The layers from bottom to top. */
    @NonNull
    public List<Layer> getLayers() {
        return Collections.unmodifiableList(new ArrayList<>(layers));
    }

    public void addImage(@NonNull String name, @NonNull Drawable drawable) {
        images.put(name, drawable);
    }
}
