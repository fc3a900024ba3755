package com.mivorio.dev130378.app157393;

import android.os.AsyncTask;

/**
 * The base of the track-info fetchers, the type of the screens' task field: a cancelled task
 * delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
