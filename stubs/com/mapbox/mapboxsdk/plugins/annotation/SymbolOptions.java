// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions of the Mapbox annotation plugin (for Maps SDK
// 9.2): what SymbolManager.create builds a Symbol from.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {

    private LatLng latLng;
    private String iconImage;
    private String iconAnchor;
    private Float symbolSortKey;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withIconAnchor(String iconAnchor) {
        this.iconAnchor = iconAnchor;
        return this;
    }

    public SymbolOptions withSymbolSortKey(Float symbolSortKey) {
        this.symbolSortKey = symbolSortKey;
        return this;
    }

    Symbol build(long id) {
        if (latLng == null) {
            throw new RuntimeException("latLng field is required");
        }
        return new Symbol(id, latLng, iconImage, iconAnchor, symbolSortKey);
    }
}
