// Stand-in for RxTools' RxTool (com.vondear.rxtools): its start-up. The other RxTools stand-ins
// take the context from their callers, so there is nothing to keep.
package com.vondear.rxtools;

import android.content.Context;

public class RxTool {

    public static void init(Context context) {
    }
}
