package com.ralrirex.lib;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class PlBleService extends Service {

    private static final String TAG = "PlBleService";

    /**
     * Handler() binds to the Looper of the thread that loads this class. It is static, so all
     * instances share it and its pending callbacks.
     */
    private static Handler mHandler = new Handler();
    private BluetoothGatt gatt = null;

    public final static UUID UUID_CAN_SERVICE = UUID.fromString("49d554a6-76b1-11e9-8f9e-2a86e4085a59");
    public final static UUID UUID_CAN_TRANSMIT_TX = UUID.fromString("49d5571c-76b1-11e9-8f9e-2a86e4085a59");
    public final static UUID UUID_NAVI_WRITE = UUID.fromString("49d55e57-76b1-11e9-8f9e-2a86e4085a59");

    public static byte[] dyncRand = new byte[16];
    public static Boolean mConnected = false;
    public static ArrayList<Integer> init_cmd_list = new ArrayList<>();
    public static boolean is_can_device = false;
    public static ArrayList<Integer> can_node_list = new ArrayList<>();
    private static ArrayList<Integer> canNodeVersions = new ArrayList<>();
    private static byte bleState = -1;
    public static byte auto_drive = 0;
    public static int pas_max_level = 9;

    private static ArrayList<DeviceVer> deviceVerList = new ArrayList<>();
    private static ArrayList<DeviceVer> deviceVerCache = new ArrayList<>();
    private static DeviceVer curDeviceVer = null;
    private static ArrayList<Integer> canParams = new ArrayList<>();
    private static NaviBean naviBean = new NaviBean();
    private static boolean naviActive = false;

    BluetoothDevice bt_device = null;
    PlBleCallback callback = null;
    private ArrayList<String> errorMessages = new ArrayList<>();
    private boolean canNodeModel = false;
    private boolean canNodeCustomer = false;
    private int canStatus = 0;
    private int cmdDelayMs = 500;

    /**
     * Each entry here matches one runnable on commandExecutor, and the head is the command now
     * executing. dequeueCommand must be called once per finished command, or the executor thread
     * blocks for good on commandSemaphore.
     */
    LinkedList<BluetoothCommand> commandQueue = new LinkedList<>();
    Executor commandExecutor = Executors.newSingleThreadExecutor();
    Semaphore commandSemaphore = new Semaphore(1, true);
    /**
     * The head of this list is the long command in flight. Its runnable holds the only
     * longCmdSemaphore permit until dequeueLongCmd releases it.
     */
    LinkedList<BluetoothCommand> longCmdQueue = new LinkedList<>();
    Executor longCommandExecutor = Executors.newSingleThreadExecutor();
    Semaphore longCmdSemaphore = new Semaphore(1, true);
    public ArrayList<ErrorInfo> error_list = new ArrayList<>();

    final class ErrorInfo {
        // set when the error still has to be reported through the callback
        boolean needReport;
        int cmd_id;
        // how often the error was seen; reported from 3 on
        int count;
        String str_info;

        public ErrorInfo(int cmd_id, String str_info) {
            this.cmd_id = cmd_id;
            this.str_info = str_info;
        }

        public ErrorInfo(int cmd_id) {
            this.cmd_id = cmd_id;
            count = 1;
        }
    }

    final class ExecuteLongCmdRunnable implements Runnable {
        BluetoothCommand command;

        public ExecuteLongCmdRunnable(BluetoothCommand command) {
            this.command = command;
        }

        @Override
        public final void run() {
            // Waits until the previous long command is dequeued before handing this one to the
            // normal queue, so long commands go out strictly one after another.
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
            // With a single permit only one command runs at a time. The next runnable waits here
            // until dequeueCommand releases the permit, and interrupts do not end the wait.
            PlBleService.this.commandSemaphore.acquireUninterruptibly();
            command.executeCommand(PlBleService.this.gatt);
        }
    }

    private void reset_command_queue(){
        if (is_log_verbose() || is_log_all()){
            Util.print(TAG, "reset_command_queue: " + curCommandSize());
        }

        // Every dequeue releases a permit, so runnables still waiting in the executor can go on.
        // The 2 ms sleep spaces these releases.
        if (curCommandSize() > 0) {
            while (curCommandSize() > 0) {
                dequeueCommand();
                Util.sleep(2);
            }
        }
    }

    public int readChar(UUID service_uuid, UUID char_uuid) {
        // Queued without data, and PL_OK is returned even when no gatt is set.
        queueCommand(new DelayCommand(bt_device, service_uuid, char_uuid));
        return Util.PL_OK;
    }

    /**
     * 写数据
     */
    public int sendPacket(final byte[] data, final int callback, boolean is_read, UUID service_uuid, UUID char_uuid) {
        if (data == null || data.length == 0) {
            Log.e(TAG, "sendPacket failed, packet is null");
            return Util.PL_BT_ERR;
        }

        if (null == gatt) {
            Util.print(TAG, "lost connection");
            return Util.PL_BT_ERR;
        }

        // The service and characteristic are only checked here, and the checks run at call time.
        // PL_OK means the packet was queued, not that it was written.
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

        // This overload always uses the normal queue. Pass is_long to the other overload to
        // serialize through the long queue.
        sendQueuedCommand(data, callback, is_read, service_uuid, char_uuid, false);

        return Util.PL_OK;
    }

    public int sendPacket(final byte[] data, final int callback, boolean is_read, UUID service_uuid, UUID char_uuid, boolean is_long) {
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

        sendQueuedCommand(data, callback, is_read, service_uuid, char_uuid, is_long);

        return Util.PL_OK;
    }

    private void sendQueuedCommand(byte[] data, int callback, boolean is_read, UUID service_uuid, UUID char_uuid, boolean is_long) {
        DelayCommand command = new DelayCommand(
                data,
                bt_device,
                callback,
                is_read,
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
            // The permit is released whether or not an entry was popped.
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
            // pop throws on an empty list, so call this only while curLongCmdSize() is above zero.
            longCmdQueue.pop();
            longCmdSemaphore.release();
        }
    }

    public void initLongCmdQueue(){
        longCmdQueue.clear();
        // Draining first leaves exactly one permit, however many were outstanding, so the next
        // long command can start at once.
        longCmdSemaphore.drainPermits();
        longCmdSemaphore.release();
    }

    public byte[] curLongCmd(){
        if (longCmdQueue.size() > 0){
            byte[] data = longCmdQueue.getFirst().getdata();
            // In bleState 2 or 3 the stored bytes are decrypted with dyncRand as the dynamic key
            // before being returned. In other states they come back as stored, and the result is
            // null when nothing is queued.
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
            // Removing the pending retry first keeps it from firing while the queue is being
            // emptied.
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
        // Refuses while a long command or a version request is still pending, so replies from
        // overlapping reads don't mix.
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
                // Clearing the stored value marks it as waiting for a fresh reply.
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
            // This compares bits 16 to 23, so cmd_id 0x640105 is cleared while 0x6400 is not.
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
            // This matches ids 0xF640000 to 0xF64FFFF. 0xF6400 itself gives 0xF here and is not
            // cleared.
            if (0xF64 == ((can_info[index].cmd_id >> 16) & 0xFFFF)) {
                can_info[index].str_value = "";
            }
        }

        get_init_data();
    }

    /**
     * The packet is 5 bytes: 0x13, a type byte, the two low bytes of the id, then 0. Bits 16 to 23
     * of the id are the flag. For example, 0xF6400 gives flag 0x0F and 13 79 64 00 00, while
     * 0x6401 gives 13 21 64 01 00. Ids whose middle byte is not 0x60, 0x63 or 0x64 go out with
     * type byte 0.
     */
    private void get_init_data(){
        for (int i = 0; i < init_cmd_list.size(); i++){
            byte[] data = new byte[5];
            data[0] = 0x13;

            int item = init_cmd_list.get(i);

            int flag = (item >> 16) & 0xFF;
            data[2] = (byte) (item >> 8);
            data[3] = (byte)(item);

            // An id with 0x60 in the middle byte sends nothing itself. Instead it starts per-node
            // version reads in the order 3, 4, 15, 2, 1.
            if (data[2] == 0x60) {
                // version info is read node by node
                if (can_node_list.contains(3)) {
                    get_can_node_info(3);
                }
                if (can_node_list.contains(4)) {
                    get_can_node_info(4);
                }
                if (can_node_list.contains(15)) {
                    get_can_node_info(15);
                }
                if (can_node_list.contains(2)) {
                    get_can_node_info(2);
                }
                if (can_node_list.contains(1)) {
                    get_can_node_info(1);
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
        if (can_node_list.contains(3)) {
            get_can_node_info(3);
        }

        if (can_node_list.contains(4)) {
            get_can_node_info(4);
        }

        if (can_node_list.contains(15)) {
            get_can_node_info(15);
        }

        if (can_node_list.contains(2)) {
            get_can_node_info(2);
        }

        if (can_node_list.contains(1)) {
            get_can_node_info(1);
        }

    }

    public void get_can_node_info(int can_id) {
        // Nodes missing from can_node_list are ignored. A node already in canNodeVersions is not
        // requested again.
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

        // Index 2 is requested only for nodes 4 and 15, or for any node when canNodeModel is set.
        // For example, node 3 with canNodeModel false and canNodeCustomer true queues indexes 0,
        // 1, 3, 4 and 5.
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
        // The first request starts here only when no long command is in flight; otherwise it is
        // left for later.
        if ((curLongCmdSize() == 0) && (deviceVerList.size() > 0)) {
            curDeviceVer = deviceVerList.get(0);
            get_device_ver(curDeviceVer);
        }
        // Removing first keeps a single pending post however often this runs. Each call pushes the
        // retry back by cmdDelayMs, which is 500 ms by default.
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
        // Parameters are read from node 2 only, and a param already in canParams is skipped.
        if (!can_node_list.contains(2)) {
			Log.e(TAG, String.format(Locale.US, "!!!error!!! get_can_param_info fail, no controller. 0x%02x", param));
            return;
        }

        if (canParams.contains(param)) {
			Log.e(TAG, String.format(Locale.US,"!!!error!!! is getting the param: %x wait...", param));
            return;
        }
        // 获取 CAN 节点参数
        canParams.add(param);
        // Only the low 8 bits of param reach the packet as index2.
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
        // The node id goes in bits 3 to 7 with bit 0 set, so node 2 gives 0x11 and node 15 gives
        // 0x79. Ids above 31 lose their high bits in the byte cast.
        data[1] = (byte) ((byte) (device.can_id << 3) | 0x01);
        data[2] = device.index1;
        data[3] = device.index2;

        // Sent as a long command, so each version read waits for the previous one to be dequeued.
        send_data_encry(data, UUID_CAN_TRANSMIT_TX, true);
    }

    private void reset_can_data() {
        for (int i = 0; i < can_info.length; i++) {
            can_info[i].str_value = "0";
            // For example, cmd_id 0x601105 has 0x6011 in bits 8 to 23 and is reset to an empty
            // string. Entries matching neither branch go back to "0".
            if (0x64 == ((can_info[i].cmd_id >> 16) & 0xFF)
                    || ((can_info[i].cmd_id >> 8) & 0xFFFF) == 0x6011
                    || ((can_info[i].cmd_id >> 8) & 0xFFFF) == 0x6010
                    || ((can_info[i].cmd_id >> 8) & 0xFFFF) == 0x6012) {
                can_info[i].str_value = "";
            } else if (0x620400 == can_info[i].cmd_id || 0x620500 == can_info[i].cmd_id) {
                can_info[i].str_value = "-1";
            }
        }
        canStatus = 0;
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

    /**
     * Builds the error text from entries seen at least 3 times, and returns "Normal" when none
     * qualify.
     */
    private String get_error_info() {
        String result = "";
        for (int i = 0; i < error_list.size(); i++) {
            ErrorInfo info = error_list.get(i);
            boolean found = false;
            for (int j = 0; j < errorInfoTable.length; j++) {
                // Ids with 0x0F in bits 8 to 15 match the table by full id and are reported with a
                // "4" prefix, so 0x0F05 reports "405". Other ids match by their low byte, so
                // 0x0312 matches table id 0x12 and reports "12".
                if (((info.cmd_id >> 8) & 0xFF) == 0x0F) {
                    if (info.count >= 3 && info.cmd_id == errorInfoTable[j].cmd_id) {
                        result = result + errorInfoTable[j].str_info + "\n";
                        // needReport is cleared so a matched error reaches the callback only once.
                        if (callback != null && info.needReport) {
                            info.needReport = false;
                            callback.onDataReceived(9, String.format(Locale.US, "4%02X", info.cmd_id & 0xFF));
                        }
                        found = true;
                        break;
                    }
                } else if (info.count >= 3 && (info.cmd_id & 0xFF) == errorInfoTable[j].cmd_id) {
                    result = result + errorInfoTable[j].str_info + "\n";
                    if (callback != null && info.needReport) {
                        info.needReport = false;
                        callback.onDataReceived(9, String.format(Locale.US, "%02X", info.cmd_id & 0xFF));
                    }
                    found = true;
                    break;
                }
            }
            if (info.count >= 3 && !found) {
                result = result + String.format(Locale.US, "%02X", info.cmd_id & 0xFF) + "\n";
                // Errors missing from the table are reported on every call, since needReport is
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
        // Recorded before sending, so the flag changes even when the send fails.
        NaviMapHelper.isScreenOn = isScreenOn;
        Log.d(TAG, "sendScreenState: 2, " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

    public int sendNaviUpdateInfo(boolean status, float firstValue, float secondValue, short lastValue) {
        // 12 bytes: command, status, two 4-byte floats at offsets 2 and 6, and a short at 10. The
        // packet is built and logged before the connection check.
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
        // Seven header bytes come before the path, so 20 path bytes give a 27-byte packet. A null
        // pathData throws here.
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
        // Cancels a pending exit so that a quick re-entry is not undone by it.
        mHandler.removeCallbacks(exitNaviRunnable);
        mHandler.removeCallbacks(naviRunnable);
    }

    public void exitNavi() {
        naviActive = false;
        if (mConnected) {
            // The exit runs 160 ms later and only while connected. prepareNavi cancels it.
            mHandler.postDelayed(exitNaviRunnable, 160L);
        }
    }

    public int sendStartNavi(boolean enable) {
        // The stored navi state is reset even when the send fails.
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
        // Integer division truncates, so 12345 becomes 123.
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
        // This copy runs after the int2byte call at offset 3, so bytes 5 to 7 end up holding the
        // first three bytes of third's encoding, whatever that call wrote there. Swapping the two
        // steps would change the packet.
        System.arraycopy(thirdBytes, 0, data, 5, 3);
        data[8] = getDirectionIndex(direction);
        Log.d(TAG, "sendTotalTime: 9, " + Util.byte2HexStr_haspace(data));
        return sendNaviData(data);
    }

}
