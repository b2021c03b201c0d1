/*
 * Exposes Bluetooth LE device control and firmware updating to a React Native JavaScript layer.
 * Many methods first check MainActivity.isBleReady and then forward to the PlBleService singleton,
 * or read static state in MainActivity and PlBleService and return it as JS arrays, numbers or
 * strings. Three update paths exist: the CAN and Rabbit helpers, which ota_helper_init creates and
 * their own start methods run, and the Nordic DFU path, which setOtaBlePath configures and
 * otaBleStart launches. Each path reports to JS as "onOtaStatus" events, each carrying an
 * OtaStatus serialized by Gson. connectDevice builds the characteristic lists for each connection
 * and records the address and app id that the reconnect after a finished DFU reuses.
 */
package cn.calvadex.client.api;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.calvadex.client.CalvadexApplication;
import cn.calvadex.client.CalvadexCanOta;
import cn.calvadex.client.DfuService;
import cn.calvadex.client.MainActivity;
import cn.calvadex.client.bean.OtaStatus;
import cn.calvadex.client.util.Constant;
import cn.calvadex.client.util.LogUpload;
import cn.calvadex.client.util.ToastUtil;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.ralrirex.lib.AppUtil;
import com.ralrirex.lib.CalvadexCanOtaHelper;
import com.ralrirex.lib.PlBleService;
import com.ralrirex.lib.RabbitOtaHelper;
import com.ralrirex.lib.Util;

import java.util.ArrayList;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class PlBleApi extends ReactContextBaseJavaModule {

    private static final String TAG = Constant.PRE_LOG + " PlBleApi";
    /**
     * MTU passed to every connect call. connectDevice raises it to 259 for devices that
     * AppUtil.getCalvadexCanBle maps to 2, and nothing in this class sets it back, so later
     * connects of any kind also use 259.
     */
    public static int BLE_MTU_SIZE = 200;

    /**
     * Characteristic UUID lists handed to PlBleService.connect. Each connect method clears them
     * and rebuilds them for the device being connected.
     */
    ArrayList<UUID> char_uuid_write = new ArrayList<>();
    ArrayList<UUID> char_uuid_notify = new ArrayList<>();
    ArrayList<UUID> char_uuid_read = new ArrayList<>();
    public boolean isNavigationBarExist = false;
    /**
     * Besides the connect lists, the CAN OTA callbacks send to this characteristic while the
     * helper's fw_update_stage is 2.
     */
    public static final UUID UUID_CAN_CONTROL = UUID.fromString("49d55e56-76b1-11e9-8f9e-2a86e4085a59");  // write,notify
    /**
     * Address of the most recent connect request. connectDevice and connectUARTDevice both set it.
     */
    public static String ADDR = "";
    /**
     * Static handler. The no-argument constructor binds it to the looper of whichever thread first
     * initializes this class. It drives the DFU progress ticker and the delayed reconnect.
     */
    private static Handler mHandler = new Handler();
    /**
     * App id of the last connectDevice call. reconnect reuses it. connectUARTDevice does not
     * update it.
     */
    public static int lastDeviceAppId = 0;

    /**
     * Built by setOtaBlePath and started by otaBleStart. While it is null, otaBleStart only logs.
     */
    public static DfuServiceInitiator mDfuStarter;
    /**
     * mDfuWait counts ticker runs and is reset to 0 by setOtaBlePath.
     */
    private int mDfuSize,mDfuWait,mMaxProgress;

    /**
     * DFU target address, set by setOtaBlePath. reconnect connects to it again after
     * onDfuCompleted.
     */
    private String mDeviceAddress = "";

    /**
     * 20 / 1.666666f comes to about 12.000005, and the int cast gives 12. So the ticker emits at
     * most 12 progress events, and onProgressChanged forwards only percents above 12.
     */
    private int DFU_WAIT_TIME = (int) (20 / 1.666666f);

    /**
     * Synthetic progress ticker posted by otaBleStart. Each second it increments mDfuWait and
     * emits status 16 with mDfuWait as the percent (1, 2, … 12). When mDfuWait reaches 13 it
     * neither emits nor reposts. The listener callbacks remove it once real progress passes 12 or
     * the DFU ends.
     */
    Runnable runnable_dfu = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG,"runnable_dfu mDfuPercent: "+mDfuWait);
            mDfuWait++;
            if(mDfuWait<=DFU_WAIT_TIME){
                // ota info  Notify OTA information 0x0010
                OtaStatus otaStatus= new OtaStatus(16,mDfuWait,40000,40000);
                Gson gson = new Gson();
                String respStr = gson.toJson(otaStatus);
                sendEventStr("onOtaStatus",respStr);

                mHandler.postDelayed(runnable_dfu, 1000);
            }
        }
    };

    /**
     * Receives DFU library events for the registered device. Completion, abort and error each stop
     * the ticker and emit one final status, so JS sees a terminal event on each of these outcomes.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.w(TAG, "pl_test: onDeviceConnecting "+deviceAddress);

        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.w(TAG, "pl_test: onDfuProcessStarting "+deviceAddress);
            // Start time for the transfer. onDfuCompleted fills the matching end_time on the same
            // helper class.
            CalvadexCanOtaHelper.start_time  = System.currentTimeMillis();
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.w(TAG, "pl_test: onEnablingDfuMode "+deviceAddress);

        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.w(TAG, "pl_test: onFirmwareValidating "+deviceAddress);

        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.w(TAG, "pl_test: onDeviceDisconnecting "+deviceAddress);

        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.w(TAG, "pl_test: onDfuCompleted "+deviceAddress);
            // Stop the ticker before the final event so a late tick cannot emit a progress status
            // after the 0 status.
            mHandler.removeCallbacks(runnable_dfu);
            CalvadexCanOtaHelper.end_time = System.currentTimeMillis();
            // ota info  Notify OTA information 0x0010
            OtaStatus otaStatus= new OtaStatus(0,0,0,0);
            Gson gson = new Gson();
            String respStr = gson.toJson(otaStatus);
            sendEventStr("onOtaStatus",respStr);
            Toast.makeText(getReactApplicationContext(), "Upgrade Success!",   Toast.LENGTH_SHORT).show();

            // Runs 800 ms later, after the DFU library has let go of the device, and connects to
            // it again as a normal device.
            reconnect();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.w(TAG, "pl_test: onDfuAborted "+deviceAddress);
            // Abort is reported as status 99 and error as status 98, both with zero progress
            // fields.
            mHandler.removeCallbacks(runnable_dfu);
            // ota info  Notify OTA information 0x0010
            OtaStatus otaStatus= new OtaStatus(99,0,0,0);
            Gson gson = new Gson();
            String respStr = gson.toJson(otaStatus);
            sendEventStr("onOtaStatus",respStr);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.w(TAG, "pl_test: onProgressChanged onOtaStatus "+percent);

            // Percents 0 to 12 are dropped because the ticker already covers that range. From 13
            // up the ticker is cancelled and the library's percent is forwarded, so the JS
            // progress does not jump backwards.
            if(percent>DFU_WAIT_TIME){
                mHandler.removeCallbacks(runnable_dfu);
                OtaStatus otaStatus= new OtaStatus(16,percent,40000,40000);
                Gson gson = new Gson();
                String respStr = gson.toJson(otaStatus);
                sendEventStr("onOtaStatus",respStr);
            }


        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.w(TAG, "pl_test: onError "+error);
            mHandler.removeCallbacks(runnable_dfu);
            OtaStatus otaStatus= new OtaStatus(98,0,0,0);
            Gson gson = new Gson();
            String respStr = gson.toJson(otaStatus);
            sendEventStr("onOtaStatus",respStr);
        }

    };
    /**
     * Context used by sendEvent and sendEventStr to reach the JS event emitter.
     */
    private ReactApplicationContext local_context;

    public PlBleApi(ReactApplicationContext reactContext) {
        super(reactContext);
        local_context = reactContext;

    }

    /**
     * Goes through the instance that MainActivity.pl_ble_api holds rather than this one, with
     * encry 0 so the full characteristic set is rebuilt. It uses mDeviceAddress and
     * lastDeviceAppId as they are when the delayed runnable runs.
     */
    private void reconnect(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.pl_ble_api.connectDevice(mDeviceAddress, 0, lastDeviceAppId);
            }
        },800);
    }

    @ReactMethod
    public void setOtaPath(String path) {
        // Uses the helper that ota_helper_init creates, so ota_helper_init must run first or this
        // dereferences null.
        PlBleService.mCalvadexCanOtaHelper.setPatchFilePath(path);
    }

    @ReactMethod
    public void  setOtaBleRabbitPath(String path){
        PlBleService.mRabbitOtaHelper.setPatchFilePath(path);
        // Path for the Rabbit helper. Call ota_helper_init first and otaBleRabbitStart after this.
        mMaxProgress =100;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getApiVersion() {
        // Device Android API level, for example 33 on Android 13, returned synchronously to JS.
        return android.os.Build.VERSION.SDK_INT;
    }

    @ReactMethod
    public void sendEmail(){
        // ACTION_SENDTO with a mailto URI lets only mail apps handle the intent. With no such app
        // the exception is caught and nothing opens.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@vendor.example"));
        try {
            getCurrentActivity().startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    @ReactMethod
    public void  setOtaBlePath(String path,String deviceAddress,String deviceName,int dfuSize) {
        // From Android O a notification needs a channel, and the DFU service shows one while it
        // runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(getReactApplicationContext());
        }
        mDeviceAddress = deviceAddress;
        // Register a listener to DFU events
        DfuServiceListenerHelper.registerProgressListener(getReactApplicationContext(), dfuProgressListener);
        mDfuStarter = new DfuServiceInitiator(deviceAddress).
                setDeviceName(deviceName).
                setKeepBond(false).
                setForceDfu(false).
                setPacketsReceiptNotificationsEnabled(false).
                setPacketsReceiptNotificationsValue(12).
                setPrepareDataObjectDelay(400L).
                setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // The uri argument is null, so the library takes the zip from the file path.
        mDfuStarter.setZip(null, path);
        mDfuSize = dfuSize;
        // Resets the ticker count so each DFU run starts its synthetic progress at 1.
        mDfuWait = 0;
        mMaxProgress =100;
    }

    @ReactMethod
    public void  otaStart() {
        PlBleService.mCalvadexCanOtaHelper.start();
    }

    @ReactMethod
    public void  otaBleRabbitStart() {
        PlBleService.mRabbitOtaHelper.start(PlBleService.real_mtu,PlBleService.patch_len_size);
    }

    @ReactMethod
    public void  otaBleStart() {
        // Drops the normal connection first so that the DFU service can connect to the device
        // itself.
        PlBleService plBleService = PlBleService.getInstance();
        if (plBleService != null)
        {
            plBleService.disconnect();
        }
        if(null == mDfuStarter)
            Log.d(TAG,"ota ble mDfuStarter: null");
        else {
            Log.d(TAG,"ota ble mDfuStarter: !null");
            mDfuStarter.start(getReactApplicationContext(), DfuService.class);
            // The first synthetic progress event comes one second after the DFU service is
            // started.
            mHandler.postDelayed(runnable_dfu, 1000);

        }
    }


    @ReactMethod
    public void  otaStop() {
        // Unlike otaStart, this tolerates a helper that ota_helper_init has not created yet.
        if(null != PlBleService.mCalvadexCanOtaHelper)
           PlBleService.mCalvadexCanOtaHelper.stop();
    }

    @ReactMethod
    public void ota_helper_init() {

        // Both helpers are stored in static fields of PlBleService. setOtaPath, otaStart, otaStop
        // and the Rabbit methods reach them there, and each call to this method replaces both.
        PlBleService.mCalvadexCanOtaHelper = new CalvadexCanOtaHelper(getReactApplicationContext(), new CalvadexCanOtaHelper.Callback() {

            @Override
            public void onFinish(int status) {
               Log.d(TAG,"onOtaStatus ####@@@ onFinish: "+status);
               // After the final status the stage is set to 1, so later sends from this helper go
               // to UUID_CAN_FW instead of UUID_CAN_CONTROL.
               PlBleService.mCalvadexCanOtaHelper.fw_update_stage = 1;
               // ota info  Notify OTA information 0x0010
               OtaStatus otaStatus= new OtaStatus(status,0,0,0);
               Gson gson = new Gson();
               String respStr = gson.toJson(otaStatus);
               sendEventStr("onOtaStatus",respStr);

            }

            @Override
            public void onProgress(int offset, int percent) {
                Log.d(TAG,"onOtaStatus offset: "+offset+" precent: "+percent);
                // ota info  Notify OTA information 0x0010
                OtaStatus otaStatus= new OtaStatus(16,percent,offset,40000);
                Gson gson = new Gson();
                String respStr = gson.toJson(otaStatus);
                Log.d(TAG,"onOtaStatus send offset: "+offset+" precent: "+percent);
                // While the app is in the background, progress events are dropped, not queued. JS
                // gets the next one after it returns to the foreground.
                if(MainActivity.onBackground) return;
                sendEventStr("onOtaStatus",respStr);

            }

            @Override
            public int cbSendCommand(byte[] data) {
                // When not connected, returns Util.PL_BT_ERR without sending, and the helper
                // receives that code as the result. When connected, stage 2 writes to
                // UUID_CAN_CONTROL and any other stage to UUID_CAN_FW.
                if (PlBleService.mConnected) {
                    if(2 == PlBleService.mCalvadexCanOtaHelper.fw_update_stage)
                        return PlBleService.send_data_encry(data,UUID_CAN_CONTROL,false);
                    else
                        return PlBleService.send_data_encry(data,PlBleService.UUID_CAN_FW,false);
                } else {
                    Log.d(TAG, "cbSendCommand fail");
                    return Util.PL_BT_ERR;
                }
            }

            @Override
            public int cbSendData(byte[] data) {
                // Routes exactly as cbSendCommand does. Commands and data share the characteristic
                // for the current stage.
                if (PlBleService.mConnected) {
                    if(2 == PlBleService.mCalvadexCanOtaHelper.fw_update_stage)
                        return PlBleService.send_data_encry(data,UUID_CAN_CONTROL,false);
                    else
                        return PlBleService.send_data_encry(data,PlBleService.UUID_CAN_FW,false);
                } else {
                    Log.d(TAG, "cbSendData fail");
                    return Util.PL_BT_ERR;
                }
            }


        });

        //RABBIT

        PlBleService.mRabbitOtaHelper = new RabbitOtaHelper(getReactApplicationContext(), new RabbitOtaHelper.Callback() {

            @Override
            public void onFinish(int status) {
                Log.d(TAG,"####@@@ onFinish: "+status);
                // ota info  Notify OTA information 0x0010
                OtaStatus otaStatus= new OtaStatus(status,0,0,0);
                Gson gson = new Gson();
                String respStr = gson.toJson(otaStatus);
                // Rabbit completion is passed through unchanged as the OtaStatus status. Unlike
                // the CAN helper, no stage is reset.
                sendEventStr("onOtaStatus",respStr);

            }

            @Override
            public void onProgress(int offset, int percent) {
                Log.d(TAG,"onOtaStatus offset: "+offset+" precent: "+percent);
                //  Notify OTA information 0x0010
                OtaStatus otaStatus= new OtaStatus(16,percent,offset,40000);
                Gson gson = new Gson();
                String respStr = gson.toJson(otaStatus);
                Log.d(TAG,"onOtaStatus send offset: "+offset+" precent: "+percent);
                if(MainActivity.onBackground) return;
                sendEventStr("onOtaStatus",respStr);

            }

            @Override
            public int cbSendCommand(byte[] data) {
                if (PlBleService.mConnected) {
                    // Commands go to UUID_UPGRADE_CMD and data to UUID_UPGRADE_DATA in
                    // UUID_UPGRADE_SERVICE. connectDevice repoints these static UUIDs to the
                    // Rabbit set. Only data is sent with the boolean flag set to true.
                    return PlBleService.getInstance().sendPacket(data, 0, false, PlBleService.UUID_UPGRADE_SERVICE, PlBleService.UUID_UPGRADE_CMD);
                } else {
                    Log.d(TAG, "cbSendCommand fail");
                    return Util.PL_BT_ERR;
                }
            }

            @Override
            public int cbSendData(byte[] data) {
                if (PlBleService.mConnected) {
                    return PlBleService.getInstance().sendPacket(data, 0,true, PlBleService.UUID_UPGRADE_SERVICE, PlBleService.UUID_UPGRADE_DATA);
                } else {
                    Log.d(TAG, "cbSendData fail");
                    return Util.PL_BT_ERR;
                }
            }


        });


    }

    @ReactMethod
    public void plBleOTA(String mac) {
        Log.d(TAG,"plBleOTA:  ADDR");
        Activity activity = getCurrentActivity();
        // The mac argument is not used. The OTA screen opens from the current activity.
        activity.startActivity(new Intent(activity, CalvadexCanOta.class));
    }

    @ReactMethod
    public void plGoogleMap() {
        Log.d(TAG,"plGoogleMap");
    }

    @ReactMethod
    public void setLogLevel(int level) {
        // Shared guard: if BLE is not ready, the call asks MainActivity to check BLE and returns,
        // so the request is dropped rather than retried later.
        if(!MainActivity.isBleReady){
            Log.e(TAG, "setLogLevel failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        Log.d(TAG,"setLogLevel:" + level);
        try {
            PlBleService.getInstance().set_log_level(level);

        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setWithSecondaryBattery(int withSecondaryBattery) {
        Log.d(TAG,"setWithSecondaryBattery:" + withSecondaryBattery);
        try {
            // Stores the value in a static on MainActivity. Nothing is sent to the device here.
            MainActivity.withSecondaryBattery = withSecondaryBattery;
        } catch (Exception  e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setPhoneOperation(boolean isEnable) {
        Log.d(TAG,"setPhoneOperation:" + isEnable);
        // No BLE-ready guard here, so this calls straight into whatever PlBleService.getInstance
        // returns.
        PlBleService.getInstance().setPhoneOperation(isEnable);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDevFwVer() {
        Log.d(TAG,"getDevFwVer："+MainActivity.dev_fw_ver);
        return MainActivity.dev_fw_ver;
    }

    @ReactMethod
    public void show(String str) {
        ToastUtil.show(getReactApplicationContext(),str);
    }

    @ReactMethod
    public void plBleInit(){
        Log.d(TAG,"plBleInit");
        // Hands this module to MainActivity and LogUpload. The notch result that follows is only
        // logged.
        MainActivity.init(this);

        LogUpload.logInit(this);

        boolean is = Constant.isNotch(CalvadexApplication.getContext());
        Log.d(TAG,"测试全名屏："+is);
    }

    /**
     * Emits the map as given. sendEventStr instead wraps a string under "data", so listeners of
     * the two differ in payload shape.
     */
    public void sendEvent(String eventName,WritableMap params) {
        local_context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    public void sendEventStr(String eventName,String params) {
        // JS receives {data: "<json string>"} and must parse the string itself.
        WritableMap map = Arguments.createMap();
        map.putString("data",params);
        local_context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, map);
    }

    @ReactMethod
    public void scanDevice(){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "scanDevice failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        } else {
            // The external storage check runs only when BLE is ready. The scan then depends on
            // MainActivity.ifCanScan.
            MainActivity.pl_main_activity.isGrantExternalRW();
        }
        Log.d(TAG,"bf_test:plBleBfScan");
        if (!MainActivity.ifCanScan())
        {
            return;
        }

        try{
            // The device list is emptied before scanning so results from an earlier scan are not
            // mixed in.
            MainActivity.device_list.clear();
            PlBleService.getInstance().scanDevices(true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setControlerPasLevel(int level){
        // Only stores the level in a static on PlBleService.
        PlBleService.local_pas_level = level;
    }

    @ReactMethod
    public void disconnect(){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "disconnect failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        Log.d(TAG,"bf_test:disconnect");
        PlBleService.getInstance().disconnect();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray curPASNum() {
        WritableArray writableArray = new WritableNativeArray();
        // Synchronous read. It returns an empty array while PAS_NUM_CUR is null.
        if(PlBleService.PAS_NUM_CUR == null)
            return writableArray;
        for (int j = 0; j < PlBleService.PAS_NUM_CUR.length; j++) {
            writableArray.pushInt(PlBleService.PAS_NUM_CUR[j]);
        }
        return writableArray;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray can_node_list() {
        WritableArray writableArray = new WritableNativeArray();
        // Same shape as curPASNum: each node value is pushed as an int, and a null list gives an
        // empty array.
        if(PlBleService.can_node_list == null)
            return writableArray;
        for (int j = 0; j < PlBleService.can_node_list.size(); j++) {
            writableArray.pushInt(PlBleService.can_node_list.get(j));
        }
        return writableArray;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public int boost_level() {
        return PlBleService.boost_level;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getPasMaxLevel() {
        // Either branch gives the value of pas_max_level. When it is 0, 0 is returned.
        if(PlBleService.pas_max_level == 0)
            return 0;
        else
            return PlBleService.pas_max_level;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isReadySetParam(){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "isReadySetParam failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return false;
        }
        // Returns false without querying the device when BLE is not ready.
        return PlBleService.getInstance().canParam1.is_ready_set_param();

    }

    @ReactMethod
    public void setCurrentLimit(int    index ,int limit_value ){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "setCurrentLimit failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        // Only updates the staged array in canParam1 and sends nothing here. The int is cut to its
        // low 8 bits, for example 300 becomes 44. An index outside the array throws.
        PlBleService.getInstance().canParam1.current_limit[index] = (byte)limit_value;
    }

    @ReactMethod
    public void  setSpeedLimit(int    index ,int value ){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "setSpeedLimit failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        // Same staging as setCurrentLimit, applied to canParam1.speed_limit.
        PlBleService.getInstance().canParam1.speed_limit[index] = (byte)value;
    }

    @ReactMethod
    public void setParameters(){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "setParameters failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        // Hands over to canParam1.set_param, which works with the canParam1 arrays that
        // setCurrentLimit and setSpeedLimit write into.
        PlBleService.getInstance().canParam1.set_param();
    }

    @ReactMethod
    public void getParameters(int begin){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "getParameters failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        try {
            // Exceptions from the request are printed and not passed back to JS.
            PlBleService.getInstance().get_can_param_info(begin);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getCurrentLimit() {
        WritableArray writableArray = new WritableNativeArray();
        PlBleService plBleService = PlBleService.getInstance();
        if(null != plBleService)
        {
            byte[] dd = plBleService.canParam1.current_limit;
            if (null != dd && dd.length > 0) {
                for (int j = 0; j < dd.length; j++) {
                        // Masking with 0xff reads each byte as unsigned, so a stored -56 is
                        // returned as 200.
                        writableArray.pushInt((int)(0xff & dd[j]));
                }
            }
        }
        return writableArray;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getSpeedLimit() {
        WritableArray writableArray = new WritableNativeArray();
        PlBleService plBleService = PlBleService.getInstance();
        if(null != plBleService){
            byte[] dd = plBleService.canParam1.speed_limit;
            if (null != dd && dd.length > 0) {
                for (int j = 0; j < dd.length; j++) {
                        writableArray.pushInt((int)(0xff & dd[j]));
                }
            }
        }
        return writableArray;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray  genCmdEncry(int  cmd, String  value) {
        WritableArray writableArray = new WritableNativeArray();
        byte[] bytes = Util.toUtf8(value);
        // Values whose Util.toUtf8 form is longer than 24 bytes get an empty array, and nothing is
        // encrypted.
        if(bytes.length>24)
            return writableArray;

        Log.d(TAG,"bf_test:genCmdEncry value:" + bytes + "dev_modify_name:" + value);

        // cmd is cut to a byte, for example 0x1A5 becomes 0xA5. Each result byte is returned as an
        // unsigned int from 0 to 255.
        byte[] encry_data = PlBleService.getInstance().gen_cmd_encry((byte)(0xff & cmd),bytes);
        if (null != encry_data && encry_data.length > 0) {
            for (int j = 0; j < encry_data.length; j++) {
                writableArray.pushInt((int)(0xff & encry_data[j]));
            }
        }

        return writableArray;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String  getPatchVersion() {
        String ver = ""+MainActivity.mPatchMajor+"."+MainActivity.mPatchMinor+"."+MainActivity.mPatchVersion+"."+MainActivity.mPatchReserve;
        Log.d(TAG,"getPatchVersion："+ver);
        return ver;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public Boolean isRabbit(int deviceAppId)
    {
        // Same test that connectDevice uses to choose the Rabbit UUIDs and the larger MTU.
        return  2 == AppUtil.getCalvadexCanBle(deviceAppId);
    }

    @ReactMethod
    public void  sendDataEncry(ReadableArray data_array,String can_uuid, boolean is_fw) {
        if(!MainActivity.isBleReady){
            Log.e(TAG, "sendDataEncry failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        byte[] data = null;
        // JS ints from 0 to 255 become signed bytes, for example 200 becomes -56. A null or empty
        // array leaves data null, and data is passed on as null.
        if (null != data_array && data_array.size() > 0) {
            data = new byte[data_array.size()];
            for (int i = 0; i < data_array.size(); i++) {
                data[i] = (byte)(data_array.getInt(i) & 0xff);
            }
        }
        // can_uuid must be a valid UUID string, or UUID.fromString throws.
        PlBleService.send_data_encry(data, UUID.fromString(can_uuid), is_fw);
    }

    @ReactMethod
    public void  processCanCmd(int cmd,int value, ReadableArray data_array, int encry_type) {
        if(!MainActivity.isBleReady){
            Log.e(TAG, "processCanCmd failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        // Converts data the same way as sendDataEncry, so an empty array still reaches the CAN
        // path as null.
        byte[] data = null;
        if (null != data_array && data_array.size() > 0) {
            data = new byte[data_array.size()];
            for (int i = 0; i < data_array.size(); i++) {
                data[i] = (byte)(data_array.getInt(i) & 0xff);
            }
        }
        Log.d(TAG,"bf_test:SendCmd value:"+value+"cmd:"+cmd+",type:"+encry_type);
        // encry_type 0 goes to the CAN path with the data. Any other value takes the UART path,
        // which receives only cmd and value and ignores data.
        if(0 == encry_type)
            PlBleService.getInstance().process_can_cmd(cmd, value, data);
        else
            PlBleService.getInstance().process_uart_cmd(cmd, value);
    }

    @ReactMethod
    public void processCanData( ReadableArray data_array)
    {
        if(!MainActivity.isBleReady){
            Log.e(TAG, "processCanData failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        byte[] data = null;
        if (null != data_array && data_array.size() > 0) {
            data = new byte[data_array.size()];
            for (int i = 0; i < data_array.size(); i++) {
                data[i] = (byte)(data_array.getInt(i) & 0xff);
            }
        }
        // Unlike processCanCmd, an empty or null array ends the call before anything is sent.
        if(null == data)
            return;
        Log.d(TAG,"bf_test:processCanData: "+Util.byte2HexStr_haspace(data));
        // The type is set before each processing call so process_can_data runs with type 3.
        PlBleService.getInstance().setEncryType(3);
        PlBleService.getInstance().process_can_data(data, null);
    }

    @ReactMethod
    public void testOffTime( )
    {
        // A fixed six-byte frame fed through process_can_data, without the BLE-ready check or
        // setEncryType that processCanData applies.
        byte[] data = new byte[]{0x03,(byte) 0x98,0x62,0x07,0x01, 0x14};
        PlBleService.getInstance().process_can_data(data, null);
    }

    @ReactMethod
    public void connectDevice(String addr,int encry,int deviceAppId) {
        // Repoints the static upgrade UUIDs to the Rabbit set before the lists are built, so the
        // additions below and the Rabbit OTA callbacks use them. These statics are not restored
        // for other devices.
        if(2 == AppUtil.getCalvadexCanBle(deviceAppId))
        {
            PlBleService.UUID_UPGRADE_SERVICE = PlBleService.UUID_RABBIT_DFU_SERVICE;
            PlBleService.UUID_UPGRADE_CMD = PlBleService.UUID_RABBIT_UPGRADE_CMD;
            PlBleService.UUID_UPGRADE_DATA = PlBleService.UUID_RABBIT_UPGRADE_DATA;
            PlBleService.UUID_UPGRADE_PATCH_INFO = PlBleService.UUID_RABBIT_UPGRADE_PATCH_INFO;
            PlBleService.UUID_UPGRADE_FW_INFO = PlBleService.UUID_RABBIT_UPGRADE_FW_INFO;
            BLE_MTU_SIZE = 259;
        }

        // encry 0 builds the full UART, CAN and control set. Any other value connects with only
        // the UART pair and the device name read.
        if(encry == 0){
            ADDR = addr;
            Log.d(TAG,"bf_test:connectDevice");
            char_uuid_write.clear();
            char_uuid_write.add(PlBleService.UUID_UART_WRITE);
            char_uuid_write.add(PlBleService.UUID_CAN_TRANSMIT_TX);
            char_uuid_write.add(PlBleService.UUID_CAN_FW);
            char_uuid_write.add(UUID_CAN_CONTROL);
            char_uuid_notify.clear();
            char_uuid_notify.add(PlBleService.UUID_UART_NOTIFY);
            char_uuid_notify.add(PlBleService.UUID_CAN_TRANSMIT_RX);
            char_uuid_notify.add(UUID_CAN_CONTROL);
            char_uuid_read.clear();
            char_uuid_read.add(PlBleService.UUID_DEV_NAME);

            if(2 == AppUtil.getCalvadexCanBle(deviceAppId))
            {
                char_uuid_write.add(PlBleService.UUID_UPGRADE_DATA);
                char_uuid_write.add(PlBleService.UUID_UPGRADE_CMD);
                char_uuid_notify.add(PlBleService.UUID_UPGRADE_CMD);
                char_uuid_read.add(PlBleService.UUID_UPGRADE_PATCH_INFO);
                char_uuid_read.add(PlBleService.UUID_UPGRADE_FW_INFO);

                // Only app id 2056 also gets the navigation write and ack characteristics.
                if(2056 == deviceAppId){
                    char_uuid_write.add(PlBleService.UUID_NAVI_WRITE);
                    char_uuid_notify.add(PlBleService.UUID_NAVI_ACK);
                }

            }else{
                // Devices that are not Rabbit read the firmware version characteristic instead of
                // the upgrade info characteristics.
                char_uuid_read.add(PlBleService.UUID_DEV_FW_VERSION);
            }

            BluetoothDevice bluetoothDevice = PlBleService.getInstance().getDevice(addr);
            PlBleService.getInstance().connect(bluetoothDevice, BLE_MTU_SIZE, deviceAppId,char_uuid_write,char_uuid_notify,char_uuid_read);
        }else {
            ADDR = addr;
            Log.d(TAG,"bf_test:connectDevice");
            char_uuid_write.clear();
            char_uuid_write.add(PlBleService.UUID_UART_WRITE);
            char_uuid_notify.clear();
            char_uuid_notify.add(PlBleService.UUID_UART_NOTIFY);
            char_uuid_read.clear();
            char_uuid_read.add(PlBleService.UUID_DEV_NAME);

            BluetoothDevice bluetoothDevice = PlBleService.getInstance().getDevice(addr);
            PlBleService.getInstance().connect(bluetoothDevice, BLE_MTU_SIZE, deviceAppId,char_uuid_write,char_uuid_notify,char_uuid_read);
        }

        // Recorded after the connect call so reconnect can repeat it with the same id.
        lastDeviceAppId = deviceAppId;
    }
    @ReactMethod
    public void connectUARTDevice(String addr) {
        ADDR = addr;
        Log.d(TAG,"bf_test:connectDevice");
        char_uuid_write.clear();
        char_uuid_write.add(PlBleService.UUID_UART_WRITE);
        char_uuid_notify.clear();
        char_uuid_notify.add(PlBleService.UUID_UART_NOTIFY);
        char_uuid_read.clear();
        char_uuid_read.add(PlBleService.UUID_DEV_NAME);
        BluetoothDevice bluetoothDevice = PlBleService.getInstance().getDevice(addr);
        // Connects with the fixed app id 1536 and the UART-only lists, and leaves lastDeviceAppId
        // as it was.
        PlBleService.getInstance().connect(bluetoothDevice, BLE_MTU_SIZE, 1536,
                char_uuid_write,char_uuid_notify,char_uuid_read);
    }

    @ReactMethod
    public void getBatteryInfo(){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "getBatteryInfo failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        PlBleService.getInstance().get_battery_info();
    }

    @ReactMethod
    public void getBatteryInfo2(){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "getBatteryInfo2 failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        PlBleService.getInstance().get_battery_info2();
    }

    @ReactMethod
    public void getCanNodeInfo(int    node_id){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "getCanNodeInfo failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        PlBleService.getInstance().get_can_node_info(node_id);
    }



    @ReactMethod
    public void scanStopBfDevice(){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "scanStopBfDevice failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        Log.d(TAG,"bf_test:plBleScanStop");
        // Clears the device list as the scan stops, so JS sees an empty list until the next scan.
        MainActivity.device_list.clear();
        PlBleService.getInstance().scanDevices(false);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getVersion() {
        return  getAPPVersionCodeFromAPP(CalvadexApplication.getContext());
    }

    public  static  String getAPPVersionCodeFromAPP(Context context) {
        // Stays null, and null is returned, if the package lookup throws NameNotFoundException.
        String versionName = null;
        // 获取PackageManager
        PackageManager packageManager = context.getPackageManager();

        try {
            // 获取PackageInfo
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // 获取versionName和versionCode
            versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    @ReactMethod
    public void getHmiUnitSwitch(){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "getHmiUnitSwitch failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        PlBleService.getInstance().get_hmi_unit_switch();
    }

    @ReactMethod
    public void setHmiUnitSwitch(int     unitSwitch){
        if(!MainActivity.isBleReady){
            Log.e(TAG, "setHmiUnitSwitch failed, start to check ble.");
            MainActivity.pl_main_activity.checkBle();
            return;
        }
        PlBleService.getInstance().set_hmi_unit_switch(unitSwitch);
    }

    @ReactMethod
    public void goToMarket(String mUrl) {
        Activity activity = getCurrentActivity();
        Uri uri = Uri.parse(mUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // Restricts the intent to that one package. If it is not installed, the exception is
            // caught and no page opens.
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }



    @ReactMethod
    public void  plTest(String title,String msg) {
        // Logs under the tag the caller passes, so JS can choose the logcat tag.
        Log.e(title, "plTest: " + msg);
    }

    @Override
    public String getName() {
        //在JavaScript中通过该方法名字获得该module
        return "PlBleApi";
    }
}
