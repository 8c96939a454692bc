// Stand-in for com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener of the Mapbox annotation plugin (for
// Maps SDK 9.2): told when a symbol of a SymbolManager is tapped.
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener {

    void onAnnotationClick(Symbol symbol);
}
