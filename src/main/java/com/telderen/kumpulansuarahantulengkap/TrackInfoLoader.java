/*
 * Runs a subclass's load for the first parameter given to execute on a background thread. It keeps
 * either the ShoutcastInfo or the exception's kind and message in fields, then hands them to the
 * InfoListener on the main thread. AsyncTask runs onPostExecute after doInBackground finishes, so
 * the fields written there are visible when it reads them.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Looks up what a track holds off the UI thread. Exactly one listener call follows, from
 * onPostExecute, and none after cancel: a result, or an error when the load threw.
 * asIllegalState tells that the source answered, but not in the form expected.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
	public interface InfoListener {
		void onGotTrackInfo(String itemUri, ShoutcastInfo info);
		void onError(boolean asIllegalState, String itemUri, String errorMessage);
	}

	private final InfoListener listener;
	private String itemUri;
	private boolean asIllegalState;
	private String errorMessage;

	protected TrackInfoLoader(InfoListener listener) {
		this.listener = listener;
	}

	/** Reads one source; any exception becomes the error call. */
	protected abstract ShoutcastInfo load(Params source) throws Exception;

	@SafeVarargs
	@Override
	protected final ShoutcastInfo doInBackground(Params... sources) {
		// Needs at least one parameter, and any beyond the first are ignored; itemUri is the
		// String.valueOf of the source, so a null source gives "null".
		Params source = sources[0];
		itemUri = String.valueOf(source);
		try {
			return load(source);
		} catch (Exception e) {
			Log.w("TrackInfoLoader", "No track info for " + itemUri, e);
			asIllegalState = e instanceof IllegalStateException;
			errorMessage = String.valueOf(e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// A null from load without an exception also takes the error path, with asIllegalState
		// false and errorMessage still null.
		if (info != null) {
			listener.onGotTrackInfo(itemUri, info);
		} else {
			listener.onError(asIllegalState, itemUri, errorMessage);
		}
	}
}
