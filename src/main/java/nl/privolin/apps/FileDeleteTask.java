/*
 * Deletes the given paths on a background thread and reports one combined result to an optional
 * callback on the main thread.
 */
package nl.privolin.apps;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then calls back on it
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Each path is tried even after a failure; one failed delete makes the result false,
            // and no paths at all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
