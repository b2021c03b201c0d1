package cn.calvadex.client.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

public class Constant {

    /** Prefix of the app's log tags. */
    public static final String PRE_LOG = "calvadex";

    /** Whether the default display has a cutout (a notch). */
    public static boolean isNotch(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        return display != null && display.getCutout() != null;
    }
}
