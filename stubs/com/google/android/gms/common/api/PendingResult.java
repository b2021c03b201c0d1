// Stand-in for Google Play services: a call running in the background; its result is awaited or handed
// to a callback on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PendingResult<R extends Result> {
    private final FutureTask<R> task;
    private final R timedOut;

    public PendingResult(Callable<R> call, R timedOut) {
        this.task = new FutureTask<>(call);
        this.timedOut = timedOut;
        new Thread(task, "gms-call").start();
    }

    public R await(long time, TimeUnit unit) {
        try {
            return task.get(time, unit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return timedOut;
        }
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Thread(() -> {
            final R result = await(60, TimeUnit.SECONDS);
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }, "gms-result").start();
    }
}
