// Stand-in for the DCloud HTML5+ host (io.dcloud): the running web app.
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IApp {
    Activity getActivity();
}
