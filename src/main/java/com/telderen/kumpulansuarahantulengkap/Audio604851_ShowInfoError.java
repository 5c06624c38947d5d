/*
 * Reports a failed track-info fetch on the owning Audio604851 screen.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.widget.Toast;

final class Audio604851_ShowInfoError implements Runnable {
	final Audio604851 owner;
	
	Audio604851_ShowInfoError(Audio604851 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast saying the track info could not be fetched.
		owner.removeDialog(3);
		// The owner is the toast's Context, and Toast.show needs a thread with a Looper, normally
		// the UI thread.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
