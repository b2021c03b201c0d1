package com.ralrirex.lib;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Tells the bike's controllers apart by their advertisement, and the BLE module family by the
 * app id. A CAN controller advertises the CAN service and its app id (two bytes, little-endian,
 * after the company id of its manufacturer data); a UART controller advertises the UART service.
 * The high byte of the app id is the module family.
 */
public class AppUtil {
    private static final int FAMILY_NORDIC = 0x06;
    private static final int FAMILY_RABBIT = 0x08;
    /** App ids of the Ant controllers, which always take the 0x12 start-up. */
    private static final int[] ANT_APP_IDS = {0x0601};

    public static boolean isCalvadexCan(BluetoothDevice device, byte[] adv) {
        return hasService(adv, PlBleService.UUID_CAN_SERVICE);
    }

    public static boolean isCalvadexUart(BluetoothDevice device, byte[] adv) {
        return hasService(adv, PlBleService.UUID_UART_SERVICE);
    }

    /** The app id of a CAN controller's advertisement, or -1 without one. */
    public static int getCalvadexCanAppId(BluetoothDevice device, byte[] adv) {
        byte[] data = field(adv, 0xFF);
        return data != null && data.length >= 4 ? (data[2] & 0xFF) | (data[3] & 0xFF) << 8 : -1;
    }

    /** 1: a Nordic module updated by DFU; 2: a rabbit module with its own update service; else 0. */
    public static int getCalvadexCanBle(int appId) {
        switch (appId >> 8) {
            case FAMILY_NORDIC:
                return 1;
            case FAMILY_RABBIT:
                return 2;
            default:
                return 0;
        }
    }

    public static boolean isAntDevice(int appId) {
        for (int id : ANT_APP_IDS) {
            if (id == appId) {
                return true;
            }
        }
        return false;
    }

    /** Whether the advertisement lists the service, as a 16-bit or a 128-bit UUID. */
    private static boolean hasService(byte[] adv, UUID service) {
        long msb = service.getMostSignificantBits();
        for (int type = 0x02; type <= 0x07; type++) {
            byte[] data = field(adv, type);
            int size = type <= 0x03 ? 2 : type <= 0x05 ? 4 : 16;
            for (int i = 0; data != null && i + size <= data.length; i += size) {
                if (size == 16) {
                    long lsb = service.getLeastSignificantBits();
                    if (Util.byte2int(data, i + 12) == (int) (msb >>> 32) && Util.byte2int(data, i + 8) == (int) msb
                            && Util.byte2int(data, i + 4) == (int) (lsb >>> 32) && Util.byte2int(data, i) == (int) lsb) {
                        return true;
                    }
                } else if ((size == 2 ? Util.byte2short(data, i) & 0xFFFF : Util.byte2int(data, i)) == (int) (msb >>> 32)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The data of the first advertisement field of that type, or null. */
    private static byte[] field(byte[] adv, int type) {
        for (int i = 0; adv != null && i + 1 < adv.length && adv[i] != 0; i += (adv[i] & 0xFF) + 1) {
            int len = adv[i] & 0xFF;
            if ((adv[i + 1] & 0xFF) == type && i + 1 + len <= adv.length) {
                byte[] data = new byte[len - 1];
                System.arraycopy(adv, i + 2, data, 0, len - 1);
                return data;
            }
        }
        return null;
    }
}
