/*
 * Wraps one GATT operation: either a characteristic write with a chosen write type and an optional
 * delay, or a characteristic read. executeCommand looks up the service and then the characteristic
 * on the given connection. If the connection, service or characteristic is absent, it logs and
 * returns, so nothing is sent and no error reaches the caller.
 */
package com.ralrirex.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

final class DelayCommand extends BluetoothCommand {
    private static final String TAG = "DelayCommand";
    public byte[] data = null;
    BluetoothDevice device;
    UUID characteristicUuid;
    UUID serviceUuid;
    boolean readRequest;
    boolean writeWithoutResponse;
    /**
     * delay is passed to Util.sleep before the operation, which blocks the thread calling
     * executeCommand; a value of 0 or less skips the wait.
     */
    int delay = 0;

    //write
    public DelayCommand(byte[] data,
                        BluetoothDevice device,
                        int delay,
                        boolean withoutResponse,
                        UUID serviceUuid,
                        UUID characteristicUuid) {
        this.data = data;
        this.device = device;
        this.characteristicUuid = characteristicUuid;
        this.serviceUuid = serviceUuid;
        this.writeWithoutResponse = withoutResponse;
        this.delay = delay;
        this.readRequest = false;
    }

    //read
    public DelayCommand(BluetoothDevice device,
                        UUID serviceUuid,
                        UUID characteristicUuid) {
        this.device = device;
        this.characteristicUuid = characteristicUuid;
        this.serviceUuid = serviceUuid;
        // This value is never read on the read path, because readRequest sends executeCommand to
        // readCharacteristic.
        this.writeWithoutResponse = true;
        this.delay = 0;
        this.readRequest = true;
    }

    @Override
    public final byte[] getdata() {
        return data;
    }

    @Override
    public final void executeCommand(BluetoothGatt gatt) {
        if (characteristicUuid.toString().equals(PlBleService.UUID_NAVI_WRITE.toString())) {
            Util.print(TAG, "executeCommand " + data.length + ", " + Util.byte2HexStr_haspace(data));
        }
        if (gatt == null) {
            Util.print(TAG, "lost connection");
            return;
        }

        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            Util.print(TAG, "service not found!");
            return;
        }
        BluetoothGattCharacteristic charac = service
                .getCharacteristic(characteristicUuid);
        if (charac == null) {
            Util.print(TAG, "char not found!");
            return;
        }

        if (delay > 0) {
            Util.sleep(delay);
        }
        if (readRequest) {
            gatt.readCharacteristic(charac);
        } else {
            charac.setValue(data);
            // The write type is set on every write because it is stored on the characteristic
            // object. The gatt hands that same object to each command that looks up the same
            // characteristic, so the previous command's write type would otherwise remain.
            if (writeWithoutResponse) {
                charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            gatt.writeCharacteristic(charac);
        }
    }
}
