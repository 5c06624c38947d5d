package com.telderen.kumpulansuarahantulengkap;

/**
 * Forwards Shoutcast lookup results for one item to Audio604854.
 */
final class Audio604854$16 implements RemoteInfoLoader.ResultListener
{
	Audio604854$16(Audio604854 audio, AudioItem audiotemplocal)
	{
		this.localAudio604854 = audio;
		this.item = audiotemplocal;
	}
	
	private final Audio604854 localAudio604854;
	private final AudioItem item;
	
	@Override
	public final void onResult (ShoutcastInfo shoutcastinfo)
	{
		localAudio604854.showTrackInfo (item, shoutcastinfo);
	}
	
	@Override
	public final void onError (String s, int i)
	{
		// Only error codes -3 and -1 record the URL in lastFailedUrl; other codes are ignored.
		if (i == -3 || i == -1)
			localAudio604854.lastFailedUrl = s;
		return ;
	}
}
