package com.ralrirex.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class PlBleService extends Service {
    public static final UUID UUID_UART_SERVICE = UUID.fromString("");
    public static final UUID UUID_UART_WRITE = UUID.fromString("");
    public static final UUID UUID_DEV_SERVICE = UUID.fromString("");
    public static final UUID UUID_DEV_NAME = UUID.fromString("");
    public static int local_pas_level = 0;
    private static PlBleService instance = null;
    private static Handler mHandler = new Handler();
    private static BluetoothLeScanner bleScanner;
    private static ArrayList<Integer> canNodeVersions = new ArrayList<>();
    private static int logLevel = 1;
    private static int cmdRetryCount = 0;
    private static ArrayList<DeviceVer> deviceVerList = new ArrayList<>();
    private static ArrayList<DeviceVer> deviceVerCache = new ArrayList<>();
    private static ArrayList<DeviceVer> deviceVerRound = new ArrayList<>();
    private static DeviceVer curDeviceVer = null;
    private static ArrayList<Integer> canParams = new ArrayList<>();
    private static int cmd_id_temp = 0;
    public static String pin_status = "";
    public static boolean type_4a_delay = true;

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

        int  device_type = (int)((lastCanResponse[1]>>3)&0x1F);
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

    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt gatt = null;
    BluetoothDevice bt_device = null;
    PlBleCallback callback = null;
    PlBleCallback secondaryBleCallback = null;
    PlBleScanCallback bleScanCallback = null;

    ArrayList<UUID> discoveredUuids = new ArrayList<UUID>();
    ArrayList<UUID> cachedUuids = new ArrayList<UUID>();
    ArrayList<UUID> notifyUuids = new ArrayList<UUID>();


    int connectRetryCount = 0;
    int discoverCount = 0;
    int mtu_size = 23;
    int pairStatus = 1;
    int maxRetries = 3;
    private byte[] lastCanResponse = new byte[5];
    private boolean commandQueueError = false;
    private ArrayList<String> errorMessages = new ArrayList<>();
    private int bleIndex = 0;

    // Reassembly state for multi-frame UART packets
    int multiFrameCmdId = 0;
    int expected_seq = 0;
    byte[] frameBuffer = new byte[255];
    int buffer_offset = 0;
    byte buffer_checksum = 0;

    LinkedList<BluetoothCommand> commandQueue = new LinkedList<>();
    Semaphore commandSemaphore = new Semaphore(1, true);
    LinkedList<BluetoothCommand> longCmdQueue = new LinkedList<>();
    Semaphore longCmdSemaphore = new Semaphore(1, true);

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
        this.secondaryBleCallback = callback;
    }

    public void registerBleScanCallback(PlBleScanCallback callback) {
        this.bleScanCallback = callback;
    }

    private boolean scanning = false;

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
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(addr);
        return device;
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
                    connect(bt_device, mtu, PlBleService.this.bleIndex, discovered, notify, cached);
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
            multiFrameCmdId = loadData[2];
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

}
