package com.ralrirex.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import java.util.ArrayList;
import java.util.UUID;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.security.SecureRandom;

/**
 * Most protocol state is static, so static helpers such as send_data_encry can reach it without a
 * reference; they write through the instance field that onCreate sets. Android keeps at most one
 * instance of a Service class per process, and instance points at it from onCreate on.
 */
public class PlBleService extends Service {
    private static final String TAG = "PlBleService";
    /**
     * Operation codes carried in the low three bits of byte 1 of a CAN frame, under a node id in
     * the high five bits. For example 0x11 is node 2 with OPT_READ, and 0x16 is node 2 with
     * OPT_LONG_END. process_can_data and update_long_data split byte 1 this way.
     */
    public static final int OPT_WRITE = 0;
    public static final int OPT_READ = 1;
    public static final int OPT_ACK_OK = 2;
    public static final int OPT_ACK_ERROR = 3;
    public static final int OPT_LONG_START = 4;
    public static final int OPT_LONG_TX = 5;
    public static final int OPT_LONG_END = 6;
    public static final int OPT_WARNING = 7;

    public static final int DEVICE_TYPE_UART = 0;
    public static final int DEVICE_TYPE_CAN = 1;
    private static final int scanStopCount = 3;
    private static final int rxRetryCount = 3;
    private static final int pollIntervalMs = 500;
    private static final int maxCmdTimeoutCount = 5;
    private static final int ackOkStatus = 2;
    private static final int defaultLinkState = 1;

    /**
     * Built with the no-argument Handler constructor when the class loads, so it runs on that
     * thread's Looper. Every runnable in this service posts to it, so they all run on that one
     * thread, while the GATT callbacks arrive on a different one.
     */
    private static Handler mHandler = new Handler();
    /**
     * Fetched lazily in scanDevices. Being static, it stays across service instances.
     */
    private static BluetoothLeScanner bleScanner;

    /**
     * getInstance returns this as is, so callers get null until a value is stored here.
     */
    // for delayed execution
    private static PlBleService instance = null;

    /**
     * Written only in gattCallback: 0 once the link is up, 2 after every notify subscription is
     * done (or when there was none to do), and 1 after a disconnect.
     */
    public static int local_connection_status = 1;

    /**
     * First-byte command codes on the UUID_CAN_CONTROL channel. process_can_control switches on
     * them after decryption, and onCharacteristicWrite treats a written control payload that
     * starts with CAN_FW_START as a firmware step that was sent.
     */
    public static final byte CAN_FW_START = 0x03;
    public static final byte CAN_FW_CANCEL = 0x04;
    public static final byte CAN_FW_FAILED = 0x05;
    public static final byte CAN_FW_SUCCESS = 0x06;
    public static final byte CAN_FW_REQ_LEN = 0x07;  // 请求一次的最大长度

    /**
     * CAN_GET_MTU is sent once the dynamic key is built. The CAN_RES_MTU reply makes
     * process_can_control report status 2 to the listeners.
     */
    public static final byte CAN_GET_MTU = 0x08;
    public static final byte CAN_RES_MTU = 0x09;

    /**
     * process_can_control turns a CAN_ACK_NAME reply into onDeviceNameChanged. A one-byte reply
     * counts as success; a second byte of 0 also means success.
     */
    public static final byte CAN_ACK_NAME = 0x11;
    public static final byte CAN_SET_NAME = 0x10;

    /**
     * CAN_RAND1 carries the four dyncRand1 bytes to the device. The CAN_RAND2 reply carries four
     * address bytes and six random bytes, and process_can_control builds the 16-byte dyncRand from
     * them.
     */
    public static final byte CAN_RAND1 = 0x01;
    public static final byte CAN_RAND2 = 0x02;

    /**
     * The second byte of the CAN_RES_ENCRY_CHANNEL reply becomes bleState. That value decides
     * whether TX writes are encrypted (states 2 and 3) and whether RX frames are decrypted (states
     * 1 and 3).
     */
    public static final byte CAN_GET_ENCRY_CHANNEL = 0x12;  // 获取加密信道
    public static final byte CAN_RES_ENCRY_CHANNEL = 0x13;  // 回复加密信道

    /**
     * Node ids as they appear in byte 0 of received CAN frames and in the high five bits of byte
     * 1. CAN_NODE_BATTERY_2 (15, which is 0x0F) has its own 0x0F-prefixed ids in can_info and in
     * get_cmd_list.
     */
    public static final int CAN_NODE_SENSOR = 1;
    public static final int CAN_NODE_CONTROLLER = 2;
    public static final int CAN_NODE_PANEL = 3;
    public static final int CAN_NODE_BATTERY = 4;
    public static final int CAN_NODE_BATTERY_2 = 15;

    /**
     * Passed to CanParamN.update_param and forwarded to the listener as the value reported under
     * 0x6011, 0x6010 or 0x6012: 0 after a block read, 1 after a block write.
     */
    public static final int CAN_SYSTEM_PARAM_READ = 0;
    public static final int CAN_SYSTEM_PARAM_WRITE = 1;
    /**
     * Index bytes 0x11, 0x10 and 0x12 of the three controller parameter blocks. Each equals the
     * second canParamHeader byte that CanParam1, CanParam2 or CanParam3 writes, and
     * update_long_data uses it to pick which block a read fills.
     */
    public static final int CAN_SYSTEM_PARAM1 = 17;
    public static final int CAN_SYSTEM_PARAM2 = 16;
    public static final int CAN_SYSTEM_PARAM3 = 18;

    public static final int TIGER_MTU_SIZE = 259;

    private static final int maxCanPayloadSize = 31;
    private static final int canFrameLength = 19;

    public static final int CAN_TYPE_WITH_PANNEL = 0;   // can，带按键
    public static final int CAN_TYPE_WITHOUT_PANNEL = 1;    // can，不带按键

    /**
     * 16-bit UUIDs on the Bluetooth Base UUID. The UART variant writes frames to fff3 and receives
     * them on fff4.
     */
    public static final UUID UUID_UART_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_UART_WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_UART_NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    /**
     * All CAN-variant characteristics sit in one 128-bit service. TX carries framed writes, RX
     * carries received frames, CONTROL carries the key handshake and the firmware commands, CAN_FW
     * carries firmware data, and NAVI_WRITE with NAVI_ACK carries navigation packets and their
     * acks.
     */
    public static final UUID UUID_CAN_SERVICE = UUID.fromString("49d554a6-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_TRANSMIT_TX = UUID.fromString("49d5571c-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_TRANSMIT_RX = UUID.fromString("49d5571d-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_FW = UUID.fromString("49d55ce4-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_CONTROL = UUID.fromString("49d55e56-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_NAVI_WRITE = UUID.fromString("49d55e57-76b1-11e9-8f9e-2a86e4085a59");     // navigation data
    public static final UUID UUID_NAVI_ACK = UUID.fromString("49d55e58-76b1-11e9-8f9e-2a86e4085a59");

    public static final UUID UUID_DEV_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");  // 设备服务
    public static final UUID UUID_DEV_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");  // 设备名称

     // navigation ack


    // Device Information Service
    public static final UUID UUID_DEV_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");  // 设备信息服务
    public static final UUID UUID_DEV_FW_VERSION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");  // 设备软件版本

    // Rabbit OTA
    public static final UUID UUID_RABBIT_OTA_SERVICE = UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");  // rabbit ota 服务
    public static final UUID UUID_RABBIT_UPGRADE_PATCH_INFO = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");  // rabbit 固件patch
    public static final UUID UUID_RABBIT_UPGRADE_FW_INFO = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");  // rabbit 固件信息

    public static final UUID UUID_RABBIT_DFU_SERVICE = UUID.fromString("00006287-3c17-d293-8e48-14fe2e4da212");  // rabbit dfu升级服务
    public static final UUID UUID_RABBIT_UPGRADE_CMD = UUID.fromString("00006487-3c17-d293-8e48-14fe2e4da212");
    public static final UUID UUID_RABBIT_UPGRADE_DATA = UUID.fromString("00006387-3c17-d293-8e48-14fe2e4da212");  // rabbit ota 升级

    public static final UUID UUID_MESSAGE_SERVICE = UUID.fromString("f7e64385-e5ba-11ee-b805-1d0f9c1bc2a0");
    public static final UUID UUID_MESSAGE_USER_ALERT = UUID.fromString("f7e64386-e5ba-11ee-b805-1d0f9c1bc2a0");

    public static UUID UUID_UPGRADE_SERVICE = null;
    public static UUID UUID_UPGRADE_CMD = null;
    public static UUID UUID_UPGRADE_DATA = null;
    public static UUID UUID_UPGRADE_FW_INFO = null;
    public static UUID UUID_UPGRADE_PATCH_INFO = null;

    public static byte[] dyncRand1 = {0x44,0x33,0x11,0x11};

    /**
     * 16-byte dynamic key, set before decrypting writes on UUID_CAN_TRANSMIT_TX.
     */
    // fixed part of the dynamic key
    public static byte[] dyncRand = new byte[16];

    public static CalvadexCanOtaHelper mCalvadexCanOtaHelper = null;
    public static RabbitOtaHelper mRabbitOtaHelper = null;
    public static NaviMapHelper mNaviMapHelper = null;

    public static Boolean mConnected = false;
    public static final int[] PAS_NUM_3 = {0x06, 0x00, 0x0c, 0x02, 0x03};
    public static final int[] PAS_NUM_4 = {0x06, 0x00, 0x01, 0x0c, 0x15, 0x03};
    public static final int[] PAS_NUM_5 = {0x06, 0x00, 0x0b, 0x0d, 0x15, 0x17, 0x03};
    public static final int[] PAS_NUM_9 = {0x06, 0x00, 0x01, 0x0b, 0x0c, 0x0d, 0x02, 0x15, 0x16, 0x17, 0x03};
    public static int[] PAS_NUM_CUR;

    public static ArrayList<Integer> init_cmd_list = new ArrayList<>();
    public static boolean is_can_device = false;

    public static int real_mtu = 200;
    public static int patch_len_size = 4;
    public static int local_pas_level = 0;
    public static int local_pas_num = 5;
    private static int can_connected = 0;
    public static int local_back_light = 0x03;
    public static int back_light_num = 3;
    public static int local_light_sens = 0x03;
    public static int light_sens_num = 3;
    public static int local_auto_off = 0x01;
    public static int local_auto_off_recv = 0;
    public static int local_headlight_onoff = 0x01;
    public static int local_sport_eco = 0;
    public static int local_cls_single_mile = 0;
    public static boolean pas_level_once = false;
    public static int boost_level = 0;
    private static final int ackRetryLimit = 5;
    private static final int maxRetransmitCount = 3;
    public static final String CALVADEX_SDK_VERSION = "calvadex_sdk_lib 1.3.4";
    public static final String FUNCTION_VERSION = "map3";

    public static final int FW_UART_REQ_ERROR = 3;  // 请求数据错误
    public static final int FW_UART_REQ_TIMEOUT = 4;    // 请求数据超时
    public static final int FW_CHECKSUM_ERROR = 5;      // 校验失败
    public static final int FW_USER_CANCEL = 2; // 用户中断
    public static final int FW_HEADER_ERROR = 1;    // header error

    private static final int fwAckTimeoutCount = 6;
    private static final int fwMaxRetryCount = 7;

    public static final int PL_LOG_NONE = 1;    // 不打印
    public static final int PL_LOG_VERBOSE = 2; // 打印少量log信息
    public static final int PL_LOG_UART = 3;    // 打印全部log信息

    public static int fw_error_code = 0;    // 固件升级失败的错误码

    public static String[] fw_error_info = {"",
            "Header error",  // 1 升级包头部字节错误
            "Manual cancel",     // 2 用户中断
            "Size overflow",     // 3 修改了升级包的大小
            "Offset overflow",    // 4 数据越界
            "Format error",    // 5 格式错误
            "Checksum error",   // 6 checksum error
            "ACK CMD error",    // 7 ack 超时，或者ack to error
            "ACK timeout error", // 8 超时错误
            "Illegal end", // 9 传输未有效完成

    };

    private static String[] canNodeNames = {"",
            "Sensor",// 1 传感器
            "Controller",// 2 控制器
            "HMI",// 3 HMI
            "Battery",// 4 Battery
    };

    public static ArrayList<Integer> can_node_list = new ArrayList<>();
    private static ArrayList<Integer> canNodeVersions = new ArrayList<>();
    private static byte bleState = -1;
    public static byte auto_drive = 0;


    private static byte canPasFlag = -1;    // 1: local pas, 0: HMI present

    // 1 when the command is sent by the phone, 0 when sent by the app
    private static byte cmd_sending = 0;

    private static byte notifyState = 0;

    public static int pas_max_level = 9;

    private static int logLevel = PL_LOG_NONE;
    private static int cmdRetryCount = 0;

    private static ArrayList<DeviceVer> deviceVerList = new ArrayList<>();
    private static ArrayList<DeviceVer> deviceVerCache = new ArrayList<>();
    private static ArrayList<DeviceVer> deviceVerRound = new ArrayList<>();
    private static DeviceVer curDeviceVer = null;

    public static int system_auto_off = 9;
    private static int auto_off_backup = -1;
    private static boolean auto_off_enabled = true;

    private static ArrayList<Integer> canParams = new ArrayList<>();
    private static byte[] canParamHeader = new byte[2];       //can param

    private static NaviBean naviBean = new NaviBean();
    private static boolean naviActive = false;
    private static boolean naviSending = false;

    private static int cmd_id_temp = 0;
    public static String pin_status = "";
    public static boolean type_4a_delay = true;
    static String[] deviceInfoLabels = {"HMI software ", "HMI hardware ", "HMI serialNum ", "Controller software ",
            " Controller hardware ", "Controller serialNum ", "Battery software ", "Battery hardware ",
            "Battery serialNum", "Pedal sensor software", "Pedal sensor hardware", "Pedal sensor serialNum",
            "Central control software", "Central control hardware", "Central control serialNum",};
    static boolean cmd_filter_enabled = true;
    public static String[] directionInfo = {"straight", "turn-slight-left", "turn-sharp-left", "uturn-left",
            "turn-left", "turn-slight-right", "turn-sharp-right", "uturn-right", "turn-right", "ramp-left",
            "ramp-right", "merge", "fork-left", "fork-right", "ferry", "ferry-train", "roundabout-left",
            "roundabout-right"};

    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;

    //Ble LeCallback
    private BluetoothGatt gatt = null;
    BluetoothDevice bt_device = null;
    /**
     * Null until assigned, and getBleCb passes that null through unchanged.
     */
                                    //pas level

    PlBleCallback callback = null;
    PlBleCallback secondaryCallback = null;
    PlBleScanCallback bleScanCallback = null;
    ArrayList<UUID> discoveredUuids = new ArrayList<>();
    ArrayList<UUID> cachedUuids = new ArrayList<>();
    ArrayList<UUID> notifyUuids = new ArrayList<>();
    int connectRetryCount = 0;
    int discoverCount = 0;
    ArrayList<BluetoothGattCharacteristic> characteristicList = new ArrayList<>();

    /**
     * The raw ATT MTU. The default of 23 bytes leaves 20 bytes of payload after the 3-byte
     * header, which is what reconnect gets (mtu_size - 3). The retry runnable requests whatever
     * value this holds when it runs.
     */
    int mtu_size = 23;
    int pairStatus = 1;
    int maxRetries = 3;

    private byte[] canCmdHeader = {19, 17, 0, 0, 0};
    private byte[] lastCanResponse = new byte[5];
    private byte[] rxFrameBuffer = new byte[13];
    private byte[] txFrameBuffer = new byte[13];
    private byte[] randBuffer = new byte[4];
    private boolean channelReady = false;

    private ArrayList<String> errorMessages = new ArrayList<>();

    private boolean canNodeModel = false;
    private boolean canNodeCustomer = false;

    private int canStateCount = 0;

    private boolean fwVersionRequested = false;

    private int cmdDelayMs = 500;
    private int calvadexBleIndex = 0;

    Runnable naviDataRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mNaviDataRunnable mNaviBean:" + naviBean);
            byte[] data = naviBean.getData();
            if (data != null) {
                sendPacket(data, 0, false, UUID_CAN_SERVICE, UUID_NAVI_WRITE);
                mHandler.postDelayed(this, 500);
            }
        }
    };


    Runnable longCmdRunnable = new Runnable() {
        @Override
        public void run() {
            if (curLongCmdSize() > 0) {
                if (curDeviceVer == null) {
                    mHandler.postDelayed(this, cmdDelayMs);
                    if (is_log_verbose() || is_log_all()) {
                        Log.d(TAG, "long_pkt, cur_device_ver is null. cmd_timeout_cnt:" + cmdRetryCount + ", long_cmd size:" + curLongCmdSize() + ", common_cmd size:" + curCommandSize());
                    }
                    return;
                }

                if (OPT_LONG_START == curDeviceVer.nextState) { // 直接进入重发分支
                    cmdRetryCount = maxCmdTimeoutCount-2;
                }

                if (maxCmdTimeoutCount-2 < ++cmdRetryCount) {
                    if (is_log_verbose() || is_log_all()) {
                        Log.d(TAG, "long_pkt, send data again: " + Util.byte2HexStr_haspace(lastCanResponse) + ", cmd_timeout_cnt:" + cmdRetryCount + ", long_cmd size:" + curLongCmdSize() + ", common_cmd size:" + curCommandSize() + ", device_ver_list:" + deviceVerList.size() + ", device_ver_list_round:" + deviceVerRound.size() + ", device_ver_list_cache:" + deviceVerCache.size() + ", " + curDeviceVer);
                    }

                    curDeviceVer.retrans++;

                    if (ackRetryLimit < curDeviceVer.retrans) {    // 重试5次
                        update_get_info_failed();
                    }
                    else {
                        cmdRetryCount = 0;    // 超时计数器清零
                        curDeviceVer.reset();

                        errorMessages.clear();

                        if (0 < curLongCmdSize() && null != curLongCmd()) {
                            System.arraycopy(curLongCmd(), 0, lastCanResponse, 0, lastCanResponse.length);
                            send_data_encry(lastCanResponse, UUID_CAN_TRANSMIT_TX, false);
                        }
                    }

                    mHandler.postDelayed(this, cmdDelayMs);

                    return;
                }

                if (is_log_verbose() || is_log_all()) {
                    Log.d(TAG, "long_pkt, send data again: " + Util.byte2HexStr_haspace(lastCanResponse) + ", long_cmd data: " + Util.byte2HexStr_haspace(curLongCmd()) + ", long_cmd size: " + curLongCmdSize() + ", cmd_timeout_cnt: " + cmdRetryCount + ", device_ver_list: " + deviceVerList.size() + ", device_ver_list_round:" + deviceVerRound.size());
                }

                send_data_encry(lastCanResponse, UUID_CAN_TRANSMIT_TX, false);
            }

            mHandler.postDelayed(this, cmdDelayMs);
        }
    };

    Runnable controllerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!is_can_device) {
                return;
            }

            Log.d(TAG, "runnable_controller can_node_list: " + can_node_list);

            mHandler.removeCallbacks(fwPollRunnable);

            if (can_node_list.contains(CAN_NODE_PANEL) || can_node_list.contains(CAN_NODE_CONTROLLER)) {    // 是否有 hmi 或 controller
                if (!can_node_list.contains(CAN_NODE_PANEL)) {    // 是否有 hmi
                    PAS_NUM_CUR = PAS_NUM_5;
                    local_pas_level = 0x02;
                    local_pas_num = 5;
                    can_connected = 0x00;
                    local_auto_off = 0x05;
                    local_headlight_onoff = 0x01;
                    local_sport_eco = 0;
                    local_cls_single_mile = 0xFF;

                    canPasFlag = 1;
                    if (callback != null) {
                        callback.onDataReceived(0x40, String.valueOf(local_headlight_onoff));
                        callback.onDataReceived(0xAD, String.valueOf(local_auto_off));
                        callback.onDataReceived(0xED, "1");
                    }

                    mHandler.postDelayed(fwPollRunnable, 1);
                } else {
                    canPasFlag = 0;
                    if (callback != null) {
                        callback.onDataReceived(0xED, "0");
                    }
                }
            }
            else {
                runnable_init();
            }
        }
    };

    private Runnable fwPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!is_can_device) {
                return;
            }

            // HMI 存在时不主动轮询
            if (!can_node_list.contains(CAN_NODE_PANEL) && can_node_list.contains(CAN_NODE_CONTROLLER)) {
                if (mConnected && 1 == CalvadexCanOtaHelper.fw_update_stage && 0 == curLongCmdSize() && -1 != bleState) {
                    set_controller();
                }

                mHandler.postDelayed(fwPollRunnable, 200);
            }
        }
    };

    private Runnable commonInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (!is_can_device) {
                return;
            }

            notifyState++;

            if (is_log_all()) {
                Log.d(TAG, "runnable_common_info can_node_list: " + can_node_list + " can_node_ver: " + canNodeVersions + ", phone_operation_cnt:" + notifyState);
            }

            if (mConnected) {
                if (1 == CalvadexCanOtaHelper.fw_update_stage && 0 == curLongCmdSize() && -1 != bleState) {
                    set_auto_drive();

                    if (3 <= notifyState) {
                        notifyState = 0;
                        set_phone_operation();
                    }
                }

                mHandler.postDelayed(commonInfoRunnable, 160);
            }
        }
    };

    private boolean scanning = false;

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult (int callbackType, ScanResult result) {
            if (bleScanCallback != null) {
                bleScanCallback.onDeviceFound(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(TAG, "onScanFailed: " + errorCode);
        }
    };

    /**
     * Lets clients bound in the same process get this service instance directly.
     */
    //  Binder returning this service
    /////////////////////////////////////////////////////////////

    public class LocalBinder extends Binder {
        public PlBleService getService() {
            return PlBleService.this;
        }
    }

    PlBleCallback rawDataCallback = null;
    private boolean commandQueueError = false;
    private int deviceType = 0;
    public CanParam1 canParam1 = new CanParam1();
    public CanParam2 canParam2 = new CanParam2();
    public CanParam3 canParam3 = new CanParam3();


    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Util.print(TAG, "onConnectionStateChange: status = " + status + ", newState = " + newState);

            PlLog.d("status = " + status + ", newState = " + newState + ", " + pairStatus + " " + maxRetries);
            mHandler.removeCallbacks(fwPollRunnable);
            mHandler.removeCallbacks(commonInfoRunnable);
            mHandler.removeCallbacks(naviDataRunnable);
            naviBean.reset();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                reset_rand1();

                local_connection_status = 0;

                reset_map_data();

                request_mtu();
                reset_can_data();

                if (callback != null)
                    callback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 0);
                if (rawDataCallback != null)
                    rawDataCallback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 0);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                clear_request_runnable();
                gatt.close();

                PlBleService.this.gatt = null;
                local_connection_status = 1;
                mHandler.removeCallbacks(longCmdRunnable);
                releaseCommandQueue();

                if (PlBleService.this.pairStatus == 0 && PlBleService.this.maxRetries > 0) {
                    reconnect(PlBleService.this.mtu_size - 3, PlBleService.this.bleIndex, PlBleService.this.discoveredUuids, PlBleService.this.notifyUuids, PlBleService.this.cachedUuids);
                    if (callback != null)
                        callback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 5);

                    if (rawDataCallback != null)
                        rawDataCallback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 5);
                } else {
                    if (callback != null)
                        callback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 1);

                    if (rawDataCallback != null)
                        rawDataCallback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 1);
                }
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Util.print(TAG, "onServicesDiscovered: status = " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                PlLog.d("service call# " + status);
                disconnect();
                return;
            }
            characteristicList.clear();
            final ArrayList<UUID> matchedDiscovered = new ArrayList<>();
            final ArrayList<UUID> matchedRead = new ArrayList<>();
            final ArrayList<UUID> matchedNotify = new ArrayList<>();

            for (BluetoothGattService serv : gatt.getServices()) {
                Log.w(TAG, "serv " + serv.getUuid().toString());
                for (BluetoothGattCharacteristic cs : serv.getCharacteristics()) {
                    int i;
                    for (i = 0; i < discoveredUuids.size(); i++) {
                        if (discoveredUuids.get(i).toString().equals(cs.getUuid().toString())) {
                            Util.print(TAG, "find write " + discoveredUuids.get(i));
                            matchedDiscovered.add(discoveredUuids.get(i));
                        }
                    }

                    for (i = 0; i < cachedUuids.size(); i++) {
                        if (cachedUuids.get(i).toString().equals(cs.getUuid().toString())) {
                            Util.print(TAG, "find read " + cachedUuids.get(i));
                            matchedRead.add(cachedUuids.get(i));
                        }
                    }
                    for (i = 0; i < notifyUuids.size(); i++) {
                        if (notifyUuids.get(i).toString().equals(cs.getUuid().toString())) {
                            Util.print(TAG, "find notify " + notifyUuids.get(i));
                            characteristicList.add(cs);
                            matchedNotify.add(notifyUuids.get(i));
                        }
                    }
                }
            }
            if ((discoveredUuids.size() > 0 && matchedDiscovered.size() == 0) ||
                    (cachedUuids.size() > 0 && matchedRead.size() == 0) ||
                    (notifyUuids.size() > 0 && matchedNotify.size() == 0)) {
                if (callback != null)
                    callback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 3);

                if (rawDataCallback != null)
                    rawDataCallback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 3);

                disconnect();
                return;
            }
            if (callback != null) {
                callback.onCharFound(matchedDiscovered, matchedRead, matchedNotify);

                if (matchedNotify.contains(UUID_CAN_CONTROL)) {
                    Log.e(TAG, "Kestrel can device");
                    is_can_device = true;
                } else {
                    Log.e(TAG, "Kestrel uart device");
                    is_can_device = false;
                }


                if (!fwVersionRequested && (cachedUuids.contains(UUID_DEV_FW_VERSION) || cachedUuids.contains(UUID_UPGRADE_FW_INFO))) {
                    fwVersionRequested = true;
                }
            }
            if (rawDataCallback != null) {
                rawDataCallback.onCharFound(matchedDiscovered, matchedRead, matchedNotify);
            }
            Util.print(TAG, "enable list " + characteristicList.size());

            discoverCount = 0;
            if (characteristicList.size() > 0) {
                enableNotification(characteristicList.get(discoverCount));
            } else {
                // With nothing to subscribe to, the session starts at once. The steps match those
                // after the last descriptor write, plus mConnected = true.
                local_connection_status = 2;
                mConnected = true;
                initCommandQueue();
                if (is_can_device) {
                    start_runnable_set_controller();
                    send_data_encry(gen_cmd_encry(CAN_RAND1, dyncRand1), UUID_CAN_CONTROL, false);
                } else {
                    if (null != callback) {
                        callback.onDeviceStatusChanged(PlBleService.this.gatt.getDevice().getAddress(), 2);
                    }
                    if (rawDataCallback != null)
                        rawDataCallback.onDeviceStatusChanged(PlBleService.this.gatt.getDevice().getAddress(), 2);
                }
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();

            if (rawDataCallback != null) {
                rawDataCallback.onRawDataReceived(characteristic.getValue(), characteristic.getUuid());
            }

            if (callback != null) {
                if (is_can_device) {
                    process_can_pdu(characteristic.getValue(), characteristic.getUuid());
                } else {
                    if (uuid.toString().equals(UUID_UART_NOTIFY.toString())) {
                        byte hex[] = characteristic.getValue();
                        if (hex == null || hex.length == 0)
                            return;

                        process_uart_pdu(characteristic.getValue());
                    }
                }
            }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final UUID uuid = characteristic.getUuid();
            byte[] value = null;
            byte[] decry_value = null;

            if (null != callback) {
                if (is_can_device) {
                    if (uuid.toString().equals(UUID_CAN_CONTROL.toString())) {
                        value = characteristic.getValue();
                        decry_value = NativeHelper.getInstance().calvadexDecry(value, value.length, 1);
                        if (is_log_all()) {
                            Log.w(TAG, "onDataSent " + Util.byte2HexStr_haspace(decry_value) + " long_queue:" + curLongCmdSize() + " common_queue: " + curCommandSize());
                        }

                        if (3 == decry_value[0]) {
                            mCalvadexCanOtaHelper.onDataSent(Util.PL_OK);
                        }

                    } else if (uuid.toString().equals(UUID_CAN_FW.toString())) {
                        value = characteristic.getValue();
                        if (is_log_all()) {
                            Log.w(TAG, "onDataSent " + Util.byte2HexStr_haspace(value) + " long_queue:" + curLongCmdSize() + " common_queue: " + curCommandSize());
                            Log.w(TAG, "fw real_len: " + CalvadexCanOtaHelper.real_len + " request_len: " + CalvadexCanOtaHelper.request_len);
                        }
                        mCalvadexCanOtaHelper.onDataSent(Util.PL_OK);
                    } else if (uuid.toString().equals(UUID_CAN_TRANSMIT_TX.toString())) {
                        if ((2 == bleState) || (3 == bleState)) {
                            NativeHelper.getInstance().setDynamicKey(dyncRand);
                            value = characteristic.getValue();
                            decry_value = NativeHelper.getInstance().calvadexDecry(value, value.length, 0);
                            if (null != decry_value && decry_value.length >= 5) {

                                if (is_log_all()) {
                                    Log.w(TAG, "onDataSent " + Util.byte2HexStr_haspace(decry_value) + " long_queue:" + curLongCmdSize() + " common_queue: " + curCommandSize());
                                }
                                // low three bits of the second byte give the packet kind
                                int h_nibble = decry_value[1] & 0x07;

                                if (0x60 == decry_value[2]) {
                                    Log.d(TAG, "onDataSent long_pkt read: " + Util.byte2HexStr_haspace(decry_value) + ", is_setting_param1: " + canParam1.is_setting_param + ", is_setting_param2: " + canParam1.is_setting_param);
                                    if ((0 < curLongCmdSize())) {
                                        System.arraycopy(decry_value, 0, lastCanResponse, 0, 5);
                                    }
                                } else if ((h_nibble >= 4) && (h_nibble <= 6)) {
                                    Log.d(TAG, "onDataSent long_pkt write: " + Util.byte2HexStr_haspace(decry_value) + ", is_setting_param1: " + canParam1.is_setting_param + ", is_setting_param2: " + canParam1.is_setting_param);
                                    if (((0x13 == decry_value[0]) && (0x16 == decry_value[1]))) {
                                        if ((0x60 == canParamHeader[0]) && (CAN_SYSTEM_PARAM1 == canParamHeader[1])) {
                                            canParam1.update_param(CAN_SYSTEM_PARAM_WRITE, UUID_CAN_TRANSMIT_TX);  //param1
                                        } else if ((0x60 == canParamHeader[0]) && (CAN_SYSTEM_PARAM2 == canParamHeader[1])) {
                                            canParam2.update_param(CAN_SYSTEM_PARAM_WRITE, UUID_CAN_TRANSMIT_TX);  //param2
                                        } else if ((0x60 == canParamHeader[0]) && (CAN_SYSTEM_PARAM3 == canParamHeader[1])) {
                                            canParam3.update_param(CAN_SYSTEM_PARAM_WRITE, UUID_CAN_TRANSMIT_TX);  //param3
                                        }
                                    }
                                } else if ((0x3d == decry_value[2]) && (0x00 == decry_value[3])) {
                                    start_runnable_common_info();

                                }
                            } else {
                                if (is_log_all())
                                    Log.e(TAG, "onDataSent decry fail." + Util.byte2HexStr_haspace(decry_value));
                            }
                        } else {
                            value = characteristic.getValue();
                            if (is_log_all()) {
                                Log.w(TAG, "onDataSent " + Util.byte2HexStr_haspace(value) + " long_queue:" + curLongCmdSize() + " common_queue: " + curCommandSize());
                            }
                            if (5 == value.length && 0x60 == value[2]) {
                                System.arraycopy(characteristic.getValue(), 0, lastCanResponse, 0, 5);
                            }
                        }
                    } else if (uuid.equals(UUID_UPGRADE_DATA)) {
                        if (null != mRabbitOtaHelper) {
                            if ((RabbitOtaHelper.mOffset <= 12) || (RabbitOtaHelper.mOffset % 2000 != 12)) {
                                mRabbitOtaHelper.onDataSent(Util.PL_OK);
                            }
                        }

                    } else if (uuid.equals(UUID_UPGRADE_CMD)) {
                        value = characteristic.getValue();
                        if (value.length > 1 && 0x02 == value[0]) {
                            if (null != mRabbitOtaHelper) {
                                mRabbitOtaHelper.onCommandSent(0);
                            }
                        }
                    } else if (uuid.toString().equals(UUID_NAVI_WRITE.toString())) {
                        value = characteristic.getValue();
                        if (is_log_all()) {
                            Log.w(TAG, "onDataSent navi: " + characteristic.getValue().length + ", " + Util.byte2HexStr_haspace(characteristic.getValue()) + " long_queue:" + curLongCmdSize() + " common_queue: " + curCommandSize());
                            Log.w(TAG, "fw real_len: " + NaviMapHelper.real_len + " patch_size: " + NaviMapHelper.path_size);
                        }

                        mNaviMapHelper.onDataSent(Util.PL_OK);
                    }
                }

            }

            dequeueCommand();

            if (is_can_device && commandQueueError) {
                if (0 < curCommandSize())  //make sure common queue is empty
                {
                    Log.d(TAG, "!!!error!!! common_queue abnormal, release it first. size: " + curCommandSize());
                    reset_command_queue();
                    Util.sleep(100);
                }

                commandQueueError = false;
                cmdRetryCount = 0;

                if (0 < curLongCmdSize())
                {
                    dequeueLongCmd();
                }
                get_next_device_ver();
            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Util.print(TAG, "onCharacteristicRead " + status);

            if (callback != null) {
                callback.onCharRead(status, characteristic.getValue(), characteristic.getUuid());
            }
            if (rawDataCallback != null) {
                rawDataCallback.onCharRead(status, characteristic.getValue(), characteristic.getUuid());
            }

            //获取Vesion信息
            if (characteristic.getUuid().toString().equals(UUID_DEV_FW_VERSION.toString())) {
                String version = null;
                byte[] hex = characteristic.getValue();
                version = Util.FromUtf8(hex);

                // Only CAN devices with a positive bleIndex get a follow-up. getCalvadexCanBle
                // values 1 and 2 pick the handshake, and any other value sends nothing.
                if ((is_can_device) && (0 < bleIndex)) {
                    if (1 == AppUtil.getCalvadexCanBle(bleIndex)) {
                        // Major and minor are compared as numbers. "1.6" and "1.7" take the legacy
                        // path, "1.8" and "1.10" do not. Ant devices always send command 0x12
                        // instead.
                        String[] ver = version.split("\\.");
                        if ((Integer.parseInt(ver[0]) * 1000 + (ver.length > 1 ? Integer.parseInt(ver[1]) : 0) <= 1007) && (!AppUtil.isAntDevice(bleIndex)))
                        {
                            runnable_init();

                            bleState = 0;
                        } else
                        {
                            //发送encr数据
                            send_data_encry(gen_cmd_encry(CAN_GET_ENCRY_CHANNEL, null), UUID_CAN_CONTROL, false);
                        }
                    } else if (2 == AppUtil.getCalvadexCanBle(bleIndex)) {
                        //发送encr数据
                        send_data_encry(gen_cmd_encry(CAN_GET_ENCRY_CHANNEL, null), UUID_CAN_CONTROL, false);
                    }
                }

            } else if ((null != UUID_UPGRADE_FW_INFO) && (BluetoothGatt.GATT_SUCCESS == status) && characteristic.getUuid().toString().equals(UUID_UPGRADE_FW_INFO.toString()) && is_can_device) {
                //发送encr数据
                send_data_encry(gen_cmd_encry(CAN_GET_ENCRY_CHANNEL, null), UUID_CAN_CONTROL, false);

            }

            dequeueCommand();
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (mtu == 0) {
                Util.print(TAG, "onMtuChanged !!error!! mtu is 0, use default value 23");
                mtu = 23;
            } else
                Util.print(TAG, "onMtuChanged " + mtu);

            clear_request_runnable();
            PlBleService.this.gatt.discoverServices();
            mtu -= 3;
            real_mtu = mtu;

            if (callback != null) {
                callback.onMtuChanged(real_mtu);
            }
            if (rawDataCallback != null) {
                rawDataCallback.onMtuChanged(real_mtu);
            }
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Notifications are enabled one characteristic at a time. The next
                // enableNotification is issued only after the previous descriptor write succeeds.
                discoverCount++;
                if (discoverCount < characteristicList.size()) {
                    enableNotification(characteristicList.get(discoverCount));
                } else {
                    local_connection_status = 2;
                    initCommandQueue();
                    if (is_can_device) {
                        start_runnable_set_controller();
                        send_data_encry(gen_cmd_encry(CAN_RAND1, dyncRand1), UUID_CAN_CONTROL, false);
                    } else {
                        if (null != callback) {
                            callback.onDeviceStatusChanged(PlBleService.this.gatt.getDevice().getAddress(), 2);
                        }
                        if (rawDataCallback != null)
                            rawDataCallback.onDeviceStatusChanged(PlBleService.this.gatt.getDevice().getAddress(), 2);
                    }
                }
            } else {
                Util.print(TAG, "NOTIFY_ERR ");
                if (callback != null) {
                    callback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 4);
                }

                if (rawDataCallback != null) {
                    rawDataCallback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 4);
                }

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        PlLog.d("enable notify err, call disconnect");
                        disconnect();
                    }
                }, 200);
            }
        }
    };
    int recvState = 0;
    int recvCount = 0;
    byte[] recvBuffer = new byte[255];
    int recvLength = 0;
    byte recvFlag = 0;

    public UartInfo uart_info[] = {
            new UartInfo(0x40,  "0x40 EBoxInfHeadLight","0"),
            new UartInfo(0x44,  "0x44 EBoxInfSpeed(km/hr)","0"),
            new UartInfo(0x46,  "0x46 EBoxInfODO(km)","0"),
            new UartInfo(0x47,  "0x47 EBoxInfTrip(km)","0"),
            new UartInfo(0x4a,  "0x4a EBoxInfPASLevel","0"),
            new UartInfo(0x61,  "0x61 EBoxInfBMSVoltage(mV)","0"),
            new UartInfo(0x62,  "0x62 EBoxInfBMSCurrent(mA)","0"),
            new UartInfo(0x70,  "0x70 EBoxInfCal(Kcal)","0"),
            new UartInfo(0x71,  "0x71 EBoxInfremaindistance(km)","0"),
            new UartInfo(0x72,  "0x72 EBoxInfPASnum","0"),
            new UartInfo(0x6A,  "0x6a EBoxInfBMSNowCapacity %","0"),
            new UartInfo(0x4B,  "0x4b EBoxInfCadence","0"),
            new UartInfo(0xD2,  "0xd2 EBoxInfTouque","0"),
            new UartInfo(0xD4,  "0xd4 EBoxInfHeartRate","0"),
            new UartInfo(0xD3,  "0xd3 EBoxInfTwist","0"),

            new UartInfo(0xA3,  "0xa3 EBoxResHeadLight","0"),
            new UartInfo(0x09,  "0x09 EBoxErrorCode","0"),
            new UartInfo(0x0B,  "0x0b BASIC INFORMATION","0"),

            new UartInfo(0x41,  "0x41 EBoxInfCurrent(A)","0"),
            new UartInfo(0x42,  "0x42 EBoxInfVoltage(V)","0"),
            new UartInfo(0x43,  "0x43 EBoxInfBatteryCapacity" ,"0"),
            new UartInfo(0x45,  "0x45 EBoxInfTemperature(C)","0"),
            new UartInfo(0x50,  "0x50 EBoxInfBatteryCapacity_AH(A)","0"),
            new UartInfo(0x60,  "0x60 EBoxInfBMSTemperature(C)","0"),
            new UartInfo(0x63,  "0x63 EBoxInfBMSRelPercent %","0"),
            new UartInfo(0x64,  "0x64 EBoxInfBMSRelPercent %","0"),
            new UartInfo(0x65,  "0x65 EBoxInfBMSRemainCapacity(mAh)","0"),
            new UartInfo(0x66,  "0x66 EBoxInfBMSFullCapacity(mAh)","0"),
            new UartInfo(0x67,  "0x67 EBoxInfBMSCycleCount","0"),
            new UartInfo(0x68,  "0x68 EBoxInfBMSCurChaInterval(min)","0"),
            new UartInfo(0x69,  "0x69 EBoxInfBMSMaxChaInterval(min)","0"),

        //Res
            new UartInfo(0x82,  "0x82 EBoxResCurrentLimit(A)","0"),
            new UartInfo(0x87,  "0x87 EBoxResSpeedLimit(km/hr)","0"),
            new UartInfo(0x8B,  "0x8b EBoxResWheelDiameter(inch)","0"),

            new UartInfo(0x37,  "0x37 EBoxInfMotorStatus","0"),
            new UartInfo(0xD1,  "0xd1 EBoxInfSensor_Model","0")
    };

    int long_cmd_state =0;
    Runnable mtuRetryRunnable = new Runnable() {
        @Override
        public final void run() {
            if (long_cmd_state > 0) {
                PlLog.d("###retry requestMtu " + long_cmd_state);
                long_cmd_state--;
                if (gatt != null) {
                   gatt.requestMtu(mtu_size);
                   mHandler.postDelayed(mtuRetryRunnable, 500);
                }
            }
        }
    };

    public CanInfo can_info[] = {
            new CanInfo(0x03100021,  "","0"),
            new CanInfo(0x00320801,  "","0"),
            new CanInfo(0x00330001,  "","0"),
            new CanInfo(0x00620400,  "","-1"),
            new CanInfo(0x00620500,  "","-1"),
            new CanInfo(0x00003D04,  "","-1"),
            new CanInfo(0x0062D901,  "","0"),
            new CanInfo(0x00601001,  "","") ,
            new CanInfo(0x00601002,  "","") ,
            new CanInfo(0x00601003,  "","") ,
            new CanInfo(0x00601004,  "","") ,
            new CanInfo(0x00601005,  "","") ,
            new CanInfo(0x00601006,  "","") ,
            new CanInfo(0x00601007,  "","") ,
            new CanInfo(0x00601008,  "","") ,
            new CanInfo(0x00601009,  "","") ,

            new CanInfo(0x00630201,  "","") ,
            new CanInfo(0x00630204,  "","") ,
            new CanInfo(0x00320E03,  "","") ,
            new CanInfo(0x00320E07,  "","") ,
            new CanInfo(0x00321001,  "","") ,
            new CanInfo(0x00321003,  "","") ,
            new CanInfo(0x00321007,  "","") ,
            new CanInfo(0x00330103,  "","") ,
            new CanInfo(0x00330202,  "","") ,
            new CanInfo(0x00330205,  "","") ,
            new CanInfo(0x003E0407,  "","") ,
            new CanInfo(0x00371F00,  "","") ,
            new CanInfo(0x00601113,  "","") ,
            new CanInfo(0x00601115,  "","") ,
            new CanInfo(0x00601237,  "","") ,
            new CanInfo(0x00601254,  "","") ,

            new CanInfo(0x00342203,  "","") ,
            new CanInfo(0x00342207,  "","") ,
            new CanInfo(0x00342302,  "","") ,
            new CanInfo(0x00342305,  "","") ,
            new CanInfo(0x00342307,  "","") ,
            new CanInfo(0x00342402,  "","") ,
            new CanInfo(0x00342406,  "","") ,
            new CanInfo(0x00342501,  "","") ,
            new CanInfo(0x00342505,  "","") ,

            new CanInfo(0x0F342203,  "","") ,
            new CanInfo(0x0F342207,  "","") ,
            new CanInfo(0x0F342302,  "","") ,
            new CanInfo(0x0F342305,  "","") ,
            new CanInfo(0x0F342307,  "","") ,
            new CanInfo(0x0F342402,  "","") ,
            new CanInfo(0x0F342406,  "","") ,
            new CanInfo(0x0F342501,  "","") ,
            new CanInfo(0x0F342505,  "","") ,

            new CanInfo(0x00620700,  "0x620700 System AutoOff", "0") ,
            new CanInfo(0x00630002,  "0x630002 HeadLight", "0") ,
            new CanInfo(0x00320B00,  "0x320B00 PIN Status", "0") ,

            new CanInfo(0x00630001,  "0x630001 PASLevel", "0") ,
            new CanInfo(0x00630000,  "0x630000 PASnum", "0") ,
            new CanInfo(0x06300004,  "0x6300004 Mode", "0") ,

            new CanInfo(0x00630102,  "0x630102 HMI ODO(km)", "0") ,
            new CanInfo(0x00630105,  "0x630105 HMI Trip(km)", "0") ,
            new CanInfo(0x00630107,  "0x630107 HMI Max Speed(km/h)", "0") ,

            new CanInfo(0x006D0202,  "0x6d0202 BLE ODO(km)", "0") ,
            new CanInfo(0x006D0205,  "0x6d0205 BLE Trip(km)", "0") ,
            new CanInfo(0x006D0207,  "0x6d0207 BLE Max Speed(km/h)", "0") ,
            new CanInfo(0x006D0301,  "0x6d0301 BLE Average Speed(km/h)", "0") ,
            new CanInfo(0x006D0400,  "0x6d0400 BLE AutoOff", "0") ,

            new CanInfo(0x00000009,  "       ErrorCode","0"),
            new CanInfo(0x00006000,  "       BASIC INFORMATION","0"),

            new CanInfo(0x00310001,  "0x310001 Touque(mv)","0"),
            new CanInfo(0x00310002,  "0x310002 Cadence(rpm/min)","0"),

            new CanInfo(0x00320000,  "0x320000 BatteryCapacity %","0"),
            new CanInfo(0x00320002,  "0x320002 Trip(km)","0"),
            new CanInfo(0x00320003,  "0x320003 Cadence(rpm/min)","0"),
            new CanInfo(0x00320005,  "0x320005 Touque(mv)","0"),
            new CanInfo(0x00320007,  "0x320007 remaindistance(km)","0"),

            new CanInfo(0x00320101,  "0x320101 Speed(km/h)","0"),
            new CanInfo(0x00320103,  "0x320103 Current(A)","0"),
            new CanInfo(0x00320105,  "0x320105 Voltage(V)","0"),
            new CanInfo(0x00320106,  "0x320106 Controller Temp(\u2103)","0"),
            new CanInfo(0x00320107,  "0x320107 Motor Temp(\u2103)","0"),

            new CanInfo(0x00320301,  "0x320301 ResSpeedLimit(km/h)","0"),
            new CanInfo(0x00320303,  "0x320303 ResWheelDiameter(inch)","0"),
            new CanInfo(0x00320305,  "0x320305 ResWheelPerimeter(mm)","0"),

            new CanInfo(0x00320501,  "0x320501 Cal(Kcal)","0"),
            new CanInfo(0x00320600,  "0x320600 Controller PASLevel","0"),
            new CanInfo(0x00320C00,  "0x320C00 Controller PASNum","0"),

            new CanInfo(0x00320200,  "",""),

            new CanInfo(0x00340001,  "0x340001 BMSFullCapacity(mAh)","0") ,
            new CanInfo(0x00340003,  "0x340003 BMSRemainCapacity(mAh)","0") ,
            new CanInfo(0x00340004,  "0x340004 BMSRelPercent %","0") ,
            new CanInfo(0x00340005,  "0x340005 BMSAbsPercent %","0") ,
            new CanInfo(0x00340006,  "0x340006 SOH","0") ,

            new CanInfo(0x00340101,  "0x340101 BMSCurrent(A)","0") ,
            new CanInfo(0x00340103,  "0x340103 BMSVoltage(V)","0") ,
            new CanInfo(0x00340104,  "0x340104 BMSTemperature(\u2103)","0") ,

            new CanInfo(0x00600200,  "0x600200 Sensor_Model","0") ,

            new CanInfo(0x00630300,  "0x630300 SetAutoOff","0") ,
            new CanInfo(0x00630400,  "0x630400 LightSensNum","0") ,
            new CanInfo(0x00630401,  "0x630401 LightSensLevel","0") ,
            new CanInfo(0x00630402,  "0x630402 BacklightNum","0") ,
            new CanInfo(0x00630403,  "0x630403 BacklightLevel","0") ,
            new CanInfo(0x00630D00,  "0x630d00 SetUnit","0") ,

            new CanInfo(0x00640000,  "0x640000 BMSSerialNum","0") ,
            new CanInfo(0x00640001,  "0x640001 BMSParallelNum","0") ,
            new CanInfo(0x00640003,  "0x640003 BMSDesignCapacity(mAh)","0") ,
            new CanInfo(0x00640101,  "0x640101 BMSCycleCount","0") ,
            new CanInfo(0x00640103,  "0x640103 BMSMaxChaInterval(h)","0") ,
            new CanInfo(0x00640105,  "0x640105 BMSCurChaInterval(h)","0") ,
            new CanInfo(0x00640201,  "0x640201 BatteryCell_1","") ,
            new CanInfo(0x00640203,  "0x640203 BatteryCell_2","") ,
            new CanInfo(0x00640205,  "0x640205 BatteryCell_3","") ,
            new CanInfo(0x00640207,  "0x640207 BatteryCell_4","") ,
            new CanInfo(0x00640301,  "0x640301 BatteryCell_5","") ,
            new CanInfo(0x00640303,  "0x640303 BatteryCell_6","") ,
            new CanInfo(0x00640305,  "0x640305 BatteryCell_7","") ,
            new CanInfo(0x00640307,  "0x640307 BatteryCell_8","") ,
            new CanInfo(0x00640401,  "0x640401 BatteryCell_9","") ,
            new CanInfo(0x00640403,  "0x640403 BatteryCell_10","") ,
            new CanInfo(0x00640405,  "0x640405 BatteryCell_11","") ,
            new CanInfo(0x00640407,  "0x640407 BatteryCell_12","") ,
            new CanInfo(0x00640501,  "0x640501 BatteryCell_13","") ,
            new CanInfo(0x00640503,  "0x640503 BatteryCell_14","") ,
            new CanInfo(0x00640505,  "0x640505 BatteryCell_15","") ,
            new CanInfo(0x00640507,  "0x640507 BatteryCell_16","") ,
            new CanInfo(0x00640601,  "0x640601 BatteryCell_17","") ,
            new CanInfo(0x00640603,  "0x640603 BatteryCell_18","") ,
            new CanInfo(0x00640605,  "0x640605 BatteryCell_19","") ,
            new CanInfo(0x00640607,  "0x640607 BatteryCell_20","") ,
            new CanInfo(0x00640701,  "0x640701 BatteryCell_21","") ,
            new CanInfo(0x00640703,  "0x640703 BatteryCell_22","") ,
            new CanInfo(0x00640705,  "0x640705 BatteryCell_23","") ,
            new CanInfo(0x00640707,  "0x640707 BatteryCell_24","") ,
            new CanInfo(0x00640801,  "0x640801 BatteryCell_25","") ,
            new CanInfo(0x00640803,  "0x640803 BatteryCell_26","") ,
            new CanInfo(0x00640805,  "0x640805 BatteryCell_27","") ,
            new CanInfo(0x00640807,  "0x640807 BatteryCell_28","") ,
            new CanInfo(0x00640901,  "0x640901 BatteryCell_29","") ,
            new CanInfo(0x00640903,  "0x640903 BatteryCell_30","") ,
            new CanInfo(0x00640905,  "0x640905 BatteryCell_31","") ,
            new CanInfo(0x00640907,  "0x640907 BatteryCell_32","") ,
            new CanInfo(0x00601140,  "0x601140 CurrentLimit_1 %","") ,
            new CanInfo(0x00601141,  "0x601141 CurrentLimit_2 %","") ,
            new CanInfo(0x00601142,  "0x601142 CurrentLimit_3 %","") ,
            new CanInfo(0x00601143,  "0x601143 CurrentLimit_4 %","") ,
            new CanInfo(0x00601144,  "0x601144 CurrentLimit_5 %","") ,
            new CanInfo(0x00601145,  "0x601145 CurrentLimit_6 %","") ,
            new CanInfo(0x00601146,  "0x601146 CurrentLimit_7 %","") ,
            new CanInfo(0x00601147,  "0x601147 CurrentLimit_8 %","") ,
            new CanInfo(0x00601148,  "0x601148 CurrentLimit_9 %","") ,
            new CanInfo(0x00601149,  "0x601149 SpeedLimit_1 %","") ,
            new CanInfo(0x00601150,  "0x601150 SpeedLimit_2 %","") ,
            new CanInfo(0x00601151,  "0x601151 SpeedLimit_3 %","") ,
            new CanInfo(0x00601152,  "0x601152 SpeedLimit_4 %","") ,
            new CanInfo(0x00601153,  "0x601153 SpeedLimit_5 %","") ,
            new CanInfo(0x00601154,  "0x601154 SpeedLimit_6 %","") ,
            new CanInfo(0x00601155,  "0x601155 SpeedLimit_7 %","") ,
            new CanInfo(0x00601156,  "0x601156 SpeedLimit_8 %","") ,
            new CanInfo(0x00601157,  "0x601157 SpeedLimit_9 %","") ,

            new CanInfo(0x0f340001,  "0x0f340001 BMSFullCapacity2(mAh)","0") ,
            new CanInfo(0x0f340003,  "0x0f340003 BMSRemainCapacity2(mAh)","0") ,
            new CanInfo(0x0f340004,  "0x0f340004 BMSRelPercent2 %","0") ,
            new CanInfo(0x0f340005,  "0x0f340005 BMSAbsPercent2 %","0") ,
            new CanInfo(0x0f340006,  "0x0f340006 SOH2","0") ,

            new CanInfo(0x0f340101,  "0x0f340101 BMSCurrent2(A)","0") ,
            new CanInfo(0x0f340103,  "0x0f340103 BMSVoltage2(V)","0") ,
            new CanInfo(0x0f340104,  "0x0f340104 BMSTemperature2(\u2103)","0") ,

            new CanInfo(0x0f640000,  "0x0f640000 BMSSerialNum2","0") ,
            new CanInfo(0x0f640001,  "0x0f640001 BMSParallelNum2","0") ,
            new CanInfo(0x0f640003,  "0x0f640003 BMSDesignCapacity2(mAh)","0") ,
            new CanInfo(0x0f640101,  "0x0f640101 BMSCycleCount2","0") ,
            new CanInfo(0x0f640103,  "0x0f640103 BMSMaxChaInterval2(h)","0") ,
            new CanInfo(0x0f640105,  "0x0f640105 BMSCurChaInterval2(h)","0") ,
            new CanInfo(0x0f640201,  "0x0f640201 BatteryCell2_1","") ,
            new CanInfo(0x0f640203,  "0x0f640203 BatteryCell2_2","") ,
            new CanInfo(0x0f640205,  "0x0f640205 BatteryCell2_3","") ,
            new CanInfo(0x0f640207,  "0x0f640207 BatteryCell2_4","") ,
            new CanInfo(0x0f640301,  "0x0f640301 BatteryCell2_5","") ,
            new CanInfo(0x0f640303,  "0x0f640303 BatteryCell2_6","") ,
            new CanInfo(0x0f640305,  "0x0f640305 BatteryCell2_7","") ,
            new CanInfo(0x0f640307,  "0x0f640307 BatteryCell2_8","") ,
            new CanInfo(0x0f640401,  "0x0f640401 BatteryCell2_9","") ,
            new CanInfo(0x0f640403,  "0x0f640403 BatteryCell2_10","") ,
            new CanInfo(0x0f640405,  "0x0f640405 BatteryCell2_11","") ,
            new CanInfo(0x0f640407,  "0x0f640407 BatteryCell2_12","") ,
            new CanInfo(0x0f640501,  "0x0f640501 BatteryCell2_13","") ,
            new CanInfo(0x0f640503,  "0x0f640503 BatteryCell2_14","") ,
            new CanInfo(0x0f640505,  "0x0f640505 BatteryCell2_15","") ,
            new CanInfo(0x0f640507,  "0x0f640507 BatteryCell2_16","") ,
            new CanInfo(0x0f640601,  "0x0f640601 BatteryCell2_17","") ,
            new CanInfo(0x0f640603,  "0x0f640603 BatteryCell2_18","") ,
            new CanInfo(0x0f640605,  "0x0f640605 BatteryCell2_19","") ,
            new CanInfo(0x0f640607,  "0x0f640607 BatteryCell2_20","") ,
            new CanInfo(0x0f640701,  "0x0f640701 BatteryCell2_21","") ,
            new CanInfo(0x0f640703,  "0x0f640703 BatteryCell2_22","") ,
            new CanInfo(0x0f640705,  "0x0f640705 BatteryCell2_23","") ,
            new CanInfo(0x0f640707,  "0x0f640707 BatteryCell2_24","") ,
            new CanInfo(0x0f640801,  "0x0f640801 BatteryCell2_25","") ,
            new CanInfo(0x0f640803,  "0x0f640803 BatteryCell2_26","") ,
            new CanInfo(0x0f640805,  "0x0f640805 BatteryCell2_27","") ,
            new CanInfo(0x0f640807,  "0x0f640807 BatteryCell2_28","") ,
            new CanInfo(0x0f640901,  "0x0f640901 BatteryCell2_29","") ,
            new CanInfo(0x0f640903,  "0x0f640903 BatteryCell2_30","") ,
            new CanInfo(0x0f640905,  "0x0f640905 BatteryCell2_31","") ,
            new CanInfo(0x0f640907,  "0x0f640907 BatteryCell2_32","")
    };

    public ArrayList<ErrorInfo> error_list = new ArrayList<>();
    ArrayList<ErrorInfo> errorHistory = new ArrayList<>();
    // Error table
    ErrorInfo errorInfoTable[] = {
            new ErrorInfo(0x25, "25"),
            new ErrorInfo(0x26, "26"),
            new ErrorInfo(0x38, "38"),
            new ErrorInfo(0x27, "27"),
            new ErrorInfo(0x07, "07"),
            new ErrorInfo(0x06, "06"),
            new ErrorInfo(0x03, "03"),
            new ErrorInfo(0x05, "05"),
            new ErrorInfo(0x04, "04"),
            new ErrorInfo(0x31, "31"),
            new ErrorInfo(0x32, "32"),
            new ErrorInfo(0x08, "08"),
            new ErrorInfo(0x09, "09"),
            new ErrorInfo(0x10, "10"),
            new ErrorInfo(0x11, "11"),
            new ErrorInfo(0x14, "14"),
            new ErrorInfo(0x15, "15"),
            new ErrorInfo(0x12, "12"),
            new ErrorInfo(0x23, "23"),
            new ErrorInfo(0x33, "33"),
            new ErrorInfo(0x35, "35"),
            new ErrorInfo(0x36, "36"),
            new ErrorInfo(0x21, "21"),
            new ErrorInfo(0x37, "37"),
            new ErrorInfo(0x30, "30"),

            new ErrorInfo(0x41, "41"),
            new ErrorInfo(0x42, "42"),
            new ErrorInfo(0x43, "43"),
            new ErrorInfo(0x44, "44"),
            new ErrorInfo(0x45, "45"),
            new ErrorInfo(0x46, "46"),
            new ErrorInfo(0x47, "47"),
            new ErrorInfo(0x48, "48"),

            new ErrorInfo(0x61, "61"),
            new ErrorInfo(0x62, "62"),
            new ErrorInfo(0x71, "71"),

            new ErrorInfo(0x0f41,  "0F41"),
            new ErrorInfo(0x0f42,  "0F42"),
            new ErrorInfo(0x0f43,  "0F43"),
            new ErrorInfo(0x0f44,  "0F44"),
            new ErrorInfo(0x0f45,  "0F45"),
            new ErrorInfo(0x0f46,  "0F46"),
            new ErrorInfo(0x0f47,  "0F47"),
            new ErrorInfo(0x0f48,  "0F48"),
    };

    /**
     * Error record, keyed by cmd_id = source node byte << 8 | error code. Table entries carry a
     * label and start with count 0. Entries built from an id alone start with count 1 and a null
     * str_info. notified starts false in both cases.
     */
    final class ErrorInfo {
        public ErrorInfo(int cmd_id, String str_info) {
            this.cmd_id     = cmd_id;
            this.str_info   = str_info;
        }
        public ErrorInfo(int cmd_id) {
            this.cmd_id  = cmd_id;
            this.count   = 1;
        }

        int cmd_id;
        // how often the error was seen; reported from 3 on
        int count;
        String str_info;
        // set when the error still has to be reported through the callback
        boolean notified;

    }

    public static PlBleService getInstance() {
        return instance;
    }

    public PlBleCallback getBleCb() {
        return callback;
    }

    public PlBleScanCallback getBleScanCb() {
        return bleScanCallback;
    }

    public void start_runnable_set_controller() {
        mHandler.postDelayed(fwPollRunnable, 1);
    }
    /**
     * Queue for ordinary commands. It is drained by a single-thread executor, so commands run one
     * at a time in submission order. Each entry here matches one runnable on commandExecutor, and
     * the head is the command now executing. dequeueCommand must be called once per finished
     * command, or the executor thread blocks for good on commandSemaphore.
     */
    LinkedList<BluetoothCommand> commandQueue = new LinkedList<>();
    Executor commandExecutor = Executors.newSingleThreadExecutor();
    Semaphore commandSemaphore = new Semaphore(1, true);

    /**
     * Long commands get their own queue, executor and one-permit semaphore. This lets a long
     * transfer hold its permit without blocking the ordinary command queue, and the reverse.
     * The head of this list is the long command in flight. Its runnable holds the only
     * longCmdSemaphore permit until dequeueLongCmd releases it.
     */
    LinkedList<BluetoothCommand> longCmdQueue = new LinkedList<>();
    Executor longCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Fair with one permit, like commandSemaphore, but independent of it. Holding one never blocks
     * the other.
     */
//信号量，1表示可用信号总数
    Semaphore longCmdSemaphore = new Semaphore(1, true);

    public void remove_runnable_set_controller() {
        mHandler.removeCallbacks(fwPollRunnable);
    }

    public void start_runnable_common_info() {
        mHandler.postDelayed(commonInfoRunnable, 2L);
    }

    public void remove_runnable_common_info() {
        mHandler.removeCallbacks(commonInfoRunnable);
    }

    private void update_get_info_failed() {

        int  device_type = (lastCanResponse[1]>>3)&0x1F;
        String device_role="";
        switch (device_type) {
            case 1:
                device_role = "Sensor";
                break;
            case 2:
                device_role = "Controller";
                break;
            case 3:
                device_role = "";
                break;
            case 4:
                device_role = "Battery";
                break;
            case 0xf:
                device_role = "Battery2";
                break;
            default:
                device_role = "unknown device";
                break;
        }



        if ( 2 < ++curDeviceVer.round) {
            if ((byte) 0x60 == lastCanResponse[2]) {
                switch (lastCanResponse[3]) {
                    case 0x00:
                        device_role=device_role+" hardware no response";
                        switch (device_type) {
                            case 1:
                                cmd_id_temp=90112;
                                break;
                            case 2:
                                cmd_id_temp=155648;
                                break;
                            case 3:
                                cmd_id_temp=221184;
                                break;
                            case 4:
                                cmd_id_temp=286720;
                                break;
                            case 0xf:
                                cmd_id_temp=1007616;
                                break;
                        }
                        break;
                    case 0x01:
                        device_role=device_role+" software no response";
                        switch (device_type) {
                            case 1:
                                cmd_id_temp=90113;
                                break;
                            case 2:
                                cmd_id_temp=155649;
                                break;
                            case 3:
                                cmd_id_temp=221185;
                                break;
                            case 4:
                                cmd_id_temp=286721;
                                break;
                            case 0xf:
                                cmd_id_temp=1007617;
                                break;
                        }
                        break;
                    case 0x02:
                        device_role=device_role+" model no response";
                        switch (device_type) {
                            case 1:
                                cmd_id_temp=90114;
                                break;
                            case 2:
                                cmd_id_temp=155650;
                                break;
                            case 3:
                                cmd_id_temp=221186;
                                break;
                            case 4:
                                cmd_id_temp=286722;
                                break;
                            case 0xf:
                                cmd_id_temp=1007618;
                                break;
                        }
                        break;
                    case 0x03:
                        device_role=device_role+" serialNum no response";
                        canNodeVersions.remove(Integer.valueOf(device_type));
                        switch (device_type) {
                            case 1:
                                cmd_id_temp=90115;
                                break;
                            case 2:
                                cmd_id_temp=155651;
                                break;
                            case 3:
                                cmd_id_temp=221187;
                                break;
                            case 4:
                                cmd_id_temp=286723;
                                break;
                            case 0xf:
                                cmd_id_temp=1007619;
                                break;
                        }
                        break;
                    case 0x04:
                        device_role=device_role+" CustomerNum no response";
                        canNodeVersions.remove(Integer.valueOf(device_type));
                        switch (device_type) {
                            case 1:
                                cmd_id_temp=90116;
                                break;
                            case 2:
                                cmd_id_temp=155652;
                                break;
                            case 3:
                                cmd_id_temp=221188;
                                break;
                            case 4:
                                cmd_id_temp=286724;
                                break;
                            case 0xf:
                                cmd_id_temp=1007620;
                                break;
                        }
                        break;
                    case 0x05:
                        device_role=device_role+" ManufacturerNum no response";
                        canNodeVersions.remove(Integer.valueOf(device_type));
                        switch (device_type) {
                            case 1:
                                cmd_id_temp=90117;
                                break;
                            case 2:
                                cmd_id_temp=155653;
                                break;
                            case 3:
                                cmd_id_temp=221189;
                                break;
                            case 4:
                                cmd_id_temp=286725;
                                break;
                            case 0xf:
                                cmd_id_temp=1007621;
                                break;
                        }
                        break;
                    default:
                        canParams.remove(Integer.valueOf(lastCanResponse[3]));
                        break;
                }
            }

            if(lastCanResponse[3]<=(byte)3){
                for (int i = 0; i < can_info.length; i++) {
                    if (24576 == can_info[i].cmd_id) {
                        curDeviceVer.version=device_role;
                        can_info[i].generate_device_ver();
                        if (null != callback) {
                            callback.onDataReceived(24576, can_info[i].str_value);
                            callback.onDataReceived(cmd_id_temp, "");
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
            errorMessages.clear();
            commandQueueError = false;

            dequeueLongCmd();
            get_next_device_ver();
        
    }

    public void get_next_device_ver() {
        if (deviceVerList.size() > 0) {
            if (1 == deviceVerList.size()) {
                deviceVerList.clear();
                curDeviceVer = null;
            } else {
                deviceVerList.remove(curDeviceVer);
                curDeviceVer = deviceVerList.get(0);
                if (curLongCmdSize() > 0) reset_long_queue();
                get_device_ver(curDeviceVer);
            }
        }

        if ((0 == deviceVerList.size()) && (0 < deviceVerRound.size())) {
            deviceVerList.addAll(deviceVerRound);
            deviceVerRound.clear();
            curDeviceVer = deviceVerList.get(0);

            if (curLongCmdSize() > 0) reset_long_queue();
            get_device_ver(curDeviceVer);
        }

        if (null == curDeviceVer) {
            deviceVerCache.clear();
        }

    }
    PlBleCallback secondaryBleCallback = null;
    private int bleIndex = 0;

    // Reassembly state for multi-frame UART packets
    int multiFrameCmdId = 0;
    int expected_seq = 0;
    byte[] frameBuffer = new byte[255];
    int buffer_offset = 0;
    byte buffer_checksum = 0;

    @Override
    public IBinder onBind(Intent intent) {
        Util.print("", "onBind intent:" + intent);
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Util.print("", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
        if (null == Adapter || !Adapter.isEnabled()) {
            Util.print("", "init fail");
            return;
        }

        Util.print("", "acme_sdk_lib 1.3.4 map3");

        if ((null == bluetoothManager)
                && (null == (bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)))) {
            Util.print("", "Bluetooth Manager is null");
            return;
        }
        if ((null == bluetoothAdapter)
                && (null == (bluetoothAdapter = bluetoothManager.getAdapter()))) {
            Util.print("", "Bluetooth Adapter is null");
            return;
        }
    }


    @Override
    public void onDestroy() {
        PlLog.d("service ondestry");
        disconnect();
        mHandler.removeCallbacks(longCmdRunnable);
        mHandler.removeCallbacks(commonInfoRunnable);
        Util.print("", "onDestroy");
    }

    public boolean isBond(String address) {
        PlBleService blueFncInstance = PlBleService.getInstance();
        List<BlueDevice> bloothDeviceList = blueFncInstance.getBondedDevices();
        if (bloothDeviceList.size() > 0) {
            ArrayList bList = new ArrayList();
            bList.addAll(bloothDeviceList);
            for (Object i : bList) {
                BlueDevice mbb = (BlueDevice) i;
                if (mbb.address.equalsIgnoreCase(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<BlueDevice> getBondedDevices() {
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        List<BlueDevice> list = new ArrayList<BlueDevice>();
        for (BluetoothDevice device : devices) {
            if (device.getAddress().toUpperCase(Locale.US).contains("")) {
                list.add(new BlueDevice(device));
            }
        }
        return list;
    }

    public void registerBleCallback(PlBleCallback callback) {
        this.callback = callback;
    }

    public void registerBleCallback_Huiye(PlBleCallback callback) {
        this.rawDataCallback = callback;
    }

    public void registerBleScanCallback(PlBleScanCallback callback) {
        this.bleScanCallback = callback;
    }

    public int scanDevices(boolean enable) {
        Util.print("", "scanDevices " + enable);
        if ((null == bluetoothAdapter)
                && (null == (bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()))) {
            return Util.PL_BT_ERR;
        }

        if ((null == bleScanner)
                && (null == (bleScanner = bluetoothAdapter.getBluetoothLeScanner()))) {
            return Util.PL_BT_ERR;
        }

        if (!enable) {
            scanning = enable;
            bleScanner.stopScan(leScanCallback);
        } else {
            if (scanning) {
                bleScanner.stopScan(leScanCallback);
                Util.sleep(50L);
            }
            ScanSettings.Builder builder = new ScanSettings.Builder();
            ScanSettings scanSettings = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            bleScanner.startScan(null, scanSettings, leScanCallback);
            scanning = enable;
        }
        return Util.PL_OK;
    }

    public BluetoothDevice getDevice(String addr) {
        return bluetoothAdapter.getRemoteDevice(addr);
    }

    private void reconnect(final int mtu, final int bleIndex, final ArrayList<UUID> discovered,
                           final ArrayList<UUID> notify, final ArrayList<UUID> cached) {
        if (0 != pairStatus) {
            Util.print("", "reconnect ret app");
        } else {
            Util.print("", "reconnect " + bt_device.getAddress());
            maxRetries--;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlBleService.this.connect(bt_device, mtu, bleIndex, discovered, notify, cached);
                }
            }, 500);
        }
    }

    public int connect(final BluetoothDevice device, final int mtu, final int bleIndex, final ArrayList<UUID> discovered,
                       final ArrayList<UUID> notify, final ArrayList<UUID> cached) {
        PlLog.d(device.getAddress());
        this.bleIndex = bleIndex;
        ArrayList<UUID> discoveredUuids = new ArrayList<UUID>();
        ArrayList<UUID> cachedUuids = new ArrayList<UUID>();
        ArrayList<UUID> notifyUuids = new ArrayList<UUID>();


        if (null != gatt) {
            PlLog.d("gatt busy");
            Util.print("", "connect: GATT is busy...");
            disconnect();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    PlLog.d("busy connect " + maxRetries);
                    connect(device, mtu, PlBleService.this.bleIndex, discovered, notify, cached);
                }
            }, 500);
            return Util.PL_OK;
        }
        pairStatus = 0;
        maxRetries = 3;
        if (null != discovered) discoveredUuids.addAll(discovered);
        if (null != notify) notifyUuids.addAll(notify);
        if (null != cached) cachedUuids.addAll(cached);
        mtu_size = mtu + 3;
        this.discoveredUuids.clear();
        this.discoveredUuids.addAll(discoveredUuids);
        this.notifyUuids.clear();
        this.notifyUuids.addAll(notifyUuids);
        this.cachedUuids.clear();
        this.cachedUuids.addAll(cachedUuids);
        connectRetryCount = this.discoveredUuids.size() + this.notifyUuids.size() + this.cachedUuids.size();
        discoverCount = 0;
        bt_device = device;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, gattCallback);
        }
        if (null == gatt) {
            Util.print("", "connect: Failed to connect target_device " + device);
            return Util.PL_BT_ERR;
        }
        return Util.PL_OK;
    }


    public int disconnect() {
        PlLog.d((null == gatt) ? "ignore" : "");
        pairStatus = 1;
        if (null != gatt) {
            Util.print("", "disconnect");
            gatt.disconnect();
            gatt = null;
        }
        releaseCommandQueue();
        return Util.PL_OK;
    }

    private void releaseCommandQueue() {
        if (commandQueue.size() > 0) {
            for (int i = 0; i < commandQueue.size(); i++) {
                commandSemaphore.release();
            }
        }
        if (longCmdQueue.size() > 0) {
            for (int i = 0; i < longCmdQueue.size(); i++) {
                longCmdSemaphore.release();
            }
        }
        Util.print("", "releaseCommandQueue " + commandSemaphore.availablePermits());
    }

    private void initCommandQueue() {
        commandQueue.clear();
        commandSemaphore.drainPermits();
        commandSemaphore.release();

        longCmdQueue.clear();
        longCmdSemaphore.drainPermits();
        longCmdSemaphore.release();

        Util.print("", "initCommandQueue " + commandSemaphore.availablePermits());
    }

    private int enableNotification(BluetoothGattCharacteristic charc) {
        if (!gatt.setCharacteristicNotification(charc, true)) {
            return Util.PL_BT_ERR;
        }
        BluetoothGattDescriptor clientConfig
                = charc.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);
        if (null == clientConfig) {
            return Util.PL_BT_ERR;
        }
        if (!clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return Util.PL_BT_ERR;
        }
        if (null == gatt || !gatt.writeDescriptor(clientConfig)) {
            return Util.PL_BT_ERR;
        }
        return Util.PL_OK;
    }

    /////////////////////////////////////////////////////////////
    /// for uart
    static boolean is_log_all() {
        return 65538 == logLevel;
    }

    static boolean is_log_uart() {
        return 3 == logLevel;
    }

    static boolean is_log_verbose() {
        return 2 == logLevel;
    }

    private void process_uart_pdu(byte[] loadData) {
        if (null == loadData || loadData.length < 3) {
            return;
        }
        if (is_log_uart() || is_log_all()) {
            Util.print("", "recv data: " + loadData.length + ", " + Util.byte2HexStr(loadData));
        }

        // Single frame: 0x02 ... 0x03, byte-wide checksum over bytes 1..len+3
        if (loadData[0] == (byte) 0x02 && loadData[loadData.length - 1] == (byte) 0x03) {
            if (loadData.length < 5) {
                return;
            }
            int count = loadData[0 + 3];
            if (count < 0 || loadData.length < count + 5) {
                return;
            }
            byte checksum = 0;
            for (int i = 0; i < count + 3; i++) {
                checksum += loadData[i + 1];
            }
            if (checksum != loadData[count + 3 + 1]) {
                return;
            }
            for (int i = 0; i < uart_info.length; i++) {
                if (loadData[2] == (byte) uart_info[i].cmd_id) {

                    byte[] data = new byte[loadData[3]];
                    System.arraycopy(loadData, 4, data, 0, loadData[3]);
                    uart_info[i].update_value(data);
                    if(loadData[2]==(byte)0x89) {
                        Log.e("Acme",loadData[4]+""+Util.byte2HexStr(loadData));

                        Log.d("","89");
                        PlLog.d(loadData[4]+"#"+local_pas_level+" *recv 89 "+Util.byte2HexStr_haspace(loadData));
                        local_pas_level = (int)loadData[4];
                        Log.e("","--89 "+local_pas_level+" "+loadData[4]);
                    } else if (loadData[2]==(byte) 0x4a ) {
                        PlLog.d(loadData[4]+"#"+local_pas_level+" *recv 4a "+Util.byte2HexStr_haspace(loadData));
                        if (is_log_uart() || is_log_all())
                            Log.w("",local_pas_level+"");
                    }


                    if (loadData[2] == (byte) 0x4a && type_4a_delay) {
                        local_pas_level = (int) loadData[4];
                        if (is_log_uart() || is_log_all())
                            Log.e("",local_pas_level+" "+loadData[4]);
                    }

                    break;
                }
            }
            if ((byte) 0xd5 == loadData[2]) {
                if (0 == loadData[4]) pin_status = "UNSET";
                else if (1 == loadData[4]) pin_status = "UNAUTH";
                else if (2 == loadData[4]) pin_status = "AUTH";
                else pin_status = "UNKNOWN";
            }
            if ((byte) 0xa2 == loadData[2] && 0 == loadData[4]) {
                if (null != callback) {
                    callback.onDataReceived(162, String.valueOf(loadData[4]));
                    readChar(UUID_DEV_SERVICE, UUID_DEV_NAME);
                }
            }
        } else if (loadData[0] == (byte) 0xab && loadData[1] == (byte) 1) {
            // First fragment of a multi-frame packet
            multiFrameCmdId = loadData[2] & 0xFF;
            expected_seq = 2;
            buffer_checksum = (byte) 0;
            buffer_offset = 0;
            if (is_log_uart() || is_log_all()) {
                Log.d("", "first " + Util.byte2HexStr_haspace(loadData));
            }
        } else if (loadData[1] == (byte) 0xaa && loadData[2] == (byte) 0x55) {
            // Last fragment: byte 0 carries the checksum of the reassembled data
            for (int i = 0; i < buffer_offset; i++) {
                buffer_checksum += frameBuffer[i];
            }
            if (is_log_uart() || is_log_all()) {
                Log.d("", "over. offset: " + buffer_offset + " checksum: " + buffer_checksum + ", "
                        + Util.byte2HexStr_haspace(frameBuffer));
            }
            if (buffer_checksum == loadData[0]) {
                for (int i = 0; i < uart_info.length; i++) {
                    if (multiFrameCmdId == uart_info[i].cmd_id) {
                        byte[] tt_byte = new byte[buffer_offset];
                        System.arraycopy(frameBuffer, 0, tt_byte, 0, buffer_offset);
                        uart_info[i].update_value(tt_byte);
                        break;
                    }
                }
            }
        } else {
            if (loadData[0] == (byte) expected_seq
                    && buffer_offset + (loadData.length - 1) <= frameBuffer.length) {
                expected_seq++;
                System.arraycopy(loadData, 1, frameBuffer, buffer_offset, loadData.length - 1);
                buffer_offset += (loadData.length - 1);
                if (is_log_uart() || is_log_all()) {
                    Log.d("", "continue " + Util.byte2HexStr_haspace(loadData));
                }
            }
        }
    }

    public void send_uart_data(byte[] loadData) {
        if (is_log_verbose() || is_log_uart() || is_log_all()) {
            Log.e("", "send data: " + Util.byte2HexStr_haspace(loadData));
        }
        PlLog.d(Util.byte2HexStr_haspace(loadData));
        sendPacket(loadData, 0, false, UUID_UART_SERVICE, UUID_UART_WRITE);
    }

    public void process_uart_cmd(int cmd_id, int param2) {
        byte[] loadData = new byte[]{};
        if (213 == cmd_id) {
            send_uart_data(new byte[]{});
        } else if (214 == cmd_id) {
            send_uart_data(new byte[]{});
        } else {
            loadData[2] = (byte) cmd_id;
            loadData[4] = (byte) param2;
            loadData[5] = (byte) (loadData[1] + loadData[2] + loadData[3] + loadData[4]);
            send_uart_data(loadData);
        }

    }

    public byte[] gen_uart_cmd(byte cmd_id, byte[] content, byte contentlen) {
        byte[] loadData = new byte[6 + contentlen];

        loadData[0] = 0x02;
        loadData[1] = 0x01;
        loadData[2] = cmd_id;
        loadData[3] = contentlen;

        System.arraycopy(content, 0, loadData, 4, contentlen);


        for (int i = 1; i < contentlen + 4; i++) {
            loadData[contentlen + 4] += loadData[i];
        }
        loadData[contentlen + 4 + 1] = 0x03;


        Log.w("TAG", "gen_cmd " + contentlen + ", " + Util.byte2HexStr(loadData));

        return loadData;

    }
    PlBleCallback extraCallback     = null;

    private byte[] idlePacket = {0x13, 0x11, 0x00, 0x00, 0x00};
    private byte[] canBuffer  = new byte[13];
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

        } else if(uuid.equals(UUID_UPGRADE_CMD) && data != null && data.length != 0) {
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
            case CAN_RAND2:   // build the dynamic key from the received bytes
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
                    byte[] time = gen_cmd_encry(CAN_GET_MTU, null);
                    send_data_encry(time, UUID_CAN_CONTROL, false);
                }
                break;

            case CAN_RES_MTU:   // device ready
                Util.print("PlBleService", "PL_BLE_STATUS_READY "+(data[1]&0xFF));
                if (callback != null) {
                    callback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 2);
                }
                if (rawDataCallback != null) {
                    rawDataCallback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 2);
                }

                if (fwVersionRequested == true) {
                    if (2 == AppUtil.getCalvadexCanBle(bleIndex)) {
                        readChar(UUID_RABBIT_OTA_SERVICE, UUID_UPGRADE_PATCH_INFO);
                        readChar(UUID_RABBIT_OTA_SERVICE, UUID_UPGRADE_FW_INFO);
                    } else {
                        readChar(UUID_DEV_INFO_SERVICE, UUID_DEV_FW_VERSION);
                    }
                    break;
                }

                bleState = 0;
                break;

            case CAN_RES_ENCRY_CHANNEL:  // encrypted channel state
                if(data.length >= 2) {
                    bleState = data[1];
                }
                Log.d("PlBleService", "can encry channel: "+bleState);
                runnable_init();
                break;

            case CAN_ACK_NAME:  // device name result
                if(callback != null) {
                    if(1 == data.length)
                        callback.onDeviceNameChanged(true);
                    else if(2 == data.length)
                        callback.onDeviceNameChanged(0 == data[1]);
                }
                break;

            case CAN_FW_REQ_LEN:   // firmware data request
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

            case CAN_FW_SUCCESS:   // firmware transfer finished
                if (CalvadexCanOtaHelper.path_size > CalvadexCanOtaHelper.request_len) {
                    mCalvadexCanOtaHelper.onCommandSent(10);
                    fw_error_code = fw_error_info.length - 1;
                } else {
                    mCalvadexCanOtaHelper.onCommandSent(0);
                    fw_error_code = 0;
                }
                break;
            case CAN_FW_FAILED:   // firmware error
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
        if(can_node_list.contains(CAN_NODE_PANEL))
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
                if(can_node_list.contains(CAN_NODE_PANEL))
                    break;
                if(0 == can_connected)
                    return;
                if(param1 == local_pas_num)
                    return;
                local_pas_num = param1;
                local_pas_level = 2;
                if(3 == param1){
                    PAS_NUM_CUR = PAS_NUM_3;
                }else if(4 == param1){
                    PAS_NUM_CUR = PAS_NUM_4;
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
                if(!can_node_list.contains(CAN_NODE_PANEL)){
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
                if(!can_node_list.contains(CAN_NODE_PANEL)){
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
                if(!can_node_list.contains(CAN_NODE_PANEL)){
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
                if(!can_node_list.contains(CAN_NODE_PANEL)){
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
                get_can_node_info(CAN_NODE_SENSOR);
                return;
            case 608:
                get_can_node_info(CAN_NODE_CONTROLLER);
                return;
            case 864:
                get_can_node_info(CAN_NODE_PANEL);
                return;
            case 1120:
                get_can_node_info(CAN_NODE_BATTERY);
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

	// Maps a received frame to the list of command ids it answers; frames with
	// mid 0x11..0x17 also update the error list.
	private ArrayList<Integer> get_cmd_list(byte[] value) {
		if ((value == null) || (value.length < 6)) {
			return null;
		}

		if (value[4] == 0) {
			return null;
		}

		ArrayList<Integer> cmd_list = new ArrayList<>();
		boolean find;
		ErrorInfo err_info;
		int mid, cmd_id;
		find = false;
		mid = (value[2] & 0xff);
		cmd_id = (mid << 8) | (value[3] & 0xff);
		err_info = new ErrorInfo((value[0] & 0xff) << 8 | (value[5] & 0xff));
		if (0x0F == (value[0] & 0xFF)) {
			switch (cmd_id) {
				case 0x3400:
					cmd_list.add(0x0F340001);
					cmd_list.add(0x0F340003);
					cmd_list.add(0x0F340004);
					cmd_list.add(0x0F340005);
					cmd_list.add(0x0F340006);
					cmd_filter_enabled = false;
					break;
				case 0x3401:
					cmd_list.add(0x0F340101);
					cmd_list.add(0x0F340103);
					cmd_list.add(0x0F340104);
					break;
				case 0x3422:
					cmd_list.add(0x0F342203);
					cmd_list.add(0x0F342207);
					break;
				case 0x3423:
					cmd_list.add(0x0F342302);
					cmd_list.add(0x0F342305);
					cmd_list.add(0x0F342307);
					break;
				case 0x3424:
					cmd_list.add(0x0F342402);
					cmd_list.add(0x0F342406);
					break;
				case 0x3425:
					cmd_list.add(0x0F342501);
					cmd_list.add(0x0F342505);
					break;
				case 0x6400:
					cmd_list.add(0x0F640000);
					cmd_list.add(0x0F640001);
					cmd_list.add(0x0F640003);
					break;
				case 0x6401:
					cmd_list.add(0x0F640101);
					cmd_list.add(0x0F640103);
					cmd_list.add(0x0F640105);
					break;
				case 0x6402:
					cmd_list.add(0x0F640201);
					cmd_list.add(0x0F640203);
					cmd_list.add(0x0F640205);
					cmd_list.add(0x0F640207);
					break;
				case 0x6403:
					cmd_list.add(0x0F640301);
					cmd_list.add(0x0F640303);
					cmd_list.add(0x0F640305);
					cmd_list.add(0x0F640307);
					break;
				case 0x6404:
					cmd_list.add(0x0F640401);
					cmd_list.add(0x0F640403);
					cmd_list.add(0x0F640405);
					cmd_list.add(0x0F640407);
					break;
				case 0x6405:
					cmd_list.add(0x0F640501);
					cmd_list.add(0x0F640503);
					cmd_list.add(0x0F640505);
					cmd_list.add(0x0F640507);
					break;
				case 0x6406:
					cmd_list.add(0x0F640601);
					cmd_list.add(0x0F640603);
					cmd_list.add(0x0F640605);
					cmd_list.add(0x0F640607);
					break;
				case 0x6407:
					cmd_list.add(0x0F640701);
					cmd_list.add(0x0F640703);
					cmd_list.add(0x0F640705);
					cmd_list.add(0x0F640707);
					break;
				case 0x6408:
					cmd_list.add(0x0F640801);
					cmd_list.add(0x0F640803);
					cmd_list.add(0x0F640805);
					cmd_list.add(0x0F640807);
					break;
				case 0x6409:
					cmd_list.add(0x0F640901);
					cmd_list.add(0x0F640903);
					cmd_list.add(0x0F640905);
					cmd_list.add(0x0F640907);
					break;

			}
		} else {
			if (naviActive) {
				switch (cmd_id) {
					case 0x3200:
						cmd_list.add(0x00320002);
						break;
					case 0x3201:
						cmd_list.add(0x00320101);
						break;
					case 0x320E:
						cmd_list.add(0x00320E07);
						break;
					case 0x371F:
						cmd_list.add(0x00371F00);
						break;
					case 0x3E04:
						cmd_list.add(0x003E0407);
						break;
					case 0x6301:
						cmd_list.add(0x00630105);
						break;
					case 0x3301:
						cmd_list.add(0x00330103);
						break;
					case 0x3302:
						cmd_list.add(0x00330202);
						cmd_list.add(0x00330205);
						break;

				}

			} else {
				switch (cmd_id) {
					case 0x3205:
						cmd_list.add(0x00320501);
						break;
					case 0x3206:
						cmd_list.add(0x00320600);
						break;
					case 0x320B:
						cmd_list.add(0x00320B00);
						break;
					case 0x320C:
						cmd_list.add(0x00320C00);
						break;
					case 0x3400:
						cmd_list.add(0x00340001);
						cmd_list.add(0x00340003);
						cmd_list.add(0x00340004);
						cmd_list.add(0x00340005);
						cmd_list.add(0x00340006);
						cmd_filter_enabled = true;
						break;
					case 0x3401:
						cmd_list.add(0x00340101);
						cmd_list.add(0x00340103);
						cmd_list.add(0x00340104);
						break;
					case 0x6204:
						cmd_list.add(0x00620400);
						break;
					case 0x6205:
						cmd_list.add(0x00620500);
						break;
					case 0x3100:
						cmd_list.add(0x00310001);
						cmd_list.add(0x00310002);
						cmd_list.add(0x03100021);
						break;
					case 0x3208:
						cmd_list.add(0x00320801);
						break;
					case 0x320E:
						cmd_list.add(0x00320E03);
						cmd_list.add(0x00320E07);
						break;
					case 0x3210:
						cmd_list.add(0x00321001);
						cmd_list.add(0x00321003);
						cmd_list.add(0x00321007);
						break;
					case 0x371F:
						cmd_list.add(0x00371F00);
						break;
					case 0x3D04:
						cmd_list.add(0x00003D04);
						break;
					case 0x3E04:
						cmd_list.add(0x003E0407);
						break;
					case 0x6000:
						cmd_list.add(0x00006000);
						break;
					case 0x6207:
						cmd_list.add(0x00620700);
						break;
					case 0x62D9:
						cmd_list.add(0x0062D901);
						break;
					case 0x630D:
						cmd_list.add(0x00630D00);
						cmd_list.add(0x00630D01);
						break;
					case 0x6400:
						cmd_list.add(0x00640000);
						cmd_list.add(0x00640001);
						cmd_list.add(0x00640003);
						break;
					case 0x6401:
						cmd_list.add(0x00640101);
						cmd_list.add(0x00640103);
						cmd_list.add(0x00640105);
						break;
					case 0x6402:
						cmd_list.add(0x00640201);
						cmd_list.add(0x00640203);
						cmd_list.add(0x00640205);
						cmd_list.add(0x00640207);
						break;
					case 0x6403:
						cmd_list.add(0x00640301);
						cmd_list.add(0x00640303);
						cmd_list.add(0x00640305);
						cmd_list.add(0x00640307);
						break;
					case 0x6404:
						cmd_list.add(0x00640401);
						cmd_list.add(0x00640403);
						cmd_list.add(0x00640405);
						cmd_list.add(0x00640407);
						break;
					case 0x6405:
						cmd_list.add(0x00640501);
						cmd_list.add(0x00640503);
						cmd_list.add(0x00640505);
						cmd_list.add(0x00640507);
						break;
					case 0x6406:
						cmd_list.add(0x00640601);
						cmd_list.add(0x00640603);
						cmd_list.add(0x00640605);
						cmd_list.add(0x00640607);
						break;
					case 0x6407:
						cmd_list.add(0x00640701);
						cmd_list.add(0x00640703);
						cmd_list.add(0x00640705);
						cmd_list.add(0x00640707);
						break;
					case 0x6408:
						cmd_list.add(0x00640801);
						cmd_list.add(0x00640803);
						cmd_list.add(0x00640805);
						cmd_list.add(0x00640807);
						break;
					case 0x6409:
						cmd_list.add(0x00640901);
						cmd_list.add(0x00640903);
						cmd_list.add(0x00640905);
						cmd_list.add(0x00640907);
						break;
					case 0x3200:
						cmd_list.add(0x00320000);
						cmd_list.add(0x00320002);
						cmd_list.add(0x00320003);
						cmd_list.add(0x00320005);
						cmd_list.add(0x00320007);
						break;
					case 0x3201:
						cmd_list.add(0x00320101);
						cmd_list.add(0x00320103);
						cmd_list.add(0x00320105);
						cmd_list.add(0x00320106);
						cmd_list.add(0x00320107);
						break;
					case 0x3202:
						cmd_list.add(0x00320200);
						break;
					case 0x3203:
						cmd_list.add(0x00320301);
						cmd_list.add(0x00320303);
						cmd_list.add(0x00320305);
						break;
					case 0x3300:
						cmd_list.add(0x00330001);
						break;
					case 0x3301:
						cmd_list.add(0x00330103);
						break;
					case 0x3302:
						cmd_list.add(0x00330202);
						cmd_list.add(0x00330205);
						break;
					case 0x3422:
						cmd_list.add(0x00342203);
						cmd_list.add(0x00342207);
						break;
					case 0x3423:
						cmd_list.add(0x00342302);
						cmd_list.add(0x00342305);
						cmd_list.add(0x00342307);
						break;
					case 0x3424:
						cmd_list.add(0x00342402);
						cmd_list.add(0x00342406);
						break;
					case 0x3425:
						cmd_list.add(0x00342501);
						cmd_list.add(0x00342505);
						break;
					case 0x6300:
						cmd_list.add(0x00630000);
						cmd_list.add(0x06300004);
						cmd_list.add(0x00630001);
						cmd_list.add(0x00630002);
						cmd_list.add(0x00630003);
						cmd_list.add(0x00630005);
						break;
					case 0x6301:
						cmd_list.add(0x00630102);
						cmd_list.add(0x00630105);
						cmd_list.add(0x00630107);
						break;
					case 0x6302:
						cmd_list.add(0x00630201);
						cmd_list.add(0x00630204);
						break;
					case 0x6303:
						cmd_list.add(0x00630300);
						break;
					case 0x6304:
						cmd_list.add(0x00630400);
						cmd_list.add(0x00630401);
						cmd_list.add(0x00630402);
						cmd_list.add(0x00630403);
						break;
					case 0x6D02:
						cmd_list.add(0x006D0202);
						cmd_list.add(0x006D0205);
						cmd_list.add(0x006D0207);
						break;
					case 0x6D03:
						cmd_list.add(0x006D0301);
						cmd_list.add(0x006D0304);
						break;
					case 0x6D04:
						cmd_list.add(0x006D0400);
						break;
				}

			}
		}
		if ((mid >= 0x11) && (mid <= 0x17)) {
			if (value[5] != 0) {
				find = false;
				for (ErrorInfo info : error_list) {
					if (info.cmd_id == err_info.cmd_id) {
						info.count++;
						find = true;
						break;
					}
				}
				if (find == false) {
					err_info.notified = true;
					error_list.add(err_info);
				}
			} else {
				// An empty error report clears all errors of this source node
				errorHistory.clear();
				for (ErrorInfo info : error_list) {
					if (((info.cmd_id >> 8) & 0xff) != (value[0] & 0xff)) {
						errorHistory.add(info);
					}
				}
				error_list.clear();
				error_list.addAll(errorHistory);
			}

			cmd_list.add(0x09);
		}
		return cmd_list;
	}

	public void get_hmi_unit_switch() {
		byte[] req = new byte[]{0x13, 0x19, 0x63, 0x0d, 0x00};
		send_data_encry(req, PlBleService.UUID_CAN_TRANSMIT_TX, false);
		Log.e("PlBleService", "get_hmi_unit_switch: " + Util.byte2HexStr_haspace(req));
	}

	/**
	 * Only the low 8 bits of unit_switch are sent. Payload length is 8, and bytes 6 to 12 stay zero.
	 */
	public void set_hmi_unit_switch(final int unit_switch) {
		byte[] req = new byte[13];
		Arrays.fill(req, (byte) 0x00);
		req[0] = 0x13;
		req[1] = 0x18;
		req[2] = 0x63;
		req[3] = 0x0d;
		req[4] = 0x08;
		req[5] = (byte) unit_switch;

		send_data_encry(req, PlBleService.UUID_CAN_TRANSMIT_TX, false);

		Log.e("PlBleService", "set_hmi_unit_switch: " + Util.byte2HexStr_haspace(req));
	}

	public void get_startup_angle() {
		byte[] req = new byte[]{0x13, 0x11, 0x62, (byte) 0xd9, 0x00};
		send_data_encry(req, PlBleService.UUID_CAN_TRANSMIT_TX, false);
		Log.e("PlBleService", "get_startup_angle: " + Util.byte2HexStr_haspace(req));
	}

	public void set_startup_angle(final int angle) {
		byte[] req = new byte[7];
		req[0] = 0x13;
		req[1] = 0x10;
		req[2] = 0x62;
		req[3] = (byte) 0xd9;
		req[4] = 0x02;
		req[5] = (byte) angle;
		req[6] = (byte) (angle >> 8);

		send_data_encry(req, PlBleService.UUID_CAN_TRANSMIT_TX, false);

		Log.e("PlBleService", "set_startup_angle: " + Util.byte2HexStr_haspace(req));
	}

	private void reset_rand1() {
		Arrays.fill(dyncRand, (byte) 0x00);
		int random = (new SecureRandom()).nextInt();
		dyncRand1[0] = (byte) random;
		dyncRand1[1] = (byte) (random >> 8);
		dyncRand1[2] = (byte) (random >> 16);
		dyncRand1[3] = (byte) (random >> 24);
		can_node_list.clear();
		canNodeVersions.clear();
		errorMessages.clear();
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
		Arrays.fill(canParamHeader, (byte) 0x00);

		canParam1.reset_param();
		canParam2.reset_param();
		canParam3.reset_param();
	}

	public byte[] gen_cmd_encry(final byte com_total, byte[] data) {
		byte[] cmd_resp = new byte[1];
		if (data != null) {
			cmd_resp = new byte[1 + data.length];
		}
		cmd_resp[0] = com_total;
		if (data !=null && data.length > 0) {
			System.arraycopy(data, 0, cmd_resp, 1, data.length);
		}
		return cmd_resp;
	}

	final void clear_request_runnable() {
		long_cmd_state = 0;
		mHandler.removeCallbacks(mtuRetryRunnable);
	}
	private void request_mtu() {
		long_cmd_state = 1;
		mHandler.removeCallbacks(mtuRetryRunnable);
		mHandler.postDelayed(mtuRetryRunnable, 100L);
	}
    private int canStatus = 0;

    final class ExecuteLongCmdRunnable implements Runnable {
        BluetoothCommand command;

        public ExecuteLongCmdRunnable(BluetoothCommand command) {
            this.command = command;
        }

        @Override
        public final void run() {
            PlBleService.this.longCmdSemaphore.acquireUninterruptibly();
            PlBleService.this.queueCommand(command);
        }
    }
	
    final class ExecuteCommandRunnable implements Runnable {
        BluetoothCommand command;

        public ExecuteCommandRunnable(BluetoothCommand command) {
            this.command = command;
        }

        @Override
        public final void run() {
            PlBleService.this.commandSemaphore.acquireUninterruptibly();
            command.executeCommand(PlBleService.this.gatt);
        }
    }

    private void reset_command_queue(){
        if (is_log_verbose() || is_log_all()){
            Util.print(TAG, "reset_command_queue: " + curCommandSize());
        }

        if (curCommandSize() > 0) {
            while (curCommandSize() > 0) {
                dequeueCommand();
                Util.sleep(2);
            }
        }
    }

    public int readChar(UUID service_uuid, UUID char_uuid) {
        queueCommand(new DelayCommand(bt_device, service_uuid, char_uuid));
        return Util.PL_OK;
    }

    /**
     * 写数据
     */
    public int sendPacket(final byte[] data, final int delay, boolean no_response, UUID service_uuid, UUID char_uuid) {
        if (data == null || data.length == 0) {
            Log.e(TAG, "sendPacket failed, packet is null");
            return Util.PL_BT_ERR;
        }

        if (null == gatt) {
            Util.print(TAG, "lost connection");
            return Util.PL_BT_ERR;
        }

        BluetoothGattService _service = gatt.getService(service_uuid);
        if (_service == null) {
            Util.print(TAG, "service not found!");
            return Util.PL_BT_ERR;
        }
        final BluetoothGattCharacteristic wc = _service.getCharacteristic(char_uuid);
        if (wc == null) {
            Util.print(TAG, "char not found!");
            return Util.PL_BT_ERR;
        }

        sendQueuedCommand(data, delay, no_response, service_uuid, char_uuid, false);

        return Util.PL_OK;
    }

    public int sendPacket(final byte[] data, final int delay, boolean no_response, UUID service_uuid, UUID char_uuid, boolean is_long) {
        if (data == null || data.length == 0) {
            Log.e(TAG, "sendPacket failed, packet is null");
            return Util.PL_BT_ERR;
        }

        if (null == gatt) {
            Util.print(TAG, "lost connection");
            return Util.PL_BT_ERR;
        }

        BluetoothGattService _service = gatt.getService(service_uuid);
        if (_service == null) {
            Util.print(TAG, "service not found!");
            return Util.PL_BT_ERR;
        }
        final BluetoothGattCharacteristic wc = _service.getCharacteristic(char_uuid);
        if (wc == null) {
            Util.print(TAG, "char not found!");
            return Util.PL_BT_ERR;
        }

        sendQueuedCommand(data, delay, no_response, service_uuid, char_uuid, is_long);

        return Util.PL_OK;
    }

    private void sendQueuedCommand(byte[] data, int delay, boolean no_response, UUID service_uuid, UUID char_uuid, boolean is_long) {
        DelayCommand command = new DelayCommand(
                data,
                bt_device,
                delay,
                no_response,
                service_uuid,
                char_uuid
        );
        if (is_long) {
            queueLongCmd(command);
        } else {
            queueCommand(command);
        }
    }

    /**
     *
     * @param command The command to queue
     */
    public void queueCommand(BluetoothCommand command){
        synchronized (commandQueue) {
            commandQueue.add(command);

            Runnable r = new ExecuteCommandRunnable(command);
            commandExecutor.execute(r);
        }
    }

    protected final void dequeueCommand() {
        synchronized (commandQueue) {
            try {
                int size = commandQueue.size();
                if (size > 0) {
                    commandQueue.pop();
                } else {
                    Util.print(TAG, "dequeueCommand error, size is 0");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            commandSemaphore.release();
        }
    }

    public int curCommandSize() {
        return  commandQueue.size();
    }


    /**
     * @param command The command to queue
     */
    public void queueLongCmd(BluetoothCommand command) {
        synchronized (longCmdQueue) {
            longCmdQueue.add(command);
            Runnable r = new ExecuteLongCmdRunnable(command);
            longCommandExecutor.execute(r);
        }
    }

    public void dequeueLongCmd() {
        synchronized (longCmdQueue) {
            longCmdQueue.pop();
            longCmdSemaphore.release();
        }
    }

    public void initLongCmdQueue(){
        longCmdQueue.clear();
        longCmdSemaphore.drainPermits();
        longCmdSemaphore.release();
    }

    public byte[] curLongCmd(){
        if (longCmdQueue.size() > 0){
            byte[] data = longCmdQueue.getFirst().getdata();
            if((2 == bleState) || (3 == bleState)) {
                // queued data is encrypted in these states, return it decrypted
                NativeHelper.getInstance().setDynamicKey(PlBleService.dyncRand);

                byte[] data_encry = NativeHelper.getInstance().calvadexDecry(data, data.length, 0);

                data = data_encry;
            }
            return data;
        }else{
            return null;
        }
    }

    public int curLongCmdSize() {
        return  longCmdQueue.size();
    }


    public void reset_long_queue(){
        if (curLongCmdSize() > 0){
            mHandler.removeCallbacks(longCmdRunnable);

            while (curLongCmdSize() > 0) {
                dequeueLongCmd();
                Util.sleep(5);
            }
            android.util.Log.d(TAG, "!!! reset_long_queue over");
            errorMessages.clear();
        }
    }

    public void get_base_info() {
        if ((curLongCmdSize() > 0) || (deviceVerList.size() > 0)){
            if (is_log_verbose() || is_log_all()){
                android.util.Log.d(TAG, "long_pkt, get_base_info failed, long cmd: "
                        + curLongCmdSize() + " data: " + Util.byte2HexStr_haspace(curLongCmd())
                        + " long cmd size: " + curLongCmdSize()
                        + ", device_ver_list: " + deviceVerList.size());
            }
            return;
        }

        if (is_log_verbose() || is_log_all()){
            android.util.Log.d(TAG, "long_pkt, get_base_info, long cmd: "
                    + curLongCmdSize() + " data: " + Util.byte2HexStr_haspace(curLongCmd())
                    + " long cmd size: " + curLongCmdSize());
        }

        initLongCmdQueue();

        int index = 0;
        for (index = 0; index < can_info.length; index ++) {
            if (0x6000 == can_info[index].cmd_id) {
                can_info[index].str_value = "";
                break;
            }
        }

        init_cmd_list.clear();
        init_cmd_list.add(0x6000);

        get_init_data();
    }

    public void get_battery_info(){
        // 主动获取电池信息
        init_cmd_list.clear();
        init_cmd_list.add(0x6400);
        init_cmd_list.add(0x6401);

        int index = 0;
        for (index = 0; index < can_info.length; index ++) {
            if (0x64 == ((can_info[index].cmd_id >> 16) & 0xFF)) {
                can_info[index].str_value = "";
            }
        }

        get_init_data();
    }

    public void get_battery_info2(){
        // 主动获取电池信息2
        init_cmd_list.clear();
        init_cmd_list.add(0xF6400);
        init_cmd_list.add(0xF6401);

        int index = 0;
        for (index = 0; index < can_info.length; index ++) {
            if (0xF64 == ((can_info[index].cmd_id >> 16) & 0xFFFF)) {
                can_info[index].str_value = "";
            }
        }

        get_init_data();
    }

    private void get_init_data(){
        for (int i = 0; i < init_cmd_list.size(); i++){
            byte[] data = new byte[5];
            data[0] = 0x13;

            int item = init_cmd_list.get(i);

            int flag = (item >> 16) & 0xFF;
            data[2] = (byte) (item >> 8);
            data[3] = (byte)(item);

            if (data[2] == 0x60) {
                // version info is read node by node
                if (can_node_list.contains(CAN_NODE_PANEL)) {
                    get_can_node_info(CAN_NODE_PANEL);
                }
                if (can_node_list.contains(CAN_NODE_BATTERY)) {
                    get_can_node_info(CAN_NODE_BATTERY);
                }
                if (can_node_list.contains(CAN_NODE_BATTERY_2)) {
                    get_can_node_info(CAN_NODE_BATTERY_2);
                }
                if (can_node_list.contains(CAN_NODE_CONTROLLER)) {
                    get_can_node_info(CAN_NODE_CONTROLLER);
                }
                if (can_node_list.contains(CAN_NODE_SENSOR)) {
                    get_can_node_info(CAN_NODE_SENSOR);
                }
            } else {
                if (data[2] == 0x63) {
                    data[1] = 0x19;
                } else if (data[2] == 0x64) {
                    if (flag > 0){
                        // with flag
                        data[1] = 0x79;
                    } else {
                        data[1] = 0x21;
                    }
                }
                send_data_encry(data, UUID_CAN_TRANSMIT_TX, false);
            }

        }
        init_cmd_list.clear();
    }

    private void get_device_info() {
        if (can_node_list.contains(CAN_NODE_PANEL)) {
            get_can_node_info(CAN_NODE_PANEL);
        }

        if (can_node_list.contains(CAN_NODE_BATTERY)) {
            get_can_node_info(CAN_NODE_BATTERY);
        }

        if (can_node_list.contains(CAN_NODE_BATTERY_2)) {
            get_can_node_info(CAN_NODE_BATTERY_2);
        }

        if (can_node_list.contains(CAN_NODE_CONTROLLER)) {
            get_can_node_info(CAN_NODE_CONTROLLER);
        }

        if (can_node_list.contains(CAN_NODE_SENSOR)) {
            get_can_node_info(CAN_NODE_SENSOR);
        }

    }

    public void get_can_node_info(int can_id) {
        if (!can_node_list.contains(can_id)) {
            return;
        }
        if (canNodeVersions.contains(can_id)) {
            if (is_log_verbose() || is_log_all()) {
				Log.e(TAG, "!!!error!!! is getting the node: " + can_id + " wait...");
            }
            return;
        }

        canNodeVersions.add(can_id);

        for (byte i = 0; i < 4; i++) {
            if (0x02 == i) {
                if ((0x04 != can_id) && (0x0F != can_id) && !canNodeModel) {
                    continue;
                }
            }
            DeviceVer devVer = new DeviceVer(can_id, (byte)0x60, i);
            deviceVerList.add(devVer);
            deviceVerCache.add(devVer);
        }
        if (canNodeCustomer) {
            if ((can_id == 0x03) || (can_id == 0x02) || (can_id == 0x04) || (can_id == 0x0F)) {
                DeviceVer devVer = new DeviceVer(can_id, (byte) 0x60, (byte) 0x04);
                deviceVerList.add(devVer);
                deviceVerCache.add(devVer);
                DeviceVer devVer2 = new DeviceVer(can_id, (byte) 0x60, (byte) 0x05);
                deviceVerList.add(devVer2);
                deviceVerCache.add(devVer2);
            }
        }
        if ((curLongCmdSize() == 0) && (deviceVerList.size() > 0)) {
            curDeviceVer = deviceVerList.get(0);
            get_device_ver(curDeviceVer);
        }
        mHandler.removeCallbacks(longCmdRunnable);
        mHandler.postDelayed(longCmdRunnable, cmdDelayMs);

    }

    public  void set_can_node_model(boolean is_model) {
        canNodeModel = is_model;
    }

    public  void set_can_node_customer(boolean is_customer) {
        canNodeCustomer = is_customer;
    }

    public void get_can_param_info(int param){
        if (!can_node_list.contains(CAN_NODE_CONTROLLER)) {
			Log.e(TAG, String.format(Locale.US, "!!!error!!! get_can_param_info fail, no controller. 0x%02x", param));
            return;
        }

        if (canParams.contains(param)) {
			Log.e(TAG, String.format(Locale.US,"!!!error!!! is getting the param: %x wait...", param));
            return;
        }
        // 获取 CAN 节点参数
        canParams.add(param);
        DeviceVer devVer = new DeviceVer(2, (byte)0x60, (byte)param);
        deviceVerList.add(devVer);
        if ((curLongCmdSize() == 0) && (deviceVerList.size() > 0)) {
            curDeviceVer = deviceVerList.get(0);
            get_device_ver(curDeviceVer);
        }
        mHandler.removeCallbacks(longCmdRunnable);
        mHandler.postDelayed(longCmdRunnable, cmdDelayMs);
    }


    public void get_device_ver(DeviceVer device) {
        byte[] data = new byte[5];
        data[0] = 0x13;
        data[1] = (byte) ((byte) (device.can_id << 3) | 0x01);
        data[2] = device.index1;
        data[3] = device.index2;

        send_data_encry(data, UUID_CAN_TRANSMIT_TX, true);
    }

    private void reset_can_data() {
        for (int i = 0; i < can_info.length; i++) {
            can_info[i].str_value = "0";
            if (0x64 == ((can_info[i].cmd_id >> 16) & 0xFF)
                    || ((can_info[i].cmd_id >> 8) & 0xFFFF) == 0x6011
                    || ((can_info[i].cmd_id >> 8) & 0xFFFF) == 0x6010
                    || ((can_info[i].cmd_id >> 8) & 0xFFFF) == 0x6012) {
                can_info[i].str_value = "";
            } else if (0x620400 == can_info[i].cmd_id || 0x620500 == can_info[i].cmd_id) {
                can_info[i].str_value = "-1";
            }
        }
        canStateCount = 0;
        is_can_device = false;
        auto_drive = 0;
        can_node_list.clear();
        error_list.clear();
    }

    private static void reset_map_data() {
        NaviMapHelper.naviMapInit = false;
        NaviMapHelper.naviMapTypeOnlyInfo = false;
        NaviMapHelper.naviMapTypeGif = false;
        NaviMapHelper.naviMapTypePath = false;
    }

    private void reset_uart_data() {
        for (int i = 0; i < uart_info.length; i++) {
            uart_info[i].str_value = "0";
        }
        pas_max_level = 9;
    }

    private String get_error_info() {
        String result = "";
        for (int i = 0; i < error_list.size(); i++) {
            ErrorInfo info = error_list.get(i);
            boolean found = false;
            for (int j = 0; j < errorInfoTable.length; j++) {
                if (((info.cmd_id >> 8) & 0xFF) == 0x0F) {
                    if (info.count >= 3 && info.cmd_id == errorInfoTable[j].cmd_id) {
                        result = result + errorInfoTable[j].str_info + "\n";
                        // notified is cleared so a matched error reaches the callback only once.
                        if (callback != null && info.notified) {
                            info.notified = false;
                            callback.onDataReceived(9, String.format(Locale.US, "4%02X", info.cmd_id & 0xFF));
                        }
                        found = true;
                        break;
                    }
                } else if (info.count >= 3 && (info.cmd_id & 0xFF) == errorInfoTable[j].cmd_id) {
                    result = result + errorInfoTable[j].str_info + "\n";
                    if (callback != null && info.notified) {
                        info.notified = false;
                        callback.onDataReceived(9, String.format(Locale.US, "%02X", info.cmd_id & 0xFF));
                    }
                    found = true;
                    break;
                }
            }
            if (info.count >= 3 && !found) {
                result = result + String.format(Locale.US, "%02X", info.cmd_id & 0xFF) + "\n";
                // Errors missing from the table are reported on every call, since notified is
                // not checked here.
                if (callback != null) {
                    callback.onDataReceived(9, String.format(Locale.US, "%02X", info.cmd_id & 0xFF));
                }
            }
        }
        return result.equals("") ? "Normal" : result;
    }

    public int getNaviMapType() {
        byte[] data = {0x0E};
        Log.d(TAG, "getNaviMapType: 1, " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

    public int sendScreenState(boolean isScreenOn) {
        byte[] data = {0x0F, (byte) (isScreenOn ? 1 : 0)};
        NaviMapHelper.isScreenOn = isScreenOn;
        Log.d(TAG, "sendScreenState: 2, " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

    public int sendNaviUpdateInfo(boolean status, float firstValue, float secondValue, short lastValue) {
        byte[] data = new byte[12];
        data[0] = 0x09;
        data[1] = (byte) (status ? 1 : 0);
        Util.float2byte(firstValue, data, 2);
        Util.float2byte(secondValue, data, 6);
        Util.short2byte(lastValue, data, 10);
        Log.d(TAG, "sendNaviUpdateInfo: 12, " + Util.byte2HexStr_haspace(data));
        if (!mConnected) {
            return Util.PL_BT_ERR;
        }
        return sendPacket(data, 0, false, UUID_CAN_SERVICE, UUID_NAVI_WRITE);
    }

    public int sendNaviPathData(short header1, short header2, short header3, byte[] pathData) {
        int length = pathData.length + 7;
        byte[] data = new byte[length];
        data[0] = 0x0C;
        Util.short2byte(header1, data, 1);
        Util.short2byte(header2, data, 3);
        Util.short2byte(header3, data, 5);
        System.arraycopy(pathData, 0, data, 7, pathData.length);
        Log.d(TAG, "sendNaviPathData: " + length + ", " + Util.byte2HexStr_haspace(data));
        if (!mConnected) {
            return Util.PL_BT_ERR;
        }
        return sendPacket(data, 0, false, UUID_CAN_SERVICE, UUID_NAVI_WRITE);
    }

    public int sendNaviPathChecksum(short checksum) {
        byte[] data = new byte[3];
        data[0] = 0x0D;
        Util.short2byte(checksum, data, 1);
        Log.d(TAG, "sendNaviPathChecksum: 3, " + Util.byte2HexStr_haspace(data));
        if (!mConnected) {
            return Util.PL_BT_ERR;
        }
        return sendPacket(data, 0, false, UUID_CAN_SERVICE, UUID_NAVI_WRITE);
    }

    public int getNaviCount() {
        return curCommandSize();
    }

    public void prepareNavi() {
        naviActive = true;
        mHandler.removeCallbacks(commonInfoRunnable);
        mHandler.removeCallbacks(naviDataRunnable);
    }

    public void exitNavi() {
        naviActive = false;
        if (mConnected) {
            mHandler.postDelayed(commonInfoRunnable, 160L);
        }
    }

    public int sendStartNavi(boolean enable) {
        naviBean.reset();
        byte[] data = {0x01, (byte) (enable ? 1 : 0)};
        Log.d(TAG, "sendStartNavi: 2, " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

    public int sendTotalMile(int firstDistance, int secondDistance) {
        if (!NaviMapHelper.naviMapTypeOnlyInfo) {
            Log.e(TAG, "sendTotalMile map type invalid, drop it. ");
            return Util.PL_INPUT_ERR;
        }
        byte[] data = new byte[9];
        data[0] = 0x02;
        int first = firstDistance / 100;
        int second = secondDistance / 100;
        Util.int2byte(first, data, 1);
        Util.int2byte(second, data, 5);
        Log.d(TAG, "sendTotalMile: 9, " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

    public int sendTotalTime(int first, int second, int third, String direction) {
        if (!NaviMapHelper.naviMapTypeOnlyInfo) {
            Log.e(TAG, "sendTotalTime map type invalid, drop it. ");
            return Util.PL_INPUT_ERR;
        }
        byte[] data = new byte[9];
        data[0] = 0x03;
        byte[] thirdBytes = new byte[4];
        Util.int2byte(third, thirdBytes, 0);
        Util.short2byte((short) first, data, 1);
        Util.int2byte((short) second, data, 3);
        System.arraycopy(thirdBytes, 0, data, 5, 3);
        data[8] = getDirectionIndex(direction);
        Log.d(TAG, "sendTotalTime: 9, " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

    private BluetoothGatt mBluetoothGatt = null;
    BluetoothDevice mDevice = null;
    PlBleCallback mCallback = null;
    // non-zero when the disconnect was requested by the app, so no reconnect is attempted
    int disconnectByApp = 1;
    int reconnectRetries = 3;
    private byte[] pendingLongCmd = new byte[5];
    private boolean longCmdBusy = false;
    private ArrayList<String> longCmdResponses = new ArrayList<>();
    int switchPending = 0;
    Semaphore commandLock = new Semaphore(1, true);
    LinkedList<BluetoothCommand> longCommandQueue = new LinkedList<>();
    Semaphore longCommandLock = new Semaphore(1, true);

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
        return can_node_list.contains(CAN_NODE_BATTERY);
    }

    public boolean hasController() {
        return can_node_list.contains(CAN_NODE_CONTROLLER);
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
        mHandler.removeCallbacks(service.mtuRetryRunnable);
        mHandler.postDelayed(service.mtuRetryRunnable, 100L);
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

    static void reconnect(PlBleService service, int mtu, int bleIndex, ArrayList discovered, ArrayList notify, ArrayList cached) {
        if (service.disconnectByApp != 0) {
            Util.print("", "reconnect ret app");
            return;
        }
        Util.print("", "reconnect " + service.mDevice.getAddress());
        service.reconnectRetries--;
        mHandler.postDelayed(new ReconnectRunnable(service, mtu, bleIndex, discovered, notify, cached), 500L);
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

    /**
     * Each instance keeps the last text reported for its cmd_id, so repeats can be suppressed. It
     * is an inner class because it reads get_error_info(), callback, canStateCount and pas_raw_data from
     * the enclosing service.
     */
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


        public boolean update_value(byte[] data) {
            String value = "0";
            int id = 0;

            int length = data.length;
            Integer[] data_int = new Integer[length];
            for(int i= 0; i < data.length; i++)
                data_int[i] = (data[i] & 0xFF);

            switch(cmd_id) {
                case 9:
                    // The text comes from the outer service's get_error_info(). How it is reported is
                    // decided at the callback step below.
                    value = PlBleService.this.get_error_info();
                    id = 9;
                    break;
                case 0x3D04:
                    value = "0";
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
                    if (length < 6 || -1 == canPasFlag || can_connected == 0)
                        return false;
                    if (can_connected != local_pas_num)
                        return false;

                    int pas_level = get_pas_level(local_pas_num, data_int[5]);
                    if (pas_level_once) {
                        local_pas_level = pas_level + 1;
                    }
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
                    can_connected = Integer.parseInt(value);
                    local_pas_num = can_connected;
                    break;
                case 0x320E03:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 5)*0.01);
                    id = 0x320E03;
                    break;
                case 0x320E07:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2int(data, 9)*0.01);
                    id = 0x320E07;
                    break;
                case 0x321001:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2short(data, 5)*0.01);
                    id = 0x321001;
                    break;
                case 0x321003:
                    if (length < 13) {
                        return false;
                    }
                    value = String.valueOf(Util.byte2short(data, 7)*0.01);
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
                    value = String.valueOf(Util.byte2int(data, 9)*0.01);
                    id = 0x3E0407;
                    break;

                case 0x601001:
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
                    value = String.valueOf(data_int[5] & 0xF);
                    local_pas_num = Integer.parseInt(value);
                    System.arraycopy(data, 5, pas_raw_data, 0, 4);
                    id = 114;
                    break;
                case 0x630001: {
                    if (length < 9) {
                        return false;
                    }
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
                    if(0xFF == data_int[5]){
                        local_auto_off = system_auto_off+1;
                        value="Never shutdown";
                    } else {
                            local_auto_off = data_int[5];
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
                    if (data_int[4] != 0) {
                        value = String.valueOf(data_int[5]);
                        id = 217;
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
                    value = String.valueOf((int) (((data_int[6]<<8|data_int[5]) - 750) * data_int[7] * 88 / 2450 / 9.55f));
                    id = 230;
                    break;
                case 0x6300004:
                    if (length < 9) {
                        return false;
                    }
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
                        switch(((data_int[5]&0xff)+3)/4){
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

            if(value.equals(str_value)) {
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

            str_value = value;
            if(is_log_verbose() || is_log_all()) {
                print_info();
            }

            if(null != callback) {
                if(9 == cmd_id) {
                    if(value.equals("Normal"))
                        callback.onDataReceived(cmd_id, "0");
                } else if(0 != id)
                    callback.onDataReceived(id, value);
            }

            return true;
        }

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

            if ((long_cmd == null) || (long_cmd.length < 5))
                return false;

            if (curDeviceVer == null) {
                if (is_log_verbose() || is_log_all())
                    Log.d("PlBleService", "!!!error!!! long_pkt, cur_device_ver is null");
                return false;
            }

            if (pkt[0] != curDeviceVer.can_id) {
                if (is_log_verbose() || is_log_all())
                    Log.d("PlBleService", "!!!error!!! long_pkt, cur_device_ver can_id is mismatch. ");
                return false;
            }
            int opr = pkt[1] & 0x7;
            if (opr == 0x6) {
                int ptk = ((int) pkt[3]) & 0xFF;
                if (ptk != curDeviceVer.nextPtk) {
                    if (is_log_verbose() || is_log_all())
                        Log.d("PlBleService", "!!!error!!! long_pkt, cur_device_ver nextPtk mismatch. nextPtk:" + curDeviceVer.nextPtk + " curPtk:" + ptk);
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
            errorMessages.add(repeat_pkt_print);

            boolean copy_payload = false;
            switch (pkt[0]) {
                case 0x0f:
                    if (0x60 != pkt[2]) {
                        copy_payload = true;
                        break;
                    }
                    device_ver = "";
                    switch (pkt[3]) {
                        case 0x00:
                            curDeviceVer.version += "Battery2 hardware:\n";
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
                        case 0x02:
                            curDeviceVer.version += "Sensor model:\n";
                            cmd_id_temp = 0x16002;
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
                if (long_cmd[3] <= 0x5) {
                    if (curDeviceVer.nextPtk <= 0x6 && pkt.length >= 5 && pkt[4] >= 0 && pkt[4] + 5 <= pkt.length) {
                        curDeviceVer.version += Util.FromUtf8(pkt, 5, pkt[4] + 5);
                        device_ver += Util.FromUtf8(pkt, 5, pkt[4] + 5);
                    }
                } else {
                    if (curDeviceVer.index2 == CAN_SYSTEM_PARAM1)
                        copy_param_payload(pkt, canParam1.data);
                    else if (curDeviceVer.index2 == CAN_SYSTEM_PARAM2)
                        copy_param_payload(pkt, canParam2.data);
                    else if (curDeviceVer.index2 == CAN_SYSTEM_PARAM3)
                        copy_param_payload(pkt, canParam3.data);
                }
            }

            idlePacket[0] = (byte) ((pkt[1] >> 3) & 0x1f);
            idlePacket[1] = (byte) ((long_cmd[1] & ((byte) 0xf8)) | 0x2);
            idlePacket[2] = long_cmd[2];
            idlePacket[3] = long_cmd[3];

            if (0x6 == len) {
                commandQueueError = true;
                errorMessages.clear();

                if (long_cmd[3] <= 0x5) {
                    if (curDeviceVer.nextPtk <= 0x6) {
                        generate_device_ver();

                        canNodeVersions.remove(Integer.valueOf(pkt[0]));

                        if (is_log_verbose() || is_log_all())
                            Log.d("PlBleService", "long_pkt end, cur_device_ver: " + curDeviceVer + ", str_value: " + str_value);

                        if (callback != null) {
                            callback.onDataReceived(cmd_id_temp, device_ver);
                            callback.onDataReceived(24576, str_value);
                        }
                    }
                } else {
                    canParams.remove(Integer.valueOf(long_cmd[3]));

                    if (curDeviceVer.index2 == CAN_SYSTEM_PARAM1) {
                        canParam1.update_param(CAN_SYSTEM_PARAM_READ, uuid);
                        if (is_log_verbose() || is_log_all())
                            Log.d("PlBleService", "long_pkt end, cur_device_ver: " + curDeviceVer + ", param1: " + Util.byte2HexStr_haspace(canParam1.data));
                    } else if (curDeviceVer.index2 == CAN_SYSTEM_PARAM2) {
                        canParam2.update_param(CAN_SYSTEM_PARAM_READ, uuid);
                        if (is_log_verbose() || is_log_all())
                            Log.d("PlBleService", "long_pkt end, cur_device_ver: " + curDeviceVer + ", param2: " + Util.byte2HexStr_haspace(canParam2.data));
                    } else if (curDeviceVer.index2 == CAN_SYSTEM_PARAM3) {
                        canParam3.update_param(CAN_SYSTEM_PARAM_READ, uuid);
                        if (is_log_verbose() || is_log_all())
                            Log.d("PlBleService", "long_pkt end, cur_device_ver: " + curDeviceVer + ", param3: " + Util.byte2HexStr_haspace(canParam3.data));
                    }
                }

                curDeviceVer.nextPtk = 0x7;
            }

            // The ack goes out once this segment is settled, as its write moves curDeviceVer on.
            // The timeout is rescheduled before it, so the next segment gets a full wait.
            delay_runnable_long_cmd();
            PlBleService.send_data_encry(idlePacket, UUID_CAN_TRANSMIT_TX, false);

            if (is_log_verbose())
                print_info();

            return true;
        }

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

        private void delay_runnable_long_cmd() {
            mHandler.removeCallbacks(longCmdRunnable);

            if (curCommandSize() > 0)
                mHandler.postDelayed(longCmdRunnable, cmdDelayMs << 1);
            else
                mHandler.postDelayed(longCmdRunnable, cmdDelayMs);
        }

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
		private void print_info() {
			switch(cmd_id) {
				case 3276800:	
					Log.e("PlBleService", "new BatteryCapacity %: " + str_value);
					break;
				case 6553857:	
					Log.e("PlBleService", "new BMSCycleCount: " + str_value);
					break;
				case 3407873:	
					Log.e("PlBleService", "new BatteryCapacity mAh: " + str_value);
					break;
				case 3407875:	
					Log.e("PlBleService", "new BMSRemainCapacity mAh: " + str_value);
					break;
				case 3407876:	
					Log.e("PlBleService", "new BMSNowCapacity %: " + str_value);
					break;
				case 3407877:	
					Log.e("PlBleService", "new BMSAbsPercent  %: " + str_value);
					break;
				case 3407878:
					Log.e("PlBleService", "new SOH  %: " + str_value);
					break;
				case 6553859:	
					Log.e("PlBleService", "new BMSMaxChaInterval(min): " + str_value);
					break;
				case 6553861:	
					Log.e("PlBleService", "new BMSCurChaInterval(min): " + str_value);
					break;
				case 3408131:	
					Log.e("PlBleService", "new BMSVoltage(mV): " + str_value);
					break;
				case 3408129:	
					Log.e("PlBleService", "new BMSCurrent(mA): " + str_value);
					break;
				case 3408132:	
					Log.e("PlBleService", "new BMSTemperature(C): " + str_value);
					break;					
			
				case 3277063:	
					Log.e("PlBleService", "new Motor Temp(\u2103): " + str_value);
					break;
				case 3277061:	
					Log.e("PlBleService", "new Voltage(V): " + str_value);
					break;
				case 3277059:
					Log.e("PlBleService", "new Current(A): " + str_value);
					break;
				case 3277062:	
					Log.e("PlBleService", "new Controller Temp(\u2103): " + str_value);
					break;
				case 3278849:	
					Log.e("PlBleService", "new Controller ManPower(W): " + str_value);
					break;
				case 51380257:
					Log.e("PlBleService", "new Sensor ManPower(W): " + str_value);
					break;
				case 3276807:	
					Log.e("PlBleService", "new remaindistance(km): " + str_value);
					break;
				case 3278081:	
					Log.e("PlBleService", "new Cal(Kcal): " + str_value);
					break;
				case 3278336:	
					Log.e("PlBleService", "new Controller PASLevel: " + str_value);
					break;
				case 3279872:	
					Log.e("PlBleService", "new Controller PASNum: " + str_value);
					break;
				case 3211266:	
					Log.e("PlBleService", "new Cadence(rpm/min): " + str_value);
					break;
				case 3276803:	
					Log.e("PlBleService", "new Cadence(rpm/min): " + str_value);
					break;
				case 3211265:
					Log.e("PlBleService", "new Touque(mv): " + str_value);
					break;
				case 3276805:
					Log.e("PlBleService", "new Touque(mv): " + str_value);
					break;
				case 3277057:
					Log.e("PlBleService", "new Speed(km/h): " + str_value);
					break;
				case 3280387:
					Log.e("PlBleService", "new Controller Odo2: " + str_value);
					break;
				case 3280391:
					Log.e("PlBleService", "new Controller Trip2: " + str_value);
					break;
				case 3342337:
					Log.e("PlBleService", "new HMI ManPower(W): " + str_value);
					break;
				case 3276802:
					Log.e("PlBleService", "new Trip(km): " + str_value);
					break;
				case 3280897:
					Log.e("PlBleService", "new Controller AverageSpeed2: " + str_value);
					break;
				case 3280899:
					Log.e("PlBleService", "new Controller MaxSpeed2: " + str_value);
					break;
				case 3280903:
					Log.e("PlBleService", "new Controller RideTime2: " + str_value);
					break;
				case 9:
					Log.e("PlBleService", "new ErrorCode: " + str_value);
					break;
				case 6423552:
					Log.e("PlBleService", "new set PIN: " + str_value);
					break;
				case 3279616:
					Log.e("PlBleService", "new PIN status: " + str_value);
					break;				
				case 6423808:
					Log.e("PlBleService", "new auth PIN: " + str_value);
					break;
				case 6424320:
					Log.e("PlBleService", "new system auto off: " + str_value);
					break;
				case 24576:
					Log.e("PlBleService", "new BASIC INFORMATION: " + str_value);
					break;
				case 6488325:
					Log.e("PlBleService", "new HMI Trip(km): " + str_value);
					break;
				case 6488322:
					Log.e("PlBleService", "new HMI ODO(km): " + str_value);
					break;
				case 6488327:
					Log.e("PlBleService", "new HMI Max Speed(km/h): " + str_value);
					break;
				case 6488577:
					Log.e("PlBleService", "new HMI Average Speed(km/h): " + str_value);
					break;
				case 6488580:
					Log.e("PlBleService", "new HMI MaintainMile(km): " + str_value);
					break;
				case 6478081:
					Log.e("PlBleService", "new StartupAngle: " + str_value);
					break;
				case 6488065:
					Log.e("PlBleService", "new PASLevel: " + str_value);
					break;
				case 6488064:
					Log.e("PlBleService", "new PASnum: " + str_value);
					break;
				case 6488066:
					Log.e("PlBleService", "new HeadLight: " + str_value);
					break;
				case 3277569:
					Log.e("PlBleService", "new ResSpeedLimit(km/h): " + str_value);
					break;
				case 3277571:
					Log.e("PlBleService", "new ResWheelDiameter(inch): " + str_value);
					break;
				case 3277573:
					Log.e("PlBleService", "new ResWheelPerimeter: " + str_value);
					break;
				case 6488832:
					Log.e("PlBleService", "new SetAutoOff: " + str_value);
					break;
				default:break;
				}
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
            service.multiFrameCmdId = data[2] & 0xFF;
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
                    p[0] = (byte) ((p[1] & 0xff) / 2);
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
                    if (canParamHeader[0] == (byte) 0x60 && canParamHeader[1] == (byte) 0x12)
                        Arrays.fill(canParamHeader, (byte) 0);
                }
            }, 300);
        }
    }
	public class DeviceVer {
		public DeviceVer(int can_id, byte index1, byte index2) {
			this.can_id = can_id;
			this.index1 = index1;
			this.index2 = index2;
			this.nextState = 4;
			this.len = 0;
			this.nextPtk = -1;
			this.version = "";
			this.retrans = 0;
			this.round = 1;
		}
		public int can_id;
		public byte index1 = 0;
		public byte index2 = 0;
		public int nextState = 4;
		public int len = 0;
		public int nextPtk = 0;
		public String version = "";
		public int retrans = 0;
		public int round = 1;
		public String toString() {
			return  "can_id:" + can_id + ", retrans:" + retrans + ", round:"+ round + 
					", index:"+ Util.byte2HexStr_haspace(index1) + Util.byte2HexStr(index2)+
					", nextState:" + nextState +
					" len:"+ len + ", nextPtk:" + nextPtk + ", version:" + version ; 
		}
		
		public void reset() {
			this.nextState = 4;
			this.len = 0;
			this.nextPtk = -1;
			this.version = "";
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

        public final void update_value(byte[] data) {
            String new_value;
            Integer[] i_data = new Integer[data.length];
            for (int i = 0; i < data.length; i++) i_data[i] = (data[i] & 0xFF);

            int msg_id = 0;

            switch (cmd_id) {

                case 0x40:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0x40;
                    break;
                case 0x41:
                    new_value = (i_data[0] / 10) + "." + (i_data[0] % 10);
                    msg_id = 0x41;
                    break;
                case 0x42:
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
                    short temp = (short) tmp_short;
                    // The fraction digit is made non-negative so that only the integer part
                    // carries the sign. For example, -15 gives -1 and 5, so "-1.5", and -100 gives
                    // "-10.0". Between -9 and -1 the integer part is 0, so the sign is written
                    // first: -5 gives "-0.5".
                    new_value = new StringBuilder()
                            .append(temp < 0 && temp > -10 ? "-" : "")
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
                    new_value = Util.byte2HexStr(data);
                    msg_id = 0xD1;
                    break;

                case 0xD3:
                    new_value = ((i_data[0] << 8) + i_data[1]) + " ";
                    msg_id = 0xD3;
                    break;
                case 0xD4:
                    new_value = String.valueOf(i_data[0]);
                    msg_id = 0xD4;
                    break;
                case 0x0B: {
                    new_value = PlBleService.this.bytesToHexStringCalvadex(data, false);
                    msg_id = 0x0B;
                }
                break;

                default:
                    new_value = "0";
                    break;
            }

            //Log all new changes - prevent log flooding
            if(new_value.equals(str_value) == false) {
                str_value = new_value;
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

                if (callback != null) {
                    callback.onDataReceived(msg_id, str_value);
                    if (0x0B == msg_id)
                        PlBleService.this.bytesToHexStringCalvadex(data, true);
                }

            }


        }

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

    /**
     * Deferred reconnect that replays the MTU, BLE index and UUID lists of the original connect
     * call.
     */
    static final class ReconnectRunnable implements Runnable {
        final PlBleService bleService;
        final int mtu;
        final int bleIndex;
        final ArrayList discovered;
        final ArrayList notify;
        final ArrayList cached;

        ReconnectRunnable(final PlBleService bleService,
                       int mtu,
                       int bleIndex,
                       ArrayList discovered,
                       ArrayList notify,
                       ArrayList cached) {
            this.bleService = bleService;
            this.mtu = mtu;
            this.bleIndex = bleIndex;
            this.discovered = discovered;
            this.notify = notify;
            this.cached = cached;
        }

        @Override
        public final void run() {
            PlLog.d("call connect " + bleService.maxRetries);
            bleService.connect(bleService.bt_device,
                    mtu,
                    bleIndex,
                    discovered,
                    notify,
                    cached);
        }
    }
}
