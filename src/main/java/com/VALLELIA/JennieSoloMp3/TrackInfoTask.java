package com.VALLELIA.JennieSoloMp3;

import android.os.AsyncTask;

/**
 * A background read of a track's info from some source.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, TrackInfo> {
}
