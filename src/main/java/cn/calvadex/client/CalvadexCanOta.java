/*
 * Lets the user pick a firmware file for one part of a connected device and push it over BLE. The
 * parts are the HMI, the controller, one or two batteries, the sensor and the Bluetooth module. A
 * file button launches the document picker, and onActivityResult stores the chosen name and Uri in
 * the fwPath slot for the current file_type. updateViews, or the matching update button, then
 * calls updateDialog, which checks the link, hands the file to an engine and asks for
 * confirmation. The engines are CalvadexCanOtaHelper, RabbitOtaHelper and the Nordic DFU service,
 * all reporting into one shared progress dialog. The field file_type selects both the engine and
 * the status TextView, so it must be set before an upgrade starts and left alone until it
 * finishes.
 */
package cn.calvadex.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.calvadex.client.api.PlBleApi;
import cn.calvadex.client.util.ToastUtil;

import com.ralrirex.lib.AppUtil;
import com.ralrirex.lib.CalvadexCanOtaHelper;
import com.ralrirex.lib.PlBleService;
import com.ralrirex.lib.RabbitOtaHelper;
import com.ralrirex.lib.Util;

import java.io.File;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Implements OnClickListener so that one onClick method routes every file and update button that
 * initViews wires, by view id.
 */
public class CalvadexCanOta extends Activity implements View.OnClickListener{

    private static final String TAG = CalvadexCanOta.class.getSimpleName();

    /**
     * Request code 0 is the value the first branch of onActivityResult tests for, where the result
     * carries a java.io.File in its extras rather than a Uri.
     */
    private static final int REQUEST_FILESELECT = 0;
    /**
     * Firmware target ids, 0 through 6. Each id indexes tv_update_arr and tags exactly one slot in
     * fwPath. FILE_BLE_DFU and FILE_BLE_RABBIT both stand for the Bluetooth module and differ only
     * in which upgrade engine runs.
     */
    private static final int FILE_HMI = 0;
    private static final int FILE_CONTROLLER = 1;
    private static final int FILE_BATTERY = 2;
    private static final int FILE_SENSOR = 3;
    private static final int FILE_BLE_DFU = 4;
    private static final int FILE_BLE_RABBIT = 5;
    private static final int FILE_BATTERY_2 = 6;
    private static final int REQUEST_CODE_FOR_SINGLE_FILE = 1;
    private static final int ALL_FILE_REQUEST_CODE = 10;

    /**
     * Number of one-second ticks that runnable_dfu adds to the bar before real DFU percentages
     * take over. onProgressChanged only applies a percent above this value, so with 12 the timer
     * covers 1..12 and the DFU service covers 13..100.
     */
    private int DFU_WAIT_TIME = 12;
    /**
     * One dialog shared by all three engines. It is created once in initViews and reused, and its
     * maximum is reset from mMaxProgress on every showProgressDialog.
     */
    ProgressDialog mProgressDialog;
    /**
     * Request code for the ACTION_OPEN_DOCUMENT picker, matched by the second branch of
     * onActivityResult.
     */
    private static final int REQUEST_FILESELECT_SAF = 1001;

    /**
     * Built by updateDialog for a DFU upgrade and started by the confirm dialog's OK handler, so
     * that OK press always uses the initiator from the most recent DFU updateDialog call.
     */
    public static DfuServiceInitiator mDfuStarter;

    @BindView(R.id.ll_back)
    LinearLayout llBack;
    @BindView(R.id.imageView3)
    LinearLayout imageView3;
    @BindView(R.id.rl_top_bar)
    RelativeLayout rlTopBar;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.tv_addr)
    TextView tvAddr;
    @BindView(R.id.imageView2)
    ImageView imageView2;
    @BindView(R.id.textView)
    TextView textView;
    @BindView(R.id.tv_state)
    TextView tvState;
    @BindView(R.id.btn_HMI_file)
    Button btnHMIFile;
    @BindView(R.id.btn_HMI_update)
    Button btnHMIUpdate;
    @BindView(R.id.textView5)
    TextView textView5;
    @BindView(R.id.textView14)
    TextView textView14;
    @BindView(R.id.textView8)
    TextView textView8;
    @BindView(R.id.tv_HMI_file)
    TextView tvHMIFile;
    @BindView(R.id.tv_HMI_update)
    TextView tvHMIUpdate;
    @BindView(R.id.btn_ctl_file)
    Button btnCtlFile;
    @BindView(R.id.btn_ctl_update)
    Button btnCtlUpdate;
    @BindView(R.id.tv_ctl_file)
    TextView tvCtlFile;
    @BindView(R.id.tv_ctl_update)
    TextView tvCtlUpdate;
    @BindView(R.id.textView3)
    TextView textView3;
    @BindView(R.id.textView11)
    TextView textView11;
    @BindView(R.id.btn_battery_file)
    Button btnBatteryFile;
    @BindView(R.id.btn_battery_update)
    Button btnBatteryUpdate;
    @BindView(R.id.tv_battery_file)
    TextView tvBatteryFile;
    @BindView(R.id.tv_battery_update)
    TextView tvBatteryUpdate;
    @BindView(R.id.btn_battery_file_2)
    Button btnBatteryFile_2;
    @BindView(R.id.btn_battery_update_2)
    Button btnBatteryUpdate_2;
    @BindView(R.id.tv_battery_file_2)
    TextView tvBatteryFile_2;
    @BindView(R.id.tv_battery_update_2)
    TextView tvBatteryUpdate_2;


    @BindView(R.id.btn_sensor_file)
    Button btnSensorFile;
    @BindView(R.id.btn_sensor_update)
    Button btnSensorUpdate;

    @BindView(R.id.tv_sensor_file)
    TextView tvSensorFile;
    @BindView(R.id.tv_sensor_update)
    TextView tvSensorUpdate;
    @BindView(R.id.btn_ble_file)
    Button btnBleFile;
    @BindView(R.id.btn_ble_update)
    Button btnBleUpdate;

    @BindView(R.id.tv_ble_file)
    TextView tvBleFile;
    @BindView(R.id.tv_ble_update)
    TextView tvBleUpdate;
    @BindView(R.id.imageView4)
    ImageView imageView4;
    @BindView(R.id.imageView5)
    ImageView imageView5;
    @BindView(R.id.ll_battery_2)
    LinearLayout ll_battery_2;
    @BindView(R.id.iv_line_1)
    ImageView iv_line_1;

    /**
     * The slot for the file being picked or upgraded. It stays null until a pick completes or
     * updateDialog finds a slot, and updateViews and showUpgradeConfimDialog read it.
     */
    private FWPath curFWPath = null;

    /**
     * Nothing in this class sets this to false. While it is true, files are identified by their
     * Uri, fw_abs_path stays empty, and the file.exists() check in updateDialog is bypassed.
     */
    private boolean useSAF = true;

    private SharedPreferences mPrefer;//存储上次的path

    /**
     * Used only by the request-code-0 branch of onActivityResult, which writes the keys "abs_path"
     * and "path".
     */
    private SharedPreferences.Editor mEditor;

    public static final String ACTION_RECONNECT = "ACTION_RECONNECT";

    /**
     * Singleton from PlBleService. The send callbacks require it to be non-null and
     * PlBleService.mConnected to be true before writing anything.
     */
    PlBleService mService = null;

    /**
     * Taken from PlBleApi.ADDR in initViews. It is the target of the DFU initiator and of
     * reconnect() after DFU completes.
     */
    private String mDeviceAddress = "";
    private String mDeviceName = "";

    /**
     * Tick counter for runnable_dfu; updateDialog resets it to 0 before each DFU run.
     */
    private int mDfuWait;
    /**
     * Byte size of the DFU zip, used only by the DFU branch of get_rate.
     */
    private int mDfuSize;
    /**
     * Maximum of the progress bar. For DFU it is fixed at 100 because the DFU service reports
     * percent. For the other engines it is the value setPatchFilePath returns (SAF) or the file
     * length in bytes.
     */
    private int mMaxProgress;

    /**
     * Current target id. It is written by selectFileBySaf and updateDialog, and read later by the
     * engine callbacks to pick the status view and the get_rate branch.
     */
    private int file_type = 0;

    /**
     * Seven entries so that each file constant 0..6 can index it directly. The two Bluetooth
     * module ids both map to tvBleUpdate.
     */
    private TextView[] tv_update_arr = new TextView[7];

    /**
     * Shared by runnable_dfu and reconnect() for delayed posts. removeCallbacks on it cancels the
     * DFU ticks.
     */
    private static Handler mHandler = new Handler();

    /**
     * Fills the early part of the DFU bar while the DFU service is still connecting. It is first
     * posted 1 s after OK. Each run increments mDfuWait, and while mDfuWait is 1..12 it sets that
     * as the progress and reposts itself 1 s later. The run that makes mDfuWait 13 stops
     * reposting, so the bar reaches 12 of 100 after about 12 s. It also stops reposting if
     * mProgressDialog is null.
     */
    Runnable runnable_dfu = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "runnable_dfu mDfuPercent: " + mDfuWait);
            mDfuWait++;
            if (mDfuWait <= DFU_WAIT_TIME) {
                if (null != mProgressDialog) {
                    mProgressDialog.setProgress(mDfuWait);
                    mHandler.postDelayed(this, 1000);
                }
            }
        }
    };


    /**
     * Of the three actions in makeGattUpdateIntentFilter, only ACTION_CONNECT_STATE changes the
     * screen, by refreshing tvState from MainActivity.state.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("ACTION_DATA_FIX".equals(action)) {
                intent.getByteArrayExtra("EXTRA_DATA");
            } else if ("ACTION_DATA_DYNAMIC".equals(action)) {
                intent.getByteArrayExtra("EXTRA_DATA");
            } else if ("ACTION_CONNECT_STATE".equals(action)) {
                update_connect_state();
            }
        }
    };

    /**
     * One slot per target, in id order, all empty and without a Uri until a file is picked. SAF
     * picks replace a slot object outright, while request-code-0 picks update the existing object
     * through update_path.
     */
    FWPath fwPath[] = {
            new FWPath(FILE_HMI, "", "", "", null),
            new FWPath(FILE_CONTROLLER, "", "", "", null),
            new FWPath(FILE_BATTERY, "", "", "", null),
            new FWPath(FILE_SENSOR, "", "", "", null),
            new FWPath(FILE_BLE_DFU, "", "", "", null),
            new FWPath(FILE_BLE_RABBIT, "", "", "", null),
            new FWPath(FILE_BATTERY_2, "", "", "", null)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calvadex_can_ota);
        // Must run before initViews, which dereferences the bound views.
        ButterKnife.bind(this);
        getActionBar();

        initViews();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager();
        }
    }

    /**
     * Runs once from onCreate. The order matters: the views and tv_update_arr must exist before
     * ota_helper_init, whose callbacks write to them. mProgressDialog must exist before any
     * callback checks it for null.
     */
    private void initViews() {
        mService = PlBleService.getInstance();

        mPrefer = getSharedPreferences("calvadex_fw_info", Context.MODE_PRIVATE);
        mEditor = mPrefer.edit();

        mDeviceAddress = PlBleApi.ADDR;
        // getStringExtra yields null when the caller did not supply DEVICE_NAME; that value is
        // passed unchanged to the DFU initiator's setDeviceName.
        mDeviceName = getIntent().getStringExtra("DEVICE_NAME");
        updateInfo(tvAddr, mDeviceAddress, true);
        // Shows the current link state immediately. Later changes arrive through
        // mGattUpdateReceiver, which is registered a few lines below.
        update_connect_state();

        tvHMIFile.setText("");
        tvHMIUpdate.setText("");

        tvCtlFile.setText("");
        tvCtlUpdate.setText("");

        tvBatteryFile.setText("");
        tvBatteryUpdate.setText("");

        tvBatteryFile_2.setText("");
        tvBatteryUpdate_2.setText("");

        tvSensorFile.setText("");
        tvSensorUpdate.setText("");

        tvBleFile.setText("");
        tvBleUpdate.setText("");

        btnHMIFile.setOnClickListener(this);
        btnHMIUpdate.setOnClickListener(this);

        btnCtlFile.setOnClickListener(this);
        btnCtlUpdate.setOnClickListener(this);

        btnBatteryFile.setOnClickListener(this);
        btnBatteryUpdate.setOnClickListener(this);

        btnBatteryFile_2.setOnClickListener(this);
        btnBatteryUpdate_2.setOnClickListener(this);

        btnSensorFile.setOnClickListener(this);
        btnSensorUpdate.setOnClickListener(this);

        btnBleFile.setOnClickListener(this);
        btnBleUpdate.setOnClickListener(this);

        tv_update_arr[FILE_HMI] = tvHMIUpdate;
        tv_update_arr[FILE_CONTROLLER] = tvCtlUpdate;
        tv_update_arr[FILE_BATTERY] = tvBatteryUpdate;
        tv_update_arr[FILE_SENSOR] = tvSensorUpdate;
        tv_update_arr[FILE_BLE_DFU] = tvBleUpdate;
        // Both Bluetooth module engines report into the same status line.
        tv_update_arr[FILE_BLE_RABBIT] = tvBleUpdate;
        tv_update_arr[FILE_BATTERY_2] = tvBatteryUpdate_2;

        mProgressDialog = new ProgressDialog(CalvadexCanOta.this);

        // Replaces the static helpers in PlBleService each time this screen is created, so their
        // callbacks always point at the newest instance of this activity.
        ota_helper_init();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creates the notification channel that the DFU service posts to; Android 8.0 and
            // later require a channel before a notification can be shown.
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        // Paired with unregisterProgressListener in onDestroy. Without it, none of the
        // dfuProgressListener callbacks reach this screen.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);

        // When MainActivity.withSecondaryBattery is 0, the second battery row and its divider are
        // hidden and the first row is labelled "Battery:". Any other value shows both rows, with
        // the first labelled "Battery1:".
        if (MainActivity.withSecondaryBattery == 0) {
            ll_battery_2.setVisibility(View.GONE);
            iv_line_1.setVisibility(View.GONE);
            textView11.setText("Battery:");
        } else {
            ll_battery_2.setVisibility(View.VISIBLE);
            iv_line_1.setVisibility(View.VISIBLE);
            textView11.setText("Battery1:");
        }
    }

    private void update_connect_state() {
        switch (MainActivity.state) {
            default:
            case 0:
                break;
            case 1:
                updateInfo(tvState, "Disconnect", false);
                break;
            case 2:
                if (2 == AppUtil.getCalvadexCanBle(PlBleApi.lastDeviceAppId)) {
                    updateInfo(tvState, String.format(Locale.US, "Ready: %d.%s (%d.%d.%d.%d) ",
                            PlBleApi.lastDeviceAppId, MainActivity.dev_fw_ver,
                            MainActivity.mPatchMajor, MainActivity.mPatchMinor,
                            MainActivity.mPatchVersion, MainActivity.mPatchReserve), true);
                } else {
                    updateInfo(tvState, String.format(Locale.US, "Ready: %d.%s",
                            PlBleApi.lastDeviceAppId,
                            MainActivity.dev_fw_ver), true);
                }
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                updateInfo(tvState, "reconnecting", false);
                break;
        }
    }

    /**
     * Builds the rate text from the static start_time and end_time of CalvadexCanOtaHelper, in
     * milliseconds. For DFU, 150000 bytes over 30000 ms gives "150.0KB/30.0s, 5000.0 Bps". If both
     * times are equal, float division yields Infinity, or NaN for a zero size, rather than
     * throwing.
     */
    private String get_rate() {
        float time_sec = (float) (CalvadexCanOtaHelper.end_time - CalvadexCanOtaHelper.start_time) / 1000f;
        if (FILE_BLE_DFU == file_type) {
            float file_rate = (float) mDfuSize / time_sec;
            return String.format(Locale.US, "%.1fKB/%.1fs, %.1f Bps", ((float)mDfuSize) / 1000f, time_sec, file_rate);
        }
        if (FILE_BLE_RABBIT == file_type) {
            float file_rate = (float) mMaxProgress / time_sec;
            return String.format(Locale.US, "%.1fKB/%.1fs, %.1f Bps", ((float)mMaxProgress) / 1000f, time_sec, file_rate);
        }
        // For the CAN engine, the KB figure comes from mMaxProgress but the rate divides
        // CalvadexCanOtaHelper.path_size by the elapsed time.
        float file_rate = (float) CalvadexCanOtaHelper.path_size / time_sec;
        return String.format(Locale.US, "%.1fKB/%.1fs, %.1f Bps", (float) mMaxProgress / 1000f, time_sec, file_rate);
    }

    /**
     * Creates both non-DFU engines and stores them in static fields of PlBleService. updateDialog,
     * the cancel button and the confirm dialog all reach them through those fields, so this must
     * run before any of those.
     */
    public void ota_helper_init() {
        PlBleService.mCalvadexCanOtaHelper = new CalvadexCanOtaHelper(this,
                new CalvadexCanOtaHelper.Callback() {
                    @Override
                    public void onFinish(int code) {
                        // Code 0 is success. Code 10 and every other code show the text at
                        // fw_error_info[fw_error_code], so the helper or the cancel button must
                        // have set fw_error_code to a valid index.
                        switch (code) {
                            case 0:
                                updateInfo(tv_update_arr[file_type],
                                        "Upgrade Success. " + get_rate(), true);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                CalvadexCanOta.this,
                                                "Upgrade Success!",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                // A failure to send the success event is only logged, so the stage
                                // reset and the dialog dismissal below still run.
                                try {
                                    MainActivity.pl_ble_api.sendEventStr("onOTAUpgradeSuccess", "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 10:
                            default:
                                updateInfo(tv_update_arr[file_type],
                                        PlBleService.fw_error_info[PlBleService.fw_error_code], false);
                                break;
                        }
                        Log.d(TAG, "####@@@ onFinish mCalvadexCanOtaHelper: " + code);
                        // Runs after every finish, success or not. Sends after a finish therefore
                        // go to UUID_CAN_FW unless the stage is set to 2 again.
                        CalvadexCanOtaHelper.fw_update_stage = 1;
                        hideProgressDialog();
                    }

                    @Override
                    public void onProgress(final int progress, int total) {
                        // runOnUiThread runs the update at once when already on the UI thread and
                        // queues it otherwise. The final parameter is what lets the Runnable
                        // capture progress.
                        if (null != mProgressDialog) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.setProgress(progress);
                                }
                            });
                        }
                    }

                    @Override
                    public int cbSendCommand(byte[] data) {
                        // The characteristic follows CalvadexCanOtaHelper.fw_update_stage: stage 2
                        // goes to UUID_CAN_CONTROL, every other stage to UUID_CAN_FW. Without a
                        // link nothing is sent and PL_BT_ERR goes back to the helper.
                        if (null != mService && PlBleService.mConnected) {
                            if (2 == CalvadexCanOtaHelper.fw_update_stage) {
                                return PlBleService.send_data_encry(data, PlBleService.UUID_CAN_CONTROL, false);
                            } else
                                return PlBleService.send_data_encry(data, PlBleService.UUID_CAN_FW, false);
                        } else {
                            Log.d(TAG, "cbSendCommand fail");
                            return Util.PL_BT_ERR;
                        }
                    }

                    // Uses the same stage-based routing and failure return as cbSendCommand, so
                    // commands and data share characteristics for this engine, unlike the Rabbit
                    // engine below.
                    @Override
                    public int cbSendData(byte[] data) {
                        if (null != mService && PlBleService.mConnected) {
                            if (2 == CalvadexCanOtaHelper.fw_update_stage) {
                                return PlBleService.send_data_encry(data, PlBleService.UUID_CAN_CONTROL, false);
                            } else
                                return PlBleService.send_data_encry(data, PlBleService.UUID_CAN_FW, false);
                        } else {
                            Log.d(TAG, "cbSendData fail");
                            return Util.PL_BT_ERR;
                        }
                    }
                });

        PlBleService.mRabbitOtaHelper = new RabbitOtaHelper(this,
                new RabbitOtaHelper.Callback() {
                    @Override
                    public void onFinish(int code) {
                        // Unlike the CAN callback, this one neither resets fw_update_stage nor
                        // sends onOTAUpgradeSuccess. Code 12 gets its own message, and 251 and
                        // every other non-zero code show the fw_error_info entry.
                        switch (code) {
                            case 0:
                                updateInfo(tv_update_arr[file_type],
                                        "Upgrade Success. " + get_rate(), true);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                CalvadexCanOta.this,
                                                "Upgrade Success!",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case 12:
                                updateInfo(tv_update_arr[file_type], "Security Verify Fail", false);
                                break;
                            case 251:
                                updateInfo(tv_update_arr[file_type],
                                        PlBleService.fw_error_info[PlBleService.fw_error_code], false);
                                break;
                            default:
                                updateInfo(tv_update_arr[file_type],
                                        PlBleService.fw_error_info[PlBleService.fw_error_code], false);
                                break;
                        }
                        Log.d(TAG, "####@@@ onFinish mRabbitOtaHelper: " + code);
                        hideProgressDialog();
                    }

                    @Override
                    public void onProgress(final int progress, int total) {
                        if (null != mProgressDialog) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.setProgress(progress);
                                }
                            });
                        }
                    }

                    @Override
                    public int cbSendCommand(byte[] data) {
                        // Commands go to UUID_UPGRADE_CMD with the third argument false, while
                        // cbSendData uses UUID_UPGRADE_DATA with true. Both go under
                        // UUID_UPGRADE_SERVICE.
                        if (null != mService && PlBleService.mConnected) {
                            return mService.sendPacket(data,
                                    0, false, PlBleService.UUID_UPGRADE_SERVICE, PlBleService.UUID_UPGRADE_CMD);
                        } else {
                            Log.d(TAG, "cbSendCommand fail");
                            return Util.PL_BT_ERR;
                        }
                    }

                    @Override
                    public int cbSendData(byte[] data) {
                        if (null != mService && PlBleService.mConnected) {
                            return mService.sendPacket(data,
                                    0, true, PlBleService.UUID_UPGRADE_SERVICE, PlBleService.UUID_UPGRADE_DATA);
                        } else {
                            Log.d(TAG, "cbSendData fail");
                            return Util.PL_BT_ERR;
                        }
                    }
                }
        );
    }

    /**
     * Dismissal is posted to the UI thread because the engine onFinish callbacks call this.
     */
    private void hideProgressDialog() {
        if (null != mProgressDialog) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * After writing the picked file name into its target's row, this immediately calls
     * updateDialog. A successful pick therefore goes straight on to validation and the confirm
     * dialog without the update button being pressed.
     */
    private void updateViews() {
        if (null == curFWPath)
            return;
        switch (file_type) {
            case FILE_HMI:
                tvHMIFile.setText(curFWPath.fw_file_name);
                break;
            case FILE_CONTROLLER:
                tvCtlFile.setText(curFWPath.fw_file_name);
                break;
            case FILE_BATTERY:
                tvBatteryFile.setText(curFWPath.fw_file_name);
                break;
            case FILE_BATTERY_2:
                tvBatteryFile_2.setText(curFWPath.fw_file_name);
                break;
            case FILE_SENSOR:
                tvSensorFile.setText(curFWPath.fw_file_name);
                break;
            case FILE_BLE_DFU:
            case FILE_BLE_RABBIT:
                tvBleFile.setText(curFWPath.fw_file_name);
                break;
            default:
                break;
        }
        updateDialog(file_type);
    }

    /**
     * Linear search by type. Each id from 0 to 6 has a slot, so it returns null only for an id
     * outside that range.
     */
    private FWPath getFWPath(int file_type) {
        for (int i = 0; i < fwPath.length; i++) {
            if (fwPath[i].file_type == file_type) {
                return fwPath[i];
            }
        }
        return null;
    }

    /**
     * Holds one target's file, either as a Uri (SAF picks) or as absolute and parent paths
     * (request-code-0 picks). update_path changes only the paths and leaves fw_file_uri as it was.
     */
    class FWPath {
        int file_type;
        String fw_abs_path = "";
        String fw_parent_path = "";
        String fw_file_name = "";
        Uri fw_file_uri = null;

        public FWPath(int type, String abs_path, String parent_path, String name, Uri fileUri) {
            file_type = type;
            fw_abs_path = abs_path;
            fw_parent_path = parent_path;
            fw_file_name = name;
            fw_file_uri = fileUri;
        }

        public void update_path(String abs_path, String parent_path, String name) {
            fw_abs_path = abs_path;
            fw_parent_path = parent_path;
            fw_file_name = name;
        }
    }

    /**
     * Safe to call from any thread because the view change is posted to the UI thread. A true
     * state colours the text green and false colours it red.
     */
    public void updateInfo(final TextView tv, final String info, final boolean state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state) {
                    tv.setTextColor(getResources().getColor(R.color.green));
                } else {
                    tv.setTextColor(getResources().getColor(R.color.red));
                }
                tv.setText(info);
            }
        });
    }

    /**
     * Must be called after updateDialog has set mMaxProgress. setCancelable(false) blocks back and
     * outside taps, so the only way out is the cancel button, which is attached only for the
     * non-DFU engines.
     */
    private void showProgressDialog() {
        mProgressDialog.setTitle("Upgrading...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(mMaxProgress);
        mProgressDialog.setCancelable(false);
        if (FILE_BLE_DFU != file_type) {
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "click cancel");
                    // Sets the error index to 2, so any fw_error_info text shown after the cancel
                    // comes from index 2.
                    PlBleService.fw_error_code = 2;
                    if (FILE_BLE_DFU != file_type) {
                        if (FILE_BLE_RABBIT == file_type) {
                            if (null != PlBleService.mRabbitOtaHelper)
                                PlBleService.mRabbitOtaHelper.stop();
                        } else if (null != PlBleService.mCalvadexCanOtaHelper)
                            PlBleService.mCalvadexCanOtaHelper.stop();
                        // Runs after either helper is stopped, including for the Rabbit engine,
                        // and always goes to the control characteristic. The dialog button then
                        // dismisses the dialog by itself.
                        PlBleService.send_data_encry(new byte[]{0x04}, PlBleService.UUID_CAN_CONTROL, false);
                    }
                }
            });
        }
        mProgressDialog.show();
        // Set after show() so that a reused dialog does not start at the previous run's position.
        mProgressDialog.setProgress(0);
    }

    /**
     * Only reached from updateDialog after curFWPath has been checked and the engine given its
     * file. Nothing starts until OK is pressed, and Cancel leaves the prepared engine idle.
     */
    private void showUpgradeConfimDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CalvadexCanOta.this);
        builder.setTitle("Ota Upgrade");
        if (useSAF) {
            builder.setMessage("file name:\n" + curFWPath.fw_file_name);
        } else {
            builder.setMessage("file path:\n" + curFWPath.fw_abs_path);
        }

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "ok");

                // For DFU, this app's own link is dropped first, and the DFU service then opens
                // its own connection to mDeviceAddress. The filler ticks begin 1 s later.
                if (FILE_BLE_DFU == file_type) {
                    if (null != mService)
                        mService.disconnect();
                    mDfuStarter.start(CalvadexCanOta.this, DfuService.class);
                    mHandler.postDelayed(runnable_dfu, 1000);
                } else if (FILE_BLE_RABBIT == file_type) {
                    PlBleService.mRabbitOtaHelper.start(PlBleService.real_mtu, PlBleService.patch_len_size);
                } else
                    PlBleService.mCalvadexCanOtaHelper.start();
                // The dialog opens after the engine has been started, so early progress callbacks
                // may arrive before show(). show() then resets the bar to 0.
                showProgressDialog();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "cancel");
            }
        });
        builder.show();
    }

    /**
     * Checks run in this order: the link must be up, non-DFU targets need both helpers present,
     * the slot must exist, and a file must be selected. Any failure shows a toast and returns with
     * file_type already changed and the status line cleared.
     */
    private void updateDialog(final int type) {
        tv_update_arr[type].setText("");
        file_type = type;

        if (!PlBleService.mConnected) {
            Toast.makeText(this,
                    "Please Reconnect",
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (FILE_BLE_DFU != file_type && (null == PlBleService.mCalvadexCanOtaHelper || null == PlBleService.mRabbitOtaHelper)) {
            Toast.makeText(this,
                    "Internal Err",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        curFWPath = getFWPath(type);
        if (null == curFWPath) {
            Toast.makeText(this,
                    "Unsupport type: " + type,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (useSAF) {
            if (null == curFWPath.fw_file_uri) {
                Toast.makeText(this,
                        "Please select file",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (curFWPath.fw_abs_path.equals("")) {
            Toast.makeText(this,
                    "Please select file",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Log.i(TAG, "click upgrade, mConnected: " + PlBleService.mConnected + ", fw_abs_path" + curFWPath.fw_abs_path);
        // With useSAF true, fw_abs_path is empty and exists() is skipped by the short-circuit, so
        // this File is only used on the path-based route.
        File file = new File(curFWPath.fw_abs_path);
        if (useSAF || file.exists()) {

            if (FILE_BLE_DFU == file_type) {
                // The initiator disables packet receipt notifications, so the value 12 set
                // alongside has no effect. It also adds a 400 ms delay before each data object and
                // allows buttonless entry into secure DFU.
                final DfuServiceInitiator starter = new DfuServiceInitiator(mDeviceAddress)
                        .setDeviceName(mDeviceName)
                        .setKeepBond(false)
                        .setForceDfu(false)
                        .setPacketsReceiptNotificationsEnabled(false)
                        .setPacketsReceiptNotificationsValue(12)
                        .setPrepareDataObjectDelay(400)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                mDfuStarter = starter;

                if (useSAF) {
                    starter.setZip(curFWPath.fw_file_uri);
                    // The size comes from the Uri through Util and is kept only for get_rate. The
                    // bar itself runs 0..100 in percent.
                    mDfuSize = Util.fileSizeFromUri(this, curFWPath.fw_file_uri);
                    mDfuWait = 0;
                    mMaxProgress = 100;
                } else {
                    starter.setZip(null, curFWPath.fw_abs_path);
                    mDfuSize = (int) file.length();
                    mDfuWait = 0;
                    mMaxProgress = 100;
                }
            } else if (FILE_BLE_RABBIT == file_type) {
                if (useSAF) {
                    // With SAF, the helper's return value sets the bar maximum. On the path-based
                    // route the return value is ignored and the file length is used instead.
                    mMaxProgress = PlBleService.mRabbitOtaHelper.setPatchFilePath(curFWPath.fw_file_uri.toString());
                } else {
                    PlBleService.mRabbitOtaHelper.setPatchFilePath(curFWPath.fw_abs_path);
                    mMaxProgress = (int) file.length();
                }

            } else {
                if (useSAF) {
                    mMaxProgress = PlBleService.mCalvadexCanOtaHelper.setPatchFilePath(curFWPath.fw_file_uri.toString());
                } else {
                    PlBleService.mCalvadexCanOtaHelper.setPatchFilePath(curFWPath.fw_abs_path);
                    mMaxProgress = (int) file.length();
                }
            }

            showUpgradeConfimDialog();
        } else
            Toast.makeText(getApplicationContext(),
                    "File not Exist",
                    Toast.LENGTH_SHORT).show();
    }

    /**
     * Every view id is logged; ids not listed fall through to default and do nothing.
     */
    @Override
    public void onClick(View v) {

        Log.e(TAG, "onClick " + v.getId());
        switch (v.getId()) {
            case R.id.btn_HMI_file:
                selectFile(FILE_HMI);
                break;
            case R.id.btn_HMI_update:
                updateDialog(FILE_HMI);
                break;
            case R.id.btn_ctl_file:
                selectFile(FILE_CONTROLLER);
                break;
            case R.id.btn_ctl_update:
                updateDialog(FILE_CONTROLLER);
                break;
            case R.id.btn_battery_file:
                selectFile(FILE_BATTERY);
                break;
            case R.id.btn_battery_update:
                updateDialog(FILE_BATTERY);
                break;
            case R.id.btn_battery_file_2:
                selectFile(FILE_BATTERY_2);
                break;
            case R.id.btn_battery_update_2:
                updateDialog(FILE_BATTERY_2);
                break;
            case R.id.btn_sensor_file:
                selectFile(FILE_SENSOR);
                break;
            case R.id.btn_sensor_update:
                updateDialog(FILE_SENSOR);
                break;
            case R.id.btn_ble_update:
                // The Bluetooth engine is chosen from getCalvadexCanBle of the last app id: 1
                // selects Nordic DFU and anything else selects Rabbit. The file button makes the
                // same check, so pick and upgrade agree while the app id does not change.
                if (1 == AppUtil.getCalvadexCanBle(PlBleApi.lastDeviceAppId)) {
                    updateDialog(FILE_BLE_DFU);
                } else {
                    updateDialog(FILE_BLE_RABBIT);
                }
                break;

            case R.id.btn_ble_file:
                if (1 == AppUtil.getCalvadexCanBle(PlBleApi.lastDeviceAppId)) {
                    selectFile(FILE_BLE_DFU);
                } else {
                    selectFile(FILE_BLE_RABBIT);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Must list the actions that mGattUpdateReceiver tests for; any action not added here never
     * reaches it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DATA_FIX");
        intentFilter.addAction("ACTION_DATA_DYNAMIC");
        intentFilter.addAction("ACTION_CONNECT_STATE");
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in initViews.
        unregisterReceiver(mGattUpdateReceiver);
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
    }

    /**
     * Drives the dialog and the status line for DFU runs only. It reuses CalvadexCanOtaHelper's
     * static timers for start and end time.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.w(TAG, "pl_test: onDeviceConnecting "+deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.w(TAG, "pl_test: onDfuProcessStarting "+deviceAddress);

            // Writes the shared static start_time, which get_rate also reads for the other
            // engines.
            CalvadexCanOtaHelper.start_time = System.currentTimeMillis();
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

        // Stops the filler ticks before dismissing the dialog, so none can fire on a dismissed
        // dialog. reconnect() then restores the link that the OK handler dropped before DFU.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.w(TAG, "pl_test: onDfuCompleted "+deviceAddress);
            mHandler.removeCallbacks(runnable_dfu);
            mProgressDialog.dismiss();
            CalvadexCanOtaHelper.end_time = System.currentTimeMillis();
            updateInfo(tv_update_arr[file_type], "Upgrade Success. ", true);
            Toast.makeText(CalvadexCanOta.this,
                    "Upgrade Success!",
                    Toast.LENGTH_SHORT).show();

            reconnect();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.w(TAG, "pl_test: onDfuAborted "+deviceAddress);
            // An abort leaves the link down and does not call reconnect(), unlike completion.
            mHandler.removeCallbacks(runnable_dfu);
            mProgressDialog.dismiss();
            updateInfo(tv_update_arr[file_type],
                    "Bluetooth module ota aborted, please reboot device. ", false);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.w(TAG, "pl_test: onProgressChanged "+percent);
            // Percents up to DFU_WAIT_TIME are ignored so the bar never jumps back below the
            // filler. With the timer at 8, a percent of 5 is dropped and the timer keeps going. A
            // percent of 13 cancels the timer and shows 13.
            if (percent > DFU_WAIT_TIME) {
                mHandler.removeCallbacks(runnable_dfu);
                mProgressDialog.setProgress(percent);
            }
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Log.w(TAG, "pl_test: onError "+error);
            // Error handling matches the abort path: the timer is stopped and the dialog
            // dismissed, but there is no reconnect.
            mHandler.removeCallbacks(runnable_dfu);
            mProgressDialog.dismiss();
            updateInfo(tv_update_arr[file_type],
                    "Bluetooth module ota error, please reboot device. ", false);
        }
    };

    /**
     * file_type is set before the picker launches because onActivityResult uses it to choose the
     * slot. A cancelled pick still leaves file_type changed. DFU targets filter for zip packages
     * and all others for binary streams. If no picker can handle the intent, the exception is
     * caught and a toast is shown.
     */
    private void selectFileBySaf(int index) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            file_type = index;
            if (FILE_BLE_DFU == file_type)
                intent.setType("application/zip");
            else
                intent.setType("application/octet-stream");
            startActivityForResult(intent, REQUEST_FILESELECT_SAF);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(getApplication(), "The current device does not support!");
        }
    }

    /**
     * Both branches call the SAF picker, so every API level uses ACTION_OPEN_DOCUMENT.
     */
    private void selectFile(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            selectFileBySaf(index);
        } else {
            selectFileBySaf(index);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Path-based result: it expects a Serializable File under the extra "file" and updates the
        // current slot in place. commit() writes the preferences synchronously before updateViews
        // moves on to updateDialog.
        if ((0 == requestCode) && (RESULT_OK == resultCode)) {
            Bundle bd = data.getExtras();
            if (bd != null) {
                File file = (File) bd.getSerializable("file");
                curFWPath = null;
                for (int i = 0; i < fwPath.length; i++) {
                    if (fwPath[i].file_type == file_type) {
                        fwPath[i].update_path(file.getAbsolutePath(),
                                file.getParent(), file.getName());
                        curFWPath = fwPath[i];
                        break;
                    }
                }
                if (null != curFWPath) {
                    mEditor.putString("abs_path", curFWPath.fw_abs_path);
                    mEditor.putString("path", curFWPath.fw_parent_path);
                    mEditor.commit();
                    updateViews();
                    Log.d(TAG, "fw_abs_path: " + curFWPath.fw_abs_path + " path: " + curFWPath.fw_parent_path);
                } else {
                    Log.e(TAG, "fw_abs_path error");
                }
            }
        } else if (REQUEST_FILESELECT_SAF == requestCode && RESULT_OK == resultCode) {
            Uri uri = data.getData();
            String name = Util.fileNameFromUri(getApplicationContext(), uri);
            if (FILE_BLE_DFU == file_type) {
                // the .zip extension is not enforced for DFU packages
                name.endsWith(".zip");
            } else {
                // The check is case-sensitive, so a name ending in ".BIN" is rejected just like
                // any other extension.
                if (!name.endsWith(".bin")) {
                    ToastUtil.show(getApplication(), "Please choice file with .bin!");
                    return;
                }
            }

            for (int i = 0; i < fwPath.length; i++) {
                if (fwPath[i].file_type == file_type) {
                    // The slot is replaced by a new FWPath with empty paths and the picked Uri, so
                    // any earlier path-based selection for this target is discarded.
                    curFWPath = new FWPath(file_type,
                            "", "", name, uri);
                    fwPath[i] = curFWPath;
                    break;
                }
            }
            // Leads straight into updateDialog for the target just picked.
            updateViews();
            Log.d(TAG, "onActivityResult: " + requestCode + " resultCode: " + data.getData());
            Log.d(TAG, "onActivityResult: " + requestCode + " uri.getPath(): " + uri.getPath());
        }
    }

    @OnClick(R.id.ll_back)
    public void onViewClicked() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("bf_test", "onresume");
    }

    /**
     * After DFU, waits 800 ms and then asks MainActivity.pl_ble_api to reconnect to the same
     * address and app id. The DFU service has already released its own connection, because
     * onDfuCompleted triggers this call.
     */
    private void reconnect() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.pl_ble_api.connectDevice(mDeviceAddress, 0, PlBleApi.lastDeviceAppId);
            }
        }, 800);
    }

    /**
     * Sends an intent carrying only the action string.
     */
    private void broadcastUpdate(final String action, final byte[] data) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
}
