package com.ralrirex.lib;

import android.bluetooth.BluetoothDevice;

/**
 * Receives every scan result with its raw advertisement.
 */
public interface PlBleScanCallback {
    void onDeviceFound(BluetoothDevice device, byte[] adv_data, int rssi);
}
