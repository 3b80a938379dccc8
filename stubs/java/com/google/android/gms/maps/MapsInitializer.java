// Stand-in for Google Maps (Google Play services is not on this machine): see README, "Stand-ins".
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to load here; 0 is the real API's success code. */
    public static int initialize(Context context) {
        return 0;
    }
}
