package com.telderen.kumpulansuarahantulengkap;

final class Audio604854$18 implements Runnable
{
	Audio604854$18(Audio604854 audio, AudioItem audiotemplocal)
	{
		this.localAudio604854 = audio;
		this.item = audiotemplocal;
	}
	
	private final Audio604854 localAudio604854;
	private final AudioItem item;
	
	@Override
	public final void run()
	{
		// Shows only the item's own title and description; every fetched field is left blank.
		localAudio604854.removeDialog(3);
		localAudio604854.resetBlink ();
		localAudio604854.pendingItem = null; localAudio604854.pendingTask = null;
		localAudio604854.trackInfoTitle = item.title;
		localAudio604854.trackInfoArtist = "";
		localAudio604854.trackInfoAlbum = "";
		localAudio604854.trackInfoYear = "";
		localAudio604854.trackInfoShoutcast = "";
		localAudio604854.trackInfoDescription = item.description;
		// The scroll position is reset after the fields are assigned, as showTrackInfo does.
		localAudio604854.trackInfoScrollY = 0;
		localAudio604854.showingTrackInfo = true;
		localAudio604854.showDialog(2);
	}
}
