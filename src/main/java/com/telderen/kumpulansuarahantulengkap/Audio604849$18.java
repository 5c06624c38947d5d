package com.telderen.kumpulansuarahantulengkap;

final class Audio604849$18 implements Runnable {
	final Audio604849 owner;
	final AudioItem item;
	
	Audio604849$18(Audio604849 paramAudio604849, AudioItem paramAudioItem) {
		owner = paramAudio604849;
		item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// This gives the same fields as a missing track info, but prepareTrackInfoDialog runs
		// before the fields are filled.
		owner.removeDialog(3);
		Audio604849.resetBlinker(owner);
		Audio604849.prepareTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio604849.refreshTrackDisplay(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
