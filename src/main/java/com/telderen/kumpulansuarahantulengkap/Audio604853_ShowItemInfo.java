/*
 * Opens the Audio604853 track info dialog from the item's own fields when no lookup result is
 * used.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604853_ShowItemInfo implements java.lang.Runnable
{
	final Audio604853 owner;
	final AudioItem item;

	Audio604853_ShowItemInfo(Audio604853 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fills the same fields as the listener with no info: title and description from the item,
		// the rest blank.
		owner.removeDialog(Audio604853.ID_TRACK_INFO_PROGRESS_DIALOG);
		owner.startTimeBlink();
		// Dropped before the fields are filled, so once this runs the owner refers to no pending
		// item or task.
		owner.pendingItem = null; owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Each newly shown info starts with trackInfoScrollY at 0.
		owner.trackInfoScrollY = 0;
		// Set before showDialog, matching the order used by the track info listener.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio604853.ID_TRACK_INFO_DIALOG);
		return;
	}
}
