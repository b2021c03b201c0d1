/*
 * Checks how MainActivity gets Bluetooth ready, with each test building its own RnSession.
 * Permission answers, Bluetooth being on and the bound service decide whether plBleInit makes the
 * app ready. Calls made before that point must ask again for what is missing rather than act. The
 * tests read the Robolectric shadows for requested permissions and started activities, and the
 * events the JavaScript side records.
 */
package cn.calvadex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.ralrirex.lib.PlBleService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAsksForBluetoothPermissionsThenBindsTheServiceAndReachesJs() {
        RnSession s = new RnSession();
        // Building the session alone asks for both permissions, and nothing is ready until they
        // are answered.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(s.activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(MainActivity.isBleReady);

        s.ready();
        assertTrue(MainActivity.isBleReady);
        assertTrue(PlBleService.getInstance().getBleScanCb() != null);
        // Once ready, the app also sends the device brand to JavaScript.
        assertEquals(Arrays.asList("robolectric"), s.events("androidDeviceBrand"));

        s.controller.pause().resume();
        assertEquals(Arrays.asList("1"), s.events("onResume"));
    }

    @Test
    public void aGuardedCallBeforeTheServiceIsReadyChecksBluetoothAgainAndReturns() {
        RnSession s = new RnSession();
        shadowOf(s.activity).getLastRequestedPermission();
        // The permissions were never answered, so neither call may start a scan: the advertisement
        // below must find nothing.
        s.call("plBleInit");
        s.call("scanDevice");
        s.can.advertise(-60);
        assertTrue(s.events("onDeviceFound").isEmpty());
        // The refused call asked for the scan permission again.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(s.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aScreenThatNeverBoundClosesAndOneMadeAgainBindsOnceBluetoothIsOn() {
        RnSession refused = new RnSession();
        Phone.answerPermissions(refused.activity, false);
        // as on a phone, unbinding what was never bound throws
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // Destroying a screen whose service never bound must not let the unbind exception escape.
        refused.controller.pause().stop().destroy();
        // Reset so that the next session unbinds normally.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(false);

        RnSession s = new RnSession().ready();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, the recreated screen asks the user to turn it on instead of binding.
        s.controller.recreate();
        MainActivity again = s.controller.get();
        Intent enable = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        // Answering that request with RESULT_OK after Bluetooth is on lets the screen bind the
        // service.
        shadowOf(again).receiveResult(enable, Activity.RESULT_OK, null);
        RnSession.idle(50);
        assertTrue(again.mService != null);
    }

    @Test
    public void bluetoothOffAsksToTurnItOnFirst() {
        RnSession s = new RnSession();
        s.ready();
        // Forced back to false so that scanDevice takes its not-ready path.
        MainActivity.isBleReady = false;
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        s.call("scanDevice");
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(s.activity).getNextStartedActivity().getAction());
    }
}
