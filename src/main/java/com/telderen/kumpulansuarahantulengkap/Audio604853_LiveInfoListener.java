package com.telderen.kumpulansuarahantulengkap;

/**
 * Result listener bound to one item for the outer activity.
 */
final class Audio604853$16 implements RemoteInfoLoader.ResultListener
{
	final Audio604853 this$0;
	final AudioItem val$item;

	Audio604853$16(Audio604853 audio, AudioItem item)
	{
		super();
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -1 and -3 record the url in lastBadUrl. Any other code leaves it
		// unchanged.
		if ((errorCode == -1) || (errorCode == -3))
			this.this$0.lastBadUrl = url;
		return;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.this$0.showTrackInfo(this.val$item, info);
		return;
	}
}
