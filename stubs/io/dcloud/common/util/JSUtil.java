// Stand-in for the DCloud HTML5+ host (io.dcloud): hands a plug-in's result to the page's callback.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every execCallback overload packs the status, the message (null as JSON null) and keepCallback
 * into one JSON object, then runs plus.bridge.callbackFromNative with the quoted callback id on
 * the page.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 9;

    private static void callback(IWebview webview, String callbackId, Object message, int status, boolean keepCallback) {
        try {
            JSONObject result = new JSONObject()
                    .put("status", status)
                    .put("message", message == null ? JSONObject.NULL : message)
                    .put("keepCallback", keepCallback);
            webview.evalJS("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId) + ", " + result + ");");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        callback(webview, callbackId, message, status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        callback(webview, callbackId, message, status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, org.json.JSONArray message, int status, boolean keepCallback) {
        callback(webview, callbackId, message, status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, double message, int status, boolean keepCallback) {
        callback(webview, callbackId, message, status, keepCallback);
    }
}
