/*
 * Opens a GATT link to one device, turns on notifications for the rabbit upgrade command
 * characteristic when the device has one, then reads the firmware version and hands it to the
 * stored connect callback. Each step starts only in the callback of the step before, since Android
 * runs one GATT operation at a time. While `upgrade` is set, write and change events go to it. A
 * disconnect drops the entry from `BLECentralPlugin.peripherals` and reports an error.
 */
package com.ixlanex.plugin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.ralrirex.lib.PlBleService;
import com.ralrirex.lib.Util;

/**
 * A connected device of the web side: its connection, and the firmware version read from it.
 * The upgrade characteristic's notifications are turned on, and its traffic goes to the running
 * upgrade. The connect callback is kept after the version, so a dropped link still reaches it.
 */
public class Peripheral extends BluetoothGattCallback {
    /** The firmware version of the device read last. */
    public static String version;

    public BluetoothGatt gatt;
    /**
     * Null while no upgrade runs; write and change events are then dropped.
     */
    public BluetoothGattCallback upgrade;

    private final BluetoothDevice device;
    private CallbackContext connectCallback;

    public Peripheral(BluetoothDevice device) {
        this.device = device;
    }

    void connect(Context context, CallbackContext callback) {
        connectCallback = callback;
        // autoConnect is false, so this is a direct connect. Every GATT event of the link comes
        // back to this object.
        gatt = device.connectGatt(context, false, this);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery has to finish before `onServicesDiscovered` can look up the services
            // below.
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Removes the entry by address, the same key `BLECentralPlugin.connect` stored it
            // under.
            BLECentralPlugin.peripherals.remove(device.getAddress());
            connectCallback.error(false);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService rabbit = g.getService(PlBleService.UUID_RABBIT_DFU_SERVICE);
        BluetoothGattCharacteristic cmd = rabbit != null ? rabbit.getCharacteristic(PlBleService.UUID_RABBIT_UPGRADE_CMD) : null;
        BluetoothGattDescriptor cccd = cmd != null ? cmd.getDescriptor(Util.UUID_CLIENT_CONFIGURATION) : null;
        // The descriptor is written only if it exists and local notification was enabled;
        // otherwise the version read follows at once, so the callback still gets an answer.
        if (cccd != null && g.setCharacteristicNotification(cmd, true)) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The version read waits for `onDescriptorWrite`, because a second operation started
            // now would be refused while this write is pending.
            g.writeDescriptor(cccd);
        } else {
            readVersion(g);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // Runs whatever the status is, so a failed descriptor write still leads on to the version
        // read.
        readVersion(g);
    }

    private void readVersion(BluetoothGatt g) {
        BluetoothGattService info = g.getService(PlBleService.UUID_DEV_INFO_SERVICE);
        BluetoothGattCharacteristic fw = info != null ? info.getCharacteristic(PlBleService.UUID_DEV_FW_VERSION) : null;
        // With no version characteristic, or a read that can't be started, the connection is
        // reported as a success without a version.
        if (fw == null || !g.readCharacteristic(fw)) {
            connectCallback.success(true);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // Reads of other characteristics, and failed reads, are ignored here.
        if (PlBleService.UUID_DEV_FW_VERSION.equals(c.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
            // The field is static, so it holds the version of whichever device was read last.
            version = Util.FromUtf8(c.getValue());
            connectCallback.success(version, true);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        if (upgrade != null) {
            upgrade.onCharacteristicWrite(g, c, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        if (upgrade != null) {
            upgrade.onCharacteristicChanged(g, c);
        }
    }
}
