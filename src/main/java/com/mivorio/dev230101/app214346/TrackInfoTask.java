package com.mivorio.dev230101.app214346;

import android.os.AsyncTask;

/**
 * Fetches track info off the main thread and hands the result to the listener on the main
 * thread. A cancelled task tells the listener nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Listener {
        void onTrackInfoLoaded(TrackInfo trackInfo);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
