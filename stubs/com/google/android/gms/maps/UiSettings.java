// Stand-in for the Google Maps UI settings: the switches are accepted and have nothing to drive.
package com.google.android.gms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {}
    public void setIndoorLevelPickerEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
    public void setScrollGesturesEnabled(boolean enabled) {}
    public void setTiltGesturesEnabled(boolean enabled) {}
    public void setZoomGesturesEnabled(boolean enabled) {}
    public void setRotateGesturesEnabled(boolean enabled) {}
}
