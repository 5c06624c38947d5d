/*
 * Opens the Audio604854 track info dialog for an item without using any lookup result.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604854_ShowItemInfo implements Runnable
{
	Audio604854_ShowItemInfo(Audio604854 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	private final Audio604854 owner;
	private final AudioItem item;
	
	@Override
	public final void run()
	{
		// Shows only the item's own title and description; every fetched field is left blank.
		owner.removeDialog(Audio604854.DIALOG_GETTING_TRACK_INFO);
		// resetBlink runs here just as it does in the listener, so both paths leave the same
		// state.
		owner.resetBlink ();
		// Cleared before the fields are filled, so once this runs the owner refers to no pending
		// item or task.
		owner.pendingItem = null; owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position is reset after the fields are assigned, as showTrackInfo does.
		owner.trackInfoScrollY = 0;
		// Set before showDialog, in the same order the track info listener uses.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio604854.DIALOG_TRACK_INFO);
	}
}
