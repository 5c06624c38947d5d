/*
 * Bundled sounds go through the shared TrackInfoLoader flow, with an AssetFileDescriptor as the
 * input.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled sound's metadata; a file that can't be read is the error call. A file has no
 * stream status, so the result is ShoutcastInfo.empty(). The descriptor is closed here.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {
	public AssetInfoLoader(InfoListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastInfo load(AssetFileDescriptor file) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length pick out the sound inside the packed asset file; the descriptor
			// alone would start at the beginning of the whole file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return ShoutcastInfo.empty();
		} finally {
			// Both the retriever and the descriptor are released even when setDataSource throws,
			// so callers must not reuse the descriptor.
			retriever.release();
			file.close();
		}
	}
}
