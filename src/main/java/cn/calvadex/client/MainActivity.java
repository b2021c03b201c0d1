/*
 * Hosts the React Native screen and links it to the Bluetooth service. On create it runs a chain
 * of checks: Bluetooth switched on, runtime permissions, then a location provider enabled. Each
 * check that has to ask the user returns false, so binding resumes later from onActivityResult or
 * onRequestPermissionsResult. Once the service binds, the scan and device callbacks push found
 * devices, connection state and received data to the JavaScript side through the static
 * pl_ble_api, and some of them also as app-wide broadcasts. Much of the shared state sits in
 * static fields, which can be read without an instance of the activity.
 */
package cn.calvadex.client;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.calvadex.client.api.PlBleApi;
import cn.calvadex.client.bean.DataReceived;
import cn.calvadex.client.bean.DeviceInfo;
import cn.calvadex.client.fileexplorer.FileSelectionActivity;
import cn.calvadex.client.util.Constant;
import cn.calvadex.client.util.LogcatHelper;
import cn.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.gson.Gson;
import com.ralrirex.lib.AppUtil;
import com.ralrirex.lib.PlBleCallback;
import com.ralrirex.lib.PlBleScanCallback;
import com.ralrirex.lib.PlBleService;
import com.ralrirex.lib.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MainActivity extends ReactActivity implements OnMapsSdkInitializedCallback {

    /**
     * Six display figures held as strings that start at "0.0"; reset returns each one to that
     * value, and the shared instance is mNaviBottom.
     */
    public static class NaviBottom{
        public String current_speed = "0.0";
        public String avg_speed = "0.0";
        public String current_trip = "0.0";
        public String calories = "0.0";
        public String cadence = "0.0";
        public String man_power = "0.0";
        public void reset(){
            current_speed = "0.0";
            avg_speed = "0.0";
            current_trip = "0.0";
            calories = "0.0";
            cadence = "0.0";
            man_power = "0.0";
        }
    }

    /**
     * Wraps a list of FitInfo records in one object; the list starts empty rather than null.
     */
    public static class FitInfos{
        public List<FitInfo> fitInfos = new ArrayList<>();
    }

    /**
     * One ride record: counters, times both as text and as numbers, position, and start and end
     * addresses. Every field is a primitive or a String, so a record made by the copy constructor
     * is not affected by later changes to the source record.
     */
    public static class FitInfo{
        public FitInfo(){}
        /**
         * Copies field by field, so a field added to the class must also be added here and in
         * reset, or copies and reset records will carry stale values.
         */
        public FitInfo(FitInfo fitInfo){
            this.candence = fitInfo.candence;
            this.human_power = fitInfo.human_power;
            this.calories = fitInfo.calories;
            this.start_time = fitInfo.start_time;
            this.stop_time = fitInfo.stop_time;
            this.use_time = fitInfo.use_time;
            this.start_time_val = fitInfo.start_time_val;
            this.stop_time_val = fitInfo.stop_time_val;
            this.use_time_val = fitInfo.use_time_val;
            this.trip = fitInfo.trip;
            this.timestamp = fitInfo.timestamp;
            this.pos_lon = fitInfo.pos_lon;
            this.pos_lat = fitInfo.pos_lat;
            this.distance = fitInfo.distance;
            this.altitude = fitInfo.altitude;
            this.slope = fitInfo.slope;
            this.assist_level = fitInfo.assist_level;
            this.speed = fitInfo.speed;
            this.heart_rate = fitInfo.heart_rate;
            this.start_address = fitInfo.start_address;
            this.end_address = fitInfo.end_address;
        }
        /**
         * Restores the same values the field initializers give, so a reset record matches a
         * freshly constructed one.
         */
        public void reset(){
            candence = 0;
            human_power = 0.0f;
            calories = 0.0f;
            start_time = "";
            stop_time = "";
            use_time = "";
            start_time_val = 0;
            stop_time_val = 0;
            use_time_val = 0;
            trip = 0.0f;
            timestamp = 0.0f;
            pos_lon = 0.0f;
            pos_lat = 0.0f;
            distance = 0.0f;
            altitude = 0.0f;
            slope = 0.0f;
            assist_level = 0.0f;
            speed = 0.0f;
            heart_rate = 0;
            start_address = "";
            end_address = "";
        }

        public int candence = 0;
        public float human_power = 0.0f;
        public float calories = 0.0f;
        public String start_time = "";
        public String stop_time = "";
        public String use_time = "";
        public long start_time_val = 0;
        public long stop_time_val = 0;
        public int use_time_val = 0;
        public float trip = 0.0f;
        public float timestamp = 0.0f;
        public float pos_lon = 0.0f;
        public float pos_lat = 0.0f;
        public float distance = 0.0f;
        public float altitude = 0.0f;
        public float slope = 0.0f;
        public float assist_level = 0.0f;
        public float speed = 0.0f;
        public int heart_rate = 0;
        public String start_address = "";
        public String end_address = "";

        /**
         * Builds five lines joined with CR LF, the last without a terminator; e.g. start "A", end
         * "B", start_time "t", trip 12.5f and use_time "1h" give "From: A\r\nTo: B\r\nDate:
         * t\r\nTrip: 12.5\r\nUse: 1h". The trip uses the float's default string form, so 3 prints
         * as "3.0".
         */
        public String getDeleteTip(){
            String delete_tip = "From: ";
            delete_tip += (start_address + "\r\n");
            delete_tip += "To: ";
            delete_tip += (end_address + "\r\n");
            delete_tip += "Date: ";
            delete_tip += (start_time + "\r\n");
            delete_tip += "Trip: ";
            delete_tip += (trip + "\r\n");
            delete_tip += "Use: ";
            delete_tip += use_time;
            return delete_tip;
        }
    }

    private static final String TAG = Constant.PRE_LOG+" MainActivity";
    /**
     * Set to the current instance in onCreate so static code can reach the activity.
     */
    public static MainActivity pl_main_activity;
    private static final int REQUEST_OPEN_BT_CODE = 1;
    private static final int LOCATION_ENABLE_REQUEST_CODE = 9;
    private static final String NAVIGATION = "navigationBarBackground";

    public static boolean isBindingSevice = false;
    public static boolean isScan=false;
    /**
     * Firmware version text, written both by the firmware version read and by the upgrade firmware
     * info read; whichever read completes last wins.
     */
    public static String dev_fw_ver="";
    /**
     * True between onPause and onResume.
     */
    public static Boolean onBackground=false;

    /**
     * Devices found by scanning, one entry per MAC address; the scan callback appends to it and
     * sends the whole list as JSON.
     */
    public static ArrayList<DeviceInfo> device_list=new ArrayList<DeviceInfo>();
    /**
     * Last raw status passed to onDeviceStatusChanged; 2 means connected.
     */
    public static int state=1;
    private String appName = "CalvadexGo";
    private String oldVerName = "";
    private boolean isGetVerFlag = true;

    public final static int ENABLE_BT = 2 ;
    public static final String ACTION_CONNECT_STATE = "ACTION_CONNECT_STATE" ;
    public static final String ACTION_RECONNECT = "ACTION_RECONNECT" ;
    public static final String EXTRA_DATA = "EXTRA_DATA" ;
    public static final String ACTION_NAVI_FIT = "ACTION_NAVI_FIT";
    public static final String EXTRA_CMD = "EXTRA_CMD" ;
    public static final String ACTION_DATA_FIX = "ACTION_DATA_FIX" ;
    public static final String ACTION_DATA_DYNAMIC = "ACTION_DATA_DYNAMIC" ;

    /**
     * Decoded from the upgrade patch info read; these stay 0 until a successful read of at least
     * four bytes.
     */
    public static int mPatchMajor = 0;
    public static int mPatchMinor = 0;
    public static int mPatchVersion = 0;
    public static int mPatchReserve = 0;

    /**
     * Recorded when the service connects, and reported to the JavaScript side by init.
     */
    public static boolean isNavigationBarExist = false;
    public static int withSecondaryBattery = 0;
    public static NaviBottom mNaviBottom = new NaviBottom();

    private boolean pre_need_reconnect = false;

    private BluetoothAdapter mBTAdapter;
    private static final int REQUEST_LOCATION_STEP1 = 2;
    private static final int REQUEST_LOCATION_STEP2 = 3;
    private static final int REQUEST_SDCARD = 4;

    /**
     * onCreate sets it just before binding; the bind calls in onActivityResult and
     * onRequestPermissionsResult check it but leave it to onServiceConnected to set. onDestroy
     * uses it to decide whether to unbind.
     */
    public static boolean isBleReady = false;

    Handler mHandler = new Handler();

    private SharedPreferences mPrefer;
    public static String FIT_INFOS = "fit_infos";

    PlBleService mService = null;
    public ServiceConnection mConnection = new ServiceConnection() {
        // The binder is cast to the service's local binder, which works only when the service runs
        // in this process. After the callbacks are registered, storage permission is asked for.
        // Its answer reaches onRequestPermissionsResult while isBleReady is already true, so
        // granting it does not bind again.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            Log.w(TAG,"bf_test   PlBleService ServiceConnected");
            PlBleService.LocalBinder binder = (PlBleService.LocalBinder) rawBinder;
            mService = binder.getService();
            isBleReady = true;
            if(mService!=null) {
                mService.registerBleScanCallback(plBleScanCallback);
                mService.registerBleCallback(plBleCallback);
                mService.set_log_level(2);

                Log.e(TAG,"isNavigationBarExist:"+isNavigationBarExist(MainActivity.this)+ Build.BRAND);
                // Stored for init, which sends the navigation bar event only if this ran before
                // the bridge was set.
                isNavigationBarExist = isNavigationBarExist(MainActivity.this);
            }

            isGrantExternalRW();
        }

        public void onServiceDisconnected(ComponentName classname) {
            Log.w(TAG,"bf_test  PlBleService onServiceDisconnected");
            // Only the reference is dropped; isBleReady stays true, so the bind paths will not
            // bind again.
            mService = null;
        }
    };

    private final PlBleScanCallback plBleScanCallback =  new PlBleScanCallback() {
        @Override
        public void onDeviceFound(BluetoothDevice device, byte[] adv_data, int rssi) {
            try {
                // Devices that match neither product check are ignored and produce no event.
                if (AppUtil.isCalvadexCan(device, adv_data) || AppUtil.isCalvadexUart(device, adv_data)) {
                    //同一MAC地址的设备已在列表中时，只更新名称和信号强度
                    String name=Util.nameFromAdv(device, adv_data);
                    // A MAC already listed gets its name and rssi updated in place with no event,
                    // so the JavaScript side sees those values only with the next newly found
                    // device.
                    for(DeviceInfo d:MainActivity.device_list){
                        if(d.btAddr.equals(device.getAddress())){
                            d.name=name;
                            d.rssi=rssi;
                            Log.d(TAG,"bf_test  in for return");
                            return;
                        }
                    }

                    // Type codes: 0 for CAN, with the app id read from the advertisement; 1 for
                    // UART, with app id 0; 2 with -1 otherwise. CAN is tested first, so a device
                    // matching both is stored as CAN.
                    if (AppUtil.isCalvadexCan(device,adv_data)) {
                        int app_id = AppUtil.getCalvadexCanAppId(device, adv_data);
                        MainActivity.device_list.add(new DeviceInfo(device.getAddress(),name,rssi,0,app_id));
                    }
                    else if(AppUtil.isCalvadexUart(device,adv_data)) {
                        MainActivity.device_list.add(new DeviceInfo(device.getAddress(),name,rssi,1,0));
                    }else{
                        MainActivity.device_list.add(new DeviceInfo(device.getAddress(),name,rssi,2,-1));
                    }

                    //发送至RN回调函数
                    Gson gson=new Gson();
                    // The whole list is serialized each time, e.g. after the third new device the
                    // event carries a JSON array of three entries.
                    String deviceStr=gson.toJson(MainActivity.device_list);
                    Log.d(TAG,"bf_test:"+deviceStr);
                    // Without a bridge the device still stays in the list and is included in the
                    // next event sent after init.
                    if (null == pl_ble_api) {
                        Log.d(TAG,"bf_test  null == pl_ble_api"+ deviceStr);
                        return;
                    }
                    pl_ble_api.sendEventStr("onDeviceFound", deviceStr);
                    Log.d(TAG,"bf_test  onDeviceFound Send" + deviceStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 回调广播接收器
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.ACTION_RECONNECT.equals(intent.getAction());
        }
    };

    /**蓝牙从机状态回调*/
    private final PlBleCallback plBleCallback=new PlBleCallback() {

        @Override
        public void onRawDataReceived(byte[] data, UUID uuid) {

        }

        @Override
        public void onCharFound(ArrayList<UUID> services, ArrayList<UUID> charRead, ArrayList<UUID> charWrite) {

        }

        /**从机状态改变，status 为 2 时表示已连接*/
        @Override
        public void onDeviceStatusChanged(String MAC, int status) {
            // Cleared first so that any status other than 2, e.g. 0 or 1, leaves the flag false.
            PlBleService.mConnected = false;

            state=status;
            if(status==2){
                PlBleService.mConnected = true;
            }
            if (null != pl_ble_api) {
                // The status is sent as decimal text, e.g. "2".
                pl_ble_api.sendEventStr("onDeviceStatusChanged", status+"");
            }

            // The broadcast only signals a change: its data extra is null and the status itself is
            // in the static state field.
            broadcastUpdate(ACTION_CONNECT_STATE,null);
        }

        @Override
        public void onDeviceNameChanged(boolean success) {
        }

        /**成功发送数据时回调*/
        @Override
        public void onDataSent(byte[] raw_array, UUID uuid) {
        }

        @Override
        public void onMtuChanged(int mtu) {

        }

        @Override
        public void onDataReceived(int cmd, String value) {
            Log.d(TAG,"bf_test ："+"onDataReceived    cmd:"+cmd+" ,value: "+value);
            // Broadcast before the bridge check, so app-wide receivers get every command even
            // before init has run.
            getNaviFit(cmd, value);
            // The JavaScript side receives cmd and value together as one JSON object.
            DataReceived dataReceived=new DataReceived(cmd,value);
            Gson gson=new Gson();
            String dataReceivedStr=gson.toJson(dataReceived);

            Log.d(TAG,"bf_test:"+dataReceivedStr);
            if (null == pl_ble_api) {
                Log.d(TAG,"bf_test  null == pl_ble_api"+ dataReceivedStr);
                return;
            }
            pl_ble_api.sendEventStr("onDataReceived", dataReceivedStr);
        }

        /**读取特征值回调，status 0 表示成功*/
        @Override
        public void onCharRead(int status, byte[] data, UUID uuid) {
            Log.d(TAG,"bf_test ："+"onCharRead    status:"+status+" ,s: ");
            Log.w(TAG, "onCharRead status:" + status + ", uuid:" + uuid.toString() + ", data:" + Util.byte2HexStr(data));

            // UUIDs are compared by their string form. The name and firmware version reads are
            // handled whatever the status; the two upgrade reads are handled only when status is
            // 0.
            if(uuid.toString().equals(PlBleService.UUID_DEV_NAME.toString())){
                if(data!=null && data.length!=0) {
                    // 设备名称不做处理
                }
            }else if(uuid.toString().equals(PlBleService.UUID_DEV_FW_VERSION.toString())){
                if(data!=null && data.length!=0) {
                    Log.d(TAG, "ble module fw version: " + Util.FromUtf8(data));
                    // Decoded as UTF-8 text, replacing any earlier value, then
                    // ACTION_CONNECT_STATE signals the change.
                    dev_fw_ver=Util.FromUtf8(data);
                    broadcastUpdate(ACTION_CONNECT_STATE,null);
                }
            }else if(status==0 && uuid.toString().equals(PlBleService.UUID_UPGRADE_PATCH_INFO.toString())){
                if(data!=null && data.length!=0) {
                    Log.d(TAG, "patch info: "+Util.byte2HexStr(data));
                    // Four bytes hold packed bit fields: low nibble of byte 0 is major (4 bits);
                    // high nibble of byte 0 plus low nibble of byte 1 is minor (8 bits); high
                    // nibble of byte 1, byte 2 and the low 3 bits of byte 3 are version (15 bits);
                    // the top 5 bits of byte 3 are reserve.
                    if(4 <= data.length) {
                        mPatchMajor = data[0] & 0x0F;  // 0x0F 代表取低4位
                        // Example with bytes 21 43 65 07 in hex: major 0x21&0x0F=1; minor
                        // (0x430|0x2)&0xFF=0x32=50; version 0x7000|0x650|0x4=0x7654=30292; reserve
                        // 0x07>>3=0. The final masks drop sign-extended bits of negative bytes,
                        // e.g. data[1]=0xF3.
                        mPatchMinor = ((data[1] << 4) | ((data[0] & 0xFF) >> 4)) & 0xFF;
                        mPatchVersion = (((data[3] & 0x07) << 12) | ((data[2] & 0xFF) << 4) | (
                                (data[1] & 0xF0) >> 4)) & 0x7FFF;
                        mPatchReserve = (data[3] >> 3) & 0x1F;
                    }
                }
            }else if(status==0 && uuid.toString().equals(PlBleService.UUID_UPGRADE_FW_INFO.toString())){
                if(data!=null && data.length!=0) {
                    Log.d(TAG, "fw info: "+Util.byte2HexStr(data));
                    // Bytes 2 and 3 are read as unsigned, e.g. 0x01 and 0x0A give "1.10";
                    // Locale.US keeps the digits ASCII whatever the device language.
                    dev_fw_ver=String.format(Locale.US,"%d.%d",data[2]&0xff,data[3]&0xff);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    broadcastUpdate(ACTION_CONNECT_STATE,null);
                }
            }
        }
    };

    /**
     * The intent names only an action, so it reaches receivers registered for that action string;
     * a null array puts a null extra.
     */
    private void broadcastUpdate(final String action, final byte[] data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * The value goes under EXTRA_DATA, the same key the byte overload uses, so receivers must know
     * which action they got to read the right type.
     */
    private void broadcastUpdate(final String action, final int cmd, final String data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_CMD, cmd);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * Forwards every received command and value, not a filtered subset, as ACTION_NAVI_FIT.
     */
    private void getNaviFit(int cmd, String data){
        broadcastUpdate(ACTION_NAVI_FIT, cmd, data);

    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // The root view is replaced by the gesture-handler root view, which the gesture handler
        // library needs to receive touches; the component name comes from getMainComponentName.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Color1SwitchStyle);

        Log.d("app_name",getString(R.string.app_name));

        pl_main_activity=this;

        BluetoothManager mBTManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBTAdapter = mBTManager.getAdapter();

        oldVerName = PlBleApi.getAPPVersionCodeFromAPP(this);

        // 使用最新版本的地图渲染器初始化地图
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        /**蓝牙初始化
         * */
        if(checkBle()) {
            // Marking ready before the asynchronous bind keeps later callbacks from starting a
            // second bind. When checkBle returns false nothing binds here, and binding comes later
            // from the result callbacks.
            MainActivity.isBleReady = true;

            bindBleService();
        }
    }

    /**ble初始化
     * */
    public boolean checkBle(){
        // Returns true only when every check passes; each false return means a system request was
        // started or the location dialog shown. Below API 31 the order is Bluetooth on, location
        // permission, then a provider. From 31 on, scan and connect permission comes first, since
        // asking to enable Bluetooth needs the connect permission there. A device with no adapter
        // skips the enable step.
        if (android.os.Build.VERSION.SDK_INT <31) { // 31以下
            if (mBTAdapter != null && !mBTAdapter.isEnabled()) {
                Intent mBLEIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(mBLEIntent, REQUEST_OPEN_BT_CODE);
                return false;
            }
            // Below API 23 the permission and provider checks are skipped, so true follows as soon
            // as Bluetooth is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //android 6.0
                if (!checkLocationStep1()) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep1 is failed.");
                    return false;
                }

                // A missing provider shows the settings dialog; its return is handled under
                // REQUEST_LOCATION_STEP2.
                if (!checkLocationStep2(getApplicationContext())) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep2 is failed.");
                    AskForPermission();
                    return false;
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //android 6.0
                if (!checkLocationStep1()) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep1 is failed.");
                    return false;
                }

                if(!enableBle()) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep1, start to enable ble.");
                    return false;
                }

                if (!checkLocationStep2(getApplicationContext())) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep2 is failed.");
                    AskForPermission();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Launches the system enable request under REQUEST_OPEN_BT_CODE and returns false while that
     * is pending; a null adapter counts as enabled.
     */
    private boolean enableBle() {
        if (mBTAdapter != null && !mBTAdapter.isEnabled()) {
            Intent mBLEIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(mBLEIntent, REQUEST_OPEN_BT_CODE);
            return false;
        }

        return true;
    }

    /**
     * From API 31 only BLUETOOTH_SCAN is tested although scan and connect are both requested;
     * below 31 coarse location is tested while coarse and fine are requested. The answer comes
     * back in onRequestPermissionsResult.
     */
    private boolean checkLocationStep1(){
        if (android.os.Build.VERSION.SDK_INT >= 31) { // 31 以上需要蓝牙扫描和连接权限
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT},
                        REQUEST_LOCATION_STEP1);
                return false;
            }
        } else { // 31 以下需要定位权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_STEP1);
                return false;
            }
        }

        return true;
    }

    /**
     * Checks that location is switched on, not the permission: true if either the gps or the
     * network provider is enabled.
     */
    public boolean checkLocationStep2(Context context){
        LocationManager locMgr =(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean hasGPSDevice = locMgr.isProviderEnabled("gps");
        boolean  hasNetWork = locMgr.isProviderEnabled("network");

        if (hasGPSDevice || hasNetWork) {
            return true;
        }
        return false;
    }

    /**
     * Keeps at most one location dialog on screen; cleared by Cancel or on return from settings.
     */
    private boolean isLoctionShow = false;
    /**
     * The dialog cannot be cancelled, so only its buttons close it. Settings leaves the flag set
     * until onActivityResult clears it and rechecks, showing the dialog again if location is still
     * off.
     */
    private void AskForPermission(){
        if (isLoctionShow)
            return;

        isLoctionShow = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Note");
        builder.setMessage("App need location permission in android 6.0+, please open it.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                isLoctionShow = false;
            }
        });
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_LOCATION_STEP2);
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    //读写权限
    public boolean isGrantExternalRW() {
        // Tests only the write permission but requests read and write together; returns false
        // while that request is pending.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_SDCARD);
                return false;
            }
        }


        return true;
    }

    private  void openAllFilesPermission(){
    }

    /**
     * 测试
     *
     * */
    private void test(){
        mPrefer=getSharedPreferences("calvadex_fw_info", Context.MODE_PRIVATE);
        Intent intent = new Intent(this, FileSelectionActivity.class);
        intent.putExtra("initialdir", "/sdcard/");
        intent.putExtra("ext", "bin");
        startActivityForResult(intent, 0);
    }

    /**
     * Logs which renderer the Maps SDK chose in answer to the request made in onCreate.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.e(TAG,"The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.e(TAG,"The legacy version of the renderer is used.");
                break;
        }
    }

    /**
     * Uses the default adapter rather than mBTAdapter; false when the device has no adapter.
     */
    private boolean isBleOpen() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();//获取蓝牙适配器
        if (bluetoothAdapter!=null){
            if (bluetoothAdapter.isEnabled()) {
                return true;
            }else {
                return false;
            }
        }else {
            return false;
        }
    }

    private void openGPS() {
        new AlertDialog.Builder(this)
                .setMessage("请打开定位开关（安卓系统蓝牙连接需要打开定位权限）")
                .setCancelable(false)
                .setPositiveButton("开启", (dialogInterface, i) -> {
                    //跳转GPS设置界面
                    Intent intent = new
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, LOCATION_ENABLE_REQUEST_CODE);
                    dialogInterface.dismiss();
                })
                     .show();
    }

    /**onPause的时候会进入后台*/
    @Override
    protected void onPause() {
        Log.d(TAG,"MainActivity onPause");
        // Set before super.onPause.
        onBackground=true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Static flags outlive this instance, so they are reset here for the next one; disconnect
        // is asked while the service is still bound.
        isBindingSevice=false;
        this.isScan=false;

        if(mService!=null){
            mService.disconnect();
        }

        // Only a bound connection can be unbound. The flag is cleared so that the next instance
        // binds again.
        if (isBleReady) {
            unbindService(mConnection);
        }
        isBleReady = false;

        Log.w(TAG, "onDestroy");

        LogcatHelper.getInstance().stop();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG,"onActivityResult requestCode:"+requestCode+", resultCode:"+resultCode);
        switch (requestCode) {
            // A cancelled Bluetooth request ends the chain; nothing here retries it.
            case REQUEST_OPEN_BT_CODE:
                if (resultCode == RESULT_CANCELED) {
                    break;
                }

                // The whole chain reruns because Bluetooth on is only the first step of it.
                if (checkBle()) {
                    if (!isBleReady) {
                        bindBleService();
                    }
                }
                break;

            case REQUEST_LOCATION_STEP1:
                if (!isBleReady) {
                    bindBleService();
                }
                break;

            case REQUEST_LOCATION_STEP2:
                // Cleared first so AskForPermission can show the dialog again if the provider is
                // still off.
                isLoctionShow = false;

                if (!checkLocationStep2(getApplicationContext())) {
                    AskForPermission();
                } else {
                    if (!isBleReady) {
                        bindBleService();
                    }
                }
                break;

            case REQUEST_SDCARD:
                // Reruns the full chain before binding.
                if (checkBle())
                    if (!isBleReady) {
                        bindBleService();
                    }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult: requestCode = " + requestCode + ", permissions.length = " + permissions.length + ", grantResults.length = " + grantResults.length);

        // Binds only when the arrays are non-empty, equal in length and every entry is granted; an
        // empty result, as from an interrupted request, binds nothing. Any request code counts,
        // storage included, but after connection isBleReady is true, so that case does nothing.
        boolean granted = true;
        if (permissions.length == grantResults.length && permissions.length != 0) {
            for (int i = 0; i < permissions.length; i++) {
                Log.d(TAG, "    permissions[" + i + "] = " + permissions[i] + ", grant = " + grantResults[i]);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    granted = false;
            }

            if (granted) {
                if (!isBleReady) {
                    bindBleService();
                }
            }
        }
    }

    /**绑定PlBleService蓝牙全局服务*/
    private void bindBleService(){
        Log.d(TAG,"bf_test  startBFCanService");
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives asynchronously in
        // mConnection.
        bindService(new Intent(this, PlBleService.class), mConnection, BIND_AUTO_CREATE);
    }

    public static boolean ifCanScan(){
        return true;
    }

    /**
     * Stores the bridge that every event sender uses, then reports the brand on each call. The
     * navigation bar event goes out only if onServiceConnected already detected the bar.
     */
    public static void init(PlBleApi api){
        //把传过来的宿主存下来，给其组件发送事件
        pl_ble_api = api;
        pl_ble_api.sendEventStr("androidDeviceBrand", "" + Build.BRAND);

        if(isNavigationBarExist){
            pl_ble_api.sendEventStr("isNavigationBarExist", "1");
        }
    }

    /**
     * 判断虚拟导航栏是否存在
     */
    public static boolean isNavigationBarExist(Activity activity) {
        // Scans only the decor view's direct children for one whose resource entry name is
        // navigationBarBackground.
        ViewGroup vp = (ViewGroup) activity.getWindow().getDecorView();
        if (vp != null) {
            for (int i = 0; i < vp.getChildCount(); i++) {
                vp.getChildAt(i).getContext().getPackageName();
                // NO_ID is excluded first because getResourceEntryName throws for an id with no
                // resource.
                if (vp.getChildAt(i).getId() != View.NO_ID && NAVIGATION.equals(activity.getResources().getResourceEntryName(vp.getChildAt(i).getId()))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration is Parcelable, so it can travel as an extra; the action is the plain
        // string "onConfigurationChanged".
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        sendBroadcast(intent);
    }

    /**
     * Static so the callbacks can reach the bridge; null until init, and each sender checks for
     * that.
     */
    public static PlBleApi pl_ble_api;

    /**onResume的时候会重新回到前台，调用此方法，回调通知RN，界面重新刷新*/
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG," MainActivity onResume");
        onBackground=false;
        if(null != pl_ble_api){
            // Skipped until init has stored the bridge.
            pl_ble_api.sendEventStr("onResume", "1");
        }
    }

    @Override
    protected String getMainComponentName() {
        // Must match the component name registered by the JavaScript bundle.
        return "ralrirex_intelligent";
    }

}
