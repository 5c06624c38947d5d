package com.telderen.kumpulansuarahantulengkap;

import android.widget.Toast;

final class Audio604854$19 implements Runnable
{
	Audio604854$19 (Audio604854 audio)
	{
		this.localAudio604854 = audio;
	}
	
	private final Audio604854 localAudio604854;
	
	  @Override
	  public final void run()
      {
          localAudio604854.removeDialog(3);
          // A duration of 1 equals Toast.LENGTH_LONG.
          Toast.makeText(localAudio604854, R.string.unable_to_get_track_info, 1).show();
      }
}
