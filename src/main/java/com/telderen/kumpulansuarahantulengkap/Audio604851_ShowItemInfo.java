/*
 * Opens the Audio604851 info dialog from the item alone, with no lookup result.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604851_ShowItemInfo implements Runnable {
	final Audio604851 owner;
	final AudioItem item;
	
	Audio604851_ShowItemInfo(Audio604851 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This gives the same fields as a missing track info, but the pending lookup is cleared
		// before the fields are filled.
		owner.removeDialog(3);
		owner.resetBlinker();
		// Once this runs, the owner refers to no pending item or task.
		owner.pendingItem = null; owner.pendingTask = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Each newly shown info starts with trackInfoScrollY at 0.
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2), in the same order as the track info listener.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
