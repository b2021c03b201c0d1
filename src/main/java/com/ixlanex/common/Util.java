package com.ixlanex.common;

/**
 * Formatting for the plug-ins.
 */
public class Util {

    /** Hex of the bytes, for example "0AFF". */
    public static String bytesToHex(byte[] bytes) {
        return com.ralrirex.lib.Util.byte2HexStr(bytes);
    }

    /** The value rounded to two places, for example 2.5f gives "2.50". */
    public static String format2(float value) {
        return cn.calvadex.client.util.Util.sprintf(String.valueOf(value), 2);
    }
}
