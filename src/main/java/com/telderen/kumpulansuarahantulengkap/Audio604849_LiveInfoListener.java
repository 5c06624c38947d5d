/*
 * Relays a remote info lookup for one AudioItem to its Audio604849 screen, and keeps the failing
 * URL for some error codes.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604849_LiveInfoListener implements RemoteInfoLoader.ResultListener {
	final Audio604849 owner;
	final AudioItem item;
	
	Audio604849_LiveInfoListener(Audio604849 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		// The item captured at construction is passed on, not whatever item the owner shows now.
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -1 and -3 record the URL in lastErrorHtml. Code -2 and any other code leave
		// it unchanged.
		switch (errorCode) {
		case -1:
		case -3:
			break;
		case -2:
		default:
			return;
		}
		
		owner.lastErrorHtml = url;
	}
}
