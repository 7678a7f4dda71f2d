package com.evlevan.ahmed;

final class Audioplayer_1594337779_d81349c1c5$17 implements TrackInfoListener {
	
	Audioplayer_1594337779_d81349c1c5$17(Audioplayer_1594337779_d81349c1c5 paramAudioplayer_1594337779_d81349c1c5, AudioItem paramAudioItem) {
		this$0 = paramAudioplayer_1594337779_d81349c1c5;
		val$a = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, replacing one with the other.
		this$0.removeDialog(3);
		this$0.clearPlaylistAlerts();
		this$0.mediaName = val$a.name;
		// Without track info, artist, album and genre become empty strings rather than keeping the
		// previous item's values.
		if (paramTrackInfo != null) {
			this$0.artist = paramTrackInfo.artist;
			this$0.album = paramTrackInfo.album;
			this$0.genre = paramTrackInfo.genre;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		// Year is always cleared, since TrackInfo supplies none here.
		this$0.year = "";
		this$0.mediaUrl = val$a.url;
		this$0.displayAlbum();
		this$0.infoLoaded = true;
		this$0.setColorIconColors();
		this$0.showDialog(2);
	}

	final Audioplayer_1594337779_d81349c1c5 this$0;
	final AudioItem val$a;
}
