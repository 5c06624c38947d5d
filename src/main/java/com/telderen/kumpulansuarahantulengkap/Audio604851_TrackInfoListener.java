/*
 * Fills Audio604851's track fields from the local TrackInfo for one AudioItem and opens dialog 2;
 * null info still opens it.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604851_TrackInfoListener implements TrackInfoListener {
	final Audio604851 owner;
	final AudioItem item;
	
	Audio604851_TrackInfoListener(Audio604851 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. The shoutcast field is always cleared.
		owner.removeDialog(3);
		// resetBlinker runs on every result, found or not.
		owner.resetBlinker();
		owner.trackTitle = item.title;
		// Without track info, the artist, album and year fall back to empty strings.
		if (info != null) {
			// The values are copied as they are, so a null field inside info reaches the owner
			// unchanged.
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Unlike Audio604851_ShowItemInfo, the pending item and task are cleared only after the
		// fields are filled, though still before showDialog.
		owner.pendingItem = null; owner.pendingTask = null;
		owner.showDialog(2);
	}
}
