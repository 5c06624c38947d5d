/*
 * Fills Audio604853's track info fields from the local TrackInfo of one AudioItem and opens the
 * track info dialog; a null result still opens it.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604853_TrackInfoListener implements TrackInfoListener
{
	final Audio604853 owner;
	final AudioItem item;

	Audio604853_TrackInfoListener(Audio604853 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The progress dialog is removed before the track info dialog is shown at the end.
		owner.removeDialog(Audio604853.ID_TRACK_INFO_PROGRESS_DIALOG);
		// startTimeBlink runs on every result, whether info was found or not.
		owner.startTimeBlink();
		owner.trackInfoTitle = item.title;
		// Without info, artist, album and year are blanked so values from an earlier track do not
		// show.
		if (info != null) {
			// The values are copied as they are, so a null field inside info reaches the owner
			// unchanged.
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before the dialog is shown so the dialog sees the flag.
		owner.showingTrackInfo = true;
		// Unlike Audio604853_ShowItemInfo, the pending item and task are cleared only after the
		// fields are filled, though still before the dialog opens.
		owner.pendingItem = null; owner.pendingTask = null;
		owner.showDialog(Audio604853.ID_TRACK_INFO_DIALOG);
		return;
	}
}
