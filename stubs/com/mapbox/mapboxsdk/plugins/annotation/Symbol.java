// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.Symbol of the Mapbox annotation plugin (for Maps SDK 9.2): an
// icon at a coordinate, kept by a SymbolManager; changes reach the map through SymbolManager.update.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol {

    static final String ID_KEY = "id";

    private final long id;
    private LatLng latLng;
    private String iconImage;
    private final String iconAnchor;
    private final Float symbolSortKey;

    Symbol(long id, LatLng latLng, String iconImage, String iconAnchor, Float symbolSortKey) {
        this.id = id;
        this.latLng = latLng;
        this.iconImage = iconImage;
        this.iconAnchor = iconAnchor;
        this.symbolSortKey = symbolSortKey;
    }

    public long getId() {
        return id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    public Float getSymbolSortKey() {
        return symbolSortKey;
    }

    Feature toFeature() {
        JsonObject properties = new JsonObject();
        properties.addProperty(ID_KEY, id);
        properties.addProperty("icon-image", iconImage);
        properties.addProperty("icon-anchor", iconAnchor);
        properties.addProperty("symbol-sort-key", symbolSortKey);
        return Feature.fromGeometry(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()), properties);
    }
}
