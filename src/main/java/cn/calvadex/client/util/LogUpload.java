package cn.calvadex.client.util;

import cn.calvadex.client.CalvadexApplication;
import cn.calvadex.client.api.PlBleApi;

import com.ralrirex.lib.Util;

public class LogUpload {

    /** Turns the BLE library's file log on, under the app's folders, once the module starts. */
    public static void logInit(PlBleApi api) {
        Util.logfile_context = CalvadexApplication.getContext();
    }
}
