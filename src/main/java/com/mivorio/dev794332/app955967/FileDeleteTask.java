package com.mivorio.dev794332.app955967;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells its listener on the main thread whether the
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean successful);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. A file that did not exist also gives false and is reported
        // as a failure.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        // This runs on the main thread and is not called if the task is cancelled.
        listener.onResult(successful);
    }
}
