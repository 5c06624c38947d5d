/*
 * Ties one AudioItem to its Audio604854 screen, so each remote lookup answer is matched to the
 * item that asked for it.
 */
package com.telderen.kumpulansuarahantulengkap;

/**
 * Forwards Shoutcast lookup results for one item to Audio604854.
 */
final class Audio604854_LiveInfoListener implements RemoteInfoLoader.ResultListener
{
	Audio604854_LiveInfoListener(Audio604854 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	private final Audio604854 owner;
	private final AudioItem item;
	
	@Override
	public final void onResult (ShoutcastInfo info)
	{
		// Passes the captured item, not whatever item the owner shows at the time of the answer.
		owner.showTrackInfo (item, info);
	}
	
	@Override
	public final void onError (String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL in lastFailedUrl; other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
			owner.lastFailedUrl = url;
		return ;
	}
}
