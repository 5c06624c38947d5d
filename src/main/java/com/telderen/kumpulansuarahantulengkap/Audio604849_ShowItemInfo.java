/*
 * Opens the Audio604849 info dialog with only the item's own title and description, without any
 * lookup result.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604849_ShowItemInfo implements Runnable {
	final Audio604849 owner;
	final AudioItem item;
	
	Audio604849_ShowItemInfo(Audio604849 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This gives the same fields as a missing track info, but the finished lookup is
		// forgotten before the fields are filled.
		owner.removeDialog(3);
		owner.stopBlink();
		// Once this runs, the owner refers to no lookup item or task.
		owner.trackInfoItem = null; owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Each newly shown info starts with trackInfoScrollY at 0.
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2), in the same order as the track info listener.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
