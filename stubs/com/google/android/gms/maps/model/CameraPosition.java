// Stand-in for the Google Maps camera position and its builder.
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    /**
     * Takes no tilt, unlike the real CameraPosition, whose constructor takes target, zoom, tilt
     * and bearing.
     */
    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static class Builder {
        private LatLng mTarget;
        private float mZoom;
        private float mBearing;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            mTarget = previous.target;
            mZoom = previous.zoom;
            mBearing = previous.bearing;
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            mBearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom, mBearing);
        }
    }
}
