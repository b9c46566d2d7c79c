package com.norrotro.Hi1Music;

final class Audio527599$16 implements TrackInfoLoader.LoadListener {
	final Audio527599 activity;
	
	final AudioItem audioItem;
	
	Audio527599$16(final Audio527599 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(final LoadResult result) {
		this.activity.showTrackInfo(this.audioItem, result);
	}
	
	@Override
	public final void onError(final String s, int errorCode) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml; other errors are
		// dropped without any effect.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.activity.lastBadHtml = s;
		}
	}
}
