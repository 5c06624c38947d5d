package com.telderen.kumpulansuarahantulengkap;

final class Audio604853$18 implements java.lang.Runnable
{
	final Audio604853 this$0;
	final AudioItem val$item;

	Audio604853$18(Audio604853 audio, AudioItem item)
	{
		super();
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as the listener with no info: title and description from the item,
		// the rest blank.
		this.this$0.removeDialog(3);
		this.this$0.startTimeBlink();
		this.this$0.pendingItem = null; this.this$0.pendingTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		return;
	}
}
