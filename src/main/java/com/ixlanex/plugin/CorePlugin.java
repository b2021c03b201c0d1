/*
 * Bridges web-view calls to native Android work: execute unpacks a callback id and an action name,
 * then dispatches on the name to screens, Bluetooth, dialogs, the wake lock, firmware upgrade, GPS
 * recording, uploads and cache handling. During recording, each location fix becomes a Record that
 * is pushed to DriveDataContext if one is registered and then saved to the database. Unsent
 * records are posted either by an uploadData call or every minute by uploadTimer, and are marked
 * uploaded on success. The callback contexts and the wake lock are static and shared by all
 * instances; the timer and the progress dialog belong to each instance.
 */
package com.ixlanex.plugin;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import cn.calvadex.client.CalvadexApplication;
import cn.calvadex.client.activity.CountryChooseActivity;
import cn.calvadex.client.activity.SortActivity;
import cn.calvadex.client.model.Data;
import cn.calvadex.client.model.Record;
import cn.calvadex.client.ride.RideActivity;
import cn.calvadex.client.util.APIUtil;
import cn.calvadex.client.util.DataCleanManager;
import cn.calvadex.client.util.DbUtil;
import cn.calvadex.client.util.Log;
import cn.calvadex.client.util.SharedPreferencesUtil;
import cn.calvadex.client.widget.dialog.CalvaDexDialog;
import cn.qqtheme.framework.picker.FilePicker;

import com.ixlanex.common.Util;
import com.ixlanex.plugin.ble.BLECentralPlugin;
import com.ixlanex.plugin.ble.CallbackContext;
import com.ixlanex.plugin.ble.Peripheral;
import com.ixlanex.plugin.ble.PluginContext;
import com.example.otasample.OtaUpgrader;
import com.google.gson.Gson;
import com.vondear.rxtools.RxLocationTool;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;

public class CorePlugin extends StandardFeature {
    /**
     * Stored for later answers. Within this class only DriveDataContext is read, by the location
     * listener; the others are only assigned here.
     */
    public static CallbackContext RideViewContext;
    public static CallbackContext BackListenerContext;
    public static CallbackContext DriveSetCloseContext;
    public static CallbackContext DriveDataContext;
    public static CallbackContext SelectCountryContext;
    ProgressDialog mUpgradeProgressDialog; // 升级进度条
    public static PowerManager.WakeLock wakeLock = null;
    /**
     * Non-null exactly while periodic uploading is running; startUploadTask and stopUploadTask
     * test and reset it.
     */
    private Timer uploadTimer ;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void execute(IWebview pWebview, JSONArray array) throws JSONException {

        // Expected shape: entry 0 is the callback id and entry 1 is an array whose first element
        // is the action name.
        String callbackId = array.optString(0);
        JSONArray argHolder = array.optJSONArray(1);
        String action = argHolder.optString(0);
        JSONArray args = new JSONArray();
        // For example, [id, ["showToast", "hi"]] gives the action "showToast" and the args ["hi"].
        for (int i = 1; i < argHolder.length(); i++) {
            args.put(argHolder.get(i));
        }
        // A new context is made for each call, bound to the calling web view; actions that keep it
        // store it in a static field.
        CallbackContext callbackContext = new CallbackContext(callbackId, pWebview);

        //打开骑行界面
        if (action.equals("openRideView")) {
            // Stored before the activity starts. args.getString throws a JSONException when the
            // argument is missing, and that exception leaves execute.
            RideViewContext = callbackContext;
            String token = args.getString(0);
            Context context = SDK.obtainCurrentApp().getActivity();
            Intent intent = new Intent(context, RideActivity.class);
            intent.putExtra("token", token);
            context.startActivity(intent);
        }
        // 设置是否允许锁屏
        else if (action.equals("setWakeLock")) {
            boolean flag = args.getBoolean(0);
            setWakeLock(flag);
        }
        // 记录条排序界面
        else if ((action.equals("openDriveSet"))) {
            DriveSetCloseContext = callbackContext;
            Context context = SDK.obtainCurrentApp().getActivity();
            Intent intent = new Intent(context, SortActivity.class);
            context.startActivity(intent);
        }
        // 获取骑行数据项排序顺序
        else if ((action.equals("getDriveData"))) {
            // This may be null if no sort was ever saved, and it is passed on as is.
            String sort = SharedPreferencesUtil.getItemSort(SDK.obtainCurrentApp().getActivity());
            callbackContext.success(sort, false);
        }
        // 获取app的版本号
        else if ((action.equals("getAppVersion"))) {
            String version = getAppVersion();
            callbackContext.success(version, false);
        }
        // 判断蓝牙是否开启
        else if ((action.equals("isBluetoothEnabled"))) {
            // Success means the adapter is on; error covers both an adapter that is off and a
            // device with no adapter.
            if (isBluetoothEnabled()) {
                callbackContext.success(false);
            } else {
                callbackContext.error(false);
            }
        }
        // 打开蓝牙
        else if ((action.equals("openBluetooth"))) {
            // No answer is sent for this action.
            openBluetooth();
        }
        // 显示对话框
        else if ((action.equals("showDialog"))) {
            String title = args.getString(0);
            String message = args.getString(1);
            String butText = args.getString(2);
            String posText = args.getString(3);
            // The answer comes later, from whichever dialog button is tapped.
            showDialog(title, message, butText, posText, callbackContext);
        }
        // 注册退出监听
        else if ((action.equals("registerBackListener"))) {
            registerBackListener(callbackContext);
        }
        // 退出
        else if ((action.equals("exit"))) {
            // The back listener is cleared, then System.exit ends the process, so the caller gets
            // no reply.
            BackListenerContext = null;
            System.exit(0);
        }
        // 升级
        else if ((action.equals("upgrade"))) {
            String mac = args.getString(0);
            // mac must be a key of BLECentralPlugin.peripherals, otherwise selectFile only shows a
            // failure toast.
            selectFile(mac);
        }
        // 获取蓝牙连接设备的版本
        else if ((action.equals("getVersion"))) {
            String mac = args.getString(0);
            // getVersion replies only in its success case and otherwise sends nothing.
            getVersion(mac, callbackContext);
        }
        // 选择国家
        else if ((action.equals("chooseCountry"))) {
            SelectCountryContext = callbackContext;
            Context context = SDK.obtainCurrentApp().getActivity();
            Intent intent = new Intent(context, CountryChooseActivity.class);
            context.startActivity(intent);
        }
        // 获取gps状态
        else if ((action.equals("getGpsStatus"))) {
            getGpsStatus(callbackContext);
        }
        // 显示toast
        else if ((action.equals("showToast"))) {
            String msg = args.getString(0);
            showToast(msg);
        }
        // 开始记录
        else if ((action.equals("startRecord"))) {
            // Pausing leaves location updates registered; only stopRecord unregisters them.
            CalvadexApplication.recordStatus = CalvadexApplication.recordStatusGo;
            startLocation();
        }
        // 暂停记录
        else if ((action.equals("pauseRecord"))) {
            // Only the status changes; stopLocation is not called.
            CalvadexApplication.recordStatus = CalvadexApplication.recordStatusPause;
        }
        // 停止记录
        else if ((action.equals("stopRecord"))) {
            CalvadexApplication.recordStatus = CalvadexApplication.recordStatusStop;
            stopLocation();
        }
        // 处理运动数据
        else if ((action.equals("handleRecordData"))) {
            String key = args.getString(0);
            String value = args.getString(1);
            // A key that matches none of the known names is ignored.
            handleRecordData(key, value);
        }
        // 打开定位
        else if ((action.equals("openGPSSetting"))) {
            openGPSSetting();
        }
        // 开始上报
        else if ((action.equals("startUploadTask"))) {
            // Does nothing while a timer already exists, so repeated calls do not stack timers.
            startUploadTask();
        }
        // 停止上报
        else if ((action.equals("stopUploadTask"))) {
            stopUploadTask();
        }
        // 上报
        else if ((action.equals("uploadData"))) {
            // A single immediate upload, independent of whether the timer is running.
            uploadNotUploadRecordList();
        }
        // 注册运动数据时监听
        else if ((action.equals("registerDriveDataListener"))) {
            registerDriveDataListener(callbackContext);
        }
        // 删除运动数据时监听
        else if ((action.equals("removeDriveDataListener"))) {
            removeDriveDataListener();
        }
        // 保存 token
        else if ((action.equals("saveToken"))) {
            String token = args.getString(0);
            SharedPreferencesUtil.addToken(SDK.obtainCurrentApp().getActivity(), token);
        }
        // 删除 token
        else if ((action.equals("removeToken"))) {
            SharedPreferencesUtil.removeToken(SDK.obtainCurrentApp().getActivity());
        }
        // 保存 用户信息
        else if ((action.equals("saveUser"))) {
            String user = args.getString(0);
            SharedPreferencesUtil.addUser(SDK.obtainCurrentApp().getActivity(), user);
        }
        // 获取缓存大小
        else if ((action.equals("getCacheSize"))) {
            getCacheSize(callbackContext);
        }
        // 清除缓存
        else if ((action.equals("clearCache"))) {
            clearCache(callbackContext);
        }

    }

    /**
     * 清除缓存
     *
     * @param callbackContext
     */
    private void clearCache(CallbackContext callbackContext) {
        // The open database is closed and its files deleted before initDB opens a fresh one.
        // Later DbUtil calls need that database, so the order matters. The size reported
        // afterwards reflects the cleared state.
        DataCleanManager.cleanExternalCache(SDK.obtainCurrentApp().getActivity());
        try {
            // A failure to close is only printed; the clean-up still goes on.
            CalvadexApplication.db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        DataCleanManager.cleanDatabases(SDK.obtainCurrentApp().getActivity());
        CalvadexApplication.initDB();
        // Replies with the size measured after the clean-up, not a fixed zero.
        getCacheSize(callbackContext);
    }

    /**
     * 获取缓存大小
     *
     * @param callbackContext
     */
    private void getCacheSize(CallbackContext callbackContext) {
        try {
            long externalCacheSize = DataCleanManager.getFolderSize(SDK.obtainCurrentApp().getActivity().getExternalCacheDir());
            // Sums the external cache and the app's databases folder. Any exception is printed and
            // answered as an error.
            long databaseSize = DataCleanManager.getFolderSize(new File(SDK.obtainCurrentApp().getActivity().getApplicationInfo().dataDir, "databases"));
            String size = DataCleanManager.getFormatSize(externalCacheSize + databaseSize);
            callbackContext.success(size, false);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(false);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(SDK.obtainCurrentApp().getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private void setWakeLock(boolean flag) {
        // Created lazily once and kept in a static field, so every instance toggles the same lock.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) SDK.obtainCurrentApp().getActivity().getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while the lock is
            // held.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Lock");
            //调用该方法后，WakeLock将不具有引用计数功能，每次请求都等同于第一次请求
            wakeLock.setReferenceCounted(false);
        }
        // Because the lock is not reference-counted, one release undoes any number of earlier
        // acquires.
        if (flag) {
            //得到该WakeLock
            wakeLock.acquire();
        } else {
            //释放该WakeLock
            wakeLock.release();
        }
    }

    /**
     * 获取gps状态
     *
     * @param callbackContext
     */
    private void getGpsStatus(CallbackContext callbackContext) {
        LocationManager locationManager = (LocationManager) SDK.obtainCurrentApp().getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location does not count as enabled.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gps) {
            callbackContext.success(false);
        } else {
            callbackContext.error(false);
        }
    }

    /**
     * 获取app的版本号
     *
     * @return app的版本号
     */
    private String getAppVersion() {
        Context context = SDK.obtainCurrentApp().getActivity();
        String verName = null;
        try {
            verName = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the package lookup throws; getAppVersion's caller passes that null straight
        // into success.
        return verName;
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which is reported as
        // disabled.
        return adapter != null ? adapter.isEnabled() : false;
    }

    private void openBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // enable only requests the change and returns at once; the new state is not reported
            // to the caller.
            adapter.enable();
        }
    }

    private void showDialog(String title, String message, String butText, String posText, CallbackContext callbackContext) {
        CalvaDexDialog.Builder builder = new CalvaDexDialog.Builder(SDK.obtainCurrentApp().getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // The negative button answers error and the positive button answers success, and each
        // dismisses the dialog first.
        builder.setNegativeButton(butText, (dialog, which) -> {
            dialog.dismiss();
            callbackContext.error(false);
        });
        builder.setPositiveButton(posText, (dialog, which) -> {
            dialog.dismiss();
            callbackContext.success(false);
        });
        builder.create().show();
    }

    private void registerBackListener(CallbackContext callbackContext) {
        BackListenerContext = callbackContext;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void selectFile(String mac) {

        // Looked up before the picker opens. The gatt of this peripheral is handed to the upgrader
        // once a file is chosen. An unknown device fails at once.
        Peripheral peripheral = BLECentralPlugin.peripherals.get(mac);
        // The peripheral's gatt is needed by OtaUpgrader, so an unknown mac stops here before the
        // picker opens.
        if (peripheral == null) {
            Toast.makeText(PluginContext.getActivity(), "upgrade fail", Toast.LENGTH_SHORT).show();
            return;
        }

        FilePicker picker = new FilePicker(PluginContext.getActivity(), 1);

        picker.setShowHideDir(false);

        // Runs only after the user picks a file; until then nothing is sent to the device.
        picker.setOnFilePickListener(currentPath -> {
            OtaUpgrader mOtaUpgrader = new OtaUpgrader(PluginContext.getActivity(), currentPath, new OtaUpgrader.Callback() {
                @Override
                public void onFinish(int code) {
                    // Code 0 means success, 10 means cancelled, and any other code is a failure.
                    switch (code) {
                        case 0:
                            Toast.makeText(PluginContext.getActivity(), "upgrade success", Toast.LENGTH_SHORT).show();
                            break;
                        case 10:
                            Toast.makeText(PluginContext.getActivity(), "upgrade cancel", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(PluginContext.getActivity(), "upgrade fail", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // The dialog is dismissed whatever the outcome.
                    if (mUpgradeProgressDialog != null) {
                        mUpgradeProgressDialog.dismiss();
                    }
                }

                @Override
                public void onProgress(int realSize, int percent) {
                    if (mUpgradeProgressDialog != null) {
                        // Progress is set with the byte count, not the percent, to match the
                        // maximum that createUpgradeProgressDialog takes from getPatchSize.
                        mUpgradeProgressDialog.setProgress(realSize);
                    }
                }
            }, peripheral.gatt);
            // The dialog is built after the upgrader because it reads the patch size; start is
            // called only once the dialog is showing.
            mUpgradeProgressDialog = createUpgradeProgressDialog(mOtaUpgrader);
            mUpgradeProgressDialog.show();
            mOtaUpgrader.start();
        });

        picker.show();

    }

    private ProgressDialog createUpgradeProgressDialog(OtaUpgrader mOtaUpgrader) {
        int mMaxProgress = mOtaUpgrader.getPatchSize();
        ProgressDialog dialog = new ProgressDialog(PluginContext.getActivity());
        dialog.setTitle("Upgrade");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(mMaxProgress);
        dialog.setProgress(0);
        // Back and outside taps do not close it, so it goes away only on onFinish or through the
        // cancel button.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "cancel", (dialog1, which) -> {
            if (mOtaUpgrader != null) {
                // Stopping the upgrader leaves closing the dialog to the upgrader's callbacks.
                mOtaUpgrader.stop();
            }
        });
        return dialog;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void getVersion(String mac, CallbackContext callbackContext) {
        Peripheral peripheral = BLECentralPlugin.peripherals.get(mac);
        // The lookup only gates the reply. The version sent is the static Peripheral.version, not
        // a value read from that device.
        if (callbackContext != null && peripheral != null && Peripheral.version != null) {
            callbackContext.success(Peripheral.version, false);
        }
    }

    /**
     * 开始记录
     */
    private void startLocation() {
        Log.d("==========>", "开启定位");
        // One Gson instance serves every location callback of this registration.
        Gson gson = new Gson();
        RxLocationTool.registerLocation(PluginContext.getActivity(), 10L, 0L, new RxLocationTool.OnLocationChangeListener() {
            @Override
            public void getLastKnownLocation(Location location) {
                Log.d("==========>", "getLastKnownLocation");
            }

            @Override
            public void onLocationChanged(Location location) {
                Log.d("==========>", "onLocationChanged" + location);
                if (location != null) {
                    // Each non-null fix becomes a new Record with latitude, longitude and speed; a
                    // null fix is skipped.
                    Record record = Record.create();
                    record.setLat(location.getLatitude());
                    record.setLon(location.getLongitude());
                    record.setSpeed(Util.format2(location.getSpeed()));
                    try {
                        // The user id comes from the saved user JSON's "id" field. With no saved
                        // user the id is left unset, and a bad JSON string is only printed.
                        String userStr = SharedPreferencesUtil.getUser(PluginContext.getActivity());
                        if(userStr != null){
                            JSONObject user = new JSONObject(userStr);
                            record.setUserId(Long.parseLong(user.opt("id") + ""));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 更新ui
                    if (DriveDataContext != null) {
                        // The UI is updated before the database save, so a save failure, which is
                        // only printed, does not stop the push.
                        DriveDataContext.success(gson.toJson(record), true);
                    }
                    // 存入数据库
                    try {
                        DbUtil.save(record);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        });
    }

    /**
     * 结束记录
     */
    private void stopLocation() {
        // Unregisters what startLocation registered; stopRecord is the only action in execute that
        // calls this.
        RxLocationTool.unRegisterLocation();
    }

    /**
     * 打开GPS设置
     */
    private void openGPSSetting() {
        RxLocationTool.openGpsSettings(PluginContext.getActivity());
    }

    private void handleRecordData(String key, String value) {
        if (key.equals("cadence")) {
            // Values are parsed into static Data fields, and non-numeric text throws a
            // NumberFormatException out of execute. Only temperature accepts a fraction.
            Data.cadence = Integer.valueOf(value);
        }
        if (key.equals("torque")) {
            Data.torque = Integer.valueOf(value);
        }
        if (key.equals("voltage")) {
            Data.voltage = Integer.valueOf(value);
        }
        if (key.equals("temperature")) {
            Data.temperature = Float.valueOf(value);
        }
        if (key.equals("v0")) {
            Data.v0 = Integer.valueOf(value);
        }
    }

    private void startUploadTask() {
        Log.d("==========>", "开启定时上传");
        if(uploadTimer == null){
            uploadTimer = new Timer();
            // A delay of 0 makes the first upload run at once on the timer thread, then every 60 *
            // 1000 ms, which is one minute.
            uploadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    uploadNotUploadRecordList();
                }
            }, 0, 60 * 1000);
        }
    }

    private void stopUploadTask() {
        Log.d("==========>", "关闭定时上传");
        if(uploadTimer!=null){
            // After cancel no further runs happen; setting the field to null lets a later
            // startUploadTask create a fresh timer.
            uploadTimer.purge();
            uploadTimer.cancel();
            uploadTimer = null;
        }
    }

    private void uploadNotUploadRecordList() {
        try {
            List<Record> records = DbUtil.findNotUploadRecordList();
            if (records != null && !records.isEmpty()) {
                // Copies are serialized and sent, while the original records are kept for marking
                // their status once the post succeeds.
                List<Record> recordUpdates = filterIds(records);
                APIUtil.NameValuePair params = new APIUtil.NameValuePair();
                params.put("json", new Gson().toJson(recordUpdates));
                APIUtil.getInstance(PluginContext.getActivity()).post2("record/save-list", params, new APIUtil.ResponseCallBack() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        // Only success changes status; on failure the records stay unsent and the
                        // next run posts them again.
                        DbUtil.updateRecordListStatusToUpload(records);
                    }

                    @Override
                    public void fail(String volleyError) {
                        Log.d("==========>", "==========>" + volleyError);
                    }
                });
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private List<Record> filterIds(List<Record> records) {
        List<Record> list = new ArrayList<>();
        for (Record record : records) {
            // A new list of Record.copy results is built, and the database-loaded objects are left
            // as they are.
            list.add(Record.copy(record));
        }
        return list;
    }

    private void registerDriveDataListener(CallbackContext callbackContext) {
        // Later location fixes are pushed to this context until removeDriveDataListener clears it.
        DriveDataContext = callbackContext;
    }

    private void removeDriveDataListener() {
        DriveDataContext = null;
    }
}
