package com.telderen.kumpulansuarahantulengkap;

final class Audio604849$16 implements RemoteInfoLoader.ResultListener {
	final Audio604849 owner;
	final AudioItem item;
	
	Audio604849$16(Audio604849 paramAudio604849, AudioItem paramAudioItem) {
		owner = paramAudio604849;
		item = paramAudioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo paramShoutcastInfo) {
		owner.showTrackInfo(item, paramShoutcastInfo);
	}
	
	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -1 and -3 record the URL in lastErrorHtml. Code -2 and any other code leave
		// it unchanged.
		switch (paramInt) {
		case -1:
		case -3:
			break;
		case -2:
		default:
			return;
		}
		
		owner.lastErrorHtml = paramString;
	}
}
