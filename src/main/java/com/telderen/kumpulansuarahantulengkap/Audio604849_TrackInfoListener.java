/*
 * Fills the owner's info fields from the local TrackInfo for one AudioItem and opens dialog 2;
 * null info still opens it.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604849_TrackInfoListener implements TrackInfoListener {
	final Audio604849 owner;
	final AudioItem item;
	
	Audio604849_TrackInfoListener(Audio604849 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. The shoutcast field is always cleared.
		owner.removeDialog(3);
		// stopBlink runs on every result, found or not.
		owner.stopBlink();
		owner.trackInfoTitle = item.title;
		// Without track info, the artist, album and year fall back to empty strings.
		if (info != null) {
			// The values are assigned as they are, so a null field inside info reaches the owner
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
		owner.showingTrackInfo = true;
		// Unlike Audio604849_ShowItemInfo, the item and task are dropped only after the fields are
		// filled, though still before showDialog.
		owner.trackInfoItem = null; owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
