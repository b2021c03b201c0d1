// Stand-in for RxTools' RxTool (com.vondear.rxtools): keeps the application context for the
// other RxTools stand-ins.
package com.vondear.rxtools;

import android.content.Context;

public class RxTool {

    private static Context context;

    public static void init(Context context) {
        RxTool.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
