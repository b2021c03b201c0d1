package com.ixlanex.plugin.ble;

import android.bluetooth.BluetoothAdapter;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The web side's BLE plug-in: connects a device by its address and keeps it for the other
 * plug-ins.
 */
public class BLECentralPlugin extends StandardFeature {
    public static Map<String, Peripheral> peripherals = new HashMap<>();

    /**
     * [callbackId, [mac]]: connects; the callback gets the device's firmware version, or an error
     * when the link drops.
     */
    public void connect(IWebview pWebview, JSONArray array) {
        String mac = array.optJSONArray(1).optString(0);
        Peripheral peripheral = new Peripheral(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        peripherals.put(mac, peripheral);
        peripheral.connect(PluginContext.getActivity(), new CallbackContext(array.optString(0), pWebview));
    }
}
