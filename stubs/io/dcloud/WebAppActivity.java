// Stand-in for the DCloud HTML5+ host (io.dcloud): the activity that runs the web app. Its page is played by
// whoever registers a page listener (here: the example); the page calls plug-ins through exec.
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IWebview;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class WebAppActivity extends Activity {
    private static WebAppActivity current;
    private static Consumer<String> page = js -> { };
    private final Map<String, Object> plugins = new HashMap<>();
    /**
     * Unlike the host's web view, evalJS runs nothing here: it hands the script text to the
     * listener given to setPage.
     */
    private final IWebview webview = js -> page.accept(js);

    public static Activity current() {
        return current;
    }

    public static void setPage(Consumer<String> listener) {
        page = listener;
    }

    public boolean isStreamAppMode() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // The DCloud host shows the web app here; this stub shows only the app's label, centered.
        TextView view = new TextView(this);
        view.setText(getApplicationInfo().loadLabel(getPackageManager()));
        view.setGravity(Gravity.CENTER);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    /** The page calls a plug-in method: plus.bridge.exec(feature, method, args). */
    public void exec(String feature, String method, JSONArray args) throws Exception {
        Object plugin = plugins.get(feature);
        if (plugin == null) {
            plugin = Class.forName(featureClass(feature)).getConstructor().newInstance();
            plugins.put(feature, plugin);
        }
        Method m = plugin.getClass().getMethod(method, IWebview.class, JSONArray.class);
        m.invoke(plugin, webview, args);
    }

    private String featureClass(String feature) throws Exception {
        try (InputStream in = getAssets().open("data/dcloud_properties.xml")) {
            String xml = new String(in.readAllBytes(), "UTF-8");
            Matcher m = Pattern.compile("<feature\\s+name=\"" + Pattern.quote(feature) + "\"\\s+value=\"([^\"]+)\"").matcher(xml);
            if (!m.find()) {
                throw new ClassNotFoundException("no feature " + feature);
            }
            return m.group(1);
        }
    }
}
