/*
 * Binds one callback id to the webview that issued it and sends results back through
 * JSUtil.execCallback, with JSUtil.OK for success and JSUtil.ERROR for error. Each one-argument
 * overload forwards to its two-argument form with keepCallback set to false, and the two-argument
 * forms pass the caller's flag straight on. The overloads per payload type let JSON objects, JSON
 * arrays, strings, ints and byte arrays each reach the matching execCallback form.
 */
package com.ixlanex.plugin.ble;

import android.util.Log;

import com.ixlanex.common.Util;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    private static final String LOG_TAG = "Plugin";

    /**
     * Set once in the constructor, so every call through one instance targets the same callback in
     * the same webview.
     */
    private String callbackId;
    private IWebview iWebview;

    public CallbackContext(String callbackId, IWebview iWebview) {
        this.callbackId = callbackId;
        this.iWebview = iWebview;
    }

    public String getCallbackId(){
        return callbackId;
    }

    public void success(JSONObject message) {
        Log.d(LOG_TAG, "success " + message);
        success(message, false);
    }

    public void success(JSONObject message, boolean keepCallback) {
        Log.d(LOG_TAG, "success " + message);
        JSUtil.execCallback(iWebview, callbackId, message, JSUtil.OK, keepCallback);
    }

    public void success(String message) {
        Log.d(LOG_TAG, "success " + message);
        success(message, false);
    }

    public void success(String message, boolean keepCallback) {
        Log.d(LOG_TAG, "success " + message);
        JSUtil.execCallback(iWebview, callbackId, message, JSUtil.OK,keepCallback);
    }

    public void success(JSONArray message) {
        Log.d(LOG_TAG, "success " + message);
        success(message, false);
    }

    public void success(JSONArray message, boolean keepCallback) {
        Log.d(LOG_TAG, "success " + message);
        JSUtil.execCallback(iWebview, callbackId, message, JSUtil.OK, keepCallback);
    }

    public void success(byte[] message) {
        success(message, false);
    }

    /**
     * Byte payloads are sent as the string that Util.bytesToHex returns, not as an array, and
     * unlike the other payloads they are not logged.
     */
    public void success(byte[] message, boolean keepCallback) {
        JSUtil.execCallback(iWebview, callbackId, Util.bytesToHex(message), JSUtil.OK, keepCallback);
    }

    public void success(int message) {
        Log.d(LOG_TAG, "success " + message);
        success(message, false);
    }

    public void success(int message, boolean keepCallback) {
        Log.d(LOG_TAG, "success " + message);
        JSUtil.execCallback(iWebview, callbackId, message, JSUtil.OK,keepCallback);
    }

    /**
     * Reports success with an empty string as the payload.
     */
    public void success(boolean keepCallback) {
        Log.d(LOG_TAG, "success");
        JSUtil.execCallback(iWebview, callbackId, "", JSUtil.OK, keepCallback);
    }

    public void error(JSONObject message) {
        Log.d(LOG_TAG, "error " + message);
        error(message, false);
    }

    public void error(JSONObject message, boolean keepCallback) {
        Log.d(LOG_TAG, "error " + message);
        JSUtil.execCallback(iWebview, callbackId, message, JSUtil.ERROR, keepCallback);
    }

    public void error(String message) {
        Log.d(LOG_TAG, "error " + message);
        error(message, false);
    }

    public void error(String message, boolean keepCallback) {
        Log.d(LOG_TAG, "error " + message);
        JSUtil.execCallback(iWebview, callbackId, message, JSUtil.ERROR,keepCallback);
    }

    public void error(int message) {
        Log.d(LOG_TAG, "error " + message);
        error(message, false);
    }

    public void error(int message, boolean keepCallback) {
        Log.d(LOG_TAG, "error " + message);
        JSUtil.execCallback(iWebview, callbackId, message, JSUtil.ERROR, keepCallback);
    }

    public void error(boolean keepCallback) {
        Log.d(LOG_TAG, "error");
        // The cast selects the String overload of execCallback for the null payload.
        JSUtil.execCallback(iWebview, callbackId, (String)null, JSUtil.ERROR,keepCallback);
    }
}
