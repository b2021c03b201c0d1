/*
 * Hooks into Robolectric's shadow of the device at construction, so that when the app connects,
 * accept builds the GATT services from the bike's fields as they are at that moment, registers
 * those that have characteristics, and puts Relay in front of the app's callback. From then on
 * every write reaches onWrite before the app's own callback. The connection itself, and every
 * frame sent by notify, is posted to the main looper, so the app sees it after the call returns,
 * not during it. The channel state is reset on each connection and is updated from control frames
 * that start with 0x13; it decides whether later rx frames are ciphered. notify throws unless a
 * connection is up and the characteristic exists, and the CAN characteristics exist only on a CAN
 * bike.
 */
package cn.calvadex.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralrirex.lib.NativeHelper;
import com.ralrirex.lib.PlBleService;
import com.ralrirex.lib.Util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the bike (a device): a BLE peer under Robolectric's Bluetooth shadows. It
 * advertises, accepts the GATT connection with the services and characteristics the app lists,
 * answers reads from its own fields, hands every frame the app writes to a listener, and sends
 * the notification frames it is given.
 */
public class Bike {
    /** The characteristics a line may name, by short name. */
    public static final Map<String, UUID> NAMES = new LinkedHashMap<>();

    static {
        NAMES.put("control", PlBleService.UUID_CAN_CONTROL);
        NAMES.put("rx", PlBleService.UUID_CAN_TRANSMIT_RX);
        NAMES.put("tx", PlBleService.UUID_CAN_TRANSMIT_TX);
        NAMES.put("fw", PlBleService.UUID_CAN_FW);
        NAMES.put("uart", PlBleService.UUID_UART_NOTIFY);
        NAMES.put("uartw", PlBleService.UUID_UART_WRITE);
        NAMES.put("navi", PlBleService.UUID_NAVI_WRITE);
        NAMES.put("naviack", PlBleService.UUID_NAVI_ACK);
        NAMES.put("upcmd", PlBleService.UUID_RABBIT_UPGRADE_CMD);
        NAMES.put("updata", PlBleService.UUID_RABBIT_UPGRADE_DATA);
    }

    public final String address;
    public final String name;
    public final boolean can;
    public int appId;
    public String fwVersion = "1.8";
    /** Rabbit module: patch info (4 bytes) and firmware info (major, minor at 2 and 3). */
    public byte[] patchInfo = {0x21, 0x43, 0x00, 0x00};
    public byte[] fwInfo = {0, 0, 2, 5};
    /** Gets each frame the app writes, with its characteristic. */
    public BiConsumer<UUID, byte[]> onWrite = (uuid, data) -> { };

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> chars = new LinkedHashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** The channel state last announced, -1 before any. */
    private int channel = -1;

    public Bike(String address, String name, boolean can, int appId) {
        this.address = address;
        this.name = name;
        this.can = can;
        this.appId = appId;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public static String nameOf(UUID uuid) {
        for (Map.Entry<String, UUID> e : NAMES.entrySet()) {
            if (e.getValue().equals(uuid)) {
                return e.getKey();
            }
        }
        return uuid.toString();
    }

    /** Flags, name, its service and, for a CAN controller, its app id in manufacturer data. */
    public byte[] advertisement() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        adv.write(n.length + 1);
        adv.write(0x09);
        adv.write(n, 0, n.length);
        if (can) {
            UUID s = PlBleService.UUID_CAN_SERVICE;
            byte[] u = new byte[16];
            Util.int2byte((int) s.getLeastSignificantBits(), u, 0);
            Util.int2byte((int) (s.getLeastSignificantBits() >>> 32), u, 4);
            Util.int2byte((int) s.getMostSignificantBits(), u, 8);
            Util.int2byte((int) (s.getMostSignificantBits() >>> 32), u, 12);
            adv.write(17);
            adv.write(0x07);
            adv.write(u, 0, 16);
            adv.write(5);
            adv.write(0xFF);
            adv.write(0x59);
            adv.write(0x00);
            adv.write(appId & 0xFF);
            adv.write(appId >> 8 & 0xFF);
        } else {
            adv.write(3);
            adv.write(0x03);
            adv.write(0xF0);
            adv.write(0xFF);
        }
        return adv.toByteArray();
    }

    /** One advertisement, heard by every scan that runs. */
    public void advertise(int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /**
     * Sends a notification frame on a characteristic. Control frames go out in the cipher's
     * blocks, and so do rx frames while the channel that the bike announced (control 13 NN) is
     * ciphered, states 1 and 3.
     */
    public void notify(UUID uuid, byte[] data) {
        boolean control = uuid.equals(PlBleService.UUID_CAN_CONTROL);
        boolean ciphered = control || (uuid.equals(PlBleService.UUID_CAN_TRANSMIT_RX) && (channel == 1 || channel == 3));
        byte[] frame = ciphered ? NativeHelper.getInstance().calvadexEncry(data, data.length, control ? 1 : 0) : data;
        if (control && data.length >= 2 && data[0] == 0x13) {
            channel = data[1];
        }
        BluetoothGattCharacteristic c = chars.get(uuid);
        if (!isConnected() || c == null) {
            throw new IllegalStateException("not connected, or no characteristic " + nameOf(uuid));
        }
        main.post(() -> {
            c.setValue(frame);
            app.onCharacteristicChanged(gatt, c);
        });
    }

    /** The bike drops the link. */
    public void drop() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        chars.clear();
        channel = -1;
        BluetoothGattService canService = service(PlBleService.UUID_CAN_SERVICE);
        BluetoothGattService uartService = service(PlBleService.UUID_UART_SERVICE);
        BluetoothGattService access = service(PlBleService.UUID_DEV_SERVICE);
        BluetoothGattService info = service(PlBleService.UUID_DEV_INFO_SERVICE);
        BluetoothGattService rabbit = service(PlBleService.UUID_RABBIT_DFU_SERVICE);
        BluetoothGattService rabbitInfo = service(PlBleService.UUID_RABBIT_OTA_SERVICE);
        add(uartService, PlBleService.UUID_UART_WRITE, false, true, false, null);
        add(uartService, PlBleService.UUID_UART_NOTIFY, false, false, true, null);
        add(access, PlBleService.UUID_DEV_NAME, true, false, false, name.getBytes(StandardCharsets.UTF_8));
        if (can) {
            add(canService, PlBleService.UUID_CAN_TRANSMIT_TX, false, true, false, null);
            add(canService, PlBleService.UUID_CAN_TRANSMIT_RX, false, false, true, null);
            add(canService, PlBleService.UUID_CAN_FW, false, true, false, null);
            add(canService, PlBleService.UUID_CAN_CONTROL, false, true, true, null);
            add(canService, PlBleService.UUID_NAVI_WRITE, false, true, false, null);
            add(canService, PlBleService.UUID_NAVI_ACK, false, false, true, null);
            add(info, PlBleService.UUID_DEV_FW_VERSION, true, false, false, fwVersion.getBytes(StandardCharsets.UTF_8));
            add(rabbit, PlBleService.UUID_RABBIT_UPGRADE_CMD, false, true, true, null);
            add(rabbit, PlBleService.UUID_RABBIT_UPGRADE_DATA, false, true, false, null);
            add(rabbitInfo, PlBleService.UUID_RABBIT_UPGRADE_PATCH_INFO, true, false, false, patchInfo);
            add(rabbitInfo, PlBleService.UUID_RABBIT_UPGRADE_FW_INFO, true, false, false, fwInfo);
        }
        for (BluetoothGattService s : new BluetoothGattService[]{canService, uartService, access, info, rabbit, rabbitInfo}) {
            if (!s.getCharacteristics().isEmpty()) {
                shadowOf(gatt).addDiscoverableService(s);
            }
        }
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Relay());
        main.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private void add(BluetoothGattService s, UUID uuid, boolean read, boolean write, boolean notify, byte[] value) {
        int props = (read ? BluetoothGattCharacteristic.PROPERTY_READ : 0)
                | (write ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : 0)
                | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, props,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) {
            c.addDescriptor(new BluetoothGattDescriptor(Util.UUID_CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        s.addCharacteristic(c);
        chars.put(uuid, c);
        if (notify) {
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
    }

    /** Hands the app's writes to the bike, then everything on to the app. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onWrite.accept(c.getUuid(), c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }
}
