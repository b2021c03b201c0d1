/*
 * Tests the plugin's actions by calling them through a fresh DcSession. The session takes an
 * action name and string arguments and returns a handle, and answers on that handle lists what the
 * plugin sent back. Each answer is a string holding a number, a value and a boolean. The tests
 * cover recording fixes, handing them to a listener and uploading them; phone status and settings;
 * dialogs and the back key; the sort and country screens; the stored token, user and cache; and a
 * device's version and firmware upgrade.
 */
package com.ixlanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.ListView;

import cn.calvadex.client.Bike;
import cn.calvadex.client.DcSession;
import cn.calvadex.client.Phone;
import cn.calvadex.client.R;
import cn.calvadex.client.activity.CountryChooseActivity;
import cn.calvadex.client.activity.SortActivity;
import cn.calvadex.client.util.CountryPhone;
import cn.calvadex.client.util.DbUtil;
import cn.calvadex.client.util.SharedPreferencesUtil;

import com.ralrirex.lib.PlBleService;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CorePluginTest {

    @Test
    public void recordedFixesReachTheListenerAndAreUploadedOnce() throws Exception {
        DcSession s = new DcSession();
        s.exec("saveUser", "{\"id\":7}");
        String listener = s.exec("registerDriveDataListener");
        s.exec("handleRecordData", "cadence", "60");
        s.exec("handleRecordData", "unknown", "61");
        s.exec("startRecord");
        Phone.fix(31.2, 121.4, 5.5f);
        // The record is the second space-separated field of the first answer, so this split works
        // only while the JSON holds no space.
        JSONObject record = new JSONObject(s.answers(listener).get(0).split(" ")[1]);
        assertEquals(7, record.getLong("userId"));
        assertEquals(60, record.getInt("cadence"));
        // The third argument of fix comes back as the speed, written with two decimals.
        assertEquals("5.50", record.getString("speed"));
        // After a pause, a new start records again: the fix at 31.25 makes the second answer.
        s.exec("pauseRecord");
        s.exec("startRecord");
        Phone.fix(31.25, 121.4, 5.5f);
        assertEquals(2, s.answers(listener).size());
        // After stop, a fix no longer reaches the listener, and the database holds only the two
        // fixes recorded while started.
        s.exec("stopRecord");
        Phone.fix(31.3, 121.4, 5.5f);
        assertEquals(2, s.answers(listener).size());
        assertEquals(2, DbUtil.findNotUploadRecordList().size());

        s.exec("uploadData");
        Phone.idle(500);
        assertEquals(2, s.backend.records.size());
        // An empty result may come back as null or as an empty list, and both pass.
        assertTrue(DbUtil.findNotUploadRecordList() == null || DbUtil.findNotUploadRecordList().isEmpty());
        // The second upload sends nothing, so records sent once no longer count as not uploaded.
        s.exec("uploadData");
        Phone.idle(500);
        assertEquals(2, s.backend.records.size());
    }

    @Test
    public void versionAndSwitchesAnswerAsTheyStand() {
        DcSession s = new DcSession();
        assertEquals(DcSession.list("1 1.0 false"), s.answers(s.exec("getAppVersion")));
        assertEquals(DcSession.list("1  false"), s.answers(s.exec("isBluetoothEnabled")));
        assertEquals(DcSession.list("1  false"), s.answers(s.exec("getGpsStatus")));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both switched off, the same actions answer 9 with null, the same shape the negative
        // dialog button gives below.
        assertEquals(DcSession.list("9 null false"), s.answers(s.exec("isBluetoothEnabled")));
        assertEquals(DcSession.list("9 null false"), s.answers(s.exec("getGpsStatus")));
        s.exec("openGPSSetting");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(s.activity()).getNextStartedActivity().getAction());
        s.exec("showToast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDialogAnswersByTheButtonAndBackGoesToTheListener() {
        DcSession s = new DcSession();
        String no = s.exec("showDialog", "T", "M", "No", "Yes");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The negative and positive buttons answer with the same two shapes as the off and on
        // status checks.
        dialog.findViewById(R.id.btn_negative).performClick();
        assertEquals(DcSession.list("9 null false"), s.answers(no));
        String yes = s.exec("showDialog", "T", "M", "No", "Yes");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertEquals(DcSession.list("1  false"), s.answers(yes));

        String back = s.exec("registerBackListener");
        // Android handles back on the key's release after its press, so both events are sent; with
        // a listener registered, the answer's flag is true and the activity keeps running.
        s.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(DcSession.list("1  true"), s.answers(back));
        assertTrue(!s.activity().isFinishing());
        // The registration lives in this static field; once it is null, back finishes the activity
        // as usual.
        CorePlugin.BackListenerContext = null;
        s.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(s.activity().isFinishing());
    }

    @Test
    public void theSortScreenSavesADropAndAnswersWhenClosed() {
        DcSession s = new DcSession();
        String close = s.exec("openDriveSet");
        assertEquals(SortActivity.class.getName(), shadowOf(s.activity()).getNextStartedActivity().getComponent().getClassName());
        ActivityController<SortActivity> sort = Robolectric.buildActivity(SortActivity.class).setup();
        ListView list = sort.get().findViewById(R.id.dslv);
        assertEquals("Cadence", ((android.widget.TextView) list.getChildAt(0)).getText().toString());
        // 48 dp converted with the screen density and rounded: 48 px at density 1, 96 px at
        // density 2.
        assertEquals(Math.round(48 * sort.get().getResources().getDisplayMetrics().density), list.getChildAt(0).getHeight());
        // Dragging from inside the first row to inside the third moves that row down, so Torque,
        // the second row, comes first.
        Phone.swipe(list, 10, list.getChildAt(0).getTop() + 5, 10, list.getChildAt(2).getTop() + 5);
        assertEquals("Torque", ((android.widget.TextView) list.getChildAt(0)).getText().toString());
        sort.get().findViewById(R.id.ll_back).performClick();
        sort.pause().stop().destroy();
        // a screen made again, as on rotation, closes without a second answer
        Robolectric.buildActivity(SortActivity.class).setup().pause().stop().destroy();
        assertEquals(DcSession.list("1  false"), s.answers(close));
        // The saved order has id 0 in third place, where the drag left the first row.
        assertEquals(DcSession.list("1 [{\"id\":1},{\"id\":2},{\"id\":0},{\"id\":3},{\"id\":4}] false"),
                s.answers(s.exec("getDriveData")));
    }

    @Test
    public void aPickedCountryAnswersWithItsCode() {
        DcSession s = new DcSession();
        String choose = s.exec("chooseCountry");
        shadowOf(s.activity()).getNextStartedActivity();
        CountryChooseActivity countries = Robolectric.buildActivity(CountryChooseActivity.class).setup().get();
        ListView list = countries.findViewById(R.id.lv_country);
        // Position 2 is Algeria, answered with its dialling code, and the pick closes the screen.
        list.performItemClick(null, 2, 2);
        assertEquals(DcSession.list("1 {\"country\":\"Algeria\",\"code\":\"213\"} false"), s.answers(choose));
        assertTrue(countries.isFinishing());
        // A longer number starting with 1 gives its own country, not one for the code 1 alone.
        assertEquals("Saint Vincent and the Grenadines", CountryPhone.getCountryByNumber("1784"));
    }

    @Test
    public void tokenUserAndCacheAreKept() {
        DcSession s = new DcSession();
        s.exec("saveToken", "abc");
        s.exec("saveUser", "{\"id\":7}");
        assertEquals("abc", SharedPreferencesUtil.getToken(s.activity()));
        assertEquals("{\"id\":7}", SharedPreferencesUtil.getUser(s.activity()));
        s.exec("removeToken");
        assertEquals(null, SharedPreferencesUtil.getToken(s.activity()));
        String empty = s.answers(s.exec("getCacheSize")).get(0);
        assertTrue(empty.matches("1 [0-9.]+[KMG]B? false"));
        s.exec("startRecord");
        Phone.fix(31.2, 121.4, 5f);
        Phone.fix(31.21, 121.4, 5f);
        s.exec("stopRecord");
        // Two recorded fixes make the cache larger. clearCache answers with the size after
        // clearing, which equals the first reading.
        assertNotEquals(empty, s.answers(s.exec("getCacheSize")).get(0));
        assertEquals(empty, s.answers(s.exec("clearCache")).get(0));
        // Clearing also removed the recorded fixes, so this upload sends none.
        s.exec("uploadData");
        Phone.idle(500);
        assertEquals(0, s.backend.records.size());
    }

    @Test
    public void aConnectedDeviceAnswersItsVersionAndTakesAnUpgrade() throws Exception {
        DcSession s = new DcSession();
        Bike bike = new Bike("C0:11:22:33:44:01", "Calva CAN", true, 2056);
        assertTrue(s.answers(s.exec("getVersion", bike.address)).isEmpty());
        // The connection goes through the BLE central plugin. Its answer has the flag true, while
        // the later getVersion answer has it false.
        String connect = s.plus("BLECentralPlugin", "connect", new JSONArray().put(bike.address));
        assertEquals(DcSession.list("1 1.8 true"), s.answers(connect));
        assertEquals(DcSession.list("1 1.8 false"), s.answers(s.exec("getVersion", bike.address)));

        // A 40-byte file in its own folder; the filepicker.root property, which stays set for the
        // rest of the JVM run, points the file picker there, so item 0 is this file.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "patches");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "patch.bin"))) {
            out.write(new byte[40]);
        }
        System.setProperty("filepicker.root", dir.getPath());
        s.exec("upgrade", bike.address);
        ListView files = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        files.performItemClick(null, 0, 0);
        Phone.idle(50);
        // After the device's first notification, the progress dialog shows all 40 bytes sent; the
        // second notification brings the success toast.
        bike.notify(PlBleService.UUID_RABBIT_UPGRADE_CMD, new byte[]{0x10, 1, 1});
        Phone.idle(100);
        android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(40, progress.getMax());
        assertEquals(40, progress.getProgress());
        bike.notify(PlBleService.UUID_RABBIT_UPGRADE_CMD, new byte[]{0x10, 3, 1});
        Phone.idle(100);
        assertEquals("upgrade success", ShadowToast.getTextOfLatestToast());

        s.exec("upgrade", bike.address);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Phone.idle(50);
        ((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle(50);
        assertEquals("upgrade cancel", ShadowToast.getTextOfLatestToast());

        // An address no device was connected under fails at once, without a file dialog.
        s.exec("upgrade", "C0:11:22:33:44:09");
        assertEquals("upgrade fail", ShadowToast.getTextOfLatestToast());
    }
}
