package com.norrotro.Hi1Music;

/**
 * Shows dialog 2 with only the item's title and description; every other track field is cleared.
 */
final class Audio527599$18 implements Runnable {
	final Audio527599 activity;
	
	final AudioItem audioItem;
	
	Audio527599$18(final Audio527599 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		
		// The timer is stopped before it is started, so a running one is restarted rather than
		// doubled.
		this.activity.stopTrackInfoTimer();
		this.activity.startTrackInfoTimer();
		
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		
		this.activity.logTrackInfo();
		
		this.activity.showingTrackInfo = true;
		
		this.activity.showDialog(2);
	}
}
