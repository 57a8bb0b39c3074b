/*
 * Runs queued tasks one after another on a single daemon thread named flylog. Being a daemon, that
 * thread does not hold up JVM exit.
 */
package com.ixrenix.apaas.flylog.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkThread {

    // One background worker, so queued records keep their order.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "flylog");
        thread.setDaemon(true);
        return thread;
    });

    public static void queue(Runnable runnable) {
        worker.execute(runnable);
    }

}
