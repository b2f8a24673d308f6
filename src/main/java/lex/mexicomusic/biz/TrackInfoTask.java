package lex.mexicomusic.biz;

import android.os.AsyncTask;

/**
 * Base of the track info tasks. The subclass reads the info on the worker thread; the result goes
 * to the listener on the main thread. A cancelled task does not call its listener: whoever
 * cancelled it has already dealt with the busy dialog.
 *
 * @param <P> what the task is executed with.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /**
     * Receives the info of a finished task.
     */
    interface Listener {

        /**
         * Called on the main thread with the info read, or TrackInfo.none() when there
         * was none.
         */
        void onTrackInfoReady(TrackInfo info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoReady(info);
    }
}
