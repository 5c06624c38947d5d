/*
 * Reports a failed track-info fetch on the owning Audio604849 screen.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.widget.Toast;

final class Audio604849_ShowInfoError implements Runnable {
	final Audio604849 owner;
	
	Audio604849_ShowInfoError(Audio604849 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast saying the track info could not be fetched.
		owner.removeDialog(3);
		// The owner serves as the toast's Context, and Toast.show needs a thread with a Looper,
		// normally the UI thread.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
