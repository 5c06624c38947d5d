package com.telderen.kumpulansuarahantulengkap;

final class Audio604853$17 implements TrackInfoListener
{
	final Audio604853 this$0;
	final AudioItem val$item;

	Audio604853$17(Audio604853 audio, AudioItem item)
	{
		super();
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.this$0.removeDialog(3);
		this.this$0.startTimeBlink();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without info, artist, album and year are blanked so values from an earlier track do not
		// show.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// Set before showDialog(2) so the dialog sees the flag.
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null; this.this$0.pendingTask = null;
		this.this$0.showDialog(2);
		return;
	}
}
