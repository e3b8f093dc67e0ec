/*
 * Runs named background tasks on one cached thread pool, shared through a lazily created
 * singleton. Each task renames its pool thread before it runs, and runtime exceptions are logged
 * instead of reaching the pool.
 */
package com.melrodor.sdk.other;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background tasks on a shared pool; each runs on a thread named after it.
 */
public class TaskExecutor {

    private static TaskExecutor instance;

    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    private TaskExecutor() {
    }

    public void execute(final String name, final BackgroundTask task) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                // Pool threads are reused, so the name stays until the next task renames the
                // thread.
                Thread.currentThread().setName(name);
                try {
                    task.doInBackground();
                } catch (RuntimeException e) {
                    Logger.error("TaskExecutor", name, e.toString());
                }
            }
        });
    }
}
