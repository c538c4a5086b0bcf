/*
 * Shows the current playlist's titles in a list and, when an entry is tapped, a dialog with its
 * track details that closes itself after a fixed delay. The list is rebuilt from the playlist
 * manager whenever a local broadcast reports a playlist loaded or expanded. For an entry whose
 * file is an http or https URL, title and description show at once, and a StreamInfoTask then adds
 * the stream's own metadata. Other files have their tags read by MediaMetadataRetriever on a new
 * thread behind a progress dialog. Each path overwrites the trackInfo fields, removes dialog 2 so
 * onCreateDialog rebuilds it from them, and restarts the delayed close.
 */
package com.Torrato.newsongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The main activity: lists the titles of the current playlist, and shows the track info of the
 * entry that is chosen.
 */
public class Audio548144 extends ListActivity {
	/**
	 * Name of the file that onCreate asks the playlist manager service to load when no playlist is
	 * current.
	 */
	static final String  PLAYLIST_FILENAME = "current.playlist";
	/** How long track info is shown before the showing ends. */
	static final long  TRACK_INFO_DELAY_MILLISECS = 10000L;

	/**
	 * Read by onCreateDialog when it builds dialog 2. Each show path overwrites every one of these
	 * before showing, and empty or null values are left out of the message.
	 */
	String  trackInfoTitle = "";
	String  trackInfoArtist = "";
	String  trackInfoAlbum = "";
	String  trackInfoYear = "";
	String  trackInfoShoutcast = "";
	String  trackInfoDescription = "";
	/**
	 * Set true when dialog 2 is shown, and false when the delayed close runs.
	 */
	boolean  showingTrackInfo;
	String  lastBadHtml;

	/**
	 * Bound to the main looper, so the delayed close runs on the UI thread, where dialogs may be
	 * dismissed.
	 */
	private final Handler  handler = new Handler(Looper.getMainLooper());
	/**
	 * Every show path cancels this before posting it again, so at most one close is pending at a
	 * time.
	 */
	private final Runnable  endShowTrackInfo = () -> {
		showingTrackInfo = false;
		dismissDialog(2);
	};
	private final BroadcastReceiver  playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			showPlaylist();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter  filter = new IntentFilter(
				"com.Torrato.newsongs.Audio548144.PlaylistManager.broadcast.PLAYLIST_LOADED");

		filter.addAction("com.Torrato.newsongs.Audio548144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load below is started, so the loaded broadcast cannot arrive
		// before the receiver is in place.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Shows an empty list while no playlist is current; the receiver refills it once a load
		// finishes.
		showPlaylist();
		if ( Audio548144_PlaylistManager.getCurrentPlaylist() == null ) {
			startService(Audio548144_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver and any pending close are removed, so neither runs against the destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		cancelTrackInfoShowOnDelay();
		super.onDestroy();
	}

	private void showPlaylist() {
		final Playlist  playlist = Audio548144_PlaylistManager.getCurrentPlaylist();

		setListAdapter(new ArrayAdapter<>(this,
					android.R.layout.simple_list_item_1,
					( playlist != null ) ? playlist.titles : new String[0]));
	}

	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		final Playlist  playlist = Audio548144_PlaylistManager.getCurrentPlaylist();
		final AudioItem  item = new AudioItem();

		// The same position indexes one entry across titles, descriptions and files.
		item.c = playlist.titles[position];
		item.d = playlist.descriptions[position];
		item.e = playlist.files[position];
		// Title and description show first; when StreamInfoTask reports metadata, showTrackInfo
		// rebuilds the dialog with the stream info added.
		if ( item.e.startsWith("http://") || item.e.startsWith("https://") ) {
			new ShowTitleAndDescription(this, item).run();
			new StreamInfoTask(new StreamInfoListener(this, item)).execute(item.e);
		} else {
			// Progress dialog 3 stays up until FileTagsCallback or ShowTrackInfoFailure removes it
			// on the UI thread.
			showDialog(3);
			new Thread(() -> readTrackInfo(item)).start();
		}
	}

	/**
	 * Runs off the main thread and hands its result to the main thread.
	 */
	private void readTrackInfo(final AudioItem item) {
		final MediaMetadataRetriever  retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource(item.e);
			final TrackInfo  info = new TrackInfo();

			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A RuntimeException from setDataSource or from extraction skips this and goes to the
			// failure toast instead.
			runOnUiThread(() -> new FileTagsCallback(this, item).onTrackInfo(info));
		} catch (RuntimeException e) {
			runOnUiThread(new ShowTrackInfoFailure(this));
		} finally {
			try {
				// The retriever is released whether or not the read succeeded.
				retriever.release();
			} catch (java.io.IOException e) {
				// nothing is left to free
			}
		}
	}

	/**
	 * Fills the track info as FileTagsCallback does, with what the stream says of itself.
	 */
	final void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
		removeDialog(3);
		cancelTrackInfoShowOnDelay();
		trackInfoTitle = item.c;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// Example: station "A", an empty genre and stream title "B" give "A\nB".
		trackInfoShoutcast = joinNonEmpty(metaData.stationName, metaData.genre, metaData.streamTitle);
		trackInfoDescription = item.d;
		clearTrackInfoDialog();
		showingTrackInfo = true;
		scheduleShowTrackInfoOnDelay();
		showDialog(2);
	}

	/**
	 * Removing rather than dismissing drops the cached dialog, so the next showDialog(2) calls
	 * onCreateDialog with the new field values.
	 */
	final void clearTrackInfoDialog() {
		removeDialog(2);
	}

	final void scheduleShowTrackInfoOnDelay() {
		handler.postDelayed(endShowTrackInfo, TRACK_INFO_DELAY_MILLISECS);
	}

	final void cancelTrackInfoShowOnDelay() {
		handler.removeCallbacks(endShowTrackInfo);
	}

	private static String joinNonEmpty(final String... parts) {
		final StringBuilder  text = new StringBuilder();

		for ( String part : parts ) {
			if ( !TextUtils.isEmpty(part) ) {
				// A newline goes only between kept parts, never first. All-empty input gives "".
				text.append(( text.length() > 0 ) ? "\n" : "").append(part);
			}
		}
		return text.toString();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if ( id == 3 ) {
			ProgressDialog  progress = new ProgressDialog(this);

			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		if ( id == 2 ) {
			// labels[i] names values[i], so this array needs at least five labels, in the order
			// artist, album, year, stream info, description.
			final String[]  labels = getResources().getStringArray(R.array.track_info_labels);
			final String[]  values = {
					trackInfoArtist, trackInfoAlbum, trackInfoYear,
					trackInfoShoutcast, trackInfoDescription };
			final StringBuilder  message = new StringBuilder();

			for ( int i = 0; i < values.length; i++ ) {
				if ( !TextUtils.isEmpty(values[i]) ) {
					// Each set field adds its label, a newline, its value and a blank line. trim
					// removes the last blank line, and with no field set the message is empty.
					message.append(labels[i]).append('\n').append(values[i]).append("\n\n");
				}
			}
			return new AlertDialog.Builder(this)
					.setTitle(trackInfoTitle)
					.setMessage(message.toString().trim())
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Bound to one item, so metadata is shown for the item that started the request.
	 */
	static final class StreamInfoListener implements StreamInfoTask.Listener { 
		StreamInfoListener(final Audio548144 audio548144, final AudioItem audioItem) {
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

	static final class FileTagsCallback implements TrackInfoCallback {
		FileTagsCallback(final Audio548144 audio548144, final AudioItem audioItem) {
			owner = audio548144;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			owner.removeDialog(3);
			owner.cancelTrackInfoShowOnDelay();
			owner.trackInfoTitle = item.c;
			if ( info != null ) {
				// extractMetadata may return null for a missing tag; onCreateDialog treats null
				// like empty and leaves the line out.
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

	static final class ShowTitleAndDescription implements Runnable {
		ShowTitleAndDescription(final Audio548144 audio548144, final AudioItem audioItem) {
			owner = audio548144;
			item = audioItem;
		}

		@Override
		public final void run() {
			// Removes any progress dialog left by a local-file read.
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

	static final class ShowTrackInfoFailure implements Runnable {
		ShowTrackInfoFailure(final Audio548144 audio548144) {
			owner = audio548144;
		}

		@Override
		public final void run() {
			// Only the progress dialog goes; the trackInfo fields keep their previous values.
			owner.removeDialog(3);
			Toast.makeText(owner,
					   R.string.unable_to_get_track_info,
					   Toast.LENGTH_LONG).show();
		}

		final Audio548144 owner;
	}
}
