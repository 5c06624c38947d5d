/*
 * Forwards remote lookup answers for one AudioItem to Audio604853.showTrackInfo, and may store a
 * failing URL in lastBadUrl.
 */
package com.telderen.kumpulansuarahantulengkap;

/**
 * Result listener bound to one item for the outer activity.
 */
final class Audio604853_LiveInfoListener implements RemoteInfoLoader.ResultListener
{
	final Audio604853 owner;
	final AudioItem item;

	Audio604853_LiveInfoListener(Audio604853 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -1 and -3 record the url in lastBadUrl. Any other code leaves it
		// unchanged.
		if ((errorCode == -1) || (errorCode == -3))
			owner.lastBadUrl = url;
		return;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		// The item captured at construction is passed on, so each answer reaches the owner paired
		// with the item that asked for it.
		owner.showTrackInfo(item, info);
		return;
	}
}
