// Stand-in for com.mapbox.mapboxsdk.style.sources.GeoJsonSource of the Mapbox Maps SDK 9.2: keeps its features.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {

    private volatile List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection != null ? featureCollection.features() : null;
        features = list != null ? Collections.unmodifiableList(new ArrayList<>(list)) : Collections.<Feature>emptyList();
    }

    /** The source's features that match the filter (all of them for a null filter). */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            if (filter == null || filter.matches(feature)) {
                result.add(feature);
            }
        }
        return result;
    }
}
