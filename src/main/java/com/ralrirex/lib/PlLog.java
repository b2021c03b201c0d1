/*
 * Writes log lines through log4j's root logger to a timestamped file and to logcat, but only while
 * Util.get_filelog_enable() returns true. The first enabled call runs initConfig. It picks a log
 * folder under the app's external Documents files directory when storage is mounted, or under its
 * internal files directory otherwise, creates it, and configures the appenders through
 * PlLogConfigurator. buildMessage then prefixes each message with the calling file and method
 * name.
 */
package com.ralrirex.lib;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class PlLog
{
    private static final org.apache.log4j.Logger logger = Logger.getRootLogger();

    /**
     * initialized becomes true only after configure() returns, so a skipped or failed setup is
     * tried again on the next log call.
     */
    private static boolean initialized = false;

    private PlLog() {
    }

    private static String getLogFn()
    {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        return "pl_" + dateFormat.format(date) + ".log";
    }

    private static void initConfig()
    {

        if (!initialized) {

            // Without a context no path can be built, so setup stops without setting initialized,
            // and every later call tries again.
            if (Util.logfile_context == null) {
                Log.e("PlLog", "logfile context is null");
                return;
            }

            String basePath = "";

            String rootPath = "";

            String fileName = "";

            final PlLogConfigurator logConfigurator = new PlLogConfigurator();

            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                basePath = Util.logfile_context
                        .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        + File.separator;
                rootPath = Util.logfile_context
                        .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        + File.separator + "log";

                // When Util.sdcardInvalid rejects the external path, both paths are rewritten with
                // Util.sdcardValidPath, keeping the log folder tied to the base folder.
                if (Util.sdcardInvalid(basePath)) {
                    basePath = Util.sdcardValidPath(basePath);
                    rootPath = Util.sdcardValidPath(rootPath);
                }
            }else{
                basePath = Util.logfile_context
                        .getFilesDir() + File.separator;
                rootPath = Util.logfile_context
                        .getFilesDir() + File.separator + "log";
            }
            Log.d("PlLog", "rootPath: " + rootPath);
            File file = new File(basePath);
            if (!file.exists()) {
                file.mkdirs();
            }

            File file_temp = new File(rootPath);
            if (!file_temp.exists()) {
                file_temp.mkdirs();
            }

            // The file name is fixed once, at setup: getLogFn gives "pl_", then
            // year-month-day_hour_minute_second, then ".log". A fresh load of the class therefore
            // starts a new file.
            fileName = getLogFn();

            logConfigurator.setFileName(rootPath
                    + File.separator + fileName);
            logConfigurator.setRootLevel(Level.DEBUG);
            logConfigurator.setUseFileAppender();
            logConfigurator.setFilePattern("[%d] %m%n");
            logConfigurator.setImmediateFlush();
            logConfigurator.setInternalDebugging();
            logConfigurator.setMaxBackupSize();
            logConfigurator.setMaxFileSize();
            logConfigurator.setUseLogCatAppender();
            logConfigurator.setLogCatPattern("%m%n");
            logConfigurator.configure();
            initialized = true;
        }
    }

    private static void verbose(String message) {
        // The enable check comes before initConfig, so no folder or file is created while file
        // logging is off.
        if (!Util.get_filelog_enable())
            return;
        initConfig();
        logger.debug(buildMessage(message));
    }

    public static void d(String message) {
        if (!Util.get_filelog_enable())
            return;

        initConfig();
        logger.debug(buildMessage(message));
    }

    private static void info(String message) {
        if (!Util.get_filelog_enable())
            return;
        initConfig();
        logger.info(buildMessage(message));
    }

    private static void warn(String message) {
        if (!Util.get_filelog_enable())
            return;
        initConfig();
        logger.warn(buildMessage(message));
    }

    private static void error(String message) {
        if (!Util.get_filelog_enable())
            return;
        initConfig();
        logger.error(buildMessage(message));
    }

    private static String buildMessage(final String message)
    {
        initConfig();
        // Index 2 skips buildMessage itself (0) and the wrapper such as d (1), landing on the
        // wrapper's caller. A call from anywhere other than a one-level wrapper would name the
        // wrong frame.
        StackTraceElement caller = new Throwable().fillInStackTrace()
                .getStackTrace()[2];
        String clazz = caller.getFileName();
        // file names may be missing or have no extension in stripped builds
        if (clazz == null) {
            clazz = "";
        }
        // The file name is cut at its first dot, so Foo.java with method run gives "Foo.run():
        // message"; a name with no dot is kept whole.
        int dot = clazz.indexOf('.');

        return ((dot >= 0 ? clazz.substring(0, dot) : clazz) + '.' +
                caller.getMethodName() + "(): " + message);
    }
}
