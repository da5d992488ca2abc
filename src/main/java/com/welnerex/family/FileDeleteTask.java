/*
 * Deletes the given paths on a worker thread, then passes one flag to the callback on the main
 * thread; with no paths the flag is true.
 */
package com.welnerex.family;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether every one of them is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as gone, and a failed delete still lets the loop try the rest.
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is dropped.
        if (callback != null)
            callback.onFileDeleted(success);
    }
}
