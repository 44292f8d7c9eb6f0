// Stand-in for the AMap SDK's UiSettings (com.amap.api:3dmap). The stand-in map view shows no zoom
// controls, logo or my-location button, so these settings have nothing to change.
package com.amap.api.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setLogoBottomMargin(int margin) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
