package com.Torrato.newsongs;

final class Audio548144$18 implements Runnable {
	Audio548144$18(final Audio548144 audio548144, final AudioItem audioItem) {
		owner = audio548144;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoShowOnDelay();
		owner.scheduleShowTrackInfoOnDelay();
		owner.trackInfoTitle = item.c;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		owner.clearTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio548144 owner;

	private final AudioItem  item;
}
