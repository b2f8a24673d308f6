package lex.mexicomusic.biz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread. Run it with execute(path); the callback gets the result
 * on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
