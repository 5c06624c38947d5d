package com.telderen.kumpulansuarahantulengkap;

final class Audio604851$17 implements TrackInfoListener {
	final Audio604851 owner;
	final AudioItem item;
	
	Audio604851$17(Audio604851 paramAudio604851, AudioItem paramAudioItem) {
		owner = paramAudio604851;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The shoutcast field is always cleared.
		owner.removeDialog(3);
		owner.resetBlinker();
		owner.trackTitle = item.title;
		// Without track info, the artist, album and year fall back to empty strings.
		if (paramTrackInfo != null) {
			owner.trackArtist = paramTrackInfo.artist;
			owner.trackAlbum = paramTrackInfo.album;
			owner.trackYear = paramTrackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null; owner.pendingTask = null;
		owner.showDialog(2);
	}
}
