package com.ralrirex.lib;

import java.util.ArrayList;

/**
 * Deferred reconnect that replays the autoConnect, writeDelay and UUID lists of the original
 * connect call.
 */
final class PlBleService$7 implements Runnable {
    final PlBleService bleService;
    final int val$autoConnect;
    final int val$writeDelay;
    final ArrayList val$charNotify;
    final ArrayList val$serviceUuid;
    final ArrayList val$charWrite;

    PlBleService$7(final PlBleService this$0,
                   int autoConnect,
                   int writeDelay,
                   ArrayList charNotify,
                   ArrayList serviceUuid,
                   ArrayList charWrite) {
        this.bleService = this$0;
        this.val$autoConnect = autoConnect;
        this.val$writeDelay = writeDelay;
        this.val$charNotify = charNotify;
        this.val$serviceUuid = serviceUuid;
        this.val$charWrite = charWrite;
    }

    @Override
    public final void run() {
        PlLog.d("call connect " + bleService.maxRetries);
        // bt_device is read when run() executes, not when the task is built, so it connects to
        // whatever device is current at that moment.
        bleService.connect(bleService.bt_device,
                val$autoConnect,
                val$writeDelay,
                val$charNotify,
                val$serviceUuid,
                val$charWrite);
    }
}
