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
        // The layout is length, 9, then the name's UTF-8 bytes, for example "Bike" gives 5, 9,
        // B, i, k, e. A device without a name gives 1, 9.
        byte[] utf8 = Util.toUtf8(this.name == null ? "" : this.name);
        data = new byte[2 + utf8.length];
        data[0] = (byte) (utf8.length + 1);
        data[1] = 9;
        System.arraycopy(utf8, 0, data, 2, utf8.length);
    }
}
