package com.ralrirex.lib;

import android.bluetooth.BluetoothGatt;

/**
 * One queued GATT operation of the service's command queues.
 */
abstract class BluetoothCommand {
    /** The bytes the command carries, as queued (possibly encrypted). */
    public abstract byte[] getdata();

    /** Performs the read or write on the connection. */
    public abstract void executeCommand(BluetoothGatt gatt);
}
