/*
 * Shares one cached thread pool and one list of running futures among all requests, all guarded by
 * the class lock.
 */
package com.geetest.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the requests off the UI thread; cancelAll cancels what is under way, and no answer of a
 * request started before it is delivered.
 */
public class RequestManager {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final List<Future<?>> RUNNING = new ArrayList<Future<?>>();
    /**
     * cancelAll increments this, and GeetestRequests.run compares it at submit time and at
     * delivery to drop stale answers.
     */
    private static int generation;

    static synchronized int generation() {
        return generation;
    }

    static synchronized void submit(Runnable request) {
        // Finished futures are pruned on each submit, so the list holds only work that cancelAll
        // could still stop.
        for (Iterator<Future<?>> it = RUNNING.iterator(); it.hasNext(); ) {
            if (it.next().isDone()) {
                it.remove();
            }
        }
        RUNNING.add(EXECUTOR.submit(request));
    }

    public static synchronized void cancelAll() {
        generation++;
        for (Future<?> request : RUNNING) {
            // cancel(true) may interrupt a running request; the incremented generation covers
            // answers that are already finished or posted.
            request.cancel(true);
        }
        RUNNING.clear();
    }
}
