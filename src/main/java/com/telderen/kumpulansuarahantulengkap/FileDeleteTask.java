/*
 * Deletes each path on a background thread, combines the results with a logical AND, and passes
 * that result to the callback on the main thread.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread and reports back on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** success is true only when every file was deleted. */
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // &= keeps going after a failure, so one missing file does not stop the rest from being
        // deleted. File.delete returns false for a missing file.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleted(success);
    }
}
