package com.telderen.kumpulansuarahantulengkap;

import android.widget.Toast;

final class Audio604853$19 implements java.lang.Runnable
{
	final Audio604853 this$0;

	Audio604853$19(Audio604853 audio)
	{
		super();
		this.this$0 = audio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
