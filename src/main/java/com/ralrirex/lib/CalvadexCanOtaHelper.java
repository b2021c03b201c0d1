package com.ralrirex.lib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Firmware update of a CAN node (HMI, controller, battery, sensor) over the control
 * characteristic. start() sends the start command {0x01, size}; the device then asks for windows
 * of the image (control frame 7, handled by PlBleService, which sets request_offset and
 * request_len), and each window goes out as data frames {0x03, bytes...}, one after the write of
 * the one before. Frame 6 ends the update, frame 5 reports a device error.
 */
public class CalvadexCanOtaHelper {
    private static final String TAG = "CalvadexCanOtaHelper";
    private static final int CHUNK = 128;

    public interface Callback {
        void onFinish(int status);

        /** Bytes sent so far and the percent of the image. */
        void onProgress(int offset, int percent);

        int cbSendCommand(byte[] data);

        int cbSendData(byte[] data);
    }

    /** 1 while no update runs (the service's polls run); 2 while one does (traffic on control). */
    public static int fw_update_stage = 1;
    public static long start_time = 0;
    public static long end_time = 0;
    public static int path_size = 0;
    public static int real_len = 0;
    public static int request_len = 0;
    public static int request_offset = -1;
    public static int request_last_len = 0;

    public InputStream mInputStream = null;

    private final Context mContext;
    private final Callback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPath;

    public CalvadexCanOtaHelper(Context context, Callback callback) {
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    /** Opens a file path or a content:// URI string. */
    static InputStream open(Context context, String path) throws IOException {
        if (path.startsWith("content:")) {
            return context.getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(path);
    }

    /** The image's size in bytes, or -1 when it can't be read. */
    static int size(Context context, String path) {
        try (InputStream in = open(context, path)) {
            int size = 0;
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                size += n;
            }
            return size;
        } catch (IOException e) {
            Log.e(TAG, "can't read " + path + ": " + e);
            return -1;
        }
    }

    public int setPatchFilePath(String path) {
        mPath = path;
        path_size = size(mContext, path);
        return path_size;
    }

    public synchronized void start() {
        try {
            mInputStream = new BufferedInputStream(open(mContext, mPath));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start: " + e);
            finish(Util.PL_INPUT_ERR);
            return;
        }
        real_len = 0;
        request_len = 0;
        request_last_len = 0;
        request_offset = -1;
        fw_update_stage = 2;
        start_time = System.currentTimeMillis();
        byte[] cmd = new byte[5];
        cmd[0] = 0x01;
        Util.int2byte(path_size, cmd, 1);
        if (Util.PL_OK != mCallback.cbSendCommand(cmd)) {
            finish(Util.PL_BT_ERR);
        }
    }

    public synchronized void stop() {
        if (mInputStream != null) {
            finish(10);
        }
    }

    /** PL_OK: the device asked for data, or the last frame went out; 3: the device failed. */
    synchronized void onDataSent(int status) {
        if (mInputStream == null) {
            return;
        }
        if (Util.PL_OK != status) {
            finish(status);
            return;
        }
        if (real_len >= request_len) {
            return;
        }
        byte[] frame = new byte[1 + Math.min(CHUNK, request_len - real_len)];
        frame[0] = 0x03;
        try {
            int n = mInputStream.read(frame, 1, frame.length - 1);
            if (n != frame.length - 1) {
                throw new IOException("image ends at " + (real_len + Math.max(n, 0)));
            }
        } catch (IOException e) {
            Log.e(TAG, "read: " + e);
            finish(Util.PL_INPUT_ERR);
            return;
        }
        real_len += frame.length - 1;
        mCallback.cbSendData(frame);
        mCallback.onProgress(real_len, path_size > 0 ? (int) (real_len * 100L / path_size) : 0);
    }

    /** 0: the device has the whole image; 10: it ended early. */
    synchronized void onCommandSent(int status) {
        if (mInputStream != null) {
            finish(status);
        }
    }

    /** Reported on the main thread, after the service has set fw_error_code. */
    private void finish(final int status) {
        end_time = System.currentTimeMillis();
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException ignored) {
                // nothing more to read
            }
            mInputStream = null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFinish(status);
            }
        });
    }
}
