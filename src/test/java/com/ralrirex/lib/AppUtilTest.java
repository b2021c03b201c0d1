/*
 * Checks that AppUtil tells a CAN controller's advertisement from a UART one and from neither. It
 * also checks that AppUtil reads the CAN app id and maps app ids to a BLE module number.
 */
package com.ralrirex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    /**
     * Every call below passes null as the first argument, so none of these checks may depend on
     * it.
     */
    private static final byte[] CAN = Util.hexStringToBytes(
            "020106 0409414243 1107595A08E4862A9E8FE911B176A654D549 05FF59000808");
    private static final byte[] UART = Util.hexStringToBytes("020106 0303F0FF");
    private static final byte[] OTHER = Util.hexStringToBytes("020106 03030F18 05FF59000808");

    @Test
    public void advertisementsTellCanFromUartControllers() {
        assertTrue(AppUtil.isCalvadexCan(null, CAN));
        assertFalse(AppUtil.isCalvadexUart(null, CAN));
        assertEquals(2056, AppUtil.getCalvadexCanAppId(null, CAN));
        assertTrue(AppUtil.isCalvadexUart(null, UART));
        assertFalse(AppUtil.isCalvadexCan(null, UART));
        assertEquals(-1, AppUtil.getCalvadexCanAppId(null, UART));
        assertFalse(AppUtil.isCalvadexCan(null, OTHER) || AppUtil.isCalvadexUart(null, OTHER));
        assertEquals("ABC", Util.nameFromAdv(null, CAN));
    }

    @Test
    public void theAppIdsHighByteIsTheBleModuleFamily() {
        assertEquals(1, AppUtil.getCalvadexCanBle(1536));
        // 2056 is the app id read from CAN above.
        assertEquals(2, AppUtil.getCalvadexCanBle(2056));
        assertEquals(0, AppUtil.getCalvadexCanBle(0));
    }
}
