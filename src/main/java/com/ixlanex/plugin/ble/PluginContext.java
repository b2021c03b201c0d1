/*
 * Static helpers that fetch the current app activity from the DCloud SDK and use it to check
 * whether a permission is granted and to request one.
 */
package com.ixlanex.plugin.ble;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import io.dcloud.feature.internal.sdk.SDK;

public class PluginContext {
    public static Activity getActivity(){
        return SDK.obtainCurrentApp().getActivity();
    }


    public static boolean hasPermission(String manifest_permission){
        return ContextCompat.checkSelfPermission(getActivity(), manifest_permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The request runs asynchronously, and the answer reaches the activity's
     * onRequestPermissionsResult with this code.
     */
    public static void requestPermission(int code,String permission){
        ActivityCompat.requestPermissions(getActivity() ,new String[] {permission}, code);
    }
}
