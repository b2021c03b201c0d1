package com.ralrirex.lib;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds one GATT session and its callbacks. Much of the state is static, so every instance shares
 * it.
 */
public class PlBleService extends Service {
    /**
     * Created with the looper of the thread that first loads this class. All posted runnables run
     * on that thread.
     */
    private static Handler mHandler = new Handler();

    private static final String TAG = "PlBleService";

    /**
     * 1 while disconnected, 0 once connected, and 2 once notifications are set up and the session
     * has started.
     */
    public static int local_connection_status = 1;

    public static final UUID UUID_UART_NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CAN_TRANSMIT_TX = UUID.fromString("49d5571c-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_FW = UUID.fromString("49d55ce4-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_CAN_CONTROL = UUID.fromString("49d55e56-76b1-11e9-8f9e-2a86e4085a59");
    public static final UUID UUID_NAVI_WRITE = UUID.fromString("49d55e57-76b1-11e9-8f9e-2a86e4085a59");

    public static final UUID UUID_DEV_FW_VERSION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_UPGRADE_CMD = null;
    public static UUID UUID_UPGRADE_DATA = null;
    public static UUID UUID_UPGRADE_FW_INFO = null;

    /**
     * Payload of command 0x1, sent to CAN devices when the session starts.
     */
    public static byte[] dyncRand1 = {0x44, 0x33, 0x11, 0x11};

    /**
     * 16-byte dynamic key, set before decrypting writes on UUID_CAN_TRANSMIT_TX.
     */
    public static byte[] dyncRand = new byte[16];
    public static CalvadexCanOtaHelper mCalvadexCanOtaHelper = null;
    public static RabbitOtaHelper mRabbitOtaHelper = null;
    public static NaviMapHelper mNaviMapHelper = null;

    public static boolean is_can_device = false;

    /**
     * Stays 200 until the first onMtuChanged overwrites it with the usable payload size.
     */
    public static int real_mtu = 200;

    private static byte bleState = -1;
    private static int cmdRetryCount = 0;

    private static byte canParamHeader[] = new byte[2];
    private static NaviBean naviBean = new NaviBean();
    private BluetoothGatt gatt = null;
    PlBleCallback callback = null;

    PlBleCallback rawDataCallback = null;


    ArrayList<UUID> discoveredUuids = new ArrayList<>();
    ArrayList<UUID> cachedUuids = new ArrayList<>();
    ArrayList<UUID> notifyUuids = new ArrayList<>();
    int discoverCount = 0;
    ArrayList<BluetoothGattCharacteristic> characteristicList = new ArrayList<>();
    /**
     * The raw ATT MTU. restoreSession gets mtu_size - 3, which is 20 with the default of 23.
     */
    int mtu_size = 23;
    int pairStatus = 1;
    int maxRetries = 3;
    /**
     * The first 5 bytes of the last TX packet that had 0x60 at index 2.
     */
    private byte lastCanResponse[] = new byte[5];
    private boolean commandQueueError = false;
    private boolean fwVersionRequested = false;
    private int deviceType = 0;
    public CanParam1 canParam1 = new CanParam1();
    public CanParam2 canParam2 = new CanParam2();
    public CanParam3 canParam3 = new CanParam3();


    /**
     * Status codes passed to onDeviceStatusChanged: 0 connected, 1 disconnected, 2 ready, 3
     * required characteristic missing, 4 notification setup failed, 5 disconnected with the
     * session restored.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Util.print(TAG, "onConnectionStateChange: status = " + status + ", newState = " + newState);

            PlLog.d("status = " + status + ", newState = " + newState + ", " + pairStatus + " " + maxRetries);
            // Periodic runnables and navigation state are cleared on every state change, whether
            // connecting or disconnecting.
            mHandler.removeCallbacks(fwPollRunnable);
            mHandler.removeCallbacks(commonInfoRunnable);
            mHandler.removeCallbacks(naviDataRunnable);
            naviBean.reset();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                resetConnectionState(PlBleService.this);

                local_connection_status = 0;

                clearLocalState();

                cancelPending(PlBleService.this);
                clearCharacteristics(PlBleService.this);

                if (callback != null)
                    callback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 0);
                if (rawDataCallback != null)
                    rawDataCallback.onDeviceStatusChanged(gatt.getDevice().getAddress(), 0);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                clear_request_runnable();
                // The disconnected handle is closed here, so a new connection needs a new
                // BluetoothGatt.
                gatt.close();

                detachGatt(PlBleService.this);
                local_connection_status = 1;
                mHandler.removeCallbacks(longCmdRunnable);
                releaseCommandQueue();

                // The session is restored only when pairStatus is 0 and retries remain. The
                // callbacks then see status 5 instead of 1.
                if (PlBleService.this.pairStatus == 0 && PlBleService.this.maxRetries > 0) {
                    restoreSession(PlBleService.this, PlBleService.this.mtu_size - 3, PlBleService.this.deviceType, PlBleService.this.discoveredUuids, PlBleService.this.notifyUuids, PlBleService.this.cachedUuids);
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
            // Rebuilt on every discovery, so the enable chain only targets characteristics of this
            // connection.
            characteristicList.clear();
            final ArrayList<UUID> matchedDiscovered = new ArrayList<>();
            final ArrayList<UUID> matchedRead = new ArrayList<>();
            final ArrayList<UUID> matchedNotify = new ArrayList<>();

            for (BluetoothGattService serv : gatt.getServices()) {
                Log.w(TAG, "serv " + serv.getUuid().toString());
                for (BluetoothGattCharacteristic cs : serv.getCharacteristics()) {
                    int i;
                    // Matching compares UUID strings. A characteristic found in several services
                    // is added once per occurrence.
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
            // Any configured list with no match at all fails the connection with status 3 and a
            // disconnect. An empty list never causes this failure.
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

                // The device counts as CAN when UUID_CAN_CONTROL is among the notify matches. This
                // check and the version request only run when callback is set.
                if (matchedNotify.contains(UUID_CAN_CONTROL)) {
                    Log.e(TAG, "Kestrel can device");
                    is_can_device = true;
                } else {
                    Log.e(TAG, "Kestrel uart device");
                    is_can_device = false;
                }


                // Skipped when fwVersionRequested is already true, or when neither version
                // characteristic was requested.
                if (!fwVersionRequested && (cachedUuids.contains(UUID_DEV_FW_VERSION) || cachedUuids.contains(UUID_UPGRADE_FW_INFO))) {
                    requestFwVersion(PlBleService.this);
                }
            }
            if (rawDataCallback != null) {
                rawDataCallback.onCharFound(matchedDiscovered, matchedRead, matchedNotify);
            }
            Util.print(TAG, "enable list " + characteristicList.size());

            // discoverCount restarts at 0 as the index for the descriptor-write chain.
            discoverCount = 0;
            if (characteristicList.size() > 0) {
                enableNotify(PlBleService.this, characteristicList.get(discoverCount));
            } else {
                // With nothing to subscribe to, the session starts at once. The steps match those
                // after the last descriptor write, plus markReady.
                local_connection_status = 2;
                markReady();
                initCanSession(PlBleService.this);
                if (is_can_device) {
                    prepareCanDevice(PlBleService.this);
                    send_data_encry(gen_cmd_encry((byte) 0x1, dyncRand1), UUID_CAN_CONTROL, false);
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

            // The raw callback gets every notification unfiltered. The parsed path below needs
            // callback.
            if (rawDataCallback != null) {
                rawDataCallback.onRawDataReceived(characteristic.getValue(), characteristic.getUuid());
            }

            if (callback != null) {
                // For CAN devices, every notifying UUID goes to process_can_pdu. For UART devices,
                // only UUID_UART_NOTIFY is parsed, and empty payloads are dropped.
                if (is_can_device) {
                    process_can_pdu(characteristic.getValue(), characteristic.getUuid());
                } else {
                    if (uuid.toString().equals(UUID_UART_NOTIFY.toString())) {
                        byte hex[] = characteristic.getValue();
                        if (hex == null || hex.length == 0)
                            return;

                        processUartData(PlBleService.this, characteristic.getValue());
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
                        // Control writes are decrypted in mode 1 only to inspect them. A first
                        // byte of 3 tells the CAN OTA helper that the packet went out.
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
                        // In bleState 2 or 3, TX payloads are decrypted with dyncRand as the
                        // dynamic key. In other states they are read as plain bytes.
                        if ((2 == bleState) || (3 == bleState)) {
                            NativeHelper.getInstance().setDynamicKey(dyncRand);
                            value = characteristic.getValue();
                            decry_value = NativeHelper.getInstance().calvadexDecry(value, value.length, 0);
                            // At least 5 bytes are needed, because bytes 0 to 3 are tested and 5
                            // are copied.
                            if (null != decry_value && decry_value.length >= 5) {

                                if (is_log_all()) {
                                    Log.w(TAG, "onDataSent " + Util.byte2HexStr_haspace(decry_value) + " long_queue:" + curLongCmdSize() + " common_queue: " + curCommandSize());
                                }
                                // low three bits of the second byte give the packet kind
                                int h_nibble = decry_value[1] & 0x07;

                                if (0x60 == decry_value[2]) {
                                    Log.d(TAG, "onDataSent long_pkt read: " + Util.byte2HexStr_haspace(decry_value) + ", is_setting_param1: " + canParam1.is_setting_param + ", is_setting_param2: " + canParam1.is_setting_param);
                                    // A long-read packet is only kept while a long command is
                                    // queued.
                                    if ((0 < curLongCmdSize())) {
                                        System.arraycopy(decry_value, 0, lastCanResponse, 0, 5);
                                    }
                                } else if ((h_nibble >= 4) && (h_nibble <= 6)) {
                                    Log.d(TAG, "onDataSent long_pkt write: " + Util.byte2HexStr_haspace(decry_value) + ", is_setting_param1: " + canParam1.is_setting_param + ", is_setting_param2: " + canParam1.is_setting_param);
                                    // Bytes 0x13 0x16 mark a parameter write. canParamHeader (0x60
                                    // followed by 0x11, 0x10 or 0x12) picks whether canParam1, 2
                                    // or 3 is updated.
                                    if (((0x13 == decry_value[0]) && (0x16 == decry_value[1]))) {
                                        if ((0x60 == canParamHeader[0]) && (0x11 == canParamHeader[1])) {
                                            canParam1.update_param(1, UUID_CAN_TRANSMIT_TX);  //param1
                                        } else if ((0x60 == canParamHeader[0]) && (0x10 == canParamHeader[1])) {
                                            canParam2.update_param(1, UUID_CAN_TRANSMIT_TX);  //param2
                                        } else if ((0x60 == canParamHeader[0]) && (0x12 == canParamHeader[1])) {
                                            canParam3.update_param(1, UUID_CAN_TRANSMIT_TX);  //param3
                                        }
                                    }
                                } else if ((0x3d == decry_value[2]) && (0x00 == decry_value[3])) {
                                    handleCanAck();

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
                            // Plain packets are copied only when exactly 5 bytes long with 0x60 at
                            // index 2.
                            if (5 == value.length && 0x60 == value[2]) {
                                System.arraycopy(characteristic.getValue(), 0, lastCanResponse, 0, 5);
                            }
                        }
                    } else if (uuid.toString().equals(UUID_UPGRADE_DATA.toString())) {
                        if (null != mRabbitOtaHelper) {
                            // Every offset up to 12 advances the OTA helper. Beyond that, offsets
                            // of the form 2000k + 12 do not. For example, 12 and 2013 advance,
                            // while 2012 and 4012 don't.
                            if ((RabbitOtaHelper.mOffset <= 12) || (RabbitOtaHelper.mOffset % 2000 != 12)) {
                                mRabbitOtaHelper.onDataSent(Util.PL_OK);
                            }
                        }

                    } else if (uuid.toString().equals(UUID_UPGRADE_CMD.toString())) {
                        value = characteristic.getValue();
                        // Only a command longer than one byte with first byte 0x02 is reported as
                        // sent.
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

            // The common queue advances after every write callback, whatever the status or UUID.
            dequeueCommand();

            // After a queue error on a CAN device, the common queue is emptied first. This
            // includes a 100 ms pause on the callback thread. Only then do the long queue and the
            // version poll resume.
            if (is_can_device && commandQueueError) {
                if (0 < curCommandSize())  //make sure common queue is empty
                {
                    Log.d(TAG, "!!!error!!! common_queue abnormal, release it first. size: " + curCommandSize());
                    reset_command_queue();
                    Util.sleep(100);
                }

                commandQueueError = false;
                // The retry count is cleared together with the error flag, so counting starts
                // over.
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
                // The version bytes are decoded as UTF-8. The branch below runs whatever the read
                // status is.
                version = Util.FromUtf8(hex);

                // Only CAN devices with a positive deviceType get a follow-up. getCalvadexCanBle
                // values 1 and 2 pick the handshake, and any other value sends nothing.
                if ((is_can_device) && (0 < deviceType)) {
                    if (1 == AppUtil.getCalvadexCanBle(deviceType)) {
                        // This is a string comparison. "1.6" and "1.7" take the legacy path, "1.8"
                        // does not, and "1.10" does because it sorts before "1.7". Ant devices
                        // always send command 0x12 instead.
                        if ((0 >= version.compareTo("1.7")) && (!AppUtil.isAntDevice(deviceType)))
                        {
                            runnable_init();

                            handleLegacyFwInit();
                        } else
                        {
                            //发送encr数据
                            send_data_encry(gen_cmd_encry((byte) 0x12, null), UUID_CAN_CONTROL, false);
                        }
                    } else if (2 == AppUtil.getCalvadexCanBle(deviceType)) {
                        //发送encr数据
                        send_data_encry(gen_cmd_encry((byte) 0x12, null), UUID_CAN_CONTROL, false);
                    }
                }

            } else if ((null != UUID_UPGRADE_FW_INFO) && (BluetoothGatt.GATT_SUCCESS == status) && characteristic.getUuid().toString().equals(UUID_UPGRADE_FW_INFO.toString()) && is_can_device) {
                //发送encr数据
                send_data_encry(gen_cmd_encry((byte) 0x12, null), UUID_CAN_CONTROL, false);

            }

            // The common queue advances after every read, as it does after writes.
            dequeueCommand();
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // An MTU of 0 is treated as the 23-byte default.
            if (mtu == 0) {
                Util.print(TAG, "onMtuChanged !!error!! mtu is 0, use default value 23");
                mtu = 23;
            } else
                Util.print(TAG, "onMtuChanged " + mtu);

            clear_request_runnable();
            // Service discovery starts here, so it always follows the MTU exchange.
            PlBleService.this.gatt.discoverServices();
            // Three bytes of each ATT packet are header, so real_mtu is the usable payload. For
            // example, 23 gives 20 and 247 gives 244.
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
                // Notifications are enabled one characteristic at a time. The next enableNotify is
                // issued only after the previous descriptor write succeeds.
                discoverCount++;
                if (discoverCount < characteristicList.size()) {
                    enableNotify(PlBleService.this, characteristicList.get(discoverCount));
                } else {
                    // After the last descriptor write, the session starts. CAN devices send
                    // command 0x1 with dyncRand1, while others report status 2.
                    local_connection_status = 2;
                    initCanSession(PlBleService.this);
                    if (is_can_device) {
                        prepareCanDevice(PlBleService.this);
                        send_data_encry(gen_cmd_encry((byte) 0x1, dyncRand1), UUID_CAN_CONTROL, false);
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

                // A failed descriptor write ends the enable chain. The disconnect is posted 200 ms
                // later, after both callbacks have been given status 4.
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

}
