package com.evlevan.ahmed;

import android.widget.Toast;

final class Audioplayer_1594337779_d81349c1c5$19 implements Runnable {

	Audioplayer_1594337779_d81349c1c5$19(Audioplayer_1594337779_d81349c1c5 paramAudioplayer_1594337779_d81349c1c5) {
		this$0 = paramAudioplayer_1594337779_d81349c1c5;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1594337779_d81349c1c5 this$0;
}
