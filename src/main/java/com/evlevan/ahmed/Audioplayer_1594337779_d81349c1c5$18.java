package com.evlevan.ahmed;

final class Audioplayer_1594337779_d81349c1c5$18 implements Runnable {

	Audioplayer_1594337779_d81349c1c5$18(Audioplayer_1594337779_d81349c1c5 paramAudioplayer_1594337779_d81349c1c5, AudioItem paramAudioItem) {
		this$0 = paramAudioplayer_1594337779_d81349c1c5;
		val$a = paramAudioItem;
	}

	@Override
	public final void run() {
		// Same reset as the track info listener but with all fields empty, so the item is shown
		// without metadata.
		this$0.removeDialog(3);
		this$0.clearPlaylistAlerts();
		this$0.setColorIconColors();
		this$0.mediaName = val$a.name;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.year = "";
		this$0.mediaUrl = val$a.url;
		this$0.displayAlbum();
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}

	final Audioplayer_1594337779_d81349c1c5 this$0;
	final AudioItem val$a;
}
