package com.lantavel.eminembestsongtop;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the listener on the main thread whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onComplete(boolean result);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Uses &= rather than && so every file is tried even after one fails. With no paths
            // the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, after doInBackground.
        listener.onComplete(result);
    }
}
