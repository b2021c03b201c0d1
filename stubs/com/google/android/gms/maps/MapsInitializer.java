// Stand-in for Google Play services maps: the map renderer here is this stand-in's own, so the
// requested renderer is the one in use.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LATEST, LEGACY }

    public static synchronized int initialize(Context context, Renderer preferred, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferred != null ? preferred : Renderer.LATEST);
        }
        return 0;
    }
}
