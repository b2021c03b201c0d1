/*
 * Gives Java access to a native library through one shared instance. The static initializer loads
 * native-lib before creating that instance, so the first use of the class loads the library, and a
 * load failure makes class initialization fail. The native methods cover encryption and decryption
 * chosen by keyType, compression, key and session handling, and data processing.
 */
package com.ralrirex.lib;

import android.util.Log;

import java.util.Locale;

public class NativeHelper {

    /**
     * Values accepted as keyType by the calvadex methods.
     */
    public static final int CALVADEX_KEY_TYPE_DYNAMIC = 0;
    public static final int CALVADEX_KEY_TYPE_FIXED = 1;
    private static final String TAG = "NativeHelper";
    /**
     * instance is assigned once, in the static block right after the library loads, so getInstance
     * returns non-null once the class has initialized.
     */
    private static NativeHelper instance;
    static {
        System.loadLibrary("native-lib");
        instance = new NativeHelper();
    }

    public static NativeHelper getInstance() {
        return instance;
    }

    /**
     * sendData is static and package-private. It only logs the data as uppercase hex, the length,
     * seq_rx and app_random; dev_random is not logged.
     */
    static void sendData(byte[] data, int len, int seq_rx, byte[] app_random, byte[] dev_random) {
        Log.d(TAG, "senData:" + Util.byte2HexStr_haspace(data).toUpperCase() + ", " + len + ", seq_rx:" + seq_rx + ", app_random:" + Util.byte2HexStr_haspace(app_random).toUpperCase(Locale.US));
    }

    /**
     * The test input is 19 bytes. Copying bytes 16 to 31 of out into left throws
     * ArrayIndexOutOfBoundsException unless calvadexEncry returns at least 32 bytes.
     */
    public void calvadex_test() {
        setDynamicKey(Util.hexStringToBytes("00112233445566778899001122334455"));

        byte[] in = Util.hexStringToBytes("00112233445566778899aabbccddeeff001122");
        byte[] out = NativeHelper.getInstance().calvadexEncry(in, in.length, NativeHelper.CALVADEX_KEY_TYPE_FIXED);
        NativeHelper.getInstance().calvadexDecryNoPadding(out, 16, NativeHelper.CALVADEX_KEY_TYPE_FIXED);
        byte[] left = new byte[16];
        System.arraycopy(out, 16, left, 0, 16);
        NativeHelper.getInstance().calvadexDecryNoPadding(out, 16, NativeHelper.CALVADEX_KEY_TYPE_FIXED);
        NativeHelper.getInstance().calvadexDecry(left, 16, NativeHelper.CALVADEX_KEY_TYPE_FIXED);
    }

    public native void setDynamicKey(byte[] key);

    public native void setFixKey();

    public native byte[] calvadexEncry(byte[] bytes, int len, int keyType);

    public native byte[] calvadexEncryNoPadding(byte[] bytes, int len, int keyType);

    public native byte[] calvadexDecry(byte[] bytes, int len, int keyType);

    public native byte[] calvadexDecryNoPadding(byte[] bytes, int len, int keyType);

    public native byte[] MiniLZOCompress(byte[] bytes);

    public native void MiniLZOInit();

    public native byte[] MiniLZODecompress(byte[] bytes);

    public native byte[] generateKey();

    public native void keyCheck();

    public native void keySet(byte[] keyData, int type);

    public native byte[] plSessionKey(byte[] sessionSalt, byte[] appRand, byte[] devRand, byte[] plainCal);

    public native void sessionSetupRequest();

    public native void bond();

    public native byte[] adminKeyAdd(byte[] perm, byte[] wrappedPermAdminKey, byte[] devtag);

    public native void reset(byte[] devtag);

    public native byte[] processData(byte[] bytes, int len);

    public native void verify(byte[] bytes, byte[] signature);

    public native void sessionConfirm(byte[] seq_begin, byte[] appRand, byte[] devRand);

    public native void setSeqRx(int seq_rx, byte[] sessionKey, byte[] appRand, byte[] devRand);
}
