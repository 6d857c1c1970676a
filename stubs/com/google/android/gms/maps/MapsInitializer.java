// Stand-in for play-services-maps' MapsInitializer (the real one loads the device's Google Play
// services): nothing to initialize for the stand-in maps; answers success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
