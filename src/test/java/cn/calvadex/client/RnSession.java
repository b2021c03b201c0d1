package cn.calvadex.client;

import com.facebook.react.bridge.WritableNativeMap;
import com.ralrirex.lib.PlBleService;
import com.ralrirex.lib.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * MainActivity started as the program starts it, with the phone, the two bikes and the
 * JavaScript side that records every event.
 */
public class RnSession {
    public final List<String> events = new ArrayList<>();
    public final List<String> writes = new ArrayList<>();
    public final Bike can = new Bike("C0:11:22:33:44:01", "Calva CAN", true, 1536);
    public final Bike uart = new Bike("C0:11:22:33:44:02", "Calva UART", false, 0);
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public RnSession() {
        Phone.setUp();
        Phone.onEvent((name, data) -> events.add(name + " " + ((WritableNativeMap) data).get("data")));
        for (Bike b : new Bike[]{can, uart}) {
            b.onWrite = (uuid, data) -> {
                synchronized (writes) {
                    writes.add(Bike.nameOf(uuid) + " " + Util.byte2HexStr_haspace(data));
                }
            };
        }
        // the app's statics outlive one test in the same sandbox
        MainActivity.isBleReady = false;
        MainActivity.pl_ble_api = null;
        PlBleService.UUID_UPGRADE_CMD = null;
        PlBleService.mConnected = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Permissions granted and plBleInit called, as JavaScript starts. */
    public RnSession ready() {
        Phone.answerPermissions(activity, true);
        call("plBleInit");
        return this;
    }

    public Object call(String method, Object... args) {
        try {
            Object ret = Phone.nativeMethod("PlBleApi", method, args.length).invoke(new JSONArray(Arrays.asList(args)));
            idle(50);
            return ret;
        } catch (Exception e) {
            throw new AssertionError(method, e);
        }
    }

    public static void idle(long ms) {
        Phone.idle(ms);
    }

    /** The CAN bike connected and through its start-up: key, ready, plain channel. */
    public RnSession connectCan() {
        can.advertise(-60);
        call("connectDevice", can.address, 0, can.appId);
        idle(300);
        can.notify(PlBleService.UUID_CAN_CONTROL, new byte[]{2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        awaitWrite("control 08");
        can.notify(PlBleService.UUID_CAN_CONTROL, new byte[]{9, 0});
        awaitWrite("control 12");
        can.notify(PlBleService.UUID_CAN_CONTROL, new byte[]{0x13, 0});
        idle(100);
        writes.clear();
        return this;
    }

    /** Waits until the app has written a frame that starts so; the queues write from their own threads. */
    public void awaitWrite(String start) {
        for (int i = 0; i < 300; i++) {
            synchronized (writes) {
                for (String w : writes) {
                    if (w.startsWith(start)) {
                        return;
                    }
                }
            }
            idle(10);
        }
        throw new AssertionError("no write " + start + " in " + writes);
    }

    public void rx(String hex) {
        can.notify(PlBleService.UUID_CAN_TRANSMIT_RX, Util.hexStringToBytes(hex));
        idle(50);
    }

    /** The events of that name, data only. */
    public List<String> events(String name) {
        List<String> out = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith(name + " ")) {
                out.add(e.substring(name.length() + 1));
            }
        }
        return out;
    }
}
