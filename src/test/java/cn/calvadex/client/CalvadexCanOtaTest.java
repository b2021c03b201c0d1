/*
 * Drives the CAN update screen against an `RnSession` fake. The screen is opened through the
 * `plBleOTA` call and an image is picked through the document picker. The update is then
 * confirmed, a data request from the device is simulated, and the update is cancelled, with a
 * check of the writes and the screen after each step.
 */
package cn.calvadex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.ralrirex.lib.PlBleService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalvadexCanOtaTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The `plBleOTA` call with the CAN device's address starts the update screen. The Intent it
     * started is replayed into a fully set-up activity.
     */
    private CalvadexCanOta open(RnSession s) {
        s.call("plBleOTA", s.can.address);
        Intent started = shadowOf(s.activity).getNextStartedActivity();
        return Robolectric.buildActivity(CalvadexCanOta.class, started).setup().get();
    }

    /**
     * The button opens `ACTION_OPEN_DOCUMENT`, and the test answers with the file's URI. The idle
     * gives the screen time to handle the result.
     */
    private static void pick(CalvadexCanOta ota, int button, File file) {
        ota.findViewById(button).performClick();
        Intent picker = shadowOf(ota).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(ota).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Documents.of(file)));
        RnSession.idle(50);
    }

    private File file(String name) throws Exception {
        File f = dir.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 300 zero bytes, so every picked image is 300 bytes long.
            out.write(new byte[300]);
        }
        return f;
    }

    @Test
    public void withoutALinkTheScreenAsksToReconnect() {
        RnSession s = new RnSession().ready();
        CalvadexCanOta ota = open(s);
        ota.findViewById(R.id.btn_HMI_update).performClick();
        // With no CAN link, the update button only shows this toast.
        assertEquals("Please Reconnect", ShadowToast.getTextOfLatestToast());
        ota.findViewById(R.id.ll_back).performClick();
        assertTrue(ota.isFinishing());
    }

    @Test
    public void aPickedImageIsConfirmedUpdatedAndCancelled() throws Exception {
        RnSession s = new RnSession().ready().connectCan();
        CalvadexCanOta ota = open(s);
        assertEquals("Ready: 1536.1.8", ((TextView) ota.findViewById(R.id.tv_state)).getText().toString());

        // A file without the .bin ending is rejected before any confirm dialog.
        pick(ota, R.id.btn_HMI_file, file("hmi.txt"));
        assertEquals("Please choice file with .bin!", ShadowToast.getTextOfLatestToast());

        pick(ota, R.id.btn_HMI_file, file("hmi.bin"));
        assertEquals("hmi.bin", ((TextView) ota.findViewById(R.id.tv_HMI_file)).getText().toString());
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RnSession.idle(50);
        // Start command 0x01 followed by the size: 300 is 0x012C, which goes out little-endian as
        // 2C 01.
        s.awaitWrite("control 01 2C 01");

        // Frame 7 asks for a window of the image; its bytes hold 0 and then 100 as little-endian
        // ints, and the progress check below shows that 100 bytes were sent.
        byte[] request = {7, 0, 0, 0, 0, 100, 0, 0, 0};
        s.can.notify(PlBleService.UUID_CAN_CONTROL, request);
        RnSession.idle(200);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The maximum is the image size; the progress is 100 because the window is smaller than
        // one 128-byte chunk, so a single frame carries it all.
        assertEquals(300, progress.getMax());
        assertEquals(100, progress.getProgress());

        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RnSession.idle(100);
        // Cancelling writes 0x04 on the control characteristic and shows the cancel text.
        s.awaitWrite("control 04");
        assertEquals("Manual cancel", ((TextView) ota.findViewById(R.id.tv_HMI_update)).getText().toString());
    }
}
