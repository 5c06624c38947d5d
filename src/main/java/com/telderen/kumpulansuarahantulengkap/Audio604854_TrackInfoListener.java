package com.telderen.kumpulansuarahantulengkap;

final class Audio604854$17 implements TrackInfoListener
{
	Audio604854$17 (Audio604854 audio, AudioItem audiotemplocal)
	{
		this.localAudio604854 = audio;
		this.item = audiotemplocal;
	}
	
	private final Audio604854 localAudio604854;
	private final AudioItem item;
	
	@Override
	public final void onTrackInfo (TrackInfo trackinfo)
	{
		localAudio604854.removeDialog (3);
		localAudio604854.resetBlink ();
		
		localAudio604854.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackinfo != null)
		{
			localAudio604854.trackInfoArtist = trackinfo.artist;
			localAudio604854.trackInfoAlbum = trackinfo.album;
			localAudio604854.trackInfoYear = trackinfo.year;
		} else
		{
			localAudio604854.trackInfoArtist = "";
			localAudio604854.trackInfoAlbum = "";
			localAudio604854.trackInfoYear = "";
		}
		// This listener never supplies Shoutcast data, so that field is always blank.
		localAudio604854.trackInfoShoutcast = "";
		localAudio604854.trackInfoDescription = item.description;
		localAudio604854.trackInfoScrollY = 0;
		// Set before showDialog so the dialog is built in its track-info state.
		localAudio604854.showingTrackInfo = true;
		localAudio604854.pendingItem = null; localAudio604854.pendingTask = null;
		localAudio604854.showDialog (2);
	}
}
