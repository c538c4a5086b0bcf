package com.Torrato.newsongs;

/**
 * Bound to one item, so metadata is shown for the item that started the request.
 */
final class Audio548144$16 implements StreamInfoTask.Listener { 
	Audio548144$16(final Audio548144 audio548144, final AudioItem audioItem) {
		owner = audio548144;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metaData) {
		owner.showTrackInfo(item, metaData);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// Only status codes -3 and -1 keep the HTML on the owner. Other errors are dropped.
		if (   ( statusCode == -3 )
			|| ( statusCode == -1 ) ) {
			owner.lastBadHtml = html;
		}
	}

	final Audio548144 owner;

	private final AudioItem  item;
}
