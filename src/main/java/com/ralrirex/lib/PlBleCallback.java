/*
 * Callback contract for Bluetooth LE events: payloads received, read or sent with their
 * characteristic UUID, plus connection status, MTU, discovered UUIDs and device-name change
 * results.
 */
package com.ralrirex.lib;

import java.util.ArrayList;
import java.util.UUID;

public interface PlBleCallback {
    void onDataReceived(int cmd, String hexData);

    void onRawDataReceived(byte[] data, UUID uuid);

    void onCharRead(int bat, byte[] data, UUID uuid);

    void onDeviceStatusChanged(String devInfo, int status);

    void onDataSent(byte[] data, UUID uuid);

    void onMtuChanged(int mtu);

    void onCharFound(ArrayList<UUID> services,
                     ArrayList<UUID> notify_chars,
                     ArrayList<UUID> write_chars);

    void onDeviceNameChanged(boolean success);
}
