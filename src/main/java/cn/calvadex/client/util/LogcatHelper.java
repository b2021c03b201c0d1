package cn.calvadex.client.util;

/**
 * Keeps the logcat dump of the app, when one runs.
 */
public class LogcatHelper {

    private static final LogcatHelper instance = new LogcatHelper();

    private Process logcat;

    public static LogcatHelper getInstance() {
        return instance;
    }

    public synchronized void stop() {
        if (logcat != null) {
            logcat.destroy();
            logcat = null;
        }
    }
}
