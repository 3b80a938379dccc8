// Stand-in for Google Maps (Google Play services is not on this machine): see README, "Stand-ins".
package com.google.android.gms.maps.model;

/** Only named by the app's ListaControles, which keeps one per control. */
public final class Polygon {
}
