/*
 * Drives the app under Robolectric from lines read on standard input, one command per line, and
 * prints tagged lines (OPENED, TOAST, DIALOG, STARTED, FINISHED and others) so that a reader or a
 * script can follow what the screen did. run prepares the phone, a backend and two bikes, then
 * passes each line to command, which runs handle and then report. handle turns a word into a
 * click, typed text, a list tap, a key press, a bridge call or a bike or location input. report
 * idles the main looper and prints what changed since the previous line. Activities live on a
 * stack of controllers: report pushes the ones the app starts inside its own package, and pops the
 * ones that finish, handing each result to the activity beneath.
 */
package cn.calvadex.client;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import cn.calvadex.client.widget.pulltorefresh.PullToRefreshListView;

import com.facebook.react.bridge.JavaMethodWrapper;
import com.facebook.react.bridge.WritableNativeMap;
import com.ralrirex.lib.Util;

import io.dcloud.WebAppActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric, driven by typed lines (see README). Not matched by surefire's
 * default includes: started through ConsoleMain.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InteractiveSession {
    /**
     * Controllers of the activities this session opened, with the newest at the head: launch
     * pushes, top() reads the head, and report pops the activities that are finishing.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Index into the application's list of shown toasts: report prints only the toasts from here
     * on and then advances it, so each toast is printed once.
     */
    private int toastsSeen;
    /**
     * Texts of the dialog that was last reported, or empty when none was showing; report prints
     * DIALOG only when the current texts differ from these.
     */
    private String lastDialog = "";
    /**
     * The last started intent that had no component and was not a permission request, kept by
     * report until a "result" command answers it; null while nothing waits.
     */
    private Intent lastForResult;
    private Bike canBike;
    private Bike uartBike;
    private Backend backend;
    /**
     * Counter behind the page callback ids; it is incremented before use, so the first id is
     * "cb1".
     */
    private int callbacks;
    /**
     * Texts of the pop-up that was last reported, compared the same way as lastDialog.
     */
    private String lastPopup = "";

    @Test
    public void run() throws Exception {
        // Phone.setUp runs before anything else: it turns Bluetooth and location on, grants fine
        // location and sets the property that lets bound services be created, all before the first
        // activity opens.
        Phone.setUp();
        backend = Backend.start();
        WebAppActivity.setPage(js -> System.out.println("CALLBACK " + js));
        // For a WritableNativeMap only its "data" entry is printed; any other payload is printed
        // as it is.
        Phone.onEvent((name, data) -> System.out.println("EVENT " + name + " "
                + (data instanceof WritableNativeMap ? ((WritableNativeMap) data).get("data") : data)));
        // Two bikes are built, and each one prints every write it receives as "BIKE name <-
        // characteristic hex" so that the bytes the app sends show up in the output.
        canBike = new Bike("C0:11:22:33:44:01", "Calva CAN", true, 1536);
        uartBike = new Bike("C0:11:22:33:44:02", "Calva UART", false, 0);
        for (Bike b : new Bike[]{canBike, uartBike}) {
            b.onWrite = (uuid, data) -> System.out.println("BIKE " + b.name + " <- " + Bike.nameOf(uuid) + " " + Util.byte2HexStr_haspace(data));
        }
        System.out.println("READY " + RuntimeEnvironment.getApplication().getClass().getName());
        // With start arguments, the session opens them exactly as if "open" plus the arguments had
        // been typed as the first line.
        String start = System.getProperty("session.start", "");
        if (!start.isEmpty()) {
            command("open " + start);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped; "quit" or the end of input ends
            // the loop, and BYE is printed either way.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            command(line);
        }
        System.out.println("BYE");
    }

    /**
     * Echoes the line, runs it, and reports even when it threw: any Throwable becomes an ERROR
     * line with the app frame from where, so a single bad line never ends the session.
     */
    private void command(String line) {
        System.out.println("> " + line);
        try {
            handle(line);
        } catch (Throwable t) {
            System.out.println("ERROR " + t + where(t));
        }
        report();
    }

    /** The app's frame a failure came from. */
    static String where(Throwable t) {
        // Walks to the innermost cause, then returns its first frame in a cn.calvadex or com.
        // class, e.g. " at cn.calvadex.client.activity.LoginActivity.onCreate(...)"; returns empty
        // when no frame matches.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("cn.calvadex") || e.getClassName().startsWith("com.")) {
                return " at " + e;
            }
        }
        return "";
    }

    /** One typed line. */
    protected void handle(String line) throws Exception {
        // Splits off only the command word, so the rest keeps its inner spaces for the commands
        // that split it again themselves.
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "open":
                open(rest);
                break;
            case "click":
                // The target is found by resource id name or by visible text (see find); NO VIEW
                // is printed when neither matches.
                View v = find(rest);
                if (v == null) {
                    System.out.println("NO VIEW " + rest);
                } else {
                    v.performClick();
                }
                break;
            case "type": {
                // "type ID TEXT": the text may contain spaces, and with no text given the field is
                // cleared.
                String[] a = rest.split("\\s+", 2);
                View e = find(a[0]);
                if (e instanceof EditText) {
                    ((EditText) e).setText(a.length > 1 ? a[1] : "");
                } else {
                    System.out.println("NO EDIT " + a[0]);
                }
                break;
            }
            case "item": {
                AbsListView list = firstList(root());
                // The row view comes from the adapter rather than the list's children, so a
                // position that is off screen can still be tapped; a position at or past the count
                // prints NO ITEM.
                int pos = Integer.parseInt(rest);
                if (list == null || pos >= list.getAdapter().getCount()) {
                    System.out.println("NO ITEM " + rest);
                } else {
                    list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
                }
                break;
            }
            case "list": {
                AbsListView list = firstList(root());
                // Rows come from the adapter, so off-screen rows are listed too; with no visible
                // list the output is "LIST 0".
                int n = list == null ? 0 : list.getAdapter().getCount();
                System.out.println("LIST " + n);
                for (int i = 0; i < n; i++) {
                    System.out.println("  " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
                }
                break;
            }
            case "back":
                // A down and then an up key event, the pair a hardware back press delivers to the
                // top activity.
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "screen":
                System.out.println("SCREEN " + top().getClass().getName() + " " + texts(top().getWindow().getDecorView()));
                break;
            case "wait":
                Phone.idle(Long.parseLong(rest));
                break;
            case "screenshot":
                screenshot(rest);
                break;
            case "rn": {
                String[] a = rest.split("\\s+", 2);
                // The rest after the method name is wrapped in brackets as a JSON array, e.g. "rn
                // NAME 1, \"a\"" gives [1,"a"]; its length, 2 here, selects the overload of the
                // PlBleApi method, and only a sync method's return value is printed.
                JSONArray args = new JSONArray("[" + (a.length > 1 ? a[1] : "") + "]");
                JavaMethodWrapper method = Phone.nativeMethod("PlBleApi", a[0], args.length());
                Object ret = method.invoke(args);
                if (method.isSync()) {
                    System.out.println("RETURN " + ret);
                }
                break;
            }
            case "grant":
            case "deny":
                // Answers the top activity's last permission request; NO REQUEST is printed when
                // there is none or it was already answered.
                if (!Phone.answerPermissions(top(), w[0].equals("grant"))) {
                    System.out.println("NO REQUEST");
                }
                break;
            case "result":
                if (lastForResult == null) {
                    System.out.println("NO REQUEST");
                } else {
                    String[] r = rest.split("\\s+", 2);
                    // "result OK [path]": any word other than OK cancels, and a path becomes the
                    // data intent's Uri through Documents.of.
                    int code = r[0].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                    Intent data = r.length > 1 ? new Intent().setData(Documents.of(new File(r[1]))) : null;
                    // When OK answers a Bluetooth enable request, the adapter is switched on
                    // first, so the activity sees it on once the result arrives.
                    if (code == Activity.RESULT_OK && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(lastForResult.getAction())) {
                        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                    }
                    Intent request = lastForResult;
                    // Cleared before delivery, so a request is answered only once even if
                    // receiveResult throws.
                    lastForResult = null;
                    shadowOf(top()).receiveResult(request, code, data);
                }
                break;
            case "bike":
                bike(rest.split("\\s+", 3));
                break;
            case "js": {
                // the page calls CorePlugin's execute: [callbackId, [action, args...]]
                String[] a = rest.split("\\s+", 2);
                // The action word is JSON-quoted and the rest is appended as further elements,
                // e.g. "js NAME 1, 2" gives ["NAME", 1, 2]; page then wraps this with a callback
                // id.
                JSONArray call = new JSONArray("[" + JSONObject.quote(a[0]) + (a.length > 1 ? ", " + a[1] : "") + "]");
                page("CorePlugin", "execute", call);
                break;
            }
            case "plus": {
                String[] a = rest.split("\\s+", 3);
                // "plus FEATURE METHOD args": the args are comma-separated JSON values and may be
                // left out.
                page(a[0], a[1], new JSONArray("[" + (a.length > 2 ? a[2] : "") + "]"));
                break;
            }
            case "fix": {
                String[] a = rest.split("\\s+");
                // "fix LAT LNG [SPEED]": the speed defaults to 0.
                Phone.fix(Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? Float.parseFloat(a[2]) : 0);
                break;
            }
            case "place": {
                String[] a = rest.split("\\s+");
                backend.addPlace(a[0], Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                break;
            }
            case "drag": {
                String[] a = rest.split("\\s+");
                AbsListView list = firstList(root());
                // The numbers are adapter positions turned into child indices, so both rows must
                // be on screen: with the first visible position at 3, "drag 4 6" uses children 1
                // and 3. The swipe runs from one row's centre to the other's, in the list's
                // coordinates.
                View from = list.getChildAt(Integer.parseInt(a[0]) - list.getFirstVisiblePosition());
                View to = list.getChildAt(Integer.parseInt(a[1]) - list.getFirstVisiblePosition());
                Phone.swipe(list, from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f,
                        to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f);
                break;
            }
            case "pull": {
                View list = firstOf(root(), PullToRefreshListView.class);
                // The swipe runs down the middle of the first visible pull-to-refresh list, from 5
                // px below its top to half its height.
                Phone.swipe(list, list.getWidth() / 2f, 5, list.getWidth() / 2f, list.getHeight() / 2f);
                break;
            }
            default:
                System.out.println("UNKNOWN " + line);
        }
    }

    /** The page calls plus.bridge.exec(feature, method, [callbackId, args]). */
    private void page(String feature, String method, JSONArray args) throws Exception {
        // The call is [cbN, args]; CALL is printed before exec, so any CALLBACK lines from the
        // call come after it.
        JSONArray call = new JSONArray().put("cb" + (++callbacks)).put(args);
        System.out.println("CALL cb" + callbacks);
        ((WebAppActivity) WebAppActivity.current()).exec(feature, method, call);
    }

    /** bike advertise [can|uart] [RSSI] | notify NAME HEX | drop | appid N | fw VERSION */
    private void bike(String[] a) {
        // A second word of "uart" picks the UART bike, and any other word, or none, picks the CAN
        // bike; "advertise" uses an RSSI of -60 when none is given.
        Bike b = a.length > 1 && a[1].equals("uart") ? uartBike : canBike;
        switch (a[0]) {
            case "advertise":
                b.advertise(a.length > 2 ? Integer.parseInt(a[2]) : -60);
                break;
            case "notify":
                // "notify" ignores that choice and goes to the CAN bike if it is connected, else
                // to the UART bike; the name is looked up in Bike.NAMES first and otherwise parsed
                // as a UUID, and the hex may be empty.
                Bike target = canBike.isConnected() ? canBike : uartBike;
                UUID uuid = Bike.NAMES.containsKey(a[1]) ? Bike.NAMES.get(a[1]) : UUID.fromString(a[1]);
                target.notify(uuid, Util.hexStringToBytes(a.length > 2 ? a[2] : ""));
                break;
            case "drop":
                canBike.drop();
                uartBike.drop();
                break;
            case "appid":
                canBike.appId = Integer.parseInt(a[1]);
                break;
            case "fw":
                canBike.fwVersion = a[1];
                break;
            default:
                System.out.println("UNKNOWN bike " + a[0]);
        }
    }

    private void open(String spec) throws Exception {
        String[] a = spec.split("\\s+");
        // A leading dot stands for the app package, e.g. ".activity.LoginActivity" becomes
        // "cn.calvadex.client.activity.LoginActivity".
        String name = a[0].startsWith(".") ? "cn.calvadex.client" + a[0] : a[0];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        for (int i = 1; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            // Every extra is a string, and a word without "=" gives its key an empty value.
            intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
        }
        launch(intent);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        // The class is read back from the intent's component, so launch serves both open and the
        // app's own startActivity calls; setup then takes the activity through create, start and
        // resume to visible.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
        stack.push(controller);
        controller.setup();
        System.out.println("OPENED " + c.getName());
    }

    protected Activity top() {
        // Returns null when no activity is open; the commands that call it then fail with an ERROR
        // line.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The view tree a command works on: the showing dialog's or pop-up's, else the top activity's. */
    private View root() {
        // A showing dialog wins over a showing pop-up, which wins over the top activity, so
        // commands act on whatever window is in front.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            return d.getWindow().getDecorView();
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView();
        }
        return top().getWindow().getDecorView();
    }

    /** A view by resource id name, or by its text; "-" is the first text field. */
    private View find(String name) {
        View r = root();
        // "-" returns the first visible EditText. Otherwise the name is looked up as an id in the
        // app's package and then in android's, and if no view has that id, the first visible
        // TextView whose whole text equals the name is used.
        if (name.equals("-")) {
            return firstOf(r, EditText.class);
        }
        int id = r.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id == 0) {
            id = r.getResources().getIdentifier(name, "id", "android");
        }
        View v = id != 0 ? r.findViewById(id) : null;
        return v != null ? v : byText(r, name);
    }

    private static View byText(View v, String text) {
        // An invisible view hides its whole subtree; the search is depth-first in child order, and
        // the first match wins.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = byText(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static AbsListView firstList(View v) {
        return firstOf(v, AbsListView.class);
    }

    static <T extends View> T firstOf(View v, Class<T> type) {
        // Depth-first, and unlike byText a matching view that is not visible is skipped while its
        // children are still searched.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = firstOf(g.getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The visible texts of a view tree: buttons in brackets, progress bars as value/max. */
    static String texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return String.join(" | ", out);
    }

    private static void collect(View v, List<String> out) {
        // Button is tested before TextView because every Button is also a TextView; empty texts
        // are dropped, and a determinate bar shows as e.g. "40/100".
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof Button) {
            out.add("[" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            out.add(((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax());
        }
        // List rows are not descended into; the "list" command prints them from the adapter
        // instead.
        if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    static void idle() {
        Phone.idle(30);
    }

    /** Prints what reached the screen since the last line: toasts, dialogs, activities. */
    private void report() {
        // Idling first lets posted work run, so toasts, dialogs and started activities caused by
        // the command have arrived before anything is printed.
        idle();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("TOAST " + toastText(toasts.get(toastsSeen)));
        }
        Dialog d = ShadowDialog.getLatestDialog();
        String dialog = d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
        if (!dialog.equals(lastDialog)) {
            System.out.println(dialog.isEmpty() ? "DIALOG closed" : "DIALOG " + dialog);
            lastDialog = dialog;
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String shown = popup != null && popup.isShowing() ? texts(popup.getContentView()) : "";
        if (!shown.equals(lastPopup)) {
            System.out.println(shown.isEmpty() ? "POPUP closed" : "POPUP " + shown);
            lastPopup = shown;
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("STARTED " + describe(started));
            ComponentName c = started.getComponent();
            // Started intents are drained: one without a component that is not a permission
            // request waits for "result" (e.g. an enable-Bluetooth request), one inside the app's
            // package is launched onto the stack, and any other is only printed.
            if (c == null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                lastForResult = started;
            } else if (c != null && c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                try {
                    launch(started);
                } catch (Throwable t) {
                    System.out.println("ERROR " + t + where(t));
                }
            }
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("SERVICE " + describe(service));
        }
        // Pops finishing activities from the top and destroys each one, then hands its result code
        // and data to the new top with the popped activity's own intent, resumes it and idles; the
        // loop repeats in case that activity is finishing too.
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Activity a = done.get();
            Intent data = shadowOf(a).getResultIntent();
            System.out.println("FINISHED " + a.getClass().getName() + " result=" + shadowOf(a).getResultCode()
                    + (data != null ? " " + describe(data) : ""));
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                try {
                    shadowOf(top()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), data);
                } catch (Throwable ignored) {
                    // the activity was not started for a result
                }
                stack.peek().resume();
            }
            idle();
        }
    }

    static String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        // Names the intent by component class, else by action, else "intent", then adds its data
        // Uri and each extra as key=value, with arrays written by Arrays.toString.
        s.append(intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() != null ? intent.getAction() : "intent");
        if (intent.getData() != null) {
            s.append(" ").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String k : extras.keySet()) {
                Object v = extras.get(k);
                s.append(" ").append(k).append("=").append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
            }
        }
        return s.toString();
    }

    private static String toastText(Toast t) {
        try {
            // Reads the private "text" field of the toast's shadow by reflection, and gives "?"
            // when that field cannot be read.
            Object shadow = Shadow.extract(t);
            Field f = shadow.getClass().getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(shadow));
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    /** A window on top of the screen: the screen dimmed, the window in its middle. */
    private static void drawOver(Canvas canvas, Bitmap bmp, View window) {
        canvas.save();
        // 0x80000000 is black at half alpha; the window is centred, e.g. 1080 px of bitmap and an
        // 800 px window translate it by 140; save and restore keep the translation from reaching
        // later draws.
        canvas.drawColor(0x80000000);
        canvas.translate((bmp.getWidth() - window.getWidth()) / 2f, (bmp.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        canvas.restore();
    }

    private void screenshot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // Each side is at least 1 px, since a zero-sized view cannot back a bitmap. A dialog and
        // then a pop-up are drawn over the white-backed activity, each one dimming what is beneath
        // it.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            drawOver(canvas, bmp, d.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            drawOver(canvas, bmp, popup.getContentView().getRootView());
        }
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT " + file + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }
}
