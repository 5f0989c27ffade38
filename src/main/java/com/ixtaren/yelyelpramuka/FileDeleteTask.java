/*
 * Deletes the given paths on a background thread and hands the combined result to the callback on
 * the main thread.
 */
package com.ixtaren.yelyelpramuka;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the result is true when every one of them is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already missing counts as deleted; &= evaluates the right side every time, so
            // one failure doesn't stop the remaining files, and an empty path list gives true.
            result &= file.delete() || !file.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
