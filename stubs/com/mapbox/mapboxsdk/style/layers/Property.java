// Stand-in for com.mapbox.mapboxsdk.style.layers.Property of the Mapbox Maps SDK 9.2: style property values.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    /** Icons are aligned to the viewport (they don't turn with the map). */
    public static final String ICON_ROTATION_ALIGNMENT_VIEWPORT = "viewport";

    private Property() {
    }
}
