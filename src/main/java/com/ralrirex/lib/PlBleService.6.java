package com.ralrirex.lib;

import android.app.Service;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class PlBleService extends Service {
    private static PlBleService instance = null;
    public static final UUID UUID_CAN_TRANSMIT_TX = UUID.fromString("");
    public final static int[] PAS_NUM_3 = {};
    public final static int[] PAS_NUM_4 = {};
    public final static int[] PAS_NUM_5 = {};
    public final static int[] PAS_NUM_9 = {};
    public static int[] PAS_NUM_CUR = null;
    public static int local_pas_level = 0;
    public static int local_pas_num = 5;
    private static int can_connected = 0;
    public static int local_auto_off = 1;
    public static int local_headlight_onoff = 1;
    public static int local_sport_eco = 0;
    public static int local_cls_single_mile = 0;
    public static boolean pas_level_once = false;
    public static ArrayList<Integer> can_node_list = new ArrayList<Integer>(); 
    PlBleCallback callback = null;
    private static byte bleState = -1;
    public static byte auto_drive = 0;
    private static byte canPasFlag = -1;
    private static byte cmd_sending = 0;
    public static int system_auto_off = 9;
    private static ArrayList<Integer> canParams = new ArrayList<Integer>();
    private static boolean naviSending = false;
    private byte[] cmd_buffer = new byte[13];
    private byte[] pas_raw_data = new byte[4];

    static int get_pas_level(int pas_num, int pas){
        if(3 == pas_num){
            PAS_NUM_CUR = PAS_NUM_3;
        }else if(4 == pas_num){
            PAS_NUM_CUR = PAS_NUM_4;
        }else if(9 == pas_num){
            PAS_NUM_CUR = PAS_NUM_9;
        }else{
            PAS_NUM_CUR = PAS_NUM_5;
        }
        for(int i=0; i<PAS_NUM_CUR.length; i++){
            if(PAS_NUM_CUR[i] == pas){
                return(i-1);
            }
        }
        return(pas);
    }

    public synchronized void process_can_data(byte[] value, UUID uuid){
        if(null == value || value.length < 5)
            return;
        if(-1 == bleState)
            return;
        int param1 = 0;
        if(20 == (value[2]&0xFF) && value[3] == 0)
            Log.d("", "");
        if(null != callback && naviSending){
            callback.onRawDataReceived(value, uuid);
        }
        int node_id = (value[0]&0xFF);
        if(5 != node_id && !can_node_list.contains(node_id)){
            can_node_list.add(node_id);
        }
        int icd = (value[1]>>3)&0x1F;
        int if_detail = (value[1])&0x07;
        // multi-frame packages are only handled for the controller/motor node
        if(if_detail >= 4 && if_detail <= 6){
            if(19 != icd)
                return;
            for(int i=0; i<can_info.length; i++){
                if(24576 == can_info[i].cmd_id){
                    can_info[i].update_long_data(value, if_detail, uuid);
                    return;
                }
            }
            return;
        }
        if(19 == value[0] || 5 == value[0]){
            if(5 != value[0] && 0x3d == (value[2]&0xFF) && 2 == (value[3]&0xFF)){
                param1 = Util.byte2short(value, 5);
                String bms_voltage = String.valueOf(param1);
                if(null != callback)
                    callback.onDataReceived(212, bms_voltage);
                return;
            }else if(0x6D == (value[2]&0xFF) && (2 == (value[3]&0xFF) || 3 == (value[3]&0xFF) || 4 == (value[3]&0xFF))) {
            }else
                return;
        }

        if(0x60 == (value[2]&0xFF) && (value[3] == 0)) {
            if (is_log_all()) Log.d("", "!!!error!!! abnorml can package " + Util.byte2HexStr_haspace(value));
            return;
        }

        if(0x1F != icd && 0x13 != icd && 0x63 != (value[2]&0xFF)){
            if (is_log_all())
                Log.d("", "!!!error!!! abnorml can package " + Util.byte2HexStr_haspace(value));
            return;
        }

        ArrayList<Integer> list = get_cmd_list(value);
        if(null == list || list.size() <= 0)
            return;
        for(int j=0; j<list.size(); j++){
            int id = list.get(j);
            for(int k=0; k<can_info.length; k++){
                if(id == can_info[k].cmd_id){
                    can_info[k].update_value(value);
                    break;
                }
            }
        }
    }

    public synchronized void process_can_cmd(int cmd, int param1, byte[] data){
        int cmd_id = cmd;
        Arrays.fill(cmd_buffer, (byte) 0);
        int dest_id = 2;
        if(can_node_list.contains(3))
            dest_id = 3;

        cmd_buffer[0] = 0x13;
        switch(cmd){
            case 176:
                cmd_buffer[1] = 16;
                cmd_buffer[2] = 0x3D;
                cmd_buffer[3] = 4;
                cmd_buffer[4] = 1;
                cmd_buffer[5] = (byte)param1;
                cmd_id = cmd;
                break;
            case 114:
            case 236:
                // number of pas levels
                cmd_buffer[1] = (byte)(dest_id<<3);
                cmd_buffer[2] = 0x6d;
                cmd_buffer[3] = 1;
                cmd_buffer[4] = 5;
                cmd_buffer[5] = (byte)param1;
                cmd_buffer[6] = (byte)0xFF;
                cmd_buffer[7] = (byte)0xFF;
                cmd_buffer[8] = (byte)0xFF;
                cmd_buffer[9] = (byte)0xFF;
                if(can_node_list.contains(3))
                    break;
                if(0 == can_connected)
                    return;
                if(param1 == local_pas_num)
                    return;
                local_pas_num = param1;
                local_pas_level = 2;
                if(3 == param1){
                    PAS_NUM_CUR = PAS_NUM_3;
                }else if(9 == param1){
                    PAS_NUM_CUR = PAS_NUM_9;
                }else{
                    PAS_NUM_CUR = PAS_NUM_5;
                }
                return;
            case 137:
            case 234:
                // pas level
                cmd_buffer[1] = (byte)(dest_id<<3);
                cmd_buffer[2] = 0x6d;
                cmd_buffer[3] = 0;
                cmd_buffer[4] = 4;
                cmd_buffer[5] = (byte)0xFF;
                cmd_buffer[6] = (byte)param1;
                cmd_buffer[7] = (byte)0xFF;
                cmd_buffer[8] = (byte)0xFF;
                if(!can_node_list.contains(3)){
                    if(0 == can_connected)
                        return;
                    local_pas_level = get_pas_level(local_pas_num, param1) + 1;
                }
                break;
            case 167:
                // raw data forwarded to the MCU
                if(null != data && 0 != data.length){
                    if(data.length <= 12) {
                        byte[] daji_data = new byte[data.length + 1];
                        daji_data[0] = (byte) 0xA7;
                        System.arraycopy(data, 0, daji_data, 1, data.length);
                        send_data_encry(daji_data, UUID_CAN_TRANSMIT_TX, false);
                    }
                }
                return;
            case 173:
                // auto power off
                cmd_buffer[1] = (byte)(dest_id<<3);
                cmd_buffer[2] = 0x6d;
                cmd_buffer[3] = 4;
                cmd_buffer[4] = 1;
                cmd_buffer[5] = (byte)param1;
                if(!can_node_list.contains(3)){
                    cmd_buffer[1] = (byte)0x98;
                    if(255 == param1){
                        local_auto_off = system_auto_off + 1;
                    }else
                        local_auto_off = param1;
                    if(null != callback)
                        callback.onDataReceived(173, String.valueOf(local_auto_off));
                }
                break;
            case 174:
            case 175:
                // sport mode on / off
                cmd_buffer[1] = (byte)(dest_id<<3);
                cmd_buffer[2] = 0x6d;
                cmd_buffer[3] = 0;
                cmd_buffer[4] = 4;
                cmd_buffer[5] = (byte)param1;
                cmd_buffer[6] = (byte)0xFF;
                cmd_buffer[7] = (byte)0xFF;
                cmd_buffer[8] = (byte)0xFF;
                if(!can_node_list.contains(3)){
                    if(174 == cmd)
                        local_sport_eco = 1;
                    else
                        local_sport_eco = 0;
                }
                break;
            case 172:
                cmd_buffer[1] = (byte)(dest_id<<3);
                cmd_buffer[2] = 0x6d;
                cmd_buffer[3] = 1;
                cmd_buffer[4] = 5;
                cmd_buffer[5] = (byte)0xFF;
                cmd_buffer[6] = (byte)0xFF;
                cmd_buffer[7] = (byte)0xFF;
                cmd_buffer[8] = (byte)0xFF;
                cmd_buffer[9] = (byte)param1;
                break;
            case 163:
                // headlight on / off
                cmd_buffer[1] = (byte)(dest_id<<3);
                cmd_buffer[2] = 0x6d;
                cmd_buffer[3] = 0;
                cmd_buffer[4] = 4;
                cmd_buffer[5] = (byte)0xFF;
                cmd_buffer[6] = (byte)0xFF;
                if(1 == param1)
                    cmd_buffer[7] = (byte)(pas_raw_data[2]|1);
                else
                    cmd_buffer[7] = (byte)(pas_raw_data[2]&0xFE);
                cmd_buffer[8] = (byte)0xFF;
                local_headlight_onoff = param1;
                if(!can_node_list.contains(3)){
                    if(0 == can_connected)
                        return;
                    if(null != callback)
                        callback.onDataReceived(64, String.valueOf(local_headlight_onoff));
                }
                break;
            case 168:
                cmd_buffer[1] = (byte)(dest_id<<3);
                cmd_buffer[2] = 0x6d;
                cmd_buffer[3] = 1;
                cmd_buffer[4] = 5;
                cmd_buffer[5] = (byte)0xFF;
                cmd_buffer[6] = (byte)param1;
                cmd_buffer[7] = (byte)0xFF;
                cmd_buffer[8] = (byte)0xFF;
                cmd_buffer[9] = (byte)0xFF;
                break;
            case 169:
                cmd_buffer[1] = (byte)(dest_id<<3);
                cmd_buffer[2] = 0x6d;
                cmd_buffer[3] = 1;
                cmd_buffer[4] = 5;
                cmd_buffer[5] = (byte)0xFF;
                cmd_buffer[6] = (byte)0xFF;
                cmd_buffer[7] = (byte)param1;
                cmd_buffer[8] = (byte)0xFF;
                cmd_buffer[9] = (byte)0xFF;
                break;
            case 171:
                cmd_buffer[1] = (byte)(dest_id<<3);
                cmd_buffer[2] = 0x6d;
                cmd_buffer[3] = 1;
                cmd_buffer[4] = 5;
                cmd_buffer[5] = (byte)0xFF;
                cmd_buffer[6] = (byte)0xFF;
                cmd_buffer[7] = (byte)0xFF;
                cmd_buffer[8] = (byte)param1;
                cmd_buffer[9] = (byte)0xFF;
                break;
            case 177:
                // only stored, sent by set_auto_drive()
                auto_drive = (byte)param1;
                return;
            case 6750208:
                cmd_buffer[1] = 56;
                cmd_buffer[2] = 0x67;
                cmd_buffer[3] = 0x00;
                cmd_buffer[4] = 0x01;
                cmd_buffer[5] = (byte)param1;
                break;
            case 6750464:
                cmd_buffer[1] = 56;
                cmd_buffer[2] = 0x67;
                cmd_buffer[3] = 0x01;
                cmd_buffer[4] = 0x01;
                cmd_buffer[5] = (byte)param1;
                break;
            case 6750727:
                cmd_buffer[1] = 56;
                cmd_buffer[2] = 0x67;
                cmd_buffer[3] = 0x02;
                cmd_buffer[4] = 0x08;
                System.arraycopy(data,0,cmd_buffer,5,8);
                break;
            case 6750979:
                cmd_buffer[1] = 56;
                cmd_buffer[2] = 0x67;
                cmd_buffer[3] = 0x03;
                cmd_buffer[4] = 0x04;
                System.arraycopy(data,0,cmd_buffer,5,4);
                break;
            case 164:
                cmd_buffer[1] = 16;
                cmd_buffer[2] = 0x62;
                cmd_buffer[3] = 0x04;
                cmd_buffer[4] = 0x08;
                System.arraycopy(data,0,cmd_buffer,5,8);
                break;
            case 165:
                cmd_buffer[1] = 16;
                cmd_buffer[2] = 0x62;
                cmd_buffer[3] = 0x05;
                cmd_buffer[4] = 0x04;
                System.arraycopy(data,0,cmd_buffer,5,4);
                break;
            case 352:
                get_can_node_info(1);
                return;
            case 608:
                get_can_node_info(2);
                return;
            case 864:
                get_can_node_info(3);
                return;
            case 1120:
                get_can_node_info(4);
                return;
            default:
                cmd_id = 0;
                break;
        }
        if(0 != cmd_id){
            cmd_sending = 1;
            reset_command_queue();
            // header (5 bytes) plus payload length from byte 4
            byte[] cmd_data = new byte[5+cmd_buffer[4]];
            System.arraycopy(cmd_buffer, 0, cmd_data, 0, cmd_data.length);
            send_data_encry(cmd_data, UUID_CAN_TRANSMIT_TX, false);
        }
    }

    private static void set_controller(){
        if(-1 == canPasFlag || 0 == can_connected)
            return;
        if(canParams.size() > 0)
            return;
        if(instance.canParam1.is_setting_param ||
                instance.canParam2.is_setting_param ||
                instance.canParam3.is_setting_param)
            return;
        if(pas_level_once){
            Log.d("", "!!!error!!! pas level haven't get package, can't set controller.");
            return;
        }
        byte[] data = new byte[9];
        data[0] = 0x13;
        data[1] = 0x10;
        data[2] = 0x6D;
        data[3] = 0;
        data[4] = 4;
        data[5] = (byte)(local_sport_eco<<4|local_pas_num);
        data[6] = (byte)PAS_NUM_CUR[local_pas_level];
        data[7] = (byte)local_headlight_onoff;
        data[8] = (byte)local_cls_single_mile;
        send_data_encry(data, UUID_CAN_TRANSMIT_TX, false);
    }

    private static void set_auto_drive(){
        if(canParams.size() > 0)
            return;
        if(instance.canParam1.is_setting_param ||
                instance.canParam2.is_setting_param ||
                instance.canParam3.is_setting_param)
           return;
        byte[] data = new byte[0];
        send_data_encry(data, UUID_CAN_TRANSMIT_TX, false);
    }

    private static void set_phone_operation(){
        if(canParams.size() > 0)
            return;
        if(instance.canParam1.is_setting_param ||
                instance.canParam2.is_setting_param ||
                instance.canParam3.is_setting_param)
            return;
        send_data_encry(new byte[0], UUID_CAN_TRANSMIT_TX, false);
    }

    private static void send_navigation(byte[] data){
        if(null == data || 0 == data.length)
            return;
        if(data.length > 12)
            return;
        byte[] daji_data = new byte[data.length+1];
        daji_data[0] = (byte)0xA7;
        System.arraycopy(data, 0, daji_data, 1, data.length);
        send_data_encry(daji_data, UUID_CAN_TRANSMIT_TX, false);
    }
}
