/*
 * Runnable that removes the activity's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lantavel.eminembestsongtop;

import android.widget.Toast;

final class Audio563022_ErrorToast implements Runnable {
	final Audio563022 activity;

	Audio563022_ErrorToast(Audio563022 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show(); 
	}
}
