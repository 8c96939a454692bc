// Stand-in for the legacy Google Places API (com.google.android.gms:play-services-places, GeoDataApi), which is not
// served. Plain: the Places client never connects and every address search finds nothing, at once.
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    public static final int TYPE_FILTER_ADDRESS = 2;

    private final int typeFilter;

    private AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public static final class Builder {
        private int typeFilter;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter);
        }
    }
}
