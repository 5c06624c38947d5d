/*
 * Relays a remote info lookup for one AudioItem to Audio604851.showTrackInfo, and keeps some
 * failing URLs in lastUrl.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604851_LiveInfoListener implements RemoteInfoLoader.ResultListener {
	final Audio604851 owner;
	final AudioItem item;
	
	Audio604851_LiveInfoListener(Audio604851 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		// Passes the item captured at construction, so the answer stays tied to the item that
		// asked.
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -1 and -3 record the URL in lastUrl. Code -2 and any other code leave
		// it unchanged.
		switch (errorCode) {
		case -1:
		case -3:
			break;
		case -2:
		default:
			return;
		}
		
		owner.lastUrl = url;
	}
}
