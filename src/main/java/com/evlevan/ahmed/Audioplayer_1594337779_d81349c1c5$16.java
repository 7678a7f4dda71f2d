package com.evlevan.ahmed;

final class Audioplayer_1594337779_d81349c1c5$16 implements RemoteLookup.LookupListener {

	Audioplayer_1594337779_d81349c1c5$16(Audioplayer_1594337779_d81349c1c5 paramAudioplayer_1594337779_d81349c1c5, AudioItem paramAudioItem) {
		this$0 = paramAudioplayer_1594337779_d81349c1c5;
		val$a = paramAudioItem;
	}

	@Override
	public final void onLookupResult(LookupResult paramLookupResult) {
		// The captured AudioItem is passed back so the outer class knows which item the result
		// belongs to.
		this$0.onSearchComplete(val$a, paramLookupResult);
	}

	final Audioplayer_1594337779_d81349c1c5 this$0;
	final AudioItem val$a;
	
	@Override
	public final void onLookupError(String paramString, int paramInt) {
		// Only codes -3 and -1 record the message; any other error code is ignored.
		if (paramInt == -3 || paramInt == -1)
			this$0.lookupError = paramString;
	}

}
