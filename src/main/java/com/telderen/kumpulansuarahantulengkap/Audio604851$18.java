package com.telderen.kumpulansuarahantulengkap;

final class Audio604851$18 implements Runnable {
	final Audio604851 owner;
	final AudioItem item;
	
	Audio604851$18(Audio604851 paramAudio604851, AudioItem paramAudioItem) {
		owner = paramAudio604851;
		item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// This gives the same fields as a missing track info, but prepareTrackInfoDialog runs
		// before the fields are filled.
		owner.removeDialog(3);
		Audio604851.resetBlinker(owner);
		Audio604851.prepareTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio604851.refreshTrackDisplay(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
