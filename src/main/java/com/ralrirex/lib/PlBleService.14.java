package com.ralrirex.lib;

import android.app.Service;
import android.os.Binder;
import android.util.Log;
import java.util.Locale;

//==========================================
//  PlBleService
//==========================================

public class PlBleService extends Service {

    /**
     * Static, so every service instance and every UartInfo shares one value. It starts at 9 and is
     * overwritten whenever a 0x72 frame is parsed in update_value.
     */
    public static int pas_max_level = 9;                                    //pas level

    /**
     * May stay null. update_value still stores each new value but then notifies no one.
     */
    PlBleCallback callback = null;


    //  Binder returning this service
    /////////////////////////////////////////////////////////////

    public class LocalBinder extends Binder {
        /**
         * Hands out the enclosing service instance itself, so in-process clients call its methods
         * directly.
         */
        public PlBleService getService() {
            return PlBleService.this;
        }
    }


    /**
     * Inner (non-static) class. Each instance belongs to an enclosing PlBleService and reads that
     * service's callback and bytesToHexStringCalvadex. cmd_id picks the decoding in update_value.
     * str_value holds the last decoded text.
     */
    public final class UartInfo {
        public int cmd_id;
        public String str_info;
        public String str_value;

        public UartInfo(int cmd_id, String str_info, String str_value) {
            this.cmd_id = cmd_id;
            this.str_info = str_info;
            this.str_value = str_value;
        }

        /**
         * Decodes one payload according to cmd_id and stores it in str_value. Logging and the
         * callback happen only when the text changes. Multi-byte fields are big-endian. Each case
         * reads a fixed number of leading bytes, so a shorter array throws
         * ArrayIndexOutOfBoundsException. Extra bytes are ignored. Only 0xD1, 0x0B and the default
         * case avoid indexing a fixed position.
         */
        public final void update_value(byte[] data) {
            String new_value;
            // Widens each byte to 0..255 so that 0xFF reads as 255 and not -1 when shifted and
            // added.
            Integer[] i_data = new Integer[data.length];
            for (int i = 0; i < data.length; i++) i_data[i] = (data[i] & 0xFF);

            // Stays 0 for 0x89 and for any cmd_id without a case. The callback then receives id 0.
            int msg_id = 0;

            switch (cmd_id) {

                case 0x40:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x40;
                    break;
                case 0x41:
                    // One byte in tenths. For example, 123 becomes "12.3".
                    new_value = (i_data[0] / 10) + "." + (i_data[0] % 10);
                    msg_id = 0x41;
                    break;
                case 0x42:
                    // Two bytes in tenths. For example, 0x01 0x2C gives 300, which becomes "30.0".
                    int tmp = (i_data[0] << 8) + i_data[1];
                    new_value = (tmp / 10) + "." + (tmp % 10);
                    msg_id = 0x42;
                    break;
                case 0x43:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x43;
                    break;
                case 0x44:
                    int speed = (i_data[0] << 8) + i_data[1];
                    new_value = (speed / 10) + "." + (speed % 10);
                    msg_id = 0x44;
                    break;
                case 0x45:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x45;
                    break;
                case 0x46: {
                    // Three bytes, high first. For example, 0x01 0x02 0x03 gives 65536 + 512 + 3 =
                    // 66051.
                    int tmp_int = (i_data[0] << 8 << 8) + (i_data[1] << 8) + i_data[2];
                    new_value = String.valueOf(tmp_int);
                    msg_id = 0x46;
                }
                break;

                case 0x47: {
                    int tmp_int = (i_data[0] << 8) + i_data[1];
                    new_value = (tmp_int / 10) + "." + (tmp_int % 10);
                    msg_id = 0x47;
                }
                break;

                case 0x50:
                    // Locale.US keeps the decimal point a dot whatever the device locale is. For
                    // example, 25 becomes "2.5".
                    new_value = String.format(Locale.US, "%.1f", i_data[0] * 0.1f);
                    msg_id = 0x50;
                    break;

                case 0x61:
                    new_value = String.valueOf((i_data[0] << 8) + i_data[1]);
                    msg_id = 0x61;
                    break;
                case 0x62:
                    new_value = String.valueOf((i_data[0] << 8) + i_data[1]);
                    msg_id = 0x62;
                    break;
                case 0x60: {
                    // signed 16-bit value in tenths
                    int tmp_short = ((i_data[0] & 0xff) << 8) | (i_data[1] & 0xff);
                    // The cast reinterprets the 16 bits as two's complement. For example, 0xFF
                    // 0x9C becomes -100.
                    short temp = (short) tmp_short;
                    // The fraction digit is made non-negative so that only the integer part
                    // carries the sign. For example, -15 gives -1 and 5, so "-1.5", and -100 gives
                    // "-10.0".
                    new_value = new StringBuilder()
                            .append(temp / 10)
                            .append(".")
                            .append(temp > 0 ? temp % 10 : 0 - temp % 10)
                            .toString();
                    msg_id = 0x60;
                }
                break;

                case 0x63:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x63;
                    break;
                case 0x64:
                    // reported under the same id as 0x63
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x63;
                    break;
                case 0x65:
                    new_value = String.valueOf((i_data[0] << 8) + i_data[1]);
                    msg_id = 0x65;
                    break;
                case 0x66:
                    new_value = String.valueOf((i_data[0] << 8) + i_data[1]);
                    msg_id = 0x66;
                    break;
                case 0x67:
                    new_value = String.valueOf((i_data[0] << 8) + i_data[1]);
                    msg_id = 0x67;
                    break;
                case 0x68:
                    new_value = String.valueOf((i_data[0] << 8 << 8) + (i_data[1] << 8) + i_data[2]);
                    msg_id = 0x68;
                    break;
                case 0x69:
                    new_value = String.valueOf((i_data[0] << 8 << 8) + (i_data[1] << 8) + i_data[2]);
                    msg_id = 0x69;
                    break;
                case 0x6A:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x6A;
                    break;

                case 0x09:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x09;
                    break;
                case 0x82:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x82;
                    break;
                case 0x87:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x87;
                    break;
                case 0x89:
                    // value is kept but not reported with an id
                    Log.d("PlBleService", "89 error");
                    new_value = String.valueOf(i_data[0]);
                    break;
                case 0x71:
                    new_value = String.valueOf((i_data[0] << 8) + i_data[1]);
                    msg_id = 0x71;
                    break;
                case 0xD2:
                    new_value = String.valueOf((i_data[0] << 8) + i_data[1]);
                    msg_id = 0xD2;
                    break;
                case 0x8B: {
                    int Diameter_Size = (i_data[0] << 8) + i_data[1];
                    new_value = (Diameter_Size / 10) + "." + (Diameter_Size % 10);
                    msg_id = 0x8B;
                }
                break;

                case 0x70:
                    new_value = String.valueOf((i_data[0] << 8) + i_data[1]);
                    msg_id = 0x70;
                    break;
                case 0x72: {
                    int pas = i_data[0];
                    new_value = String.valueOf(pas);
                    // Besides reporting the value, this replaces the shared static pas_max_level
                    // for the whole process.
                    PlBleService.pas_max_level = pas;
                    msg_id = 0x72;
                }
                break;

                case 0x4B: {
                    new_value = String.valueOf((i_data[0] << 8) + i_data[1]);
                    msg_id = 0x4B;
                }
                break;

                case 0x4A:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x4A;
                    break;

                case 0xA3:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0xA3;
                    break;

                case 0xD1:
                    // Uses the whole payload, whatever its length, not a fixed number of bytes.
                    new_value = Util.byte2HexStr(data);
                    msg_id = 0xD1;
                    break;

                case 0xD3:
                    // The trailing space is part of the stored text, so it also takes part in the
                    // change comparison below.
                    new_value = ((i_data[0] << 8) + i_data[1]) + " ";
                    msg_id = 0xD3;
                    break;
                case 0xD4:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0xD4;
                    break;
                case 0x0B: {
                    // The false argument is used here. After the callback, the same helper is
                    // called again with true.
                    new_value = PlBleService.this.bytesToHexStringCalvadex(data, false);
                    msg_id = 0x0B;
                }
                break;

                default:
                    // Unknown ids always store "0". After the first change, they stop triggering
                    // the callback.
                    new_value = "0";
                    break;
            }

            //Log all new changes - prevent log flooding
            if(new_value.equals(str_value) == false) {
                // On the first call str_value may still be the constructor value. If that value is
                // null, equals returns false, so the first decode is always reported.
                str_value = new_value;
                // Logs only when one of these flags is set. Without them a change is still stored
                // and sent to the callback.
                if (is_log_verbose() || is_log_uart() || is_log_all()) {
                    switch (cmd_id) {
                        case 0x40:
                            Log.e("PlBleService", "new EBoxInfHeadLight: " + str_value);
                            break;
                        case 0x41:
                            Log.e("PlBleService", "new EBoxInfCurrent(A): " + str_value);
                            break;
                        case 0x42:
                            Log.e("PlBleService", "new EBoxInfVoltage(V): " + str_value);
                            break;
                        case 0x46:
                            Log.e("PlBleService", "new EBoxInfODO(km): " + str_value);
                            break;
                        case 0x50:
                            Log.e("PlBleService", "new EBoxInfBatteryCapacity_AH(A): " + str_value);
                            break;
                        case 0x61:
                            Log.e("PlBleService", "new EBoxInfBMSVoltage(mV): " + str_value);
                            break;
                        case 0x70:
                            Log.e("PlBleService", "new EBoxInfCal(Kcal): " + str_value);
                            break;
                        case 0x43:
                            Log.e("PlBleService", "new EBoxInfBatteryCapacity: " + str_value);
                            break;
                        case 0x47:
                            Log.e("PlBleService", "new EBoxInfTrip(km): " + str_value);
                            break;
                        case 0x44:
                            Log.e("PlBleService", "new EBoxInfSpeed(km/hr): " + str_value);
                            break;
                        case 0x45:
                            Log.e("PlBleService", "new EBoxInfTemperature(C): " + str_value);
                            break;
                        case 0x60:
                            Log.e("PlBleService", "new EBoxInfBMSTemperature(C): " + str_value);
                            break;
                        // Chosen by cmd_id, not msg_id. So 0x64 has its own log line here even
                        // though the callback receives it as 0x63.
                        case 0x64:
                            Log.e("PlBleService", "new EBoxInfBMSRelPercent %: " + str_value);
                            break;
                        case 0x63:
                            Log.e("PlBleService", "new EBoxInfBMSRelPercent %: " + str_value);
                            break;
                        case 0x09:
                            Log.e("PlBleService", "new EBoxErrorCode: " + str_value);
                            break;
                        case 0x65:
                            Log.e("PlBleService", "new EBoxInfBMSRemainCapacity(mAh): " + str_value);
                            break;
                        case 0x66:
                            Log.e("PlBleService", "new EBoxInfBMSFullCapacity(mAh): " + str_value);
                            break;
                        case 0x67:
                            Log.e("PlBleService", "new EBoxInfBMSCycleCount: " + str_value);
                            break;
                        case 0x62:
                            Log.e("PlBleService", "new EBoxInfBMSCurrent(mA): " + str_value);
                            break;
                        case 0x68:
                            Log.e("PlBleService", "new EBoxInfBMSCurChaInterval(min): " + str_value);
                            break;
                        case 0x69:
                            Log.e("PlBleService", "new EBoxInfBMSMaxChaInterval(min): " + str_value);
                            break;
                        case 0x6A:
                            Log.e("PlBleService", "new EBoxInfBMSNowCapacity %: " + str_value);
                            break;
                        case 0x71:
                            Log.e("PlBleService", "new EBoxInfremaindistance(km): " + str_value);
                            break;
                        case 0xD2:
                            Log.e("PlBleService", "new EBoxInfTouque: " + str_value);
                            break;
                        case 0x72:
                            Log.e("PlBleService", "new EBoxInfPASnum: " + str_value);
                            break;
                        case 0x4B:
                            Log.e("PlBleService", "new EBoxInfCadence: " + str_value);
                            break;
                        case 0xD4:
                            Log.e("PlBleService", "new EBoxInfHeartRate: " + str_value);
                            break;
                        case 0xD3:
                            Log.e("PlBleService", "new EBoxInfTwist: " + str_value);
                            break;
                        case 0xD1:
                            Log.e("PlBleService", "new EBoxInfSensor_Model: " + str_value);
                            break;
                        case 0x8B:
                            Log.e("PlBleService", "new EBoxResWheelDiameter(inch): " + str_value);
                            break;
                        // 0x37 has no decoding case above. It falls to the default, so this line
                        // can only log "0".
                        case 0x37:
                            Log.e("PlBleService", "new EBoxInfMotorStatus: " + str_value);
                            break;
                        case 0x0B:
                            Log.e("PlBleService", "new BASIC INFORMATION: " + str_value);
                            break;
                        case 0x82:
                            Log.e("PlBleService", "new EBoxResCurrentLimit(A): " + str_value);
                            break;
                        case 0x87:
                            Log.e("PlBleService", "new EBoxResSpeedLimit(km/hr): " + str_value);
                            break;
                        case 0xA3:
                            Log.e("PlBleService", "new EBoxResHeadLight: " + str_value);
                            break;
                        case 0x4A:
                            Log.e("PlBleService", "new EBoxInfPASLevel: " + str_value);
                            break;


                    }
                }

                // Fires only when the decoded text differs from the previous one. Repeated
                // identical frames are silent.
                if (callback != null) {
                    callback.onDataReceived(msg_id, str_value);
                    // Runs after the callback has seen the value, and only when a callback is set.
                    if (0x0B == msg_id)
                        PlBleService.this.bytesToHexStringCalvadex(data, true);
                }

            }


        }

        /**
         * Logs the current str_value for the same ids as update_value. It does not check the log
         * flags and does not compare against the previous value.
         */
        private void print_info() {
            switch (cmd_id) {
                case 0x40:
                    Log.e("PlBleService", "new EBoxInfHeadLight: " + str_value);
                    break;
                case 0x41:
                    Log.e("PlBleService", "new EBoxInfCurrent(A): " + str_value);
                    break;
                case 0x42:
                    Log.e("PlBleService", "new EBoxInfVoltage(V): " + str_value);
                    break;
                case 0x46:
                    Log.e("PlBleService", "new EBoxInfODO(km): " + str_value);
                    break;
                case 0x50:
                    Log.e("PlBleService", "new EBoxInfBatteryCapacity_AH(A): " + str_value);
                    break;
                case 0x61:
                    Log.e("PlBleService", "new EBoxInfBMSVoltage(mV): " + str_value);
                    break;
                case 0x70:
                    Log.e("PlBleService", "new EBoxInfCal(Kcal): " + str_value);
                    break;
                case 0x43:
                    Log.e("PlBleService", "new EBoxInfBatteryCapacity: " + str_value);
                    break;
                case 0x47:
                    Log.e("PlBleService", "new EBoxInfTrip(km): " + str_value);
                    break;
                case 0x44:
                    Log.e("PlBleService", "new EBoxInfSpeed(km/hr): " + str_value);
                    break;
                case 0x45:
                    Log.e("PlBleService", "new EBoxInfTemperature(C): " + str_value);
                    break;
                case 0x60:
                    Log.e("PlBleService", "new EBoxInfBMSTemperature(C): " + str_value);
                    break;
                case 0x64:
                    Log.e("PlBleService", "new EBoxInfBMSRelPercent %: " + str_value);
                    break;
                case 0x63:
                    Log.e("PlBleService", "new EBoxInfBMSRelPercent %: " + str_value);
                    break;
                case 0x09:
                    Log.e("PlBleService", "new EBoxErrorCode: " + str_value);
                    break;
                case 0x65:
                    Log.e("PlBleService", "new EBoxInfBMSRemainCapacity(mAh): " + str_value);
                    break;
                case 0x66:
                    Log.e("PlBleService", "new EBoxInfBMSFullCapacity(mAh): " + str_value);
                    break;
                case 0x67:
                    Log.e("PlBleService", "new EBoxInfBMSCycleCount: " + str_value);
                    break;
                case 0x62:
                    Log.e("PlBleService", "new EBoxInfBMSCurrent(mA): " + str_value);
                    break;
                case 0x68:
                    Log.e("PlBleService", "new EBoxInfBMSCurChaInterval(min): " + str_value);
                    break;
                case 0x69:
                    Log.e("PlBleService", "new EBoxInfBMSMaxChaInterval(min): " + str_value);
                    break;
                case 0x6A:
                    Log.e("PlBleService", "new EBoxInfBMSNowCapacity %: " + str_value);
                    break;
                case 0x71:
                    Log.e("PlBleService", "new EBoxInfremaindistance(km): " + str_value);
                    break;
                case 0xD2:
                    Log.e("PlBleService", "new EBoxInfTouque: " + str_value);
                    break;
                case 0x72:
                    Log.e("PlBleService", "new EBoxInfPASnum: " + str_value);
                    break;
                case 0x4B:
                    Log.e("PlBleService", "new EBoxInfCadence: " + str_value);
                    break;
                case 0xD4:
                    Log.e("PlBleService", "new EBoxInfHeartRate: " + str_value);
                    break;
                case 0xD3:
                    Log.e("PlBleService", "new EBoxInfTwist: " + str_value);
                    break;
                case 0xD1:
                    Log.e("PlBleService", "new EBoxInfSensor_Model: " + str_value);
                    break;
                case 0x8B:
                    Log.e("PlBleService", "new EBoxResWheelDiameter(inch): " + str_value);
                    break;
                case 0x37:
                    Log.e("PlBleService", "new EBoxInfMotorStatus: " + str_value);
                    break;
                case 0x0B:
                    Log.e("PlBleService", "new BASIC INFORMATION: " + str_value);
                    break;
                case 0x82:
                    Log.e("PlBleService", "new EBoxResCurrentLimit(A): " + str_value);
                    break;
                case 0x87:
                    Log.e("PlBleService", "new EBoxResSpeedLimit(km/hr): " + str_value);
                    break;
                case 0xA3:
                    Log.e("PlBleService", "new EBoxResHeadLight: " + str_value);
                    break;
                case 0x4A:
                    Log.e("PlBleService", "new EBoxInfPASLevel: " + str_value);
                    break;

            }
        }
    }

}
