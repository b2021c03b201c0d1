package com.ralrirex.lib;

import android.app.Service;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class PlBleService extends Service {



    final class ErrorInfo {
        int cmd_id;
        String str_info;
        int count;
        boolean notified;

        public ErrorInfo(int id, String str) {
            cmd_id = id;
            str_info = str;
        }

        public ErrorInfo(int id) {
            cmd_id = id;
            count = 1;
        }
    }

    public class CanInfo {
        public int cmd_id_temp;
        public String device_ver;
        public int cmd_id;
        public String str_info;
        public String str_value;

        public CanInfo(int cmd_id, String str_info, String str_value) {
            this.cmd_id = cmd_id;
            this.str_info = str_info;
            this.str_value = str_value;
        }
    }


    private static String get_node_name(int nodeId) {
        switch (nodeId) {
            case 1:
                return "Sensor";
            case 2:
                return "Controller";
            case 3:
                break;
            case 4:
                return "Battery";
            case 15:
                return "Battery2";
            default:
                return "unknown device";
        }
        return "";
    }

    static void parseUartData(PlBleService service, byte[] data) {
        if (is_log_uart() || is_log_all()) {
            Util.print("", "recv data: " + data.length + ", " + Util.byte2HexStr(data));
        }

        if (data.length == 0) {
            return;
        }

        // single frame: 0x02, ..., cmd, len, payload, checksum, 0x03
        if (data[0] == 0x02 && data[data.length - 1] == 0x03) {
            if (data.length < 5 || data[3] < 0 || data[3] + 5 > data.length) {
                return;
            }
            int len = data[3] + 3;
            byte sum = 0;
            for (int i = 1; i <= len; i++) {
                sum += data[i];
            }
            if (sum != data[len + 1]) {
                return;
            }

            for (int i = 0; i < service.uart_info.length; i++) {
                if (data[2] != (byte) service.uart_info[i].cmd_id) {
                    continue;
                }
                byte[] value = new byte[data[3]];
                System.arraycopy(data, 4, value, 0, data[3]);
                service.uart_info[i].update_value(value);

                if (data[2] == (byte) 0x89) {
                    Log.e("MotorCo", (int) data[4] + "" + Util.byte2HexStr(data));
                    Log.d("", "89");
                    PlLog.d((int) data[4] + "#" + local_pas_level + " *recv 89 " + Util.byte2HexStr_haspace(data));
                    local_pas_level = data[4];
                    Log.e("", "--89 " + local_pas_level + " " + (int) data[4]);
                } else if (data[2] == 0x4A) {
                    PlLog.d((int) data[4] + "#" + local_pas_level + " *recv 4a " + Util.byte2HexStr_haspace(data));
                    if (is_log_uart() || is_log_all()) {
                        Log.w("", "" + local_pas_level);
                    }
                }

                if (data[2] == 0x4A && type_4a_delay) {
                    local_pas_level = data[4];
                    if (is_log_uart() || is_log_all()) {
                        Log.e("", "" + local_pas_level + " " + (int) data[4]);
                    }
                }
                break;
            }

            if (data[2] == (byte) 0xD5) {
                if (data[4] == 0) {
                    pin_status = "UNSET";
                } else if (data[4] == 1) {
                    pin_status = "UNAUTH";
                } else if (data[4] == 2) {
                    pin_status = "AUTH";
                } else {
                    pin_status = "UNKNOWN";
                }
            }

            if (data[2] == (byte) 0xA2 && data[4] == 0 && service.callback != null) {
                service.callback.onDataReceived(0xA2, String.valueOf(data[4]));
                service.readChar(UUID_DEV_SERVICE, UUID_DEV_NAME);
            }
            return;
        }

        // first frame of a multi-frame packet: 0xAB, 0x01, cmd
        if (data.length >= 3 && data[0] == (byte) 0xAB && data[1] == 0x01) {
            service.multiFrameCmdId = data[2];
            service.expected_seq = 2;
            service.buffer_checksum = 0;
            service.buffer_offset = 0;
            if (is_log_uart() || is_log_all()) {
                Log.d("", "first " + Util.byte2HexStr_haspace(data));
            }
            return;
        }

        // last frame of a multi-frame packet: checksum, 0xAA, 0x55
        if (data.length >= 3 && data[1] == (byte) 0xAA && data[2] == 0x55) {
            for (int i = 0; i < service.buffer_offset; i++) {
                service.buffer_checksum += service.frameBuffer[i];
            }
            if (is_log_uart() || is_log_all()) {
                Log.d("", "over. offset: " + service.buffer_offset + " checksum: " + (int) service.buffer_checksum + ", "
                        + Util.byte2HexStr_haspace(service.frameBuffer));
            }
            if (service.buffer_checksum == data[0]) {
                for (int i = 0; i < service.uart_info.length; i++) {
                    if (service.multiFrameCmdId == service.uart_info[i].cmd_id) {
                        byte[] value = new byte[service.buffer_offset];
                        System.arraycopy(service.frameBuffer, 0, value, 0, service.buffer_offset);
                        service.uart_info[i].update_value(value);
                        return;
                    }
                }
            }
            return;
        }

        // continuation frame: sequence number followed by payload
        if (data[0] == (byte) service.expected_seq) {
            if (service.buffer_offset < 0
                    || service.buffer_offset + data.length - 1 > service.frameBuffer.length) {
                return;
            }
            service.expected_seq++;
            System.arraycopy(data, 1, service.frameBuffer, service.buffer_offset, data.length - 1);
            service.buffer_offset += data.length - 1;
            if (is_log_uart() || is_log_all()) {
                Log.d("", "continue " + Util.byte2HexStr_haspace(data));
            }
        }
    }

    static String getErrorString(PlBleService service) {
        String s = "";
        for (int i = 0; i < service.error_list.size(); i++) {
            ErrorInfo info = service.error_list.get(i);
            boolean found = false;
            for (int j = 0; j < service.errorInfoTable.length; j++) {
                ErrorInfo entry = service.errorInfoTable[j];
                boolean match;
                // node 0x0F errors match on the full id, others on the low byte only
                if ((info.cmd_id >> 8 & 0xff) == 0x0F) {
                    match = info.count >= 3 && info.cmd_id == entry.cmd_id;
                } else {
                    match = info.count >= 3 && (info.cmd_id & 0xff) == entry.cmd_id;
                }
                if (match) {
                    s = s + entry.str_info + "\n";
                    if (service.callback != null && info.notified) {
                        info.notified = false;
                        service.callback.onDataReceived(9,
                                String.format(Locale.US, "", Integer.valueOf(info.cmd_id & 0xff)));
                    }
                    found = true;
                    break;
                }
            }
            if (info.count >= 3 && !found) {
                s = s + String.format(Locale.US, "", Integer.valueOf(info.cmd_id & 0xff)) + "\n";
                if (service.callback != null) {
                    service.callback.onDataReceived(9,
                            String.format(Locale.US, "", Integer.valueOf(info.cmd_id & 0xff)));
                }
            }
        }
        return s.equals("") ? "Normal" : s;
    }

    private static Handler mHandler = new Handler();
    public ArrayList<ErrorInfo> error_list = new ArrayList<ErrorInfo>();

    public static final class NaviBean {
        public ArrayList<String> data_queue = new ArrayList<String>();
        public byte[] current_data = null;
        public int retrans = 0;

        public NaviBean() {
            reset();
        }

        @Override
        public final String toString() {
            return "NaviBean{ size:" + data_queue.size() + ", retrans:" + retrans + ", " + data_queue + ", data:" + Util.byte2HexStr_haspace(current_data) + "}";
        }

        public final void reset() {
            data_queue.clear();
            current_data = null;
            retrans = 0;
        }

        private void addData(byte[] data) {
            data_queue.add(Util.byte2HexStr_haspace(data));
        }

        private void removeData() {
            current_data = null;
            retrans = 0;
            if (data_queue.size() > 0) {
                data_queue.remove(0); // remove first data
            }
        }

        public final byte[] getData() {
            if (data_queue.size() <= 0) {
                reset(); // reset
                return null;
            }
            // data_queue.size()>0:
            if (current_data == null) { // first send
                current_data = Util.hexStringToBytes(data_queue.get(0));
                retrans = 0;
                return current_data;
            } else {
                // not first send
                if (++retrans < 3) {
                    return current_data;
                } else {
                    retrans = 0;
                    data_queue.remove(0); // remove first data
                    if (data_queue.size() <= 0) {
                        reset(); // reset
                        return null;
                    } else {
                        current_data = Util.hexStringToBytes(data_queue.get(0));
                        retrans = 0;
                        return current_data;
                    }
                }
            }
        }
    }


    public static final UUID UUID_CAN_TRANSMIT_TX = UUID.fromString("");


    public static final UUID UUID_DEV_SERVICE = UUID.fromString("");
    public static final UUID UUID_DEV_NAME = UUID.fromString("");

    public class CanParam1 { // command: 6011
        public byte data[] = new byte[64];
        public byte current_limit[] = new byte[9];
        public byte speed_limit[] = new byte[9];
        public byte check_sum = 0x00;
        public boolean is_update_param = false;
        public boolean is_setting_param = false;

        public void reset_param() {
            Arrays.fill(current_limit, (byte) 0);
            Arrays.fill(speed_limit, (byte) 0);
            Arrays.fill(data, (byte) 0);
            data[62] = (byte) 0xFF;
            check_sum = 0;
            is_update_param = false;
            is_setting_param = false;
        }

        public void print() {
            Log.e("", "canParam1 " + is_update_param + ", " + canParams.size() + ", " + is_setting_param + ", state: " + is_ready_set_param());
        }

        public boolean is_ready_set_param() {
            return is_update_param && (canParams.size() <= 0) && (is_setting_param == false);
        }

        // fills the levels between the set ones by interpolating, depending on the number of PAS levels
        private void adjustParam(byte[] p) {
            switch (local_pas_num) {
                case 3:
                    p[0] = (byte) ((p[2] & 0xff) / 3);
                    p[1] = (byte) ((p[2] & 0xff) * 2 / 3);
                    // p[3] = (p[4]+p[2])/2
                    p[3] = (byte) (p[2] + ((p[4] - p[2]) & 0xff) / 2);
                    p[5] = (byte) (p[4] + ((p[8] - p[4]) & 0xff) / 4);
                    p[6] = (byte) (p[4] + ((p[8] - p[4]) & 0xff) * 2 / 4);
                    p[7] = (byte) (p[4] + ((p[8] - p[4]) & 0xff) * 3 / 4);
                    break;
                case 4:
                    // p[1] = (p[2]+p[0])/2
                    p[1] = (byte) (p[0] + ((p[2] - p[0]) & 0xff) / 2);
                    p[3] = (byte) (p[2] + ((p[5] - p[2]) & 0xff) / 3);
                    p[4] = (byte) (p[2] + ((p[5] - p[2]) & 0xff) * 2 / 3);
                    p[6] = (byte) (p[5] + ((p[8] - p[5]) & 0xff) / 3);
                    p[7] = (byte) (p[5] + ((p[8] - p[5]) & 0xff) * 2 / 3);
                    break;
                case 5:
                    p[0] = (byte) (p[1] / 2);
                    // p[2] = (p[3]+p[1])/2
                    p[2] = (byte) (p[1] + ((p[3] - p[1]) & 0xff) / 2);
                    p[4] = (byte) (p[3] + ((p[5] - p[3]) & 0xff) / 2);
                    // p[6] = (p[7]+p[5])/2
                    p[6] = (byte) (p[5] + ((p[7] - p[5]) & 0xff) / 2);
                    break;

            }
        }

        public boolean set_param() {
            int i;

            if (!is_ready_set_param())
                return false;

            adjustParam(current_limit);
            adjustParam(speed_limit);

            System.arraycopy(current_limit, 0, data, 40, current_limit.length);
            System.arraycopy(speed_limit, 0, data, 49, speed_limit.length);
            data[62] = (byte) 0xFF;
            check_sum = 0;
            for (i = 0; i < data.length - 1; i++) {
                check_sum += data[i];
            }

            data[data.length - 1] = check_sum;

            if (is_log_all()) {
                Log.d("", "param1: " + data.length + ", " + Util.byte2HexStr_haspace(data));
            }

            canParamHeader[0] = (byte) 0x60;
            canParamHeader[1] = (byte) 0x11;
            is_setting_param = true;
            send_data_encry(new byte[]{}, UUID_CAN_TRANSMIT_TX, false);
            for (byte j = 0; j < 8; j++) {
                byte send_test2[] = new byte[13];
                send_test2[0] = 0x13;
                send_test2[2] = 0x00;
                send_test2[3] = (byte) (j - 1);

                send_test2[4] = (byte) (8);
                if (7 == j) {
                    send_test2[1] = 0x16;
                } else if (j == 0) {
                    send_test2[1] = 0x14;
                    send_test2[2] = (byte) 0x60;
                    send_test2[3] = (byte) 0x11;
                } else {
                    send_test2[1] = 0x15;
                }

                System.arraycopy(data, j * 8, send_test2, 5, 8);

                send_data_encry(send_test2, UUID_CAN_TRANSMIT_TX, false);
            }
            return true;
        }

        public void update_param(int cmd_id, UUID uuid) {
            byte[] data8_head_oem = this.data;
            System.arraycopy(data8_head_oem, 40, this.current_limit, 0, this.current_limit.length);
            System.arraycopy(data8_head_oem, 49, this.speed_limit, 0, this.speed_limit.length);

            int j = 0;
            for (j = 0; j < can_info.length; j++) {
                int id = (can_info[j].cmd_id >> 8) & 0xFFFF;
                if (id == 0x6011) {
                    can_info[j].update_value(this.data);
                }
            }
            is_update_param = true;

            if (callback != null) {
                callback.onDataReceived(0x6011, String.valueOf(cmd_id));
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    is_setting_param = false;
                    if (canParamHeader[0] == (byte) 0x60 && canParamHeader[1] == (byte) 0x11)
                        Arrays.fill(canParamHeader, (byte) 0);
                }
            }, 300);
        }
    }

    public class CanParam2 { // command: 6010
        public byte data[] = new byte[64];
        public byte acceleration[] = new byte[9];
        public boolean is_update_param = false;
        public boolean is_setting_param = false;

        public void reset_param() {
            Arrays.fill(acceleration, (byte) 0);
            Arrays.fill(data, (byte) 0);
            data[63] = 0;
            is_update_param = false;
            is_setting_param = false;
        }

        public void print() {
            Log.e("", "canParam2 " + is_update_param + ", " + canParams.size() + ", " + is_setting_param + ", state: " + is_ready_set_param());
        }

        public boolean is_ready_set_param() {
            return is_update_param && (canParams.size() <= 0) && (is_setting_param == false);
        }

        public boolean set_param() {
            if (!is_ready_set_param())
                return false;

            System.arraycopy(acceleration, 0, data, 1, acceleration.length);

            if (is_log_all()) {
                Log.d("", "param2: " + data.length + ", " + Util.byte2HexStr_haspace(data));
            }

            canParamHeader[0] = (byte) 0x60;
            canParamHeader[1] = (byte) 0x10;
            is_setting_param = true;
            send_data_encry(new byte[]{}, UUID_CAN_TRANSMIT_TX, false);
            for (byte k = 0; k < 8; k++) {
                byte send_test2[] = new byte[13];
                send_test2[0] = 0x13;
                send_test2[2] = 0x00;
                send_test2[3] = (byte) (k - 1);

                send_test2[4] = (byte) (8);
                if (7 == k) {
                    send_test2[1] = 0x16;
                } else if (k == 0) {
                    send_test2[1] = 0x14;
                    send_test2[2] = (byte) 0x60;
                    send_test2[3] = (byte) 0x10;
                } else {
                    send_test2[1] = 0x15;
                }

                System.arraycopy(data, k * 8, send_test2, 5, 8);

                send_data_encry(send_test2, UUID_CAN_TRANSMIT_TX, false);
            }

            return true;
        }

        public void update_param(int cmd_id, UUID uuid) {
            System.arraycopy(this.data, 1, this.acceleration, 0, this.acceleration.length);

            int j = 0;
            for (j = 0; j < can_info.length; j++) {
                int id = (can_info[j].cmd_id >> 8) & 0xFFFF;
                if (id == 0x6010) {
                    can_info[j].update_value(this.data);
                }
            }
            is_update_param = true;

            if (callback != null) {
                callback.onDataReceived(0x6010, String.valueOf(cmd_id));
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    is_setting_param = false;
                    if (canParamHeader[0] == (byte) 0x60 && canParamHeader[1] == (byte) 0x10)
                        Arrays.fill(canParamHeader, (byte) 0);
                }
            }, 300);
        }
    }

    public class CanParam3 { // command: 6012
        public byte data[] = new byte[64];
        public byte pulseNum[] = new byte[2];
        public boolean is_update_param = false;
        public boolean is_setting_param = false;

        public void reset_param() {
            Arrays.fill(data, (byte) 0);
            data[63] = 0;
            is_update_param = false;
            is_setting_param = false;
        }

        public boolean is_ready_set_param() {
            return is_update_param && (canParams.size() <= 0) && (is_setting_param == false);
        }

        public void print() {
            Log.e("", "canParam3 " + is_update_param + ", " + canParams.size() + ", " + is_setting_param + ", state: " + is_ready_set_param());
        }

        public boolean set_param() {
            if (!is_ready_set_param())
                return false;

            if (is_log_all()) {
                Log.d("", "param3: " + data.length + ", " + Util.byte2HexStr_haspace(data));
            }

            data[36] = pulseNum[0];
            data[37] = pulseNum[1];

            canParamHeader[0] = (byte) 0x60;
            canParamHeader[1] = (byte) 0x12;
            is_setting_param = true;
            send_data_encry(new byte[]{}, UUID_CAN_TRANSMIT_TX, false); // start 开始
            for (byte j = 0; j < 8; j++) {
                byte send_test2[] = new byte[13];
                send_test2[0] = 0x13;
                send_test2[2] = 0x00;
                send_test2[3] = (byte) (j - 1);

                send_test2[4] = (byte) (8);
                if (7 == j) {
                    send_test2[1] = 0x16;
                } else if (j == 0) {
                    send_test2[1] = 0x14;
                    send_test2[2] = (byte) 0x60;
                    send_test2[3] = (byte) 0x12;
                } else {
                    send_test2[1] = 0x15;
                }

                System.arraycopy(data, j * 8, send_test2, 5, 8);

                send_data_encry(send_test2, UUID_CAN_TRANSMIT_TX, false);
            }


            return true;
        }

        public void update_param(int cmd_id, UUID uuid) {
            pulseNum[0] = data[36];
            pulseNum[1] = data[37];
            int j = 0;
            for (j = 0; j < can_info.length; j++) {
                int id = (can_info[j].cmd_id >> 8) & 0xFFFF;
                if (id == 0x6012) {
                    can_info[j].update_value(this.data);
                }
            }
            is_update_param = true;

            if (callback != null) {
                callback.onDataReceived(0x6012, String.valueOf(cmd_id));
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    is_setting_param = false;
                    Arrays.fill(canParamHeader, (byte) 0);
                }
            }, 300);
        }
    }

    PlBleCallback callback = null;

    private static ArrayList<Integer> canParams = new ArrayList<Integer>();
    private static byte[] canParamHeader = new byte[2];

    public static int local_pas_level = 0;
    public static int local_pas_num = 5;
    public static String pin_status = "";

    int multiFrameCmdId = 0;
    int expected_seq = 0;
    byte[] frameBuffer = new byte[255];
    int buffer_offset = 0;
    byte buffer_checksum = 0x00;
    public static boolean type_4a_delay = true;
}
