/*
 * Exercises the JavaScript-facing PlBleApi methods through RnSession: scanning, connecting CAN and
 * UART bikes, decoding the frames they notify, writing requests and commands, and the mail, store
 * and toast helpers. Each test builds a session, usually calls ready() and often connectCan(),
 * then drives the fake bikes and asserts on the recorded events and writes. Writes are cleared
 * between steps so that each awaitWrite matches only the newest request.
 */
package cn.calvadex.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.calvadex.client.RnSession;

import com.ralrirex.lib.PlBleService;
import com.ralrirex.lib.Util;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlBleApiTest {

    @Test
    public void scanReportsEachBikeOnceAndStopEmptiesTheList() {
        RnSession s = new RnSession().ready();
        s.call("scanDevice");
        s.can.advertise(-60);
        s.uart.advertise(-70);
        // The CAN bike advertises again with a stronger signal. No new event is sent, but the
        // stored rssi becomes -40, while the last event still shows -60.
        s.can.advertise(-40);
        List<String> found = s.events("onDeviceFound");
        assertEquals(2, found.size());
        assertEquals("[{\"type\":0,\"btAddr\":\"C0:11:22:33:44:01\",\"name\":\"Calva CAN\",\"rssi\":-60,\"appId\":1536},"
                + "{\"type\":1,\"btAddr\":\"C0:11:22:33:44:02\",\"name\":\"Calva UART\",\"rssi\":-70,\"appId\":0}]", found.get(1));
        assertEquals(-40, cn.calvadex.client.MainActivity.device_list.get(0).rssi);

        s.call("scanStopBfDevice");
        assertTrue(cn.calvadex.client.MainActivity.device_list.isEmpty());
        s.uart.advertise(-70);
        // Once scanning has stopped, a further advertisement adds no event.
        assertEquals(2, s.events("onDeviceFound").size());
    }

    @Test
    public void aCanBikeConnectsThroughItsStartUpAndItsFramesAreDecoded() {
        RnSession s = new RnSession().ready().connectCan();
        assertEquals(Arrays.asList("0", "2"), s.events("onDeviceStatusChanged"));
        assertEquals("1.8", s.call("getDevFwVer"));

        // One frame yields five decoded values, each sent as its own onDataReceived event.
        s.rx("02 F8 32 00 08 32 D2 04 07 10 00 E8 03");
        assertEquals(Arrays.asList("{\"cmd\":67,\"value\":\"50\"}", "{\"cmd\":235,\"value\":\"12.34\"}",
                "{\"cmd\":75,\"value\":\"7\"}", "{\"cmd\":210,\"value\":\"16\"}", "{\"cmd\":113,\"value\":\"10.00\"}"),
                s.events("onDataReceived"));
        s.rx("02 F8 32 00 08 32 D2 04 07 10 00 E8 03");
        // The identical frame sent again adds no events.
        assertEquals(5, s.events("onDataReceived").size());
        assertEquals(new JSONArray(Arrays.asList(2)).toString(), s.call("can_node_list").toString());

        s.call("disconnect");
        assertEquals(Arrays.asList("0", "2", "1"), s.events("onDeviceStatusChanged"));
    }

    @Test
    public void aUartBikeConnectsAtOnceAndItsFramesAreDecoded() {
        RnSession s = new RnSession().ready();
        s.uart.advertise(-60);
        s.call("connectUARTDevice", s.uart.address);
        RnSession.idle(300);
        assertEquals(Arrays.asList("0", "2"), s.events("onDeviceStatusChanged"));

        s.uart.notify(PlBleService.UUID_UART_NOTIFY, Util.hexStringToBytes("02 01 44 02 00 FB 42 03"));
        // a wrong checksum is dropped
        s.uart.notify(PlBleService.UUID_UART_NOTIFY, Util.hexStringToBytes("02 01 44 02 01 FB 42 03"));
        RnSession.idle(50);
        assertEquals(Arrays.asList("{\"cmd\":68,\"value\":\"25.1\"}"), s.events("onDataReceived"));

        // a packet in three frames for a command id above 0x7F
        s.uart.notify(PlBleService.UUID_UART_NOTIFY, Util.hexStringToBytes("AB 01 D1"));
        s.uart.notify(PlBleService.UUID_UART_NOTIFY, Util.hexStringToBytes("02 12 34"));
        s.uart.notify(PlBleService.UUID_UART_NOTIFY, Util.hexStringToBytes("46 AA 55"));
        RnSession.idle(50);
        // The three notifications are joined into one packet and reported once, as command 209.
        assertEquals(Arrays.asList("{\"cmd\":68,\"value\":\"25.1\"}", "{\"cmd\":209,\"value\":\"1234\"}"),
                s.events("onDataReceived"));
    }

    @Test
    public void requestsAndCommandsWriteTheirFramesToTheBike() throws Exception {
        RnSession s = new RnSession().ready().connectCan();
        s.call("getBatteryInfo");
        s.awaitWrite("tx 13 21 64 01");
        // getBatteryInfo writes two frames that differ only in the fourth byte, 00 and then 01;
        // awaitWrite waits for the second.
        assertEquals(Arrays.asList("tx 13 21 64 00 00", "tx 13 21 64 01 00"), s.writes);
        s.writes.clear();
        s.call("getHmiUnitSwitch");
        s.awaitWrite("tx 13 19 63 0D 00");
        s.writes.clear();
        s.call("processCanCmd", 176, 0, new JSONArray("[1]"), 0);
        s.awaitWrite("tx 13 10 3D 04 01 00");
        s.writes.clear();
        // sendDataEncry on the TX characteristic writes the given bytes unchanged.
        s.call("sendDataEncry", new JSONArray("[1,2,3]"), PlBleService.UUID_CAN_TRANSMIT_TX.toString(), false);
        s.awaitWrite("tx 01 02 03");

        // injected frames are decoded as the bike's
        s.call("processCanData", new JSONArray("[2, 248, 50, 0, 8, 60, 210, 4, 7, 16, 0, 232, 3]"));
        assertEquals("{\"cmd\":67,\"value\":\"60\"}", s.events("onDataReceived").get(0));
    }

    @Test
    public void aSegmentedParameterReadEndsWithItsAckAndTheAppGoesOn() {
        RnSession s = new RnSession().ready().connectCan();
        s.rx("02 F8 32 00 08 32 D2 04 07 10 00 E8 03");
        s.call("getParameters", 17);
        s.awaitWrite("tx 13 11 60 11 00");
        // The reply comes in three frames. Only after the last one is the value reported and the
        // ack written.
        s.rx("02 9C 60 11 01 40");
        s.rx("02 9D 00 00 02 01 02");
        s.rx("02 9E 00 01 00");
        assertTrue(s.events("onDataReceived").contains("{\"cmd\":24593,\"value\":\"0\"}"));
        s.awaitWrite("tx 13 12 60 11 00");
        s.writes.clear();
        s.call("getBatteryInfo");
        // A new request still goes out, so the finished read no longer holds the queue.
        s.awaitWrite("tx 13 21 64 00 00");
    }

    @Test
    public void firmware1_10StartsUpAndRecordsAndModelsAreReadWhole() {
        RnSession s = new RnSession().ready();
        // Set before connectCan so that the start-up runs with firmware 1.10.
        s.can.fwVersion = "1.10";
        s.connectCan();

        // two records of the second battery take one more block
        s.call("getBatteryInfo2");
        s.awaitWrite("tx 13 79 64 01 00");
        s.rx("0F F8 64 00 04 02 00 00 00");
        // The reply to block 01 makes the app ask for block 02.
        s.awaitWrite("tx 13 79 64 02 00");

        // the sensor's model comes under its own id
        s.rx("01 F8 00 00 00");
        PlBleService.getInstance().set_can_node_model(true);
        s.call("getCanNodeInfo", 1);
        for (String item : new String[]{"00", "01", "02"}) {
            s.rx("01 9C 60 " + item + " 00 02");
            // Each item's payload ends in 3 followed by the item's last digit: 4D 30, 4D 31 and 4D
            // 32.
            s.rx("01 9D 00 00 02 4D 3" + item.substring(1));
            s.rx("01 9E 00 01 00");
        }
        // The model arrives under its own command id, read whole from the three items.
        assertTrue(s.events("onDataReceived").contains("{\"cmd\":90114,\"value\":\"M2\"}"));
    }

    @Test
    public void connectingAnotherBikeDropsTheOpenLinkAndConnectsTheNewOne() {
        RnSession s = new RnSession().ready();
        s.uart.advertise(-60);
        s.call("connectUARTDevice", s.uart.address);
        RnSession.idle(300);
        assertTrue(s.uart.isConnected());
        s.can.advertise(-60);
        s.call("connectDevice", s.can.address, 0, s.can.appId);
        // 800 ms lets the old link close and the new one open.
        RnSession.idle(800);
        assertTrue(s.can.isConnected());
        // Only one bike stays connected.
        assertTrue(!s.uart.isConnected());
    }

    @Test
    public void limitsRoundTripAndEncryptedCommandsAreBuiltUpTo24Bytes() {
        RnSession s = new RnSession().ready().connectCan();
        s.call("setCurrentLimit", 0, 25);
        s.call("setCurrentLimit", 1, 200);
        // Limits set by index come back in a nine-value array, with unset entries at 0.
        assertEquals("[25, 200, 0, 0, 0, 0, 0, 0, 0]", s.call("getCurrentLimit").toString());
        // The command id comes first, followed by each character's code: a is 97, b is 98 and c is
        // 99.
        assertEquals("[8, 97, 98, 99]", s.call("genCmdEncry", 8, "abc").toString());
        // 25 characters plus the id would make 26 bytes, over the 24-byte limit, so the result is
        // empty.
        assertEquals("[]", s.call("genCmdEncry", 8, "0123456789012345678901234").toString());
    }

    @Test
    public void mailMarketAndToastReachTheSystem() {
        RnSession s = new RnSession().ready();
        s.call("sendEmail");
        Intent mail = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        s.call("goToMarket", "market://details?id=x");
        assertEquals("market://details?id=x", shadowOf(s.activity).getNextStartedActivity().getDataString());
        s.call("show", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // with no mail app, as with no store, nothing opens and the app goes on
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        s.call("sendEmail");
        s.call("goToMarket", "market://details?id=x");
        s.call("show", "still here");
        // The later toast shows that the failed starts did not stop the app.
        assertEquals("still here", ShadowToast.getTextOfLatestToast());
    }
}
