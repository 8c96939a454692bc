// Stand-in for com.mapbox.mapboxsdk.style.layers.FillLayer of the Mapbox Maps SDK 9.2 (filled polygons of a source).
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {

    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
