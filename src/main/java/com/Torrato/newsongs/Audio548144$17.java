package com.Torrato.newsongs;

final class Audio548144$17 implements TrackInfoCallback {
	Audio548144$17(final Audio548144 audio548144, final AudioItem audioItem) {
		owner = audio548144;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.cancelTrackInfoShowOnDelay();
		owner.trackInfoTitle = item.c;
		if ( info != null ) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		owner.clearTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.scheduleShowTrackInfoOnDelay();
		owner.showDialog(2);
	}

	final Audio548144 owner;

	private final AudioItem  item;
}
