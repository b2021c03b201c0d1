/*
 * Starts PandoraEntryActivity under Robolectric with the fake phone and backend, and collects each
 * callback the native side sends to the page as a JSONObject tagged with its callback id. The
 * constructor points xUtils at this test's application, reopens the database and installs the page
 * handler before it builds the activity. exec and plus then send a call under a fresh id, and
 * answers picks that id's callbacks out of the shared list in the order they arrived.
 */
package cn.calvadex.client;

import android.app.Activity;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.WebAppActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;
import org.robolectric.android.controller.ActivityController;

/**
 * PandoraEntryActivity started as the DCloud host starts it, with the phone, the backend and the
 * web page that records every callback.
 */
public class DcSession {
    public final List<JSONObject> callbacks = new ArrayList<>();
    public final Backend backend;
    public final ActivityController<PandoraEntryActivity> controller;
    /**
     * Counter behind the callback ids; it starts at 0, so a session's first id is cb1.
     */
    private int ids;

    public DcSession() {
        try {
            Phone.setUp();
            backend = Backend.start();
            // xUtils keeps the application and database of an earlier test in the same sandbox:
            // take this one's
            java.lang.reflect.Field app = x.Ext.class.getDeclaredField("app");
            app.setAccessible(true);
            // The field is static, so the target object passed is null.
            app.set(null, RuntimeEnvironment.getApplication());
            CalvadexApplication.db.close();
            CalvadexApplication.initDB();
        } catch (java.io.IOException | ReflectiveOperationException e) {
            // Any setup failure becomes an AssertionError, so the test fails at once and the
            // constructor declares no checked exception.
            throw new AssertionError(e);
        }
        WebAppActivity.setPage(js -> {
            // plus.bridge.callbackFromNative("id", {...});
            String json = js.substring(js.indexOf(", ") + 2, js.lastIndexOf(")"));
            try {
                callbacks.add(new JSONObject(json).put("id", js.substring(js.indexOf('"') + 1, js.indexOf('"', js.indexOf('"') + 1))));
            } catch (org.json.JSONException e) {
                throw new AssertionError(js, e);
            }
        });
        controller = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
    }

    public Activity activity() {
        return controller.get();
    }

    /** The page calls CorePlugin's action; returns the callback id. */
    public String exec(String action, Object... args) {
        return plus("CorePlugin", "execute", new JSONArray().put(action), args);
    }

    public String plus(String feature, String method, JSONArray head, Object... args) {
        // The call goes out as [id, [head..., args...]], so exec("x", 1) sends ["cb1", ["x", 1]];
        // the head array passed in is itself extended, not copied.
        String id = "cb" + (++ids);
        JSONArray list = head;
        for (Object a : args) {
            list.put(a);
        }
        try {
            controller.get().exec(feature, method, new JSONArray().put(id).put(list));
        } catch (Exception e) {
            throw new AssertionError(method, e);
        }
        Phone.idle(50);
        return id;
    }

    /** The callbacks of one call, as "status message keep". */
    public List<String> answers(String id) {
        List<String> out = new ArrayList<>();
        for (JSONObject c : callbacks) {
            if (c.optString("id").equals(id)) {
                // Missing fields fall back to the opt defaults, so a callback with no status,
                // message or keepCallback reads "0 null false".
                out.add(c.optInt("status") + " " + c.opt("message") + " " + c.optBoolean("keepCallback"));
            }
        }
        return out;
    }

    public static List<String> list(String... s) {
        return Arrays.asList(s);
    }
}
