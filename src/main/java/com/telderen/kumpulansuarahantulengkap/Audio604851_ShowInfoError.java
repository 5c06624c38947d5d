package com.telderen.kumpulansuarahantulengkap;

import android.widget.Toast;

final class Audio604851$19 implements Runnable {
	final Audio604851 owner;
	
	Audio604851$19(Audio604851 paramAudio604851) {
		owner = paramAudio604851;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast saying the track info could not be fetched.
		owner.removeDialog(3);
		int i = R.string.unable_to_get_track_info;
		Toast.makeText(owner, i, Toast.LENGTH_LONG).show();
	}
}
