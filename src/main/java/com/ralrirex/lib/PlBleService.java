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
import java.util.ArrayList;
import java.util.UUID;

public class PlBleService extends Service {
    private static final String TAG = "PlBleService";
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
     * Created when the class loads, so it binds to the Looper of that thread. Every runnable here
     * runs on that thread and shares these static fields without locking.
     */
    private static Handler mHandler = new Handler();
    private static BluetoothLeScanner bleScanner;
    private static PlBleService instance = null;
    public static int local_connection_status = 1;

    public static final byte CAN_FW_START = 0x03;
    public static final byte CAN_FW_CANCEL = 0x04;
    public static final byte CAN_FW_FAILED = 0x05;
    public static final byte CAN_FW_SUCCESS = 0x06;
    public static final byte CAN_FW_REQ_LEN = 0x07;  // 请求一次的最大长度

    public static final byte CAN_GET_MTU = 0x08;
    public static final byte CAN_RES_MTU = 0x09;

    public static final byte CAN_ACK_NAME = 0x11;
    public static final byte CAN_SET_NAME = 0x10;

    public static final byte CAN_RAND1 = 0x01;
    public static final byte CAN_RAND2 = 0x02;

    public static final byte CAN_GET_ENCRY_CHANNEL = 0x12;  // 获取加密信道
    public static final byte CAN_RES_ENCRY_CHANNEL = 0x13;  // 回复加密信道

    public static final int CAN_NODE_SENSOR = 1;
    public static final int CAN_NODE_CONTROLLER = 2;
    public static final int CAN_NODE_PANEL = 3;
    public static final int CAN_NODE_BATTERY = 4;
    public static final int CAN_NODE_BATTERY_2 = 15;

    public static final int CAN_SYSTEM_PARAM_READ = 0;
    public static final int CAN_SYSTEM_PARAM_WRITE = 1;
    public static final int CAN_SYSTEM_PARAM1 = 17;
    public static final int CAN_SYSTEM_PARAM2 = 16;
    public static final int CAN_SYSTEM_PARAM3 = 18;

    public static final int TIGER_MTU_SIZE = 259;

    private static final int maxCanPayloadSize = 31;
    private static final int canFrameLength = 19;

    public static final int CAN_TYPE_WITH_PANNEL = 0;   // can，带按键
    public static final int CAN_TYPE_WITHOUT_PANNEL = 1;    // can，不带按键

    public static final UUID UUID_UART_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_UART_WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_UART_NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_CAN_SERVICE = UUID.fromString("49d554a6-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_TRANSMIT_TX = UUID.fromString("49d5571c-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_TRANSMIT_RX = UUID.fromString("49d5571d-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_FW = UUID.fromString("49d55ce4-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_CONTROL = UUID.fromString("49d55e56-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_NAVI_WRITE = UUID.fromString("49d55e57-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_NAVI_ACK = UUID.fromString("49d55e58-76b1-11e9-8f9e-2a86e4085a59");

    public static final UUID UUID_DEV_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");  // 设备服务
    public static final UUID UUID_DEV_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");  // 设备名称

    public static final UUID UUID_DEV_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");  // 设备信息服务
    public static final UUID UUID_DEV_FW_VERSION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");  // 设备软件版本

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
    public static byte[] dyncRand = new byte[16];

    public static CalvadexCanOtaHelper mCalvadexCanOtaHelper = null;
    public static RabbitOtaHelper mRabbitOtaHelper = null;
    public static NaviMapHelper mNaviMapHelper = null;

    public static Boolean mConnected = false;
    /**
     * Each table holds the level count plus two entries: PAS_NUM_3 has 5 values and PAS_NUM_9 has
     * 11.
     */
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

    /**
     * Indexed by error code from 1 to 9; slot 0 pads the array so a code maps straight to its
     * entry.
     */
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

    /**
     * Indexed by CAN node id from 1 to 4; CAN_NODE_BATTERY_2 at 15 lies past the end.
     */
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
    private static byte[] canParamHeader = new byte[2];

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
    private BluetoothGatt gatt = null;
    BluetoothDevice bt_device = null;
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
     * 23 is the default BLE ATT MTU before any negotiation.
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

    /**
     * Resends the navigation frame every 500 ms while naviBean.getData() returns data. The first
     * null ends the loop, and it has to be posted again to restart.
     */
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


    /**
     * Retransmit loop for the pending long command. Every tick resends lastCanResponse. Every
     * fourth tick, or at once when the device state is OPT_LONG_START, it reloads the bytes from
     * the current long command and counts one retransmit. With cmdDelayMs at 500, a reload comes
     * about every 2 s. It always reposts itself, so it keeps ticking with nothing pending until it
     * is removed from mHandler.
     */
    Runnable longCmdRunnable = new Runnable() {
        @Override
        public void run() {
            if (curLongCmdSize() > 0) {
                // No device state yet, so wait a tick without touching the retry counter.
                if (curDeviceVer == null) {
                    mHandler.postDelayed(this, cmdDelayMs);
                    if (is_log_verbose() || is_log_all()) {
                        Log.d(TAG, "long_pkt, cur_device_ver is null. cmd_timeout_cnt:" + cmdRetryCount + ", long_cmd size:" + curLongCmdSize() + ", common_cmd size:" + curCommandSize());
                    }
                    return;
                }

                if (OPT_LONG_START == curDeviceVer.nextState) { // 直接进入重发分支
                    // Set to 3 so the increment below makes it 4, which passes the threshold on
                    // this same tick.
                    cmdRetryCount = maxCmdTimeoutCount-2;
                }

                // Threshold is 5-2 = 3. After a reset the counter reads 1, 2 and 3 on the next
                // ticks, so only the fourth tick enters this branch.
                if (maxCmdTimeoutCount-2 < ++cmdRetryCount) {
                    if (is_log_verbose() || is_log_all()) {
                        Log.d(TAG, "long_pkt, send data again: " + Util.byte2HexStr_haspace(lastCanResponse) + ", cmd_timeout_cnt:" + cmdRetryCount + ", long_cmd size:" + curLongCmdSize() + ", common_cmd size:" + curCommandSize() + ", device_ver_list:" + deviceVerList.size() + ", device_ver_list_round:" + deviceVerRound.size() + ", device_ver_list_cache:" + deviceVerCache.size() + ", " + curDeviceVer);
                    }

                    // Each reload counts against ackRetryLimit. Once retrans passes 5 the update
                    // is failed instead of resent, yet the runnable is still reposted below.
                    curDeviceVer.retrans++;

                    if (ackRetryLimit < curDeviceVer.retrans) {    // 重试5次
                        onFwUpdateFail();
                    }
                    else {
                        cmdRetryCount = 0;    // 超时计数器清零
                        curDeviceVer.reset();

                        errorMessages.clear();

                        if (0 < curLongCmdSize() && null != curLongCmd()) {
                            // Only the first five bytes, the size of lastCanResponse, are taken,
                            // so curLongCmd() must hold at least five or arraycopy throws.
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

    /**
     * Picks the PAS source from the CAN nodes seen; ids 3 and 2 are HMI and controller, as in
     * canNodeNames. A controller without an HMI means the phone keeps PAS state itself, and an HMI
     * means the panel does.
     */
    Runnable controllerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!is_can_device) {
                return;
            }

            Log.d(TAG, "runnable_controller can_node_list: " + can_node_list);

            // Cancel any pending poll first so repeated runs never leave two fwPollRunnable chains
            // on the handler.
            mHandler.removeCallbacks(fwPollRunnable);

            if (can_node_list.contains(3) || can_node_list.contains(2)) {    // 是否有 hmi 或 controller
                if (!can_node_list.contains(3)) {    // 是否有 hmi
                    // Local defaults used when no HMI is present; PAS_NUM_5 matches local_pas_num
                    // of 5.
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
                        // Reports the same value as canPasFlag: "1" here for local PAS, "0" below
                        // when an HMI is present.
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
                // Neither node is in the list yet, so fall back to runnable_init().
                runnable_init();
            }
        }
    };

    /**
     * Heartbeat poll every 200 ms, only for a controller without an HMI. Once an HMI appears or
     * the controller drops from can_node_list it stops rescheduling, and only controllerRunnable
     * starts it again.
     */
    private Runnable fwPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!is_can_device) {
                return;
            }

            // HMI 存在时不主动轮询
            if (!can_node_list.contains(3) && can_node_list.contains(2)) {
                // Only the heartbeat is skipped, not the schedule: no heartbeat while
                // disconnected, outside fw_update_stage 1, while a long command is pending or
                // while bleState is -1.
                if (mConnected && 1 == CalvadexCanOtaHelper.fw_update_stage && 0 == curLongCmdSize() && -1 != bleState) {
                    onHeartbeat();
                }

                mHandler.postDelayed(fwPollRunnable, 200);
            }
        }
    };

    /**
     * Common-info poll every 160 ms that stops rescheduling once mConnected turns false.
     * notifyState counts every tick, so with the gate below open the auto-off range is requested
     * on every third tick, about every 480 ms.
     */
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
                    requestCommonInfo();

                    if (3 <= notifyState) {
                        notifyState = 0;
                        requestAutoOffRange();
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
                // Forwards the raw advertising bytes and RSSI to the client scan callback. Results
                // are dropped while none is set.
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
    public class LocalBinder extends Binder {
        public PlBleService getService() {
            return PlBleService.this;
        }
    }
}
