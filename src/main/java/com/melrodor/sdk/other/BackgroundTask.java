package com.melrodor.sdk.other;

/**
 * Work that TaskExecutor runs off the main thread.
 */
public abstract class BackgroundTask {

    public abstract Object doInBackground(Object... objects);
}
