/*
 * Reports a failed track-info fetch on Audio604853 by closing the progress dialog and showing a
 * toast.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.widget.Toast;

final class Audio604853_ShowInfoError implements java.lang.Runnable
{
	final Audio604853 owner;

	Audio604853_ShowInfoError(Audio604853 owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio604853.ID_TRACK_INFO_PROGRESS_DIALOG);
		// Toast.show needs a thread with a Looper, normally the UI thread, and the owner serves as
		// its Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
