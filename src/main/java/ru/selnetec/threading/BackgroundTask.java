/*
 * Runs a subclass's exec() through AsyncTask's background step and hands its Boolean result to
 * postExec() in onPostExecute. Any exception from either step is logged and kept in the exception
 * field, and a failed exec() yields false.
 */
package ru.selnetec.threading;

import android.os.AsyncTask;

import com.orhanobut.logger.Logger;

public abstract class BackgroundTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "BackgroundTask";

    private String taskName;
    /**
     * Holds the exception caught in doInBackground or onPostExecute; one from postExec overwrites
     * one from exec.
     */
    private Exception exception;

    public String getTaskName() {
        return taskName;
    }

    public Exception getException() {
        return exception;
    }

    public BackgroundTask(String taskName) {
        this.taskName = taskName;
    }

    public BackgroundTask() {
    }

    protected abstract Boolean exec();
    protected abstract void postExec(Boolean result);

    @Override
    protected Boolean doInBackground(Void... params) {
        // A task cancelled before this runs returns false without calling exec.
        if(isCancelled()){
            return false;
        }

        try {
            return exec();
        }
        catch (Exception e) {
            Logger.t(TAG).d(e.toString());
            this.exception = e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean res) {
        // An exec failure is only logged here; postExec still runs and receives false.
        if(this.exception != null) {
            Logger.t(TAG).d("asynctask execute error",this.exception);
        }

        try {
            postExec(res);
        }
        catch (Exception e) {
            Logger.t(TAG).d("asynctask post execute error",e);
            this.exception = e;
            this.cancel(true);
        }
    }
}
