// Stand-in for a Google Maps marker: keeps its position.
package com.google.android.gms.maps.model;

public class Marker {
    private LatLng mPosition;

    public Marker(MarkerOptions options) {
        mPosition = options.position;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setVisible(boolean visible) {
    }
}
