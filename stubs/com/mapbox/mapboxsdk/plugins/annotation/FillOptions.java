// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.FillOptions of the Mapbox annotation plugin (for Maps SDK
// 9.2): what FillManager.create builds a Fill from.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Polygon;

public class FillOptions {

    private Polygon geometry;
    private String fillColor;
    private Float fillOpacity;

    public FillOptions withGeometry(Polygon geometry) {
        this.geometry = geometry;
        return this;
    }

    public FillOptions withFillColor(String fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public FillOptions withFillOpacity(Float fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }

    Fill build(long id) {
        if (geometry == null) {
            throw new RuntimeException("geometry field is required");
        }
        return new Fill(id, geometry, fillColor, fillOpacity);
    }
}
