/*
 * Runs each firmware update path of PlBleApi against the fake CAN bike and checks the frames the
 * app writes and the onOtaStatus events it sends. Every test connects first, then calls the OTA
 * methods in order: init, set the image path, start. After that, the bike's notifications on the
 * control or rabbit command characteristic move the transfer on. image() makes the update file,
 * and request() plays the bike asking for a window.
 */
package cn.calvadex.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.calvadex.client.DfuService;
import cn.calvadex.client.RnSession;

import com.ralrirex.lib.PlBleService;
import com.ralrirex.lib.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes size bytes where byte i is (byte) i, so the content is known: a 300-byte file runs
     * 0..255, then 0..43.
     */
    private File image(String name, int size) throws Exception {
        File f = dir.newFile(name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private static void request(RnSession s, int offset, int len) {
        // A window request: byte 0 is 7, followed by the offset and the length, written by
        // Util.int2byte at positions 1 and 5.
        byte[] frame = new byte[9];
        frame[0] = 7;
        Util.int2byte(offset, frame, 1);
        Util.int2byte(len, frame, 5);
        s.can.notify(PlBleService.UUID_CAN_CONTROL, frame);
        RnSession.idle(200);
    }

    @Test
    public void aCanUpdateSendsEachWindowTheBikeAsksForAndReportsTheFinish() throws Exception {
        RnSession s = new RnSession().ready().connectCan();
        s.call("ota_helper_init");
        s.call("setOtaPath", image("hmi.bin", 300).getPath());
        s.call("otaStart");
        s.awaitWrite("control 01 2C 01 00 00");

        request(s, 0, 200);
        s.awaitWrite("control 03 80 81");
        // The 200-byte window is reported in two steps, 128 and then 200. The percent matches
        // realSize against the 300-byte image rounded down: 128·100/300 gives 42 and 200·100/300
        // gives 66.
        assertEquals(Arrays.asList("{\"status\":16,\"percent\":42,\"realSize\":128,\"totalSize\":40000}",
                "{\"status\":16,\"percent\":66,\"realSize\":200,\"totalSize\":40000}"), s.events("onOtaStatus"));
        // the same window asked again is sent again
        request(s, 0, 200);
        // Events 0 and 1 came from the first window and events 2 and 3 from the repeat, so index 3
        // is the repeat's final step.
        assertEquals("{\"status\":16,\"percent\":66,\"realSize\":200,\"totalSize\":40000}", s.events("onOtaStatus").get(3));
        // a window past the image is cut at its end
        request(s, 200, 200);
        // Asking for 200 bytes at offset 200 gets only the last 100, reaching realSize 300 and
        // percent 100.
        assertTrue(s.events("onOtaStatus").contains("{\"status\":16,\"percent\":100,\"realSize\":300,\"totalSize\":40000}"));

        s.can.notify(PlBleService.UUID_CAN_CONTROL, new byte[]{6});
        RnSession.idle(100);
        // A one-byte 6 frame ends the update; after the whole image it reports status 0.
        assertEquals("{\"status\":0,\"percent\":0,\"realSize\":0,\"totalSize\":0}", last(s));
    }

    @Test
    public void aCanUpdateEndedEarlyOrStoppedReportsCode10() throws Exception {
        RnSession s = new RnSession().ready().connectCan();
        s.call("ota_helper_init");
        s.call("setOtaPath", image("hmi.bin", 300).getPath());
        s.call("otaStart");
        request(s, 0, 100);
        // The same end frame after only 100 of the 300 bytes counts as a failure.
        s.can.notify(PlBleService.UUID_CAN_CONTROL, new byte[]{6});
        RnSession.idle(100);
        assertEquals("{\"status\":10,\"percent\":0,\"realSize\":0,\"totalSize\":0}", last(s));
        // The error code is set to the last entry of fw_error_info.
        assertEquals(PlBleService.fw_error_info.length - 1, PlBleService.fw_error_code);

        s.call("otaStart");
        s.call("otaStop");
        assertEquals("{\"status\":10,\"percent\":0,\"realSize\":0,\"totalSize\":0}", last(s));
    }

    @Test
    public void aRabbitUpdateSendsHeaderThenDataInBlocksAndIsVerified() throws Exception {
        RnSession s = new RnSession();
        // appId and patchInfo are set before connecting, so the start-up sees this bike with those
        // values.
        s.can.appId = 2056;
        s.can.patchInfo = new byte[]{(byte) 0xA1, 0x43, 0, 0};
        s.ready().connectCan();
        assertEquals(true, s.call("isRabbit", 2056));
        assertEquals("1.58.4.0", s.call("getPatchVersion"));
        s.call("ota_helper_init");
        s.call("setOtaBleRabbitPath", image("ble.bin", 2300).getPath());
        s.call("otaBleRabbitStart");
        s.awaitWrite("upcmd 01 FC 08 00 00");
        s.can.notify(PlBleService.UUID_RABBIT_UPGRADE_CMD, new byte[]{0x10, 1, 1});
        RnSession.idle(200);
        // The header carries the image's first bytes, 00 01 02 and so on, as written by image().
        s.awaitWrite("upcmd 02 00 01 02 03 04 05 06 07 08 09 0A 0B");
        // the block ends at offset 2012: the rest waits for the module's block ack
        s.awaitWrite("updata");
        RnSession.idle(200);
        // 2012 of 2300 bytes gives percent 87, from 201200 / 2300 rounded down.
        assertTrue(s.events("onOtaStatus").contains("{\"status\":16,\"percent\":87,\"realSize\":2012,\"totalSize\":40000}"));
        assertTrue(s.events("onOtaStatus").stream().noneMatch(e -> e.contains("\"realSize\":2300")));
        // The block ack lets the rest of the data go out, followed by the upcmd 03 frame.
        s.can.notify(PlBleService.UUID_RABBIT_UPGRADE_CMD, new byte[]{0x11});
        s.awaitWrite("upcmd 03");
        s.can.notify(PlBleService.UUID_RABBIT_UPGRADE_CMD, new byte[]{0x10, 3, 0});
        RnSession.idle(100);
        assertEquals("{\"status\":12,\"percent\":0,\"realSize\":0,\"totalSize\":0}", last(s));
    }

    @Test
    public void aNordicUpdateDropsTheLinkAndStartsTheDfuServiceWithTheZip() throws Exception {
        RnSession s = new RnSession().ready().connectCan();
        File zip = image("ble1536.zip", 300);
        s.call("setOtaBlePath", zip.getPath(), s.can.address, s.can.name, 300);
        s.call("otaBleStart");
        Intent dfu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started before, so they are skipped until the DFU one
        // appears.
        while (dfu != null && !DfuService.class.getName().equals(dfu.getComponent().getClassName())) {
            dfu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(s.can.address, dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertEquals(zip.getPath(), dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));
        // The third status event, 1, coming after the 0 and 2 from connecting, shows the link was
        // dropped before DFU.
        assertEquals("1", s.events("onDeviceStatusChanged").get(2));
        RnSession.idle(2100);
        assertEquals(2, s.events("onOtaStatus").size());
    }

    private static String last(RnSession s) {
        return s.events("onOtaStatus").get(s.events("onOtaStatus").size() - 1);
    }
}
