// Stand-in for a Google Maps marker image (see SupportMapFragment): the resource it comes from.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
