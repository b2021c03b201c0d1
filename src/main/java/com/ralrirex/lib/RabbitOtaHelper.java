package com.ralrirex.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Firmware update of the rabbit BLE module over its upgrade characteristics. The start command
 * {0x01, size} is acked by the module ({16, 1, 1}); the command {0x02, the image's 12 header
 * bytes} follows; then the rest of the image goes to the data characteristic, one packet after
 * the write of the one before, and at each 2000-byte block end after the module's block ack (17);
 * the end command {0x03} is answered {16, 3, 1} when the image verifies, else {16, 3, 0}.
 */
public class RabbitOtaHelper {
    private static final String TAG = "RabbitOtaHelper";
    static final int HEADER = 12;

    public interface Callback {
        void onFinish(int status);

        /** Bytes sent so far and the percent of the image. */
        void onProgress(int offset, int percent);

        int cbSendCommand(byte[] data);

        int cbSendData(byte[] data);
    }

    private enum Stage { IDLE, START, HEADER, DATA, VERIFY }

    /** The image offset sent so far. */
    public static int mOffset = 0;

    private final Context mContext;
    private final Callback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private byte[] mImage;
    private int mPacket;
    private Stage mStage = Stage.IDLE;

    public RabbitOtaHelper(Context context, Callback callback) {
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    public int setPatchFilePath(String path) {
        mPath = path;
        return CalvadexCanOtaHelper.size(mContext, path);
    }

    /** mtu: the usable bytes of a packet; patchLenSize: the bytes of the size in the start command. */
    public synchronized void start(int mtu, int patchLenSize) {
        try (InputStream in = CalvadexCanOtaHelper.open(mContext, mPath)) {
            mImage = new byte[CalvadexCanOtaHelper.size(mContext, mPath)];
            if (mImage.length <= HEADER || in.read(mImage) != mImage.length) {
                throw new IOException("image too short");
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start: " + e);
            finish(Util.PL_INPUT_ERR);
            return;
        }
        mPacket = mtu;
        mOffset = 0;
        CalvadexCanOtaHelper.start_time = System.currentTimeMillis();
        byte[] cmd = new byte[1 + patchLenSize];
        cmd[0] = 0x01;
        for (int i = 0; i < patchLenSize && i < 4; i++) {
            cmd[1 + i] = (byte) (mImage.length >> (8 * i));
        }
        mStage = Stage.START;
        if (Util.PL_OK != mCallback.cbSendCommand(cmd)) {
            finish(Util.PL_BT_ERR);
        }
    }

    public synchronized void stop() {
        if (mStage != Stage.IDLE) {
            finish(10);
        }
    }

    /** 0: the last command was taken; anything else ends the update with that code. */
    public synchronized void onCommandSent(int status) {
        if (mStage == Stage.IDLE) {
            return;
        }
        if (0 != status) {
            finish(status);
        } else if (mStage == Stage.START) {
            byte[] cmd = new byte[1 + HEADER];
            cmd[0] = 0x02;
            System.arraycopy(mImage, 0, cmd, 1, HEADER);
            mStage = Stage.HEADER;
            mCallback.cbSendCommand(cmd);
        } else if (mStage == Stage.HEADER) {
            mOffset = HEADER;
            mStage = Stage.DATA;
            onDataSent(Util.PL_OK);
        } else if (mStage == Stage.VERIFY) {
            finish(0);
        }
    }

    /** The last data packet was written, or the module acked a block: send the next. */
    public synchronized void onDataSent(int status) {
        if (mStage != Stage.DATA) {
            return;
        }
        if (mOffset >= mImage.length) {
            mStage = Stage.VERIFY;
            mCallback.cbSendCommand(new byte[]{0x03});
            return;
        }
        // a packet never crosses a block end
        int blockEnd = (mOffset - HEADER) / 2000 * 2000 + 2000 + HEADER;
        int len = Math.min(mPacket, Math.min(blockEnd, mImage.length) - mOffset);
        byte[] packet = new byte[len];
        System.arraycopy(mImage, mOffset, packet, 0, len);
        mOffset += len;
        mCallback.cbSendData(packet);
        mCallback.onProgress(mOffset, (int) (mOffset * 100L / mImage.length));
    }

    private void finish(final int status) {
        CalvadexCanOtaHelper.end_time = System.currentTimeMillis();
        mStage = Stage.IDLE;
        mImage = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFinish(status);
            }
        });
    }
}
