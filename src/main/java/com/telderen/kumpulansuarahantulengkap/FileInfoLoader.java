/*
 * Checks that a track can be opened by MediaMetadataRetriever, choosing how to open it from the
 * URI scheme.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the metadata of a track file or URL; a source that can't be read is the error call. A
 * file has no stream status, so the result is ShoutcastInfo.empty().
 */
public class FileInfoLoader extends TrackInfoLoader<String> {
	public FileInfoLoader(InfoListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastInfo load(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			Uri uri = Uri.parse(url);
			// No scheme means a plain path, and a file: URI passes its path. Any other scheme,
			// such as http, uses the URL overload with empty headers.
			if (uri.getScheme() == null) {
				retriever.setDataSource(url);
			} else if ("file".equals(uri.getScheme())) {
				retriever.setDataSource(uri.getPath());
			} else {
				retriever.setDataSource(url, new HashMap<String, String>());
			}
			return ShoutcastInfo.empty();
		} finally {
			// Released even when setDataSource throws, so the failure reaches the caller without
			// leaking the retriever.
			retriever.release();
		}
	}
}
