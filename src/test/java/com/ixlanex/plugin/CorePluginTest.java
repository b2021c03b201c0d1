package com.ixlanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import cn.calvadex.client.DcSession;
import cn.calvadex.client.Phone;
import cn.calvadex.client.util.DbUtil;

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
        s.exec("startRecord");
        Phone.fix(31.2, 121.4, 5.5f);
        JSONObject record = new JSONObject(s.answers(listener).get(0).split(" ")[1]);
        assertEquals(7, record.getLong("userId"));
        assertEquals(60, record.getInt("cadence"));
        assertEquals("5.50", record.getString("speed"));
        s.exec("stopRecord");
        Phone.fix(31.3, 121.4, 5.5f);
        assertEquals(1, s.answers(listener).size());
        assertEquals(1, DbUtil.findNotUploadRecordList().size());

        s.exec("uploadData");
        Phone.idle(500);
        assertEquals(1, s.backend.records.size());
        assertTrue(DbUtil.findNotUploadRecordList() == null || DbUtil.findNotUploadRecordList().isEmpty());
        s.exec("uploadData");
        Phone.idle(500);
        assertEquals(1, s.backend.records.size());
    }
}
