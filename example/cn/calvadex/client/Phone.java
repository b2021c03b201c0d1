package cn.calvadex.client;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.os.Process;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaMethodWrapper;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app under Robolectric: storage, Bluetooth and location there and on, the app's
 * services created when the app binds them, permission answers, and the JavaScript side of React
 * Native (what it calls, the events it hears).
 */
public class Phone {
    private static ShadowActivity.PermissionsRequest answered;

    /** Bluetooth and location on; binding a service of the manifest creates it. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** Lets ms pass, on the main looper's clock and in real time (the queue threads, and the wall clock that the app reads). */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** A GPS fix now. */
    public static void fix(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        idle(10);
    }

    /** A finger pressed at one point of the view, moved and lifted at another. */
    public static void swipe(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(10);
    }

    /**
     * Answers the activity's last permission request, granted or denied, as the system's
     * permission screen does: through the activity's result for it. False when none is open.
     */
    public static boolean answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions),
                Activity.RESULT_OK, result);
        return true;
    }

    /** JavaScript hears every event the native modules emit. */
    public static void onEvent(BiConsumer<String, Object> listener) {
        ReactApplicationContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                listener::accept);
    }

    /** The native module's method that JavaScript calls, as React Native's bridge finds it. */
    public static JavaMethodWrapper nativeMethod(String module, String method, int argCount) throws NoSuchMethodException {
        return JavaMethodWrapper.find(((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactContext().getNativeModule(module), method, argCount);
    }
}
