package com.norrotro.Hi1Music;

final class Audio527599$17 implements PlaylistCallback {
	final Audio527599 activity;
	
	final AudioItem audioItem;
	
	Audio527599$17(final Audio527599 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and all track fields are set before showDialog(2) is called.
		this.activity.removeDialog(3);
		
		this.activity.stopTrackInfoTimer();
		this.activity.trackInfoTitle = this.audioItem.title;
		
		// A null trackInfo still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		
		this.activity.logTrackInfo();
		
		this.activity.showingTrackInfo = true;
		
		this.activity.startTrackInfoTimer();
		
		this.activity.showDialog(2);
	}
}
