package com.Torrato.newsongs;

import android.widget.Toast;

final class Audio548144$19 implements Runnable {
	Audio548144$19(final Audio548144 audio548144) {
		owner = audio548144;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				   R.string.unable_to_get_track_info,
				   Toast.LENGTH_LONG).show();
	}

	final Audio548144 owner;
}
