package com.ralrirex.lib;

import android.util.Log;

/**
 * State of the navigation map sent to the display: the map types the display takes (frame 14
 * on the navi ack characteristic), the GIF geometry, and the window of map data the display asks
 * for (frame 7). The map snapshots come from a map renderer; this app has none, so an instance
 * only keeps the transfer's place.
 */
public class NaviMapHelper {
    private static final String TAG = "NaviMapHelper";

    public static boolean naviMapInit = false;
    public static boolean naviMapTypeOnlyInfo = false;
    public static boolean naviMapTypeGif = false;
    public static boolean naviMapTypePath = false;
    public static boolean isScreenOn = true;

    public static short gifWidth = 0;
    public static short gifHeight = 0;
    public static short beforePosition = 0;
    public static short afterPosition = 0;

    public static int snapshotIndex = 0;
    public static int gifLastIndex = 0;
    public static int request_offset = 0;
    public static int request_len = 0;
    public static int real_len = 0;
    public static int path_size = 0;

    /** The display asks for a snapshot from its start. */
    public void start() {
        real_len = request_offset;
        onDataSent(Util.PL_OK);
    }

    public void stop() {
        snapshotIndex = 0;
        real_len = 0;
    }

    /** 10: the display asks for all snapshots again. */
    public void handleFinish(int code) {
        Log.d(TAG, "map transfer finished: " + code);
    }

    /** The display took the window up to request_len: the next snapshot is due. */
    public void onDataSent(int status) {
        if (Util.PL_OK == status && real_len >= request_len) {
            snapshotIndex++;
        }
    }
}
