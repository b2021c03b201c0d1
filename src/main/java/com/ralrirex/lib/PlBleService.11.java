package com.ralrirex.lib;

import android.app.Service;
import android.util.Log;
import java.util.ArrayList;
import java.util.Locale;

/**
 * All static fields here are shared by every instance and every CanInfo. Decoding one frame can
 * therefore change how later frames for other commands are handled.
 */
public class PlBleService extends Service {

    /**
     * This holds command codes. A 0x640000 or 0xF640000 frame removes its two header codes and
     * appends one code per group of records.
     */
    public static ArrayList<Integer> init_cmd_list = new ArrayList<Integer>();


    public static int local_pas_level = 0;
    public static int local_pas_num = 5;
    private static  int can_connected = 0;
    public static int local_back_light = 3;
    public static int back_light_num = 3;
    public static int local_light_sens = 3;
    public static int light_sens_num = 3;
    public static int local_auto_off = 1;
    public static int local_auto_off_recv = 0;
    public static int local_headlight_onoff = 1;

    public static boolean pas_level_once = false;
    public static int boost_level = 0;


    /**
     * The byte 0xFF widens to -1 in comparisons, and the PAS cases treat -1 as "not ready".
     */
    private static byte canPasFlag = (byte) 0xFF;

    /**
     * This is the highest accepted auto-off setting. It stays 9 until a 0x620700 frame replaces
     * it.
     */
    public static int system_auto_off = 9;
    /**
     * A value of -1 means no 0x620700 limit has arrived yet. Out-of-range auto-off settings are
     * dropped until then.
     */
    private static int auto_off_backup = -1;
    private static boolean auto_off_enabled = true;


    PlBleCallback callback = null;

    private byte[] pas_raw_data = new byte[4];

    /**
     * 0 means no speed-source frame seen yet, 1 means 0x320801 has been seen, and 2 means 0x330001
     * has been seen.
     */
    private int canStateCount = 0;

    /**
     * Each instance keeps the last text reported for its cmd_id, so repeats can be suppressed. It
     * is an inner class because it reads fault_str, callback, canStateCount and pas_raw_data from
     * the enclosing service.
     */
    public class CanInfo {
        public int cmd_id;
        public String str_value;


        /**
         * Decodes one frame for cmd_id into str_value, updating shared state along the way. It
         * returns false when the frame is too short, a guard rejects it, or the value is unchanged
         * without an exemption. It returns true once the new value is stored. Fields are
         * little-endian, and the payload starts at byte 5 unless a case says otherwise.
         */
        public boolean update_value(byte[] data) {
            // An unknown cmd_id falls through with value "0" and id 0. It returns true only the
            // first time str_value is not already "0", and never raises a callback.
            String value = "0";
            int id = 0;

            // Each byte is widened to 0..255 so that shifts and ORs build unsigned little-endian
            // fields. For example, byte -1 becomes 255. A null array throws here.
            int length = data.length;
            Integer[] data_int = new Integer[length];
            for(int i= 0; i < data.length; i++)
                data_int[i] = (data[i] & 0xFF);

            switch(cmd_id) {
                case 9:
                    // The text comes from the outer service's fault_str. How it is reported is
                    // decided at the callback step below.
                    value = PlBleService.this.fault_str;
                    id = 9;
                    break;
                case 0x3D04:
                    value = "0";
                    // This always reports "0". Id 176 is exempt from the unchanged-value check, so
                    // every such frame is forwarded.
                    id = 176;
                    break;
                case 0x310001:
                    if (length < 9) {
                        return false;
                    }
                    value = String.format(Locale.US, "%d", data_int[6]<<8|data_int[5]);
                    break;
                case 0x310002:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[7]);
                    break;
                case 0x320000:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]);
                    id = 67;
                    break;
                case 0x320002:
                    if (length < 13) {
                        return false;
                    }
                    // Byte 6 is the low byte of a 16-bit value scaled by 0.01. For example, bytes
                    // 0xD2 and 0x04 give 0x04D2 = 1234, printed as "12.34".
                    value = String.format(Locale.US, "%.2f", ((data_int[7]<<8)|data_int[6])*0.01f);
                    id = 235;
                    break;
                case 0x320003:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[8]);
                    id = 75;
                    break;
                case 0x320005:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[10]<<8|data_int[9]);
                    id = 210;
                    break;
                case 0x320007:
                    if (length < 13) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.2f", ((data_int[12]<<8)|data_int[11])*0.01f);
                    id = 113;
                    break;
                case 0x320101:
                    if (length < 13) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.2f", ((data_int[6]<<8)|data_int[5])*0.01f);
                    id = 68;
                    break;
                case 0x320103:
                    if (length < 13) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.2f", ((data_int[8]<<8)|data_int[7])*0.01f);
                    id = 65;
                    break;
                case 0x320105:
                    if (length < 13) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.2f", ((data_int[10]<<8)|data_int[9])*0.01f);
                    id = 66;
                    break;
                case 0x320106:
                    if (length < 13) {
                        return false;
                    }
                    // The byte carries an offset of 40, so raw 65 is reported as "25", and raw 0
                    // as "-40".
                    value = String.format(Locale.US, "%d", data_int[11]-40);
                    id = 232;
                    break;
                case 0x320107:
                    if (length < 13) {
                        return false;
                    }
                    value = String.format(Locale.US, "%d", data_int[12]-40);
                    id = 233;
                    break;
                case 0x320200:
                    if (length < 6) {
                        return false;
                    }
                    // Only boost_level changes here. value stays "0" and id stays 0, so no
                    // callback is raised.
                    boost_level = data_int[5];
                    break;
                case 0x320301:
                    if (length < 11) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.2f", ((data_int[6]<<8)|data_int[5])*0.01f);
                    id = 135;
                    break;
                case 0x320303:
                    if (length < 11) {
                        return false;
                    }
                    // The low nibble of byte 7 is the tenths digit, and byte 8 with the high
                    // nibble of byte 7 forms the whole part. For example, byte 7 = 0x35 and byte 8
                    // = 0x02 give 0.5 + ((0x02<<4)|0x3) = 0.5 + 35 = "35.5".
                    value=String.format(Locale.US,"%.1f", (data_int[7]&0x0F)*0.1f + (((data_int[8]<<4)|(data_int[7]>>4))));
                    id = 139;
                    break;
                case 0x320305:
                    if (length < 11) {
                        return false;
                    }
                    value = String.format(Locale.US, "%d", data_int[10]<<8|data_int[9]);
                    id = 140;
                    break;
                case 0x320501:
                    if (length < 7) {
                        return false;
                    }
                    value = String.valueOf(data_int[6]<<8|data_int[5]);
                    id = 112;
                    break;
                case 0x320600: {
                    // canPasFlag is a byte initialised to (byte)0xFF, which widens to -1. While it
                    // keeps that value, this case always returns false. can_connected stays 0
                    // until a 0x320C00 frame has been handled.
                    if (length < 6 || -1 == canPasFlag || can_connected == 0)
                        return false;
                    // 0x320C00 sets can_connected and local_pas_num to the same value. A later
                    // 0x630000 frame can change local_pas_num, and then these frames are ignored
                    // until the counts agree again.
                    if (can_connected != local_pas_num)
                        return false;

                    int pas_level = get_pas_level(local_pas_num, data_int[5]);
                    // Unlike 0x630001, this case writes local_pas_level only while pas_level_once
                    // is set. local_pas_level is one above the reported level, so the walk result
                    // (-1) stores 0.
                    if (pas_level_once) {
                        local_pas_level = pas_level + 1;
                    }
                    // A level of -1 is shown as walk mode. boost_level, last set by a 0x320200
                    // frame, decides between "WALKING" when it is 1 and "WALK" otherwise.
                    if(-1 == pas_level){
                        if(1 == boost_level)
                            value = "WALKING";
                        else
                            value = "WALK";
                    } else {
                        value = String.valueOf(pas_level);
                    }
                    id = 234;
                    break;
                }
                case 0x320801:
                    if (length < 7) {
                        return false;
                    }
                    // canStateCount ranks three sources that all report id 230. Once 0x330001 has
                    // been seen (2), 0x320801 is ignored. Once either of them has been seen (1 or
                    // 2), 0x3100021 is ignored. Nothing shown resets the count to 0.
                    if (2 == canStateCount) {
                        return false;
                    }
                    canStateCount = 1;
                    value = String.valueOf(data_int[6]<<8|data_int[5]);
                    id = 230;
                    break;
                case 0x320B00:
                    if (length < 6) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]);
                    id = 213;
                    break;
                case 0x320C00:
                    if (length < 6 || -1 == canPasFlag) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]);
                    id = 236;
                    // The value is always a number from 0 to 255, so parseInt cannot fail here.
                    // After this, can_connected and local_pas_num hold the same count.
                    can_connected = Integer.parseInt(value);
                    local_pas_num = can_connected;
                    break;
                case 0x320E03:
                    if (length < 13) {
                        return false;
                    }
                    // String.valueOf on the double is not rounded to two places, unlike the %.2f
                    // cases. The text can therefore carry more digits than the scale suggests.
                    value = String.valueOf((double)(Util.byte2int(data, 5))*0.01);
                    id = 0x320E03;
                    break;
                case 0x320E07:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf((double)(Util.byte2int(data, 9))*0.01);
                    id = 0x320E07;
                    break;
                case 0x321001:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf((double)((Util.byte2short(data, 5)))*0.01);
                    id = 0x321001;
                    break;
                case 0x321003:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf((double)((Util.byte2short(data, 7)))*0.01);
                    id = 0x321003;
                    break;
                case 0x321007:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 9));
                    id = 0x321007;
                    break;
                case 0x330001:
                    if (length < 7) {
                        return false;
                    }
                    canStateCount = 2;
                    value = String.valueOf(data_int[6]<<8|data_int[5]);
                    id = 230;
                    break;
                case 0x330103:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 5));
                    id = 0x330103;
                    break;
                case 0x330202:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[7] << 16 | data_int[6]<<8 | data_int[5]);
                    id = 0x330202;
                    break;
                case 0x330205:
                    if (length < 13) {
                        return false;
                    }
                    // This is a 24-bit little-endian value in tenths. For example, bytes 0x10,
                    // 0x27, 0x00 give 10000, printed as "1000.0".
                    value = String.format(Locale.US, "%.1f", (data_int[10]<<16|data_int[9]<<8|data_int[8])*0.1f);
                    id = 0x330205;
                    break;
                case 0x340001:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[6]<<8|data_int[5]);
                    id = 102;
                    break;
                case 0x340003:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[8]<<8|data_int[7]);
                    id = 101;
                    break;
                case 0x340004:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[9]);
                    id = 99;
                    break;
                case 0x340005:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[10]);
                    id = 100;
                    break;
                case 0x340006:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[11]);
                    id = 231;
                    break;
                case 0x340101:
                    if (length < 10) {
                        return false;
                    }
                    // When bit 15 is set, the field is taken as a 16-bit two's-complement number
                    // and only its magnitude is printed. For example, raw 0xFF38 (65336) gives
                    // 0x10000 - 65336 = 200, printed as "2.00" with no minus sign.
                    if(128 == (data_int[6] & 0x80))
                        value = String.format(Locale.US,"%.2f", (0x10000 - (data_int[6]<<8|data_int[5]))*0.01f);
                    else
                        value = String.format(Locale.US,"%.2f", (data_int[6]<<8|data_int[5])*0.01f);
                    id = 98;
                    break;
                case 0x340103:
                    if (length < 10) {
                        return false;
                    }
                    value = String.format(Locale.US,"%.2f", (data_int[8]<<8|data_int[7])*0.01f);
                    id = 97;
                    break;
                case 0x340104:
                    if (length < 10) {
                        return false;
                    }
                    value = String.valueOf(data_int[9]-40);
                    id = 96;
                    break;
                case 0x342203:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 5));
                    id = 0x342203;
                    break;
                case 0x342207:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 9));
                    id = 0x342207;
                    break;
                case 0x342302:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[7] << 16 | data_int[6]<<8 | data_int[5]);
                    id = 0x342302;
                    break;
                case 0x342305:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[10] << 16 | data_int[9]<<8 | data_int[8]);
                    id = 0x342305;
                    break;
                case 0x342307:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[12] << 16 | data_int[11]<<8 | data_int[10]);
                    id = 0x342307;
                    break;
                case 0x342402:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[7] << 16 | data_int[6]<<8 | data_int[5]);
                    id = 0x342402;
                    break;
                case 0x342406:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 8));
                    id = 0x342406;
                    break;
                case 0x342501:
                    if (length < 11) {
                        return false;
                    }
                    // The 16-bit value is scaled by 0.4. For example, raw 250 gives "100.0".
                    value = String.format(Locale.US,"%.1f", (data_int[6]<<8|data_int[5])*0.4f);
                    id = 0x342501;
                    break;
                case 0x342505:
                    if (length < 11) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.2f", Util.byte2int(data, 7) * 0.01f);
                    id = 0x342505;
                    break;
                case 0x371F00:
                    if (length < 6) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]);
                    id = 0x371F00;
                    break;
                case 0x3E0407:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf((double)(Util.byte2int(data, 9))*0.01);
                    id = 0x3E0407;
                    break;

                case 0x601001:
                    // The 0x601xxx cases need a 64-byte frame. The index read is the last two hex
                    // digits of the case read as a decimal number: 0x601140 reads byte 40, and
                    // 0x601254 reads byte 54, the same byte as 0x601154 under a different id.
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601001;
                    value = String.valueOf(data_int[1]);
                    break;
                case 0x601002:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601002;
                    value = String.valueOf(data_int[2]);
                    break;
                case 0x601003:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601003;
                    value = String.valueOf(data_int[3]);
                    break;
                case 0x601004:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601004;
                    value = String.valueOf(data_int[4]);
                    break;
                case 0x601005:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601005;
                    value = String.valueOf(data_int[5]);
                    break;
                case 0x601006:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601006;
                    value = String.valueOf(data_int[6]);
                    break;
                case 0x601007:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601007;
                    value = String.valueOf(data_int[7]);
                    break;
                case 0x601008:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601008;
                    value = String.valueOf(data_int[8]);
                    break;
                case 0x601009:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601009;
                    value = String.valueOf(data_int[9]);
                    break;
                case 0x601113:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601113;
                    value = String.valueOf(data_int[13]);
                    break;
                case 0x601115:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601115;
                    value = String.valueOf(data_int[15]);
                    break;
                case 0x601140:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601140;
                    value = String.valueOf(data_int[40]);
                    break;
                case 0x601141:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601141;
                    value = String.valueOf(data_int[41]);
                    break;
                case 0x601142:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601142;
                    value = String.valueOf(data_int[42]);
                    break;
                case 0x601143:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601143;
                    value = String.valueOf(data_int[43]);
                    break;
                case 0x601144:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601144;
                    value = String.valueOf(data_int[44]);
                    break;
                case 0x601145:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601145;
                    value = String.valueOf(data_int[45]);
                    break;
                case 0x601146:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601146;
                    value = String.valueOf(data_int[46]);
                    break;
                case 0x601147:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601147;
                    value = String.valueOf(data_int[47]);
                    break;
                case 0x601148:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601148;
                    value = String.valueOf(data_int[48]);
                    break;
                case 0x601149:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601149;
                    value = String.valueOf(data_int[49]);
                    break;
                case 0x601150:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601150;
                    value = String.valueOf(data_int[50]);
                    break;
                case 0x601151:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601151;
                    value = String.valueOf(data_int[51]);
                    break;
                case 0x601152:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601152;
                    value = String.valueOf(data_int[52]);
                    break;
                case 0x601153:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601153;
                    value = String.valueOf(data_int[53]);
                    break;
                case 0x601154:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601154;
                    value = String.valueOf(data_int[54]);
                    break;
                case 0x601155:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601155;
                    value = String.valueOf(data_int[55]);
                    break;
                case 0x601156:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601156;
                    value = String.valueOf(data_int[56]);
                    break;
                case 0x601157:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601157;
                    value = String.valueOf(data_int[57]);
                    break;
                case 0x601158:
                    if (length < 0x40) {
                        return false;
                    }
                    if (data_int[58] == 0)
                        value = "Have HMI";
                    else
                        value = "No HMI";
                    break;
                case 0x601159:
                    if (length < 0x40) {
                        return false;
                    }
                    if (data_int[59] == 0)
                        value = "By HMI";
                    else
                        value = "Always on";
                    break;
                case 0x601161:
                    if (length < 0x40) {
                        return false;
                    }
                    // This reads bytes 60 onward, which fit in the 64-byte minimum checked above.
                    // No id is set, so nothing is reported.
                    value = String.valueOf(Util.byte2short(data, 60));
                    break;
                case 0x601237:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601237;
                    value = String.valueOf(Util.byte2short(data, 36));
                    break;
                case 0x601254:
                    if (length < 0x40) {
                        return false;
                    }
                    id = 0x601254;
                    value = String.valueOf(data_int[54]);
                    break;

                case 0x620400:
                    if (length < 6) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]);
                    id = 164;
                    break;
                case 0x620500:
                    if (length < 6) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]);
                    id = 165;
                    break;
                case 0x620700:
                    if (length < 6) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]);
                    // This frame sets the upper bound used by the 0x630300 and 0x6D0400 auto-off
                    // cases. Copying it into auto_off_backup marks the bound as received (no
                    // longer -1).
                    system_auto_off = data_int[5];
                    id = 244;
                    auto_off_backup = system_auto_off;
                    break;
                case 0x62D901:
                    if (length < 7) {
                        return false;
                    }
                    value = String.valueOf(data_int[6]<<8|data_int[5]);
                    id = 6543617;
                    break;
                case 0x630000:
                    if (length < 9) {
                        return false;
                    }
                    // Only the low nibble is the PAS level count. All four raw bytes from offset 5
                    // are kept in pas_raw_data.
                    value = String.valueOf(data_int[5] & 0xF);
                    local_pas_num = Integer.parseInt(value);
                    System.arraycopy(data, 5, pas_raw_data, 0, 4);
                    id = 114;
                    break;
                case 0x630001: {
                    if (length < 9) {
                        return false;
                    }
                    // The level count comes from the low nibble of byte 5 in this same frame, not
                    // from local_pas_num. local_pas_level is always updated here.
                    int pas_level = get_pas_level(data_int[5] & 0xF, data_int[6]);
                    local_pas_level = pas_level + 1;
                    if(-1 == pas_level){
                        if(1 == boost_level)
                            value = "WALKING";
                        else
                            value = "WALK";
                    } else {
                        value = String.valueOf(pas_level);
                    }
                    id = 74;
                    break;
                }
                case 0x630002:
                    if (length < 9) {
                        return false;
                    }
                    // Only bit 0 of byte 7 carries the headlight state, so other bits in that byte
                    // do not change the reported value.
                    value = String.valueOf(data_int[7] & 1);
                    local_headlight_onoff = data_int[7] & 1;
                    id = 64;
                    break;
                case 0x630102:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[7] << 16 | data_int[6]<<8 | data_int[5]);
                    id = 70;
                    break;
                case 0x630105:
                    if (length < 13) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.1f", (data_int[10]<<16|data_int[9]<<8|data_int[8])*0.1f);
                    id = 71;
                    break;
                case 0x630107:
                    if (length < 13) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.1f", (data_int[12]<<8|data_int[11])*0.1f);
                    id = 72;
                    break;
                case 0x630201:
                    if (length < 10) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.1f", (data_int[6]<<8|data_int[5])*0.1f);
                    id = 73;
                    break;
                case 0x630204:
                    if (length < 10) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.1f", (data_int[9]<<16|data_int[8]<<8|data_int[7])*0.1f);
                    id = 76;
                    break;
                case 0x630300:
                    if (length < 6) {
                        return false;
                    }
                    local_auto_off_recv = data_int[5];
                    // 0xFF means never shut down. local_auto_off is then set one past the limit,
                    // so it can be told apart from every real setting.
                    if(0xFF == data_int[5]){
                        local_auto_off = system_auto_off+1;
                        value="Never shutdown";
                    } else {
                            local_auto_off = data_int[5];
                            // A setting above system_auto_off is clamped to the limit. Until
                            // 0x620700 has supplied a limit (auto_off_backup still -1), such a
                            // frame is dropped instead of reported.
                            if (local_auto_off > system_auto_off) {
                                local_auto_off = system_auto_off;
                                if (auto_off_backup < 0)
                                    return false;
                            }
                            value = String.valueOf(local_auto_off);
                    }
                    id = 173;
                    break;
                case 0x630400:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]);
                    light_sens_num = data_int[5];
                    id = 216;
                    break;
                case 0x630401:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[6]);
                    local_light_sens = data_int[6];
                    id = 171;
                    break;
                case 0x630402:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[7]);
                    back_light_num = data_int[7];
                    id = 215;
                    break;
                case 0x630403:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[8]);
                    local_back_light = data_int[8];
                    id = 168;
                    break;
                case 0x630D00:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]);
                    id = 6491392;
                    break;
                case 0x640000:
                    if (length < 9) {
                        return false;
                    }
                    // A zero in byte 4 makes the frame unusable. It is logged and rejected, and
                    // init_cmd_list is left unchanged.
                    if (data_int[4] != 0) {
                        value = String.valueOf(data_int[5]);
                        id = 217;
                        // The Integer cast makes this call remove(Object), deleting the command
                        // code itself. Without the cast, remove(int) would treat 0x6400 as a list
                        // index and throw IndexOutOfBoundsException on any short list.
                        init_cmd_list.remove((Integer)0x6400);
                        init_cmd_list.remove((Integer)0x6401);
                        // request one more record for every four reported; the cases fall through
                        switch(((data_int[5]&0xff)+3)/4){
                            case 8:
                                init_cmd_list.add(0x6409);
                            case 7:
                                init_cmd_list.add(0x6408);
                            case 6:
                                init_cmd_list.add(0x6407);
                            case 5:
                                init_cmd_list.add(0x6406);
                            case 4:
                                init_cmd_list.add(0x6405);
                            case 3:
                                init_cmd_list.add(0x6404);
                            case 2:
                                init_cmd_list.add(0x6403);
                            case 1:
                                init_cmd_list.add(0x6402);
                        }
                        get_init_data();
                    }
                    else {
                        if (is_log_all())
                            Log.d("PlBleService", "640000 123" + Util.byte2HexStr_haspace(data));
                        return false;
                    }
                    break;
                case 0x640001:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[6]);
                    break;
                case 0x640003:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[7]|(data_int[8]<<8));
                    id = 245;
                    break;
                case 0x640101:
                    if (length < 11) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]|(data_int[6]<<8));
                    id = 103;
                    break;
                case 0x640103:
                    if (length < 11) {
                        return false;
                    }
                    value = String.valueOf(data_int[7]|(data_int[8]<<8));
                    id = 105;
                    break;
                case 0x640105:
                    if (length < 11) {
                        return false;
                    }
                    value = String.valueOf(data_int[9]|(data_int[10]<<8));
                    id = 104;
                    break;
                case 0x640201:
                case 0x640301:
                case 0x640401:
                case 0x640501:
                case 0x640601:
                case 0x640701:
                case 0x640801:
                case 0x640901:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]|(data_int[6]<<8));
                    break;
                case 0x640203:
                case 0x640303:
                case 0x640403:
                case 0x640503:
                case 0x640603:
                case 0x640703:
                case 0x640803:
                case 0x640903:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[7]|(data_int[8]<<8));
                    break;
                case 0x640205:
                case 0x640305:
                case 0x640405:
                case 0x640505:
                case 0x640605:
                case 0x640705:
                case 0x640805:
                case 0x640905:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[9]|(data_int[10]<<8));
                    break;
                case 0x640207:
                case 0x640307:
                case 0x640407:
                case 0x640507:
                case 0x640607:
                case 0x640707:
                case 0x640807:
                case 0x640907:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[11]|(data_int[12]<<8));
                    break;
                case 0x6D0202:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[7] << 16 | data_int[6]<<8 | data_int[5]);
                    id = 238;
                    break;
                case 0x6D0205:
                    if (length < 13) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.1f", (data_int[10]<<16|data_int[9]<<8|data_int[8])*0.1f);
                    id = 239;
                    break;
                case 0x6D0207:
                    if (length < 13) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.1f", (data_int[12]<<8|data_int[11])*0.1f);
                    id = 240;
                    break;
                case 0x6D0301:
                    if (length < 10) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.1f", (data_int[6]<<8|data_int[5])*0.1f);
                    id = 241;
                    break;
                case 0x6D0304:
                    if (length < 10) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.1f", (data_int[9]<<16|data_int[8]<<8|data_int[7])*0.1f);
                    id = 242;
                    break;
                case 0x6D0400:
                    if (length < 6) {
                        return false;
                    }
                    local_auto_off_recv = data_int[5];
                    if(0xFF == data_int[5]){
                        local_auto_off = system_auto_off+1;
                        value="Never shutdown";
                    } else {
                            local_auto_off = data_int[5];
                            // This follows the same clamping rule as 0x630300; only the reported
                            // id differs.
                            if (local_auto_off > system_auto_off) {
                                local_auto_off = system_auto_off;
                                if (auto_off_backup < 0)
                                    return false;
                            }
                            value = String.valueOf(local_auto_off);
                    }
                    id = 243;
                    break;
                case 0x3100021:
                    if (canStateCount > 0) {
                        return false;
                    }
                    // Integer arithmetic runs before the float division, so truncation happens
                    // twice. For example, raw 1250 with byte 7 = 10: (1250-750)*10*88 = 440000;
                    // /2450 = 179 with the remainder dropped; /9.55 = 18.74, and the cast gives
                    // 18. A raw value below 750 gives a negative result.
                    value = String.valueOf((int) (((data_int[6]<<8|data_int[5]) - 750) * data_int[7] * 88 / 2450 / 9.55f));
                    id = 230;
                    break;
                case 0x6300004:
                    if (length < 9) {
                        return false;
                    }
                    // Bit 4 of byte 5 picks the mode, and each mode reports under its own id. For
                    // example, 0x10 gives Sport and 0x00 gives ECO.
                    if (1 == (data_int[5]>>4 & 0x01)) {
                        value = "Sport mode";
                        id = 174;
                    } else {
                        value = "ECO mode";
                        id = 175;
                    }
                    break;
                case 0xF340001:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[6]<<8|data_int[5]);
                    id = 3942;
                    break;
                case 0xF340003:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[8]<<8|data_int[7]);
                    id = 3941;
                    break;
                case 0xF340004:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[9]);
                    id = 3939;
                    break;
                case 0xF340005:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[10]);
                    id = 3940;
                    break;
                case 0xF340006:
                    if (length < 12) {
                        return false;
                    }
                    value=String.valueOf(data_int[11]);
                    id = 4071;
                    break;
                case 0xF340101:
                    if (length < 10) {
                        return false;
                    }
                    if(128 == (data_int[6] & 0x80))
                        value = String.format(Locale.US,"%.2f", (0x10000 - (data_int[6]<<8|data_int[5]))*0.01f);
                    else
                        value = String.format(Locale.US,"%.2f", (data_int[6]<<8|data_int[5])*0.01f);
                    id = 3938;
                    break;
                case 0xF340103:
                    if (length < 10) {
                        return false;
                    }
                    value = String.format(Locale.US,"%.2f", (data_int[8]<<8|data_int[7])*0.01f);
                    id = 3937;
                    break;
                case 0xF340104:
                    if (length < 10) {
                        return false;
                    }
                    value = String.valueOf(data_int[9]-40);
                    id = 3936;
                    break;
                case 0xF342203:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 5));
                    id = 0xF342203;
                    break;
                case 0xF342207:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 9));
                    id = 0xF342207;
                    break;
                case 0xF342302:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[7] << 16 | data_int[6]<<8 | data_int[5]);
                    id = 0xF342302;
                    break;
                case 0xF342305:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[10] << 16 | data_int[9]<<8 | data_int[8]);
                    id = 0xF342305;
                    break;
                case 0xF342307:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[12] << 16 | data_int[11]<<8 | data_int[10]);
                    id = 0xF342307;
                    break;
                case 0xF342402:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(data_int[7] << 16 | data_int[6]<<8 | data_int[5]);
                    id = 0xF342402;
                    break;
                case 0xF342406:
                    if (length < 12) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 8));
                    id = 0xF342406;
                    break;
                case 0xF342501:
                    if (length < 11) {
                        return false;
                    }
                    value = String.format(Locale.US,"%.1f", (data_int[6]<<8|data_int[5])*0.4f);
                    id = 0xF342501;
                    break;
                case 0xF342505:
                    if (length < 11) {
                        return false;
                    }
                    value = String.format(Locale.US, "%.2f", Util.byte2int(data, 7) * 0.01f);
                    id = 0xF342505;
                    break;
                case 0xF640000:
                    if (length < 9) {
                        return false;
                    }
                    if (data_int[4] != 0) {
                        value = String.valueOf(data_int[5]);
                        id = 4057;
                        init_cmd_list.remove((Integer)0xF6400);
                        init_cmd_list.remove((Integer)0xF6401);
                        // request one more record for every four reported; the cases fall through
                        switch((data_int[5]&0xff)/4){
                            case 8:
                                init_cmd_list.add(0xF6409);
                            case 7:
                                init_cmd_list.add(0xF6408);
                            case 6:
                                init_cmd_list.add(0xF6407);
                            case 5:
                                init_cmd_list.add(0xF6406);
                            case 4:
                                init_cmd_list.add(0xF6405);
                            case 3:
                                init_cmd_list.add(0xF6404);
                            case 2:
                                init_cmd_list.add(0xF6403);
                            case 1:
                                init_cmd_list.add(0xF6402);
                        }
                        get_init_data();
                    }
                    else {
                        if (is_log_all())
                            Log.d("PlBleService", "640000 123" + Util.byte2HexStr_haspace(data));
                        return false;
                    }
                    break;
                case 0xF640001:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[6]);
                    break;
                case 0xF640003:
                    if (length < 9) {
                        return false;
                    }
                    value = String.valueOf(data_int[7]|(data_int[8]<<8));
                    id = 4085;
                    break;
                case 0xF640101:
                    if (length < 11) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]|(data_int[6]<<8));
                    id = 3943;
                    break;
                case 0xF640103:
                    if (length < 11) {
                        return false;
                    }
                    value = String.valueOf(data_int[7]|(data_int[8]<<8));
                    id = 3945;
                    break;
                case 0xF640105:
                    if (length < 11) {
                        return false;
                    }
                    value = String.valueOf(data_int[9]|(data_int[10]<<8));
                    id = 3944;
                    break;
                case 0xF640201:
                case 0xF640301:
                case 0xF640401:
                case 0xF640501:
                case 0xF640601:
                case 0xF640701:
                case 0xF640801:
                case 0xF640901:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[5]|(data_int[6]<<8));
                    break;
                case 0xF640203:
                case 0xF640303:
                case 0xF640403:
                case 0xF640503:
                case 0xF640603:
                case 0xF640703:
                case 0xF640803:
                case 0xF640903:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[7]|(data_int[8]<<8));
                    break;
                case 0xF640205:
                case 0xF640305:
                case 0xF640405:
                case 0xF640505:
                case 0xF640605:
                case 0xF640705:
                case 0xF640805:
                case 0xF640905:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[9]|(data_int[10]<<8));
                    break;
                case 0xF640207:
                case 0xF640307:
                case 0xF640407:
                case 0xF640507:
                case 0xF640607:
                case 0xF640707:
                case 0xF640807:
                case 0xF640907:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(data_int[11]|(data_int[12]<<8));
                    break;

                default:
                    break;
            }

            // An unchanged value normally ends here with false and no callback. The branches below
            // let some ids through anyway: the first PAS repeat, the ids listed next, and the
            // first auto-off repeat once the limit is known.
            if(value.equals(str_value)) {
                // While pas_level_once is set, the first repeat of a PAS level is still reported,
                // and the flag is cleared so later repeats are suppressed.
                if((234 == id || 74 == id) && pas_level_once) {
                    pas_level_once = false;
                } else if(164 == id || 165 == id || 176 == id
                        || 6491392 == id || 6543617 == id || 6295827 == id) {
                    // these are reported even when the value is unchanged
                } else if((173 == id  || 243 == id) && auto_off_backup > 0 && auto_off_enabled) {
                    auto_off_enabled = false;
                } else
                    return false;
            }

            // str_value is stored before the callback, so the next identical frame counts as
            // unchanged even when callback is null.
            str_value = value;
            if(is_log_verbose() || is_log_all()) {
                print_info();
            }

            if(null != callback) {
                // The fault text is never forwarded as-is. Only "Normal" produces a callback, sent
                // as "0"; any other fault string is stored in str_value with no callback.
                if(9 == cmd_id) {
                    if(value.equals("Normal"))
                        callback.onDataReceived(cmd_id, "0");
                } else if(0 != id)
                    callback.onDataReceived(id, value);
            }

            return true;
        }
    }

}
