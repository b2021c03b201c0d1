// Stand-in for the DCloud HTML5+ host (io.dcloud): the running web app.
package io.dcloud.feature.internal.sdk;

import io.dcloud.WebAppActivity;
import io.dcloud.common.DHInterface.IApp;

public class SDK {
    public static IApp obtainCurrentApp() {
        return WebAppActivity::current;
    }
}
