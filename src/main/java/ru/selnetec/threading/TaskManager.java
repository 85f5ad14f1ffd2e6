package ru.selnetec.threading;

import android.os.AsyncTask;

/**
 * Starts background tasks on the shared thread pool, so several tasks (some poll and sleep) run at once.
 */
public class TaskManager {
    private static TaskManager sInstance;

    public static synchronized TaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new TaskManager();
        }
        return sInstance;
    }

    public static void execTask(BackgroundTask task) {
        getInstance().setupTask(task);
    }

    public void setupTask(BackgroundTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
