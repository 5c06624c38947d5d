package com.telderen.kumpulansuarahantulengkap;

final class Audio604849$17 implements TrackInfoListener {
	final Audio604849 owner;
	final AudioItem item;
	
	Audio604849$17(Audio604849 paramAudio604849, AudioItem paramAudioItem) {
		owner = paramAudio604849;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The shoutcast field is always cleared.
		owner.removeDialog(3);
		owner.stopBlink();
		owner.trackInfoTitle = item.title;
		// Without track info, the artist, album and year fall back to empty strings.
		if (paramTrackInfo != null) {
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null; owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
