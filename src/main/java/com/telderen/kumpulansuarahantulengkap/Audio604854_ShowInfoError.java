/*
 * Reports a failed track-info fetch on Audio604854 by closing the fetching dialog and showing a
 * long toast.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.widget.Toast;

final class Audio604854_ShowInfoError implements Runnable
{
	Audio604854_ShowInfoError (Audio604854 owner)
	{
		this.owner = owner;
	}
	
	private final Audio604854 owner;
	
	  @Override
	  public final void run()
      {
          owner.removeDialog(Audio604854.DIALOG_GETTING_TRACK_INFO);
          // The owner is the toast's Context, and Toast.show needs a thread with a Looper,
          // normally the UI thread.
          Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
