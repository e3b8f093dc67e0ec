package com.melrodor.sdk.other;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs tasks by id on the main thread, now or after a delay. A run turns its params into an input
 * with parseParams, then calls runTask and onTaskDone.
 */
public abstract class DelayedTaskHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract Object parseParams(Object... params);

    public abstract void runTask(Object input, String taskId);

    public abstract void onTaskDone();

    public void postTask(String taskId, Object[] params) {
        postTaskDelayed(0, taskId, params);
    }

    public void postTaskDelayed(long delay, final String taskId, final Object[] params) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                runTask(parseParams(params), taskId);
                onTaskDone();
            }
        }, taskId, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Removes the pending tasks of these ids.
     */
    public void cancelTasks(String[] taskIds) {
        for (String taskId : taskIds) {
            handler.removeCallbacksAndMessages(taskId);
        }
    }
}
