/*
 * Posted when an asset track cannot be opened: closes progress dialog 3 and shows a long failure
 * toast.
 */
package com.lantavel.eminembestsongtop;

import android.widget.Toast;

final class Audio562990_ErrorToast implements Runnable {
	final Audio562990 activity;

	Audio562990_ErrorToast(Audio562990 audio562990) {
		activity = audio562990;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
