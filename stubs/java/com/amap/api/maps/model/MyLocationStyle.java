// Stand-in for the AMap SDK's MyLocationStyle (com.amap.api:3dmap). The stand-in map draws no
// my-location dot or accuracy circle (the app turns it off), so the colours are not kept.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }
}
