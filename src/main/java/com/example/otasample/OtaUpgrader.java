/*
 * Bridges RabbitOtaHelper to a BluetoothGatt connection to send a patch file. The constructor
 * gives the helper callbacks that write commands and data to the upgrade service's characteristics
 * and pass its progress and result on to the caller's Callback, and it stores this object as the
 * upgrade of each known peripheral on the same gatt. start and stop drive the helper, and the two
 * GATT callbacks turn write completions and device notifications into the helper's onDataSent and
 * onCommandSent calls.
 */
package com.example.otasample;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ixlanex.plugin.ble.BLECentralPlugin;
import com.ixlanex.plugin.ble.Peripheral;
import com.ralrirex.lib.PlBleService;
import com.ralrirex.lib.RabbitOtaHelper;
import com.ralrirex.lib.Util;

import java.util.UUID;

/**
 * Writes a patch file to a connected device over its rabbit upgrade characteristics, with the
 * library's RabbitOtaHelper. onFinish: 0 done, 10 cancelled, anything else failed.
 */
public class OtaUpgrader extends BluetoothGattCallback {
    private static final int PACKET = 20;
    private static final int PATCH_LEN_SIZE = 4;

    public interface Callback {
        void onFinish(int code);

        void onProgress(int realSize, int percent);
    }

    private final RabbitOtaHelper helper;
    private final BluetoothGatt gatt;
    private final int patchSize;

    public OtaUpgrader(Activity activity, String filePath, final Callback callback, BluetoothGatt gatt) {
        this.gatt = gatt;
        helper = new RabbitOtaHelper(activity, new RabbitOtaHelper.Callback() {
            @Override
            public void onFinish(int status) {
                callback.onFinish(status);
            }

            @Override
            public void onProgress(int offset, int percent) {
                callback.onProgress(offset, percent);
            }

            @Override
            public int cbSendCommand(byte[] data) {
                return write(PlBleService.UUID_RABBIT_UPGRADE_CMD, data);
            }

            @Override
            public int cbSendData(byte[] data) {
                return write(PlBleService.UUID_RABBIT_UPGRADE_DATA, data);
            }
        });
        // The helper's reported size is kept for getPatchSize.
        patchSize = helper.setPatchFilePath(filePath);
        for (Peripheral peripheral : BLECentralPlugin.peripherals.values()) {
            if (peripheral.gatt == gatt) {
                peripheral.upgrade = this;
            }
        }
    }

    /**
     * Returns PL_BT_ERR when the service or characteristic is missing or the write cannot be
     * started; PL_OK only means the write was started, and its completion arrives in
     * onCharacteristicWrite.
     */
    private int write(UUID uuid, byte[] data) {
        BluetoothGattService service = gatt.getService(PlBleService.UUID_RABBIT_DFU_SERVICE);
        BluetoothGattCharacteristic c = service != null ? service.getCharacteristic(uuid) : null;
        if (c == null) {
            return Util.PL_BT_ERR;
        }
        c.setValue(data);
        return gatt.writeCharacteristic(c) ? Util.PL_OK : Util.PL_BT_ERR;
    }

    public int getPatchSize() {
        return patchSize;
    }

    public void start() {
        helper.start(PACKET, PATCH_LEN_SIZE);
    }

    public void stop() {
        helper.stop();
    }

    /** Written packets go on as the library's service does: data up to a block end, the header command. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue();
        // A data write is acknowledged here unless mOffset is past 12 and sits 12 past a multiple
        // of 2000: offsets 12 and 2013 are acknowledged, 2012 and 4012 are not. For those, the
        // next onDataSent comes only from a 17 notification.
        if (PlBleService.UUID_RABBIT_UPGRADE_DATA.equals(c.getUuid())
                && (RabbitOtaHelper.mOffset <= 12 || RabbitOtaHelper.mOffset % 2000 != 12)) {
            helper.onDataSent(Util.PL_OK);
        } else if (PlBleService.UUID_RABBIT_UPGRADE_CMD.equals(c.getUuid()) && value.length > 1 && value[0] == 0x02) {
            helper.onCommandSent(0);
        }
    }

    /** The device's answers: {16, command, ok}, a block ack (17), or an error code. */
    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        byte[] data = c.getValue();
        if (!PlBleService.UUID_RABBIT_UPGRADE_CMD.equals(c.getUuid()) || data == null || data.length == 0) {
            return;
        }
        if (data[0] == 16) {
            // A 16 reply shorter than three bytes reports status 1.
            if (data.length < 3) {
                helper.onCommandSent(1);
            } else if (data[1] == 1) {
                helper.onCommandSent(data[2] == 1 ? 0 : 4);
            } else if (data[1] == 3) {
                helper.onCommandSent(data[2] == 1 ? 0 : 12);
            }
        } else if (data[0] == 17) {
            helper.onDataSent(Util.PL_OK);
        } else {
            // Any other first byte is passed on as the status itself.
            helper.onCommandSent(data[0]);
        }
    }
}
