/*
 * Deletes the given paths on a background thread, then reports on the main thread, through the
 * optional callback, whether every file that existed was deleted.
 */
package com.mivorio.dev378700.app444886;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the callback gets whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // The non-short-circuit &= still tries later paths after one fails, and a path with no
            // file counts as deleted.
            ok &= !file.exists() || file.delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) callback.onComplete(ok);
    }
}
