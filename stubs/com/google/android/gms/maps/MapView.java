// Stand-in for play-services-maps' MapView (the real one draws through the device's Google Play
// services, which a JVM test run lacks): an empty view that hands out a GoogleMap stand-in on the
// main thread once created.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real view creates its map here.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Calls back with the map once, on the main thread, as the real view does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
