/*
 * Fills Audio604854's track info fields from the local TrackInfo for one AudioItem and opens the
 * track info dialog.
 */
package com.telderen.kumpulansuarahantulengkap;

final class Audio604854_TrackInfoListener implements TrackInfoListener
{
	Audio604854_TrackInfoListener (Audio604854 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	private final Audio604854 owner;
	private final AudioItem item;
	
	@Override
	public final void onTrackInfo (TrackInfo info)
	{
		owner.removeDialog(Audio604854.DIALOG_GETTING_TRACK_INFO);
		// resetBlink runs for every result, found or not, right after the fetching dialog closes.
		owner.resetBlink ();
		
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blank.
		if (info != null)
		{
			// The values are copied as they are, so a null field inside info reaches the owner
			// unchanged.
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// This listener never supplies Shoutcast data, so that field is always blank.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before showDialog so the dialog is built in its track-info state.
		owner.showingTrackInfo = true;
		// Cleared only after the fields are filled, unlike Audio604854_ShowItemInfo, though still
		// before the dialog opens.
		owner.pendingItem = null; owner.pendingTask = null;
		owner.showDialog(Audio604854.DIALOG_TRACK_INFO);
	}
}
