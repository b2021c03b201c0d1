package com.ralrirex.lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.example.otasample.BleUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Return codes, byte and text helpers, and the file-log switch of the BLE library. Multi-byte
 * values are little-endian, as the device sends them.
 */
public class Util {
    public static final int PL_OK = 0;
    public static final int PL_BT_ERR = -1;
    public static final int PL_INPUT_ERR = -2;

    /** The client characteristic configuration descriptor (0x2902). */
    public static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Set to turn file logging on; PlLog writes under this context's folders. */
    public static Context logfile_context = null;

    public static boolean get_filelog_enable() {
        return logfile_context != null;
    }

    /** True when the folder can neither be found writable nor be made. */
    public static boolean sdcardInvalid(String path) {
        File dir = new File(path);
        return !(dir.isDirectory() ? dir.canWrite() : dir.mkdirs());
    }

    /** The same place under the app's internal files folder. */
    public static String sdcardValidPath(String path) {
        String external = String.valueOf(logfile_context.getExternalFilesDir(null));
        return logfile_context.getFilesDir().getPath() + path.substring(Math.min(external.length(), path.length()));
    }

    public static void print(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Hex with no spaces, for example "0AFF". */
    public static String byte2HexStr(byte[] b) {
        return b == null ? "" : BleUtil.byte2HexStr(b).replace(" ", "");
    }

    public static String byte2HexStr(byte b) {
        return byte2HexStr(new byte[]{b});
    }

    /** Hex with spaces, for example "0A FF"; null gives "". */
    public static String byte2HexStr_haspace(byte[] b) {
        return b == null ? "" : BleUtil.byte2HexStr(b);
    }

    public static String byte2HexStr_haspace(byte b) {
        return byte2HexStr_haspace(new byte[]{b});
    }

    /** Parses hex with or without spaces. */
    public static byte[] hexStringToBytes(String hex) {
        return BleUtil.hexStringToBytes(hex == null ? null : hex.replace(" ", ""));
    }

    public static int byte2int(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    public static short byte2short(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8);
    }

    public static void int2byte(int v, byte[] b, int off) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    public static void short2byte(short v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    public static void float2byte(float v, byte[] b, int off) {
        int2byte(Float.floatToIntBits(v), b, off);
    }

    public static boolean byte_equal(byte[] a, byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static String FromUtf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static String FromUtf8(byte[] b, int start, int end) {
        return new String(b, start, end - start, StandardCharsets.UTF_8);
    }

    public static byte[] toUtf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The complete or short local name of an advertisement, else the device's own name. */
    public static String nameFromAdv(BluetoothDevice device, byte[] adv) {
        for (int i = 0; adv != null && i + 1 < adv.length && adv[i] != 0; i += (adv[i] & 0xFF) + 1) {
            int len = adv[i] & 0xFF;
            if ((adv[i + 1] == 0x09 || adv[i + 1] == 0x08) && i + 1 + len <= adv.length) {
                return FromUtf8(adv, i + 2, i + 1 + len);
            }
        }
        return device.getName();
    }

    public static String fileNameFromUri(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : uri.getLastPathSegment();
        }
    }

    public static int fileSizeFromUri(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
