// Stand-in for Google Maps' Marker: a marker placed on the map from its options.
package com.google.android.gms.maps.model;

public final class Marker {
    private final BitmapDescriptor icon;
    private final LatLng position;
    private final float zIndex;
    private final String snippet;

    public Marker(MarkerOptions options) {
        icon = options.icon;
        position = options.position;
        zIndex = options.zIndex;
        snippet = options.snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }

    public String getSnippet() {
        return snippet;
    }
}
