// Stand-in for com.mapbox.mapboxsdk.style.layers.Layer of the Mapbox Maps SDK 9.2: a style layer drawing a source.
package com.mapbox.mapboxsdk.style.layers;

public abstract class Layer {

    private final String id;
    private final String sourceId;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }
}
