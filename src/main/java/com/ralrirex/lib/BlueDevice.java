package com.ralrirex.lib;

import android.bluetooth.BluetoothDevice;

public class BlueDevice {
    public String address;
    public String name;
    public BluetoothDevice device;
    public byte[] data;

    public BlueDevice() {
        // create empty structure
    }

    public BlueDevice(BluetoothDevice btDevice) {
        this.name = btDevice.getName();
        this.address = btDevice.getAddress();
        this.device = btDevice;
        // Requires a non-null name. The layout is length, 9, then the name, for example "Bike"
        // gives 5, 9, B, i, k, e.
        data = new byte[2 + this.name.length()];
        data[0] = (byte) (this.name.length() + 1);
        data[1] = 9;
        System.arraycopy(Util.toUtf8(this.name), 0, data, 2, this.name.length());
    }
}
