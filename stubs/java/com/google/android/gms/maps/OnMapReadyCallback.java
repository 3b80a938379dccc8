// Stand-in for Google Maps (Google Play services is not on this machine): see README, "Stand-ins".
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
