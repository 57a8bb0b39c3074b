/*
 * Lets a subclass split work across threads. execute runs onPreExecute on the calling thread and
 * doInBackground on a shared pool, then posts the result to the main looper.
 */
package com.ixrenix.ipush.core.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread, then onPostExecute with its result on the main thread.
 */
public abstract class BackgroundTask<Params, Result> {
    /**
     * All tasks share this pool. A cached pool starts a new thread whenever none is idle, so tasks
     * run in parallel with no cap.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        onPreExecute();
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Result result = doInBackground(params);
            main.post(() -> onPostExecute(result));
        });
    }
}
