// Stand-in for com.mapbox.mapboxsdk.style.layers.SymbolLayer of the Mapbox Maps SDK 9.2 (icons/labels of a source).
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
