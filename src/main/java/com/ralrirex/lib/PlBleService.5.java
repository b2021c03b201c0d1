package com.ralrirex.lib;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/*
 * this is the BLE service.
 */
public class PlBleService extends Service {


    private static Handler mHandler                 = new Handler();    // for delayed execution
    private static PlBleService instance            = null;

    public final static UUID UUID_UART_NOTIFY =
            UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_CAN_SERVICE =
            UUID.fromString("49d554a6-76b1-11e9-8f9e-2a86e4085a59");
    public final static UUID UUID_CAN_TRANSMIT_TX =
            UUID.fromString("49d5571c-76b1-11e9-8f9e-2a86e4085a59");
    public final static UUID UUID_CAN_TRANSMIT_RX =
            UUID.fromString("49d5571d-76b1-11e9-8f9e-2a86e4085a59");
    public final static UUID UUID_CAN_CONTROL     =
            UUID.fromString("49d55e56-76b1-11e9-8f9e-2a86e4085a59");

    public final static UUID UUID_NAVI_WRITE      =
            UUID.fromString("49d55e57-76b1-11e9-8f9e-2a86e4085a59");     // navigation data
    public final static UUID UUID_NAVI_ACK        =
            UUID.fromString("49d55e58-76b1-11e9-8f9e-2a86e4085a59");     // navigation ack


    // Device Information Service
    public final static UUID UUID_DEV_INFO_SERVICE =
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_DEV_FW_VERSION   =
            UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    // Rabbit OTA
    public final static UUID UUID_RABBIT_OTA_SERVICE =
            UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");
    public static UUID UUID_UPGRADE_CMD       = null;
    public static UUID UUID_UPGRADE_FW_INFO   = null;
    public static UUID UUID_UPGRADE_PATCH_INFO= null;

    public static byte[] dyncRand1= new byte[]{0x00, 0x00, 0x00, 0x00};    // fixed part of the dynamic key
    public static byte[] dyncRand = new byte[16];

    public static CalvadexCanOtaHelper mCalvadexCanOtaHelper = null;
    public static RabbitOtaHelper mRabbitOtaHelper       = null;
    public static NaviMapHelper mNaviMapHelper           = null;

    public static int fw_error_code                      = 0;
    public static String[] fw_error_info            = {
            "",
            "Header error", "Manual cancel", "Size overflow", "Offset overflow",
            "Format error", "Checksum error", "ACK CMD error", "ACK timeout error", "Illegal end"};


    private static byte bleState                         = -1;
    private static int logLevel                          = 1;

    private static ArrayList<Integer> canParams          = new ArrayList<>();       //can param

    private static NaviBean naviBean = new NaviBean();
    private BluetoothGatt gatt      = null;
    PlBleCallback callback          = null;
    PlBleCallback extraCallback     = null;

    private byte[] idlePacket = {0x13, 0x11, 0x00, 0x00, 0x00};
    private byte[] canBuffer  = new byte[13];

    private boolean fwVersionRequested = false;
    private int canBleType = 0;

    public ArrayList<byte[]> gen_uart_long_cmd(byte cmd_type, byte[] payload, short len) {
        ArrayList<byte[]> result = new ArrayList<>();

        byte[] bin  =  new byte[5];
        bin[0]      = (byte)0xAB;
        bin[1]      = 0x01;
        bin[2]      = cmd_type;
        bin[3]      = (byte)(len >> 8);
        bin[4]      = (byte)(len);
        result.add(bin);

        int remainder = len % 19;
        int total     = len / 19;
        if (remainder != 0) {
            total += 1;
        }
        else {
            remainder = 19;
        }
        Log.w("PlBleService", "total "+total+", last len: "+remainder+", len "+len);

        byte seq        = 2;       // first data packet has seq 2
        for (int i=0; i<total-1; i++) {
            Log.w("PlBleService", "i "+i);
            byte[] data = new byte[20];
            System.arraycopy(payload, (seq-2)*19, data, 1, 19);
            data[0]     = seq;
            result.add(data);

            len++;
            Log.w("PlBleService", "i "+i+" end");
            seq++;
        }

        byte[] data = new byte[remainder + 1];
        data[0]     = seq;
        System.arraycopy(payload, (seq-2)*19, data, 1, remainder);

        result.add(data);

        result.get(0)[3] = (byte)((++len) >> 8);
        result.get(0)[4] = (byte)(len);

        // checksum over all packets after the header
        byte checksum = 0;
        for (int i = 1; i < result.size(); i ++) {
            for (int j = 0; j < result.get(i).length; j ++) {
                checksum += result.get(i)[j];
            }
        }
        result.add(new byte[]{checksum, (byte)0xAA, 0x55});


        for (int i=0; i<result.size(); i++) {
            Log.w("PlBleService", Util.byte2HexStr(result.get(i)));
        }

        return result;
    }

    public String bytesToHexStringCalvadex(byte[] src, boolean bShow) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }

        String datatmp = null;
        try {
            datatmp = new String(src,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String[] datas = datatmp.split("!");
        for (int i = 0; i < datas.length; i++) {
            String deviceData = i < deviceInfoLabels.length ? deviceInfoLabels[i] : "";
            stringBuilder.append("\n" + deviceData);
            stringBuilder.append(datas[i]);
        }

        // show status to user
        if(bShow) {
            if (datas.length >= 9) {
                if (callback != null) {
                    callback.onDataReceived(0x36001 , datas[0]);
                    callback.onDataReceived(0x36000 , datas[1]);
                    callback.onDataReceived(0x36003 , datas[2]);
                    callback.onDataReceived(0x26001 , datas[3]);
                    callback.onDataReceived(0x26000 , datas[4]);
                    callback.onDataReceived(0x26003 , datas[5]);
                    callback.onDataReceived(0x46001 , datas[6]);
                    callback.onDataReceived(0x46000 , datas[7]);
                    callback.onDataReceived(0x46003 , datas[8]);
                    if (datas.length >= 10) {
                        callback.onDataReceived(0x16001 , datas[9]);
                    }
                    if (datas.length >= 11) {
                        callback.onDataReceived(0x16000 , datas[10]);
                    }
                    if (datas.length >= 12) {
                        callback.onDataReceived(0x16003 , datas[11]);
                    }
                }
            } else if (datas.length >= 6) {
                if (callback != null) {
                    callback.onDataReceived(0x36001,datas[0]);
                    callback.onDataReceived(0x36000,datas[1]);
                    callback.onDataReceived(0x36003,datas[2]);
                    callback.onDataReceived(0x26001,datas[3]);
                    callback.onDataReceived(0x26000,datas[4]);
                    callback.onDataReceived(0x26003,datas[5]);
                }
            } else if (datas.length >= 3) {
                if (callback != null) {
                    callback.onDataReceived(0x36001,datas[0]);
                    callback.onDataReceived(0x36000,datas[1]);
                    callback.onDataReceived(0x36003,datas[2]);
                }
            }
        }
        return stringBuilder.toString();
    }

    public void set_log_level(int level) {
        logLevel = level;
    }






    public void process_can_pdu(byte[] data, UUID uuid) {
        if (data == null || data.length == 0) {
            return;
        }

        if (uuid.toString().equals(UUID_UART_NOTIFY.toString())) {
            // UART notify data is not handled here

        } else if ((uuid).toString().equals(UUID_CAN_CONTROL.toString()) && data.length%16==0) {
            byte[] decry = NativeHelper.getInstance().calvadexDecry(data, data.length, 1);
            if (decry != null && decry.length >0) {
                if (is_log_all()) {
                    Log.d("PlBleService", "recv data: " + decry.length + ", " + Util.byte2HexStr(decry));
                }
                process_can_control(decry);
            }
        } else if ((uuid).toString().equals(UUID_CAN_TRANSMIT_RX.toString())) {
            //if we don't yet launch enc, we don't have the way to process these data...
            if (-1 == bleState) {
                return;
            }

            if (1 == bleState || 3 == bleState) {
                NativeHelper.getInstance().setDynamicKey(dyncRand);
                data = NativeHelper.getInstance().calvadexDecry(data, data.length, 0);
            }

            if (data == null || data.length < 5) {
                return;
            }

            // remove the idle package.
            if (Util.byte_equal(data, idlePacket, 0, idlePacket.length)==true) {
                return;
            }

            if (is_log_all()) {
                Log.d("PlBleService", "recv data: " + data.length + ", " + Util.byte2HexStr(data));
            }

            int start = 0;
            int end   = 0;
            int len   = 0;
            for (int i=0; i<data.length; i++) {
                start  = i;

                if (i+4 >= data.length) {
                    break;
                }

                Arrays.fill(canBuffer, (byte)0);
                len = data[i+4]+5;        // 5 header bytes plus the data size at offset 4
                if (len > 13 || len < 5) {
                    Log.e("PlBleService", "!!!error!!! abnormal can package, invalid len:"+len+", i:"+i+", "+Util.byte2HexStr_haspace(data));
                    continue;
                }

                end    = start + len;

                if (end > data.length) {
                    Log.e("PlBleService", "!!!error!!! abnormal can package, last package invalid. i:"+i+", "+Util.byte2HexStr_haspace(data));
                    break;
                }


                System.arraycopy(data, start, canBuffer, 0, len);

                process_can_data(canBuffer, uuid);

                i = end-1;
            }

        } else if((uuid).toString().equals(UUID_UPGRADE_CMD.toString()) && data != null && data.length != 0) {
            if (is_log_all()) {
                Log.d("PlBleService", "recv data: " + data.length + ", " + Util.byte2HexStr(data));
            }

            if (data[0] == 16) {
                // if receive only ack command, return failed
                if (data.length < 3) {
                    mRabbitOtaHelper.onCommandSent(1);
                    return;
                }

                if (1 == data[1])
                {
                    if (1 == data[2]) {
                        mRabbitOtaHelper.onCommandSent(0);
                    } else {
                        mRabbitOtaHelper.onCommandSent(4);
                    }
                }
                else if (3 == data[1])
                {
                    if (1 == data[2]) {
                        mRabbitOtaHelper.onCommandSent(0);
                    } else {
                        mRabbitOtaHelper.onCommandSent(12);
                    }
                }
            } else if (17 == data[0]) {
                mRabbitOtaHelper.onDataSent(Util.PL_OK);
            } else if (mRabbitOtaHelper != null) {
                mRabbitOtaHelper.onCommandSent(data[0]);
            }
        } else if (uuid.toString().equals(UUID_NAVI_ACK.toString())) {
            if (naviBean.current_data != null && data != null && naviBean.current_data[0] == data[0]) {
                Log.d("PlBleService", "navi ack ok: "+Util.byte2HexStr_haspace(data)+", "+naviBean);
                naviBean.current_data = null;
                naviBean.retrans = 0;

                if (naviBean.data_queue.size() > 0) {
                    naviBean.data_queue.remove(0);
                }

                byte[] img_data = naviBean.getData();
                if (img_data != null) {
                    sendPacket(img_data, 0, false, UUID_CAN_SERVICE, UUID_NAVI_WRITE);
                    mHandler.removeCallbacks(naviDataRunnable);
                    mHandler.postDelayed(naviDataRunnable, 500);
                }

                if(data[0] == 14) {
                    Log.e("PlBleService", "navi map type: "+data.length+", "+Util.byte2HexStr_haspace(data));
                    if (data.length < 10) {
                        return;
                    }
                    NaviMapHelper.naviMapInit = true;
                    if ((data[1] & 0x01) == 0x01) {
                        NaviMapHelper.naviMapTypeOnlyInfo = true;
                    }
                    if (((data[1]>>1) & 0x01) == 0x01) {
                        NaviMapHelper.naviMapTypeGif = true;
                    }
                    if (((data[1]>>2) & 0x01) == 0x01) {
                        NaviMapHelper.naviMapTypePath = true;
                    }

                    NaviMapHelper.gifWidth    = Util.byte2short(data, 2);
                    NaviMapHelper.gifHeight   = Util.byte2short(data, 4);

                    NaviMapHelper.beforePosition = Util.byte2short(data, 6);
                    NaviMapHelper.afterPosition  = Util.byte2short(data, 8);

                    Log.e("PlBleService", "navi only info:" +
                            NaviMapHelper.naviMapTypeOnlyInfo + ", gif:" +
                            NaviMapHelper.naviMapTypeGif + ", path:" +
                            NaviMapHelper.naviMapTypePath + ", w:" +
                            NaviMapHelper.gifWidth + ", h:" +
                            NaviMapHelper.gifHeight + ", before:" +
                            NaviMapHelper.beforePosition + ", after:" +
                            NaviMapHelper.afterPosition);
                }
            }

            else if(data[0] == 10) {
                callback.onRawDataReceived(data, uuid);
            }
            else if(data[0] == 7) {
                if (data.length < 11) {
                    return;
                }

                short seq = Util.byte2short(data, 1);

                // all frames were sent and the device asks from the start again, so reset the transfer
                if (NaviMapHelper.snapshotIndex>NaviMapHelper.gifLastIndex && seq==0) {
                    Log.e("PlBleService", "navi ack, map data: "+data.length+", "+Util.byte2HexStr_haspace(data)+", reset gif data.");
                    mNaviMapHelper.stop();
                    mNaviMapHelper.handleFinish(10);
                }
                else {
                    NaviMapHelper.request_offset = Util.byte2int(data, 3);
                    NaviMapHelper.request_len = NaviMapHelper.request_offset + Util.byte2int(data, 7);
                    Log.d("PlBleService", "navi ack, map data: " + data.length + ", " + Util.byte2HexStr_haspace(data) + ", offset:" + NaviMapHelper.request_offset+", len:"+NaviMapHelper.request_len);

                    if (NaviMapHelper.request_offset == 0) {
                        mNaviMapHelper.start();
                    } else {
                        mNaviMapHelper.onDataSent(Util.PL_OK);
                    }
                }
            }
            else {
                Log.d("PlBleService", "navi ack, map data: "+data.length+", "+Util.byte2HexStr_haspace(data));
            }
        }
    }


    public void test() {
        byte[] data = new byte[]{48, -25, -60, -52, -15, -71, 83, -41, -99, -113, -16, 108, 109, -5, -102, 88, 3, -104, 99, 0, 4, 5, 11, 0, 1};
        int start = 0;
        int end   = 0;
        int len   = 0;
        bleState = 2;

        for (int i=0; i<data.length; i++) {
            start  = i;

            if (i+4 >= data.length) {
                break;
            }

            Arrays.fill(canBuffer, (byte)0);
            len = data[i+4]+5;        // 5 header bytes plus the data size at offset 4
            if (len > 13 || len <= 5) {
                Log.e("PlBleService", "!!!error!!! abnormal can package, invalid len:"+len+", i:"+i+", "+Util.byte2HexStr_haspace(data));
                continue;
            }

            end    = start + len;

            if (end > data.length) {
                Log.e("PlBleService", "!!!error!!! abnormal can package, last package invalid. i:"+i+", "+Util.byte2HexStr_haspace(data));
                break;
            }


            System.arraycopy(data, start, canBuffer, 0, len);

            process_can_data(canBuffer, null);

            i = end-1;
        }
    }


    public synchronized void process_can_control(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        byte cmd_type = data[0];

        switch (cmd_type) {
            case 2:   // build the dynamic key from the received bytes
                byte[] mac = new byte[4];
                byte[] rand= new byte[6];
                if (data.length >= 11) {
                    System.arraycopy(data, 1, mac, 0, 4);
                    System.arraycopy(data, 5, rand, 0, 6);

                    for (int i = 0; i < 4; i++) {
                        dyncRand[i * 3]     = dyncRand1[i];
                        dyncRand[i * 3 + 1] = mac[i];
                        dyncRand[i * 3 + 2] = rand[i];
                    }

                    dyncRand[12] = (byte) 0x55;
                    dyncRand[13] = (byte) 0xAA;
                    dyncRand[14] = rand[4];
                    dyncRand[15] = rand[5];
                    NativeHelper.getInstance().setDynamicKey(dyncRand);
                    byte[] time = gen_cmd_encry((byte) 8, null);
                    send_data_encry(time, UUID_CAN_CONTROL, false);
                }
                break;

            case 9:   // device ready
                Util.print("PlBleService", "PL_BLE_STATUS_READY "+(int)(data[1]&0xFF));
                if (callback != null) {
                    callback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 2);
                }
                if (extraCallback != null) {
                    extraCallback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 2);
                }

                if (fwVersionRequested == true) {
                    if (2 == AppUtil.getCalvadexCanBle(canBleType)) {
                        readChar(UUID_RABBIT_OTA_SERVICE, UUID_UPGRADE_PATCH_INFO);
                        readChar(UUID_RABBIT_OTA_SERVICE, UUID_UPGRADE_FW_INFO);
                    } else {
                        readChar(UUID_DEV_INFO_SERVICE, UUID_DEV_FW_VERSION);
                    }
                    break;
                }

                bleState = 0;
                break;

            case 19:  // encrypted channel state
                if(data.length >= 2) {
                    bleState = data[1];
                }
                Log.d("PlBleService", "can encry channel: "+bleState);
                runnable_init();
                break;

            case 17:  // device name result
                if(callback != null) {
                    if(1 == data.length)
                        callback.onDeviceNameChanged(true);
                    else if(2 == data.length)
                        callback.onDeviceNameChanged(0 == data[1]);
                }
                break;

            case 7:   // firmware data request
                if (mCalvadexCanOtaHelper.mInputStream == null) {
                    break;
                }

                if (9 == data.length) {
                    int reqQLen = Util.byte2int(data, 1);
                    if (reqQLen < 0 || reqQLen < CalvadexCanOtaHelper.request_offset) {
                        break;
                    } else if (reqQLen == CalvadexCanOtaHelper.request_offset && CalvadexCanOtaHelper.request_offset >= 0) {
                      // same offset requested again: resend the last package
                      CalvadexCanOtaHelper.request_len = CalvadexCanOtaHelper.request_last_len;
                      CalvadexCanOtaHelper.real_len    = CalvadexCanOtaHelper.request_last_len;
                      try {
                          mCalvadexCanOtaHelper.mInputStream.reset();
                      }
                      catch (IOException e) {
                          e.printStackTrace();
                      }
                    }

                    CalvadexCanOtaHelper.request_offset = Util.byte2int(data, 1);
                    CalvadexCanOtaHelper.request_last_len = CalvadexCanOtaHelper.request_len;
                    CalvadexCanOtaHelper.request_len += Util.byte2int(data, 5);
                    if (CalvadexCanOtaHelper.request_len > CalvadexCanOtaHelper.path_size) {
                        CalvadexCanOtaHelper.request_len = CalvadexCanOtaHelper.path_size;
                    }

                    mCalvadexCanOtaHelper.mInputStream.mark(CalvadexCanOtaHelper.request_len);
                    mCalvadexCanOtaHelper.onDataSent(Util.PL_OK);
                }
                break;

            case 6:   // firmware transfer finished
                if (CalvadexCanOtaHelper.path_size > CalvadexCanOtaHelper.request_len) {
                    mCalvadexCanOtaHelper.onCommandSent(10);
                    fw_error_code = fw_error_info.length - 1;
                } else {
                    mCalvadexCanOtaHelper.onCommandSent(0);
                    fw_error_code = 0;
                }
                break;
            case 5:   // firmware error
                mCalvadexCanOtaHelper.onDataSent(3);
                if (2 == data.length) {
                    fw_error_code = data[1];
                }
                break;
            default:
                break;
        }
    }

    private void runnable_init() {
        mHandler.removeCallbacks(controllerRunnable);
        mHandler.postDelayed(controllerRunnable, 1000);

        mHandler.removeCallbacks(commonInfoRunnable);
        mHandler.postDelayed(commonInfoRunnable, 160);
    }

    public static int send_data_encry(byte[] data, UUID characteristic, boolean ack) {
        if (is_log_all()) {
            Log.e("PlBleService", "send data: " + data.length + ", " + Util.byte2HexStr_haspace(data)+", common_queue: "+instance.curCommandSize()+" long_queue:"+instance.curLongCmdSize()+" can_param:"+canParams);
        }

        if (data == null || data.length <= 0) {
            return Util.PL_BT_ERR;
        }

        if(characteristic.equals(UUID_CAN_CONTROL)){
            data = NativeHelper.getInstance().calvadexEncry(data, data.length, 1);
        } else if(characteristic.equals(UUID_CAN_TRANSMIT_TX)){
            if(2 == bleState || 3 == bleState){
                NativeHelper.getInstance().setDynamicKey(dyncRand);
                data = NativeHelper.getInstance().calvadexEncry(data, data.length, 0);
            }
        }

        if (data == null || data.length <= 0 || instance == null) {
            return Util.PL_BT_ERR;
        }

        return instance.sendPacket(data, 0, true, UUID_CAN_SERVICE, characteristic, ack);
    }

}
