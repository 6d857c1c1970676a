// Stand-in for play-services-maps' UiSettings (the real one talks to the device's Google Play
// services): keeps the map toolbar flag that the chat's location rows set.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
