package com.mivorio.dev794332.app955967;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track-info dialog shows: {@link Loader} (a live stream's
 * status) and {@link AssetMetadataTask} / {@link StreamMetadataTask} (a file's tags). A screen keeps
 * the running one so it can cancel it when the progress dialog is cancelled or the screen goes.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
