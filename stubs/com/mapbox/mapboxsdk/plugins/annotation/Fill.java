// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.Fill of the Mapbox annotation plugin (for Maps SDK 9.2): a
// filled polygon kept by a FillManager.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Polygon;

public class Fill {

    private final long id;
    private final Polygon geometry;
    private final String fillColor;
    private final Float fillOpacity;

    Fill(long id, Polygon geometry, String fillColor, Float fillOpacity) {
        this.id = id;
        this.geometry = geometry;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
    }

    public long getId() {
        return id;
    }

    Feature toFeature() {
        JsonObject properties = new JsonObject();
        properties.addProperty("id", id);
        properties.addProperty("fill-color", fillColor);
        properties.addProperty("fill-opacity", fillOpacity);
        return Feature.fromGeometry(geometry, properties);
    }
}
