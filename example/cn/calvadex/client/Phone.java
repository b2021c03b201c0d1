package cn.calvadex.client;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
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
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ralrirex.lib.PlBleService;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app under Robolectric: storage, Bluetooth and location there and on, the app's BLE
 * service created when it is bound, permission answers, and the JavaScript side of React Native
 * (calls into native modules, events out of them).
 */
public class Phone {

    /** Bluetooth and location on; binding PlBleService gets the real service. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        PlBleService service = Robolectric.setupService(PlBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlBleService.class),
                service.onBind(new Intent(app, PlBleService.class)));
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

    /** Answers the activity's last permission request: granted or denied. */
    public static boolean answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** JavaScript hears every event the native modules emit. */
    public static void onEvent(BiConsumer<String, Object> listener) {
        ReactApplicationContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                listener::accept);
    }

    /** Calls a native module's method as React Native does, with the arguments as JSON values. */
    public static Object call(String module, String method, JSONArray args) throws Exception {
        ReactApplicationContext context = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactContext();
        NativeModule target = context.getNativeModule(module);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)
                    && m.getParameterCount() == args.length()) {
                return m.invoke(target, arguments(m.getParameterTypes(), args));
            }
        }
        throw new NoSuchMethodException(module + "." + method + " with " + args.length() + " arguments");
    }

    public static boolean isSync(String module, String method) {
        NativeModule target = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactContext().getNativeModule(module);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                return m.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod();
            }
        }
        return false;
    }

    private static Object[] arguments(Class<?>[] types, JSONArray args) throws JSONException {
        Object[] out = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                out[i] = args.getInt(i);
            } else if (types[i] == boolean.class) {
                out[i] = args.getBoolean(i);
            } else if (types[i] == double.class) {
                out[i] = args.getDouble(i);
            } else if (types[i] == ReadableArray.class) {
                WritableNativeArray array = new WritableNativeArray();
                JSONArray a = args.getJSONArray(i);
                for (int j = 0; j < a.length(); j++) {
                    array.pushInt(a.getInt(j));
                }
                out[i] = array;
            } else {
                out[i] = args.isNull(i) ? null : args.getString(i);
            }
        }
        return out;
    }
}
