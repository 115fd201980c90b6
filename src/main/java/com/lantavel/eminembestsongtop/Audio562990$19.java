package com.lantavel.eminembestsongtop;

import android.widget.Toast;

final class Audio562990$19 implements Runnable {
	final Audio562990 this$0;

	Audio562990$19(Audio562990 audio562990) {
		this$0 = audio562990;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
