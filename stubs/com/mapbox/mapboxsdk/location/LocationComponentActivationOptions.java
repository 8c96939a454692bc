// Stand-in for com.mapbox.mapboxsdk.location.LocationComponentActivationOptions of the Mapbox Maps SDK 9.2: what
// LocationComponent.activateLocationComponent needs.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {

    private final Context context;
    private final Style style;
    private final LocationComponentOptions locationComponentOptions;

    LocationComponentActivationOptions(Builder builder) {
        context = builder.context;
        style = builder.style;
        locationComponentOptions = builder.locationComponentOptions;
    }

    @NonNull
    public static Builder builder(@NonNull Context context, @NonNull Style style) {
        return new Builder(context, style);
    }

    public Context context() {
        return context;
    }

    public static class Builder {

        private final Context context;
        private final Style style;
        private LocationComponentOptions locationComponentOptions;

        Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions locationComponentOptions) {
            this.locationComponentOptions = locationComponentOptions;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(this);
        }
    }
}
