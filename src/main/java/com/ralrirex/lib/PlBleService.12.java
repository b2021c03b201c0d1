package com.ralrirex.lib;

import android.app.Service;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.UUID;

public class PlBleService extends Service {
    private static Handler mHandler = new Handler();
    public static final UUID UUID_CAN_TRANSMIT_TX = UUID.fromString("49d5571c-76b1-11e9-8f9e-2a86e4085a59");
    private static ArrayList<Integer> canNodeVersions = new ArrayList<>();
    private static int cmdRetryCount = 0;
    private static ArrayList<DeviceVer> deviceVerList = new ArrayList<>();
    private static ArrayList<DeviceVer> deviceVerCache = new ArrayList<>();
    private static ArrayList<DeviceVer> deviceVerRound = new ArrayList<>();
    private static DeviceVer curDeviceVer = null;
    private static ArrayList<Integer> canParams = new ArrayList<>();
    private static int cmd_id_temp = 0;
    PlBleCallback callback = null;
    private byte[] idlePacket = {19, 17, 0, 0, 0};
    private boolean commandQueueError = false;
    private ArrayList<String> errorMessages = new ArrayList<>();
    private int cmdDelayMs = 500;
    public CanParam1 canParam1 = new CanParam1();
    public CanParam2 canParam2 = new CanParam2();
    public CanParam3 canParam3 = new CanParam3();

    public class CanInfo {
        public int cmd_id_temp;
        public String device_ver;
        public String str_value;

        /**
         * Handles one segment of a multi-packet reply for curDeviceVer. It returns false when the
         * segment is rejected, and no ack is sent then. It returns true when the segment is
         * accepted, and also for a repeated segment, which is dropped without an ack.
         */
        private boolean update_long_data(byte[] pkt, int len, UUID uuid) {
            byte[] long_cmd = curLongCmd();

            if (is_log_verbose() || is_log_all()) {
                Log.d("PlBleService", "long_pkt: " + Util.byte2HexStr_haspace(pkt)
                        + ", cmd_timeout_cnt:" + cmdRetryCount
                        + ", long_cmd: " + curLongCmdSize() + ", " + Util.byte2HexStr_haspace(long_cmd)
                        + ", device_ver_list: " + deviceVerList.size()
                        + ", device_ver_list_round:" + deviceVerRound.size()
                        + ", device_ver_list_cache:" + deviceVerCache.size()
                        + ", cur_device_ver: " + curDeviceVer);
            }

            // Bytes 1 to 3 of the current long command are copied into the ack, so a missing or
            // short command ends the segment with no ack.
            if ((long_cmd == null) || (long_cmd.length < 5))
                return false;

            if (curDeviceVer == null) {
                if (is_log_verbose() || is_log_all())
                    Log.d("PlBleService", "!!!error!!! long_pkt, cur_device_ver is null");
                return false;
            }

            // A segment from a node other than the one being read is rejected, and the counters
            // stay unchanged.
            if (pkt[0] != curDeviceVer.can_id) {
                if (is_log_verbose() || is_log_all())
                    Log.d("PlBleService", "!!!error!!! long_pkt, cur_device_ver can_id is mismatch. ");
                return false;
            }
            // The low 3 bits of byte 1 select the segment kind. Kinds 6 and 5 must carry the
            // expected packet index in byte 3. Every other kind must equal nextState.
            int opr = pkt[1] & 0x7;
            if (opr == 0x6) {
                int ptk = ((int) pkt[3]) & 0xFF;
                if (ptk != curDeviceVer.nextPtk) {
                    if (is_log_verbose() || is_log_all())
                        Log.d("PlBleService", "!!!error!!! long_pkt, cur_device_ver nextPtk mismatch. nextPtk:" + curDeviceVer.nextPtk + " curPtk:" + ptk);
                    // Every mismatch sets the counter to 3. Any accepted segment resets it to 0
                    // below.
                    cmdRetryCount = 3;
                    return false;
                }
            } else {
                if (opr != curDeviceVer.nextState) {
                    if (is_log_verbose() || is_log_all())
                        Log.d("PlBleService", "!!!error!!! long_pkt, cur_device_ver nextState mismatch. nextState:" + curDeviceVer.nextState + " cur_opt:" + opr);
                    cmdRetryCount = 3;
                    return false;
                }
            }
            cmdRetryCount = 0;

            if (opr == 0x4) {
                // A kind-4 segment starts a transfer: byte 5 gives the length, the packet index
                // restarts at 0, and only kind-5 segments are expected next.
                curDeviceVer.len = ((int) pkt[5]) & 0xFF;
                curDeviceVer.nextPtk = 0;
                curDeviceVer.nextState = 0x5;
            } else if (opr == 0x5) {
                int ptk = ((int) pkt[3]) & 0xFF;
                if (ptk != curDeviceVer.nextPtk) {
                    if (is_log_verbose() || is_log_all())
                        Log.d("PlBleService", "!!!error!!! long_pkt, cur_device_ver nextPtk mismatch. nextPtk:" + curDeviceVer.nextPtk + " curPtk:" + ptk);
                    cmdRetryCount = 3;
                    return false;
                } else {
                    // Only kind 5 advances the index. A kind-6 segment is checked against it but
                    // leaves it unchanged.
                    curDeviceVer.nextPtk++;
                }
            }

            String repeat_pkt_print = Util.byte2HexStr_haspace(pkt);

            // a packet already received is dropped without a new ack
            if (errorMessages.contains(repeat_pkt_print)) {
                if (is_log_verbose() || is_log_all())
                    Log.d("PlBleService", "!!!error!!! long_pkt, get repeat can node ack package, drop it: " + repeat_pkt_print);
                return true;
            }
            // The list is cleared only when a transfer ends (len == 6), so duplicates are detected
            // within one transfer only.
            errorMessages.add(repeat_pkt_print);

            // A segment with byte 2 == 0x60 is a header. It appends a label and picks the reply
            // id. Any other segment carries payload. For an unlisted node id, neither happens, but
            // the segment is still acked.
            boolean copy_payload = false;
            switch (pkt[0]) {
                case 0x0f:
                    if (0x60 != pkt[2]) {
                        copy_payload = true;
                        break;
                    }
                    // device_ver restarts at each header, so it holds only the text of the latest
                    // item.
                    device_ver = "";
                    switch (pkt[3]) {
                        case 0x00:
                            curDeviceVer.version += "Battery2 hardware:\n";
                            // Inside CanInfo, this name refers to CanInfo's own field, which hides
                            // the static one of the service. The id is built from node id, 0x60
                            // and item index: node 0x04 with index 0x01 gives 0x46001.
                            cmd_id_temp = 0xF6000;  // HW
                            break;
                        case 0x01:
                            curDeviceVer.version += "Battery2 software:\n";
                            cmd_id_temp = 0xF6001;  // SW
                            break;
                        case 0x02:
                            curDeviceVer.version += "Battery2 Model:\n";
                            cmd_id_temp = 0xF6002;
                            break;
                        case 0x03:
                            curDeviceVer.version += "Battery2 serialNum:\n";
                            cmd_id_temp = 0xF6003;
                            break;
                        case 0x04:
                            curDeviceVer.version += "Battery2 CustomerNum:\n";
                            cmd_id_temp = 0xF6004;
                            break;
                        case 0x05:
                            curDeviceVer.version += "Battery2 ManufacturerNum:\n";
                            cmd_id_temp = 0xF6005;
                            break;
                    }
                    break;
                case 0x04:
                    if (0x60 != pkt[2]) {
                        copy_payload = true;
                        break;
                    }
                    device_ver = "";
                    switch (pkt[3]) {
                        case 0x00:
                            curDeviceVer.version += "Battery hardware:\n";
                            cmd_id_temp = 0x46000;  // HW
                            break;
                        case 0x01:
                            curDeviceVer.version += "Battery software:\n";
                            cmd_id_temp = 0x46001;  // SW
                            break;
                        case 0x02:
                            curDeviceVer.version += "Battery Model:\n";
                            cmd_id_temp = 0x46002;
                            break;
                        case 0x03:
                            curDeviceVer.version += "Battery serialNum:\n";
                            cmd_id_temp = 0x46003;
                            break;
                        case 0x04:
                            curDeviceVer.version += "Battery CustomerNum:\n";
                            cmd_id_temp = 0x46004;
                            break;
                        case 0x05:
                            curDeviceVer.version += "Battery ManufacturerNum:\n";
                            cmd_id_temp = 0x46005;
                            break;
                    }
                    break;
                case 0x03:
                    if (0x60 != pkt[2]) {
                        copy_payload = true;
                        break;
                    }
                    device_ver = "";
                    switch (pkt[3]) {
                        case 0x00:
                            curDeviceVer.version += "HMI hardware:\n";
                            cmd_id_temp = 0x36000;  // HW
                            break;
                        case 0x01:
                            curDeviceVer.version += "HMI software:\n";
                            cmd_id_temp = 0x36001;  // SW
                            break;
                        case 0x02:
                            curDeviceVer.version += "HMI model:\n";
                            cmd_id_temp = 0x36002;
                            break;
                        case 0x03:
                            curDeviceVer.version += "HMI serialNum:\n";
                            cmd_id_temp = 0x36003;
                            break;
                        case 0x04:
                            curDeviceVer.version += "HMI CustomerNum:\n";
                            cmd_id_temp = 0x36004;
                            break;
                        case 0x05:
                            curDeviceVer.version += "HMI ManufacturerNum:\n";
                            cmd_id_temp = 0x36005;
                            break;
                    }
                    break;
                case 0x02:
                    if (0x60 != pkt[2]) {
                        copy_payload = true;
                        break;
                    }
                    device_ver = "";
                    switch (pkt[3]) {
                        case 0x00:
                            curDeviceVer.version += "Controller hardware:\n";
                            cmd_id_temp = 0x26000;  // HW
                            break;
                        case 0x01:
                            curDeviceVer.version += "Controller software:\n";
                            cmd_id_temp = 0x26001;  // SW
                            break;
                        case 0x02:
                            curDeviceVer.version += "Controller model:\n";
                            cmd_id_temp = 0x26002;
                            break;
                        case 0x03:
                            curDeviceVer.version += "Controller serialNum:\n";
                            cmd_id_temp = 0x26003;
                            break;
                        case 0x04:
                            curDeviceVer.version += "Controller CustomerNum:\n";
                            cmd_id_temp = 0x26004;
                            break;
                        case 0x05:
                            curDeviceVer.version += "Controller ManufacturerNum:\n";
                            cmd_id_temp = 0x26005;
                            break;
                    }
                    break;
                case 0x01:
                    if (0x60 != pkt[2]) {
                        copy_payload = true;
                        break;
                    }
                    device_ver = "";
                    switch (pkt[3]) {
                        case 0x00:
                            curDeviceVer.version += "Sensor hardware:\n";
                            cmd_id_temp = 0x16000;  // HW
                            break;
                        case 0x01:
                            curDeviceVer.version += "Sensor software:\n";
                            cmd_id_temp = 0x16001;  // SW
                            break;
                        case 0x03:
                            curDeviceVer.version += "Sensor serialNum:\n";
                            cmd_id_temp = 0x16003;
                            break;
                        case 0x04:
                            curDeviceVer.version += "Sensor CustomerNum:\n";
                            cmd_id_temp = 0x16004;
                            break;
                        case 0x05:
                            curDeviceVer.version += "Sensor ManufacturerNum:\n";
                            cmd_id_temp = 0x16005;
                            break;
                    }
                    break;

                default:
                    break;
            }

            if (copy_payload) {
                // Command indexes up to 5 request text. Larger ones request parameter blocks. Text
                // is taken only while nextPtk <= 6, which excludes finished transfers (nextPtk 7),
                // and only when the byte count in byte 4 fits in the packet.
                if (long_cmd[3] <= 0x5) {
                    if (curDeviceVer.nextPtk <= 0x6 && pkt.length >= 5 && pkt[4] >= 0 && pkt[4] + 5 <= pkt.length) {
                        curDeviceVer.version += Util.FromUtf8(pkt, 5, pkt[4] + 5);
                        device_ver += Util.FromUtf8(pkt, 5, pkt[4] + 5);
                    }
                } else {
                    // Each index2 value has its own buffer. Any other value discards the payload.
                    if (curDeviceVer.index2 == 0x11)
                        copy_param_payload(pkt, canParam1.data);
                    else if (curDeviceVer.index2 == 0x10)
                        copy_param_payload(pkt, canParam2.data);
                    else if (curDeviceVer.index2 == 0x12)
                        copy_param_payload(pkt, canParam3.data);
                }
            }

            // Ack layout: byte 0 holds bits 3 to 7 of the segment's byte 1. Byte 1 keeps the top 5
            // bits of the command and sets kind 2. Example: pkt[1] = 0x2D gives 5, and long_cmd[1]
            // = 0x13 gives 0x12. Byte 4 is never written and stays 0.
            idlePacket[0] = (byte) ((pkt[1] >> 3) & 0x1f);
            idlePacket[1] = (byte) ((long_cmd[1] & ((byte) 0xf8)) | 0x2);
            idlePacket[2] = long_cmd[2];
            idlePacket[3] = long_cmd[3];
            // The timeout is rescheduled before the ack goes out, so the next segment gets a full
            // wait.
            delay_runnable_long_cmd();

            PlBleService.send_data_encry(idlePacket, UUID_CAN_TRANSMIT_TX, false);

            // This len is the argument, not curDeviceVer.len. A value of 6 marks the final
            // segment.
            if (0x6 == len) {
                commandQueueError = true;
                errorMessages.clear();

                if (long_cmd[3] <= 0x5) {
                    if (curDeviceVer.nextPtk <= 0x6) {
                        generate_device_ver();

                        // Integer.valueOf makes this remove(Object), removing the node id by
                        // value. A plain int would be treated as an index.
                        canNodeVersions.remove(Integer.valueOf(pkt[0]));

                        if (is_log_verbose() || is_log_all())
                            Log.d("PlBleService", "long_pkt end, cur_device_ver: " + curDeviceVer + ", str_value: " + str_value);

                        if (callback != null) {
                            callback.onDataReceived(cmd_id_temp, device_ver);
                            // 24576 is 0x6000. It carries the combined text of all cached nodes.
                            callback.onDataReceived(24576, str_value);
                        }
                    }
                } else {
                    // Removed by value, for the same reason as above.
                    canParams.remove(Integer.valueOf(long_cmd[3]));

                    if (curDeviceVer.index2 == 0x11) {
                        canParam1.update_param(0, uuid);
                        if (is_log_verbose() || is_log_all())
                            Log.d("PlBleService", "long_pkt end, cur_device_ver: " + curDeviceVer + ", param1: " + Util.byte2HexStr_haspace(canParam1.data));
                    } else if (curDeviceVer.index2 == 0x10) {
                        canParam2.update_param(0, uuid);
                        if (is_log_verbose() || is_log_all())
                            Log.d("PlBleService", "long_pkt end, cur_device_ver: " + curDeviceVer + ", param2: " + Util.byte2HexStr_haspace(canParam2.data));
                    } else if (curDeviceVer.index2 == 0x12) {
                        canParam3.update_param(0, uuid);
                        if (is_log_verbose() || is_log_all())
                            Log.d("PlBleService", "long_pkt end, cur_device_ver: " + curDeviceVer + ", param3: " + Util.byte2HexStr_haspace(canParam3.data));
                    }
                }

                // A value of 7 exceeds the <= 6 checks, so late segments add no text and the
                // version is not generated again.
                curDeviceVer.nextPtk = 0x7;
            }

            if (is_log_verbose())
                print_info();

            return true;
        }

        /**
         * Packet index times 8 gives the offset: pkt[3] = 2 writes from dest[16]. Payload that
         * would run past either array is dropped whole.
         */
        private void copy_param_payload(byte[] pkt, byte[] dest) {
            if (pkt.length < 5 || dest == null)
                return;
            int offset = pkt[3] << 3;
            int count = pkt[4];
            if (offset < 0 || count < 0 || 5 + count > pkt.length || offset + count > dest.length) {
                if (is_log_verbose() || is_log_all())
                    Log.d("PlBleService", "!!!error!!! long_pkt, param payload out of range. offset:" + offset + " count:" + count);
                return;
            }
            System.arraycopy(pkt, 5, dest, offset, count);
        }

        /**
         * Removing first keeps a single pending timeout. With commands still queued, the wait
         * doubles: 500 ms becomes 1000 ms.
         */
        private void delay_runnable_long_cmd() {
            mHandler.removeCallbacks(longCmdRunnable);

            if (curCommandSize() > 0)
                mHandler.postDelayed(longCmdRunnable, cmdDelayMs << 1);
            else
                mHandler.postDelayed(longCmdRunnable, cmdDelayMs);
        }

        /**
         * Rebuilds str_value from every cached node with non-empty version text, each followed by
         * a blank line. The header depends on the round of the current node only.
         */
        private void generate_device_ver() {
            if (2 <= curDeviceVer.round)
                str_value = "<< 2nd Round >>\n";
            else
                str_value = "<< 1st Round >>\n";

            for (int i = 0; i < deviceVerCache.size(); i++) {
                DeviceVer device_ver = deviceVerCache.get(i);
                if (!device_ver.version.equals("")) {
                    str_value += device_ver.version + "\n";
                }
            }
        }
    }
}
