// Stand-in for com.mapbox.mapboxsdk.location.LocationComponentOptions of the Mapbox Maps SDK 9.2: the location
// puck's colours.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {

    private final int foregroundTintColor;
    private final int bearingTintColor;
    private final int accuracyColor;

    LocationComponentOptions(Builder builder) {
        foregroundTintColor = builder.foregroundTintColor;
        bearingTintColor = builder.bearingTintColor;
        accuracyColor = builder.accuracyColor;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private int foregroundTintColor;
        private int bearingTintColor;
        private int accuracyColor;

        Builder() {
        }

        public Builder foregroundTintColor(int foregroundTintColor) {
            this.foregroundTintColor = foregroundTintColor;
            return this;
        }

        public Builder bearingTintColor(int bearingTintColor) {
            this.bearingTintColor = bearingTintColor;
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            this.accuracyColor = accuracyColor;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
