package com.ralrirex.lib;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.util.Log;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class PlBleService extends Service {
    private static Handler mHandler = new Handler();
    private static PlBleService instance = null;
    public static final UUID UUID_CAN_SERVICE = UUID.fromString("");
    public static final UUID UUID_CAN_TRANSMIT_TX = UUID.fromString("");
    public static final UUID UUID_NAVI_WRITE = UUID.fromString("");

    public static byte[] dyncRand1 = {};
    public static byte[] dyncRand = new byte[16];
    public static Boolean mConnected = false;
    public static int[] PAS_NUM_CUR = null;
    public static boolean is_can_device = false;
    public static int local_pas_level = 0;
    public static int local_pas_num = 5;
    private static int can_connected = 0;
    public static int local_auto_off_recv = 0;
    public static int local_headlight_onoff = 1;
    public static int local_sport_eco = 0;

    public static int local_cls_single_mile = 0;
    public static boolean pas_level_once = false;

    public static ArrayList<Integer> can_node_list = new ArrayList<Integer>();
    private static ArrayList<Integer> canNodeVersions = new ArrayList<Integer>();
    private static byte bleState = -1;
    public static byte auto_drive = 0;
    private static byte canPasFlag = -1;
    // 1 when the command is sent by the phone, 0 when sent by the app
    private static byte cmd_sending = 0;
    public static int pas_max_level = 9;
    private static int cmdRetryCount = 0;
    private static ArrayList<DeviceVer> deviceVerList = new ArrayList<>();
    private static ArrayList<DeviceVer> deviceVerCache = new ArrayList<>();
    private static ArrayList<DeviceVer> deviceVerRound = new ArrayList<>();
    private static DeviceVer curDeviceVer = null;
    public static int system_auto_off = 9;
    private static int auto_off_backup = -1;
    private static boolean auto_off_enabled = true;
    private static ArrayList<Integer> canParams = new ArrayList<>();
    private static byte[] canParamHeader = new byte[2];
    private static NaviBean naviBean = new NaviBean();
    private static boolean naviSending = false;
    private static int cmd_id_temp = 0;
    public static String[] directionInfo =
            {"straight", "turn-slight-left", "turn-sharp-left", "uturn-left", "turn-left",
                    "turn-slight-right", "turn-sharp-right", "uturn-right", "turn-right",
                    "ramp-left", "ramp-right", "merge", "fork-left", "fork-right", "ferry", "ferry-train",
                    "roundabout-left", "roundabout-right"};

    private BluetoothGatt mBluetoothGatt = null;
    BluetoothDevice mDevice = null;
    PlBleCallback mCallback = null;
    // non-zero when the disconnect was requested by the app, so no reconnect is attempted
    int disconnectByApp = 1;
    int reconnectRetries = 3;
    private byte[] pendingLongCmd = new byte[5];
    private boolean longCmdBusy = false;
    private ArrayList<String> longCmdResponses = new ArrayList<>();
    private int canStatus = 0;
    int switchPending = 0;
    LinkedList<BluetoothCommand> commandQueue = new LinkedList<>();
    Semaphore commandLock = new Semaphore(1, true);
    LinkedList<BluetoothCommand> longCommandQueue = new LinkedList<>();
    Semaphore longCommandLock = new Semaphore(1, true);
    public ArrayList<ErrorInfo> error_list = new ArrayList<>();
    public CanParam1 canParam1 = new CanParam1();
    public CanParam2 canParam2 = new CanParam2();
    public CanParam3 canParam3 = new CanParam3();

    public int sendNaviInfo(int mDistance, int mTime, int mTimeLeft, int mEta, int mNextDistance, String mNaviDirection) {
        if (!NaviMapHelper.naviMapTypeOnlyInfo) {
            Log.e("", "sendNaviInfo map type invalid, drop it. ");
            return Util.PL_INPUT_ERR;
        }
        byte[] data = new byte[16];
        data[0] = 0x03;
        Util.int2byte(mDistance, data, 1);
        Util.int2byte(mTime, data, 5);
        Util.short2byte((short) mTimeLeft, data, 9);
        Util.int2byte((short) (mEta), data, 11);
        data[13] = getDirectionIndex(mNaviDirection);
        Util.short2byte((short) mNextDistance, data, 14);
        Log.d("", "sendNaviInfo: 16, " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

    public int sendNaviInfo(int mDistance, int mTime, int mTimeLeft, int mEta, int mNextDistance, String mNaviDirection, int mNextEta, String mNextNaviDirection) {
        if (!NaviMapHelper.naviMapTypeOnlyInfo) {
            Log.e("", "sendNaviInfo map type invalid, drop it. ");
            return Util.PL_INPUT_ERR;
        }
        byte[] data = new byte[19];
        data[0] = 0x03;
        Util.int2byte(mDistance, data, 1);
        Util.int2byte(mTime, data, 5);
        Util.short2byte((short) mTimeLeft, data, 9);
        Util.int2byte((short) (mEta), data, 11);
        data[13] = getDirectionIndex(mNaviDirection);
        Util.short2byte((short) mNextDistance, data, 14);
        if (mNextNaviDirection == null || mNextNaviDirection.equals("")) {
            data[16] = -1;
        } else {
            data[16] = getDirectionIndex(mNextNaviDirection);
        }
        Util.short2byte((short) mNextEta, data, 17);
        Log.d("", "sendNaviInfo: 19, " + Util.byte2HexStr_haspace(data));
        return sendPacket(data, 0, false, UUID_CAN_SERVICE, UUID_NAVI_WRITE);
    }

    public int sendCurrentStepName(String stepName) {
        if (!NaviMapHelper.naviMapTypeOnlyInfo) {
            Log.e("", "sendCurrentStepName map type invalid, drop it. ");
            return Util.PL_INPUT_ERR;
        }
        byte[] tempData = Util.toUtf8(stepName);
        int length = tempData.length;
        if (length > 100) {
            length = 100;
        }
        byte[] data = new byte[1 + length];
        data[0] = 0x04;
        System.arraycopy(tempData, 0, data, 1, length);
        Log.d("", "sendCurrentStepName: " + data.length + ", " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

    public int sendNextStepName(String stepName) {
        if (!NaviMapHelper.naviMapTypeOnlyInfo) {
            Log.e("", "sendCurrentStepName map type invalid, drop it. ");
            return Util.PL_INPUT_ERR;
        }
        byte[] tempData = Util.toUtf8(stepName);
        int length = tempData.length;
        if (length > 100) {
            length = 100;
        }
        byte[] data = new byte[1 + length];
        data[0] = 0x05;
        System.arraycopy(tempData, 0, data, 1, length);
        Log.d("", "sendNextStepName: " + data.length + ", " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

    private int sendNaviData(byte[] data) {
        if (!mConnected) {
            return Util.PL_BT_ERR;
        }
        naviBean.data_queue.add(Util.byte2HexStr_haspace(data));
        Log.d("", "sendNaviData " + naviBean);
        if (naviBean.current_data == null) {
            byte[] mData = naviBean.getData();
            mHandler.removeCallbacks(naviDataRunnable);
            mHandler.postDelayed(naviDataRunnable, 500L);
            return sendPacket(mData, 0, false, UUID_CAN_SERVICE, UUID_NAVI_WRITE);
        }
        return Util.PL_BT_ERR;
    }

    public void setPhoneOperation(boolean isPhone) {
        cmd_sending = (byte) (isPhone ? 1 : 0);
    }

    public void setRawData(boolean br) {
        naviSending = br;
    }

    public void setEncryType(int encryType) {
        bleState = (byte) encryType;
    }

    private static byte getDirectionIndex(String mNaviDirection) {
        byte direction = 0;
        byte temp = 0;
        if (mNaviDirection == null || mNaviDirection.equals("")) {
            direction = temp;
        } else {
            for (temp = 0; temp < directionInfo.length; temp++) {
                if (mNaviDirection.toLowerCase().equals(directionInfo[temp])) {
                    direction = temp;
                }
            }
        }
        return direction;
    }

    public boolean hasBattery() {
        return can_node_list.contains(0x4);
    }

    public boolean hasController() {
        return can_node_list.contains(0x2);
    }

    // Called when a device version request got no answer: retries it for up to three rounds,
    // then reports the missing item and moves on to the next request.
    static void handleDeviceVerTimeout(PlBleService service) {
        int deviceType = service.pendingLongCmd[1] >> 3 & 0x1f;
        String name;
        switch (deviceType) {
            case 1:
                name = "Sensor";
                break;
            case 2:
                name = "Controller";
                break;
            case 3:
                name = "";
                break;
            case 4:
                name = "Battery";
                break;
            case 15:
                name = "Battery2";
                break;
            default:
                name = "unknown device";
                break;
        }
        if (2 < ++curDeviceVer.round) {
            byte[] longCmd = service.pendingLongCmd;
            if (96 == longCmd[2]) {
                byte item = longCmd[3];
                switch (item) {
                    case 0:
                        name = name + " hardware no response";
                        break;
                    case 1:
                        name = name + " software no response";
                        break;
                    case 2:
                        name = name + " model no response";
                        break;
                    case 3:
                        name = name + " serialNum no response";
                        canNodeVersions.remove(Integer.valueOf(deviceType));
                        break;
                    case 4:
                        name = name + " CustomerNum no response";
                        canNodeVersions.remove(Integer.valueOf(deviceType));
                        break;
                    case 5:
                        name = name + " ManufacturerNum no response";
                        canNodeVersions.remove(Integer.valueOf(deviceType));
                        break;
                    default:
                        canParams.remove(Integer.valueOf(item));
                        break;
                }
                // command id of the missing item: device type in bits 16..20, 0x60 group, item index
                if (item >= 0 && item <= 5
                        && ((deviceType >= 1 && deviceType <= 4) || deviceType == 15)) {
                    cmd_id_temp = deviceType << 16 | 0x6000 | item;
                }
            }
            if (service.pendingLongCmd[3] <= 3) {
                for (int i = 0; i < service.can_info.length; i++) {
                    if (24576 == service.can_info[i].cmd_id) {
                        curDeviceVer.version = name;
                        service.can_info[i].generate_device_ver();
                        PlBleCallback callback = service.mCallback;
                        if (callback != null) {
                            callback.onDataReceived(24576, service.can_info[i].str_value);
                            service.mCallback.onDataReceived(cmd_id_temp, "");
                        }
                        break;
                    }
                }
            }
        } else {
            curDeviceVer.reset();
            curDeviceVer.retrans = 0;
            deviceVerRound.add(curDeviceVer);
        }
        cmdRetryCount = 0;
        service.longCmdResponses.clear();
        service.longCmdBusy = false;
        service.dequeueLongCmd();
        service.get_next_device_ver();
    }

    static void sendControllerSetting() {
        if (-1 != canPasFlag && can_connected != 0 && canParams.size() <= 0 && !instance.canParam1.is_setting_param
                && !instance.canParam2.is_setting_param && !instance.canParam3.is_setting_param) {
            if (pas_level_once) {
                Log.d("", "!!!error!!! pas level haven't get package, can't set controller.");
                return;
            }
            send_data_encry(new byte[]{19, 16, 109, 0, 4, (byte) (local_sport_eco << 4 | local_pas_num),
                            (byte) PAS_NUM_CUR[local_pas_level], (byte) local_headlight_onoff, (byte) local_cls_single_mile},
                    UUID_CAN_TRANSMIT_TX, false);
        }
    }

    static void pollCanStatus() {
        if (canParams.size() <= 0 && !instance.canParam1.is_setting_param && !instance.canParam2.is_setting_param
                && !instance.canParam3.is_setting_param) {
            send_data_encry(new byte[]{}, UUID_CAN_TRANSMIT_TX, false);
        }
    }

    static void pollCanData() {
        if (canParams.size() <= 0 && !instance.canParam1.is_setting_param && !instance.canParam2.is_setting_param
                && !instance.canParam3.is_setting_param) {
            send_data_encry(new byte[]{}, UUID_CAN_TRANSMIT_TX, false);
        }
    }

    static void scheduleSwitch(PlBleService service) {
        service.switchPending = 1;
        mHandler.removeCallbacks(service.switchRunnable);
        mHandler.postDelayed(service.switchRunnable, 100L);
    }

    static void resetNaviMapType() {
        NaviMapHelper.naviMapInit = false;
        NaviMapHelper.naviMapTypeOnlyInfo = false;
        NaviMapHelper.naviMapTypeGif = false;
        NaviMapHelper.naviMapTypePath = false;
    }

    static void resetCanInfo(PlBleService service) {
        for (int i = 0; i < service.can_info.length; i++) {
            service.can_info[i].str_value = "0";
            int cmdId = service.can_info[i].cmd_id;
            if (100 == (cmdId >> 16 & 0xff) || (cmdId >> 8 & 0xffff) == 24593
                    || (cmdId >> 8 & 0xffff) == 24592 || (cmdId >> 8 & 0xffff) == 24594) {
                service.can_info[i].str_value = "";
            } else if (6423552 == cmdId || 6423808 == cmdId) {
                service.can_info[i].str_value = "-1";
            }
        }
        service.canStatus = 0;
        is_can_device = false;
        auto_drive = 0;
        can_node_list.clear();
        service.error_list.clear();
    }

    static void resetUartInfo(PlBleService service) {
        for (int i = 0; i < service.uart_info.length; i++) {
            service.uart_info[i].str_value = "0";
        }
        pas_max_level = 9;
    }

    static void reconnect(PlBleService service, int i, int i1, ArrayList list, ArrayList list1, ArrayList list2) {
        if (service.disconnectByApp != 0) {
            Util.print("", "reconnect ret app");
            return;
        }
        Util.print("", "reconnect " + service.mDevice.getAddress());
        service.reconnectRetries--;
        mHandler.postDelayed(new ReconnectRunnable(service, i, i1, list, list1, list2), 500L);
    }

    static int enableNotification(PlBleService service, BluetoothGattCharacteristic characteristic) {
        if (service.mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
            if (descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                BluetoothGatt gatt = service.mBluetoothGatt;
                if (gatt != null && gatt.writeDescriptor(descriptor)) {
                    return Util.PL_OK;
                }
            }
        }
        return Util.PL_BT_ERR;
    }

    static void initCommandQueue(PlBleService service) {
        service.commandQueue.clear();
        service.commandLock.drainPermits();
        service.commandLock.release();
        service.longCommandQueue.clear();
        service.longCommandLock.drainPermits();
        service.longCommandLock.release();
        Util.print("", "initCommandQueue " + service.commandLock.availablePermits());
    }

    static void resetConnectionState(PlBleService service) {
        Arrays.fill(dyncRand, (byte) 0);
        int nextInt = new SecureRandom().nextInt();
        byte[] rand = PlBleService.dyncRand1;
        rand[0] = (byte) nextInt;
        rand[1] = (byte) (nextInt >> 8);
        rand[2] = (byte) (nextInt >> 16);
        rand[3] = (byte) (nextInt >> 24);
        can_node_list.clear();
        canNodeVersions.clear();
        service.longCmdResponses.clear();
        deviceVerList.clear();
        deviceVerRound.clear();
        deviceVerCache.clear();
        bleState = -1;
        canPasFlag = -1;
        pas_level_once = true;
        local_auto_off_recv = 0;
        system_auto_off = 9;
        auto_off_backup = -1;
        auto_off_enabled = true;
        canParams.clear();
        Arrays.fill(canParamHeader, (byte) 0);
        service.canParam1.reset_param();
        service.canParam2.reset_param();
        service.canParam3.reset_param();
    }

}
