/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so the static query helpers can check progress from any context. A loaded or
 * expanded playlist is kept in a static field that the expand and save actions read, so a load has
 * to succeed before an expand can, and one of the two before a save. Cancel intents are handled in
 * onStartCommand, on the main thread, where they set a flag and stop the active tasks; onDestroy
 * also cancels work still running.
 */
package com.Torrato.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Torrato.newsongs.Playlist.PlaylistBuilder;
import com.Torrato.newsongs.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548144_PlaylistManager extends IntentService {
    private static final String PREFS_COMMON_NAME_BASE =
    		"com.Torrato.newsongs.Audio548144.PlaylistManager";
    private static final String INTENT_ACTION_BASE =
    		"com.Torrato.newsongs.Audio548144.PlaylistManager.action.";
    private static final String BROADCAST_INTENT_ACTION_BASE =
    		"com.Torrato.newsongs.Audio548144.PlaylistManager.broadcast.";
    private static final String EXTRA_NAME_BASE =
    		"com.Torrato.newsongs.PlaylistManager.extra.";
    private static final String PREF_KEY_BASE = "";
    
    public static String getPrefix() { return PREFS_COMMON_NAME_BASE + "."; }
    private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_INTENT_ACTION_BASE + "PLAYLIST_SAVED";

    /**
     * Static, so it outlives any one service instance in the process; load, expand and save all
     * share it through the accessors below.
     */
    private static Playlist  currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent works on the worker thread.
     */
    private volatile PlaylistFile  playlistTask;
    private volatile PlaylistBuilder  expandTask;
    private LocalBroadcastManager  broadcastManager;
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so on this service instance any
     * later load or expand also reports itself as cancelled.
     */
    private volatile boolean  cancelled;

	private static final String INTENT_ACTION_LOAD_SAVED_LOCAL_PLAYLIST =
											INTENT_ACTION_BASE + "LOAD";
    private static final String INTENT_ACTION_EXPAND_PLAYLIST =
											INTENT_ACTION_BASE + "EXPAND";
    private static final String INTENT_ACTION_SAVE_PLAYLIST =
									INTENT_ACTION_BASE + "SAVE";
    private static final String INTENT_ACTION_CANCEL =
									INTENT_ACTION_BASE + "CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_INTENT_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_INTENT_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_INTENT_ACTION_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
			BROADCAST_INTENT_ACTION_BASE + "ERROR";
    
    
    public Audio548144_PlaylistManager() {
        super("Audio548144_PlaylistManager");
    }

    
            // Builds an intent that loads a saved playlist whatever its age
    static Intent createLoadIntent (
                        final Context context,
                        final String  filename) {
        Intent  resultIntent = new Intent(
                                    INTENT_ACTION_LOAD_SAVED_LOCAL_PLAYLIST,
                                    null,
                                    context,
                                    Audio548144_PlaylistManager.class);
        
        resultIntent.putExtra(
                            EXTRA_NAME_BASE + "FILENAME", filename);
        // loadPlaylist tests staleness only for a positive maximum age, so zero turns that check
        // off.
        resultIntent.putExtra(EXTRA_NAME_BASE + "MAX_AGE_MILLISECS", 0l);
        return resultIntent;
    }

	private Playlist loadPlaylist (
								final String path,
								final long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistTask = new PlaylistFile();
		if ( playlistTask != null ) {
			try {
				long startTime = System.currentTimeMillis();

				// A missing file throws FileNotFoundException and leads to NOT_FOUND; any other
				// IOException leads to ERROR_LOADING. In both cases the result is null.
				playlistTask.load(this, path);
				if (	!playlistTask.isCancelled()
						&& ( playlistTask.state !=
								PlaylistFile.FileState.ERROR ) ) {
					// The age is measured from when the load started. Example: with a one-day
					// maximum (86,400,000 ms), a file last modified two days earlier has an age of
					// 172,800,000, so it is STALE. A negative age, meaning a timestamp in the
					// future, also counts as stale.
					long age = startTime - playlistTask.lastModified;

					if (	( maxAgeMillisecs > 0l )
							&& (   ( age < 0 )
								|| ( age > maxAgeMillisecs ) ) ) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = new Playlist(playlistTask, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it can receive a playlist that is later reported as
						// cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    static PlaylistStatus readStatus (final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    	SharedPreferences  prefs = contextWrapper.getSharedPreferences(PREFS_COMMON_NAME_BASE, Context.MODE_PRIVATE);
	    
		if (    ( prefs != null )
			 && ( prefs.contains(PREF_KEY_BASE + "STATUS") ) ) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(
											PREF_KEY_BASE + "STATUS",
											PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist (
							final Playlist playlist,
							final String filename) {
		// Missing input fails at once with ERROR_SAVING, and the error broadcast carries whatever
		// filename was given.
		if (    ( playlist == null )
			 || ( filename == null )
			 || ( filename.equals("") ) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistTask = new PlaylistFile(playlist);
		if ( playlistTask == null ) {
			return;
		}

		DataOutputStream  stream = null;

		try {
			// The file task moves from SAVING to SAVED, or to ERROR; an error is rethrown so the
			// outer catch reports it after the finally block has closed the stream.
			playlistTask.state = PlaylistFile.FileState.SAVING;
			try {
				stream = new DataOutputStream(
								new BufferedOutputStream(
										openFileOutput(filename, MODE_PRIVATE)));
				playlistTask.write(stream);
				playlistTask.state = PlaylistFile.FileState.SAVED;
			} catch (IOException e) {
				playlistTask.state = PlaylistFile.FileState.ERROR;
				throw e;
			} finally {
				if (stream != null) {
					try {
						// The nested try makes close run even when flush throws; an IOException
						// from either reaches the outer catch.
						stream.flush();
					} finally {
						stream.close();
					}
				}
			}

			// SAVED is recorded only after the write, flush and close have all finished without an
			// exception.
			setStatus(PlaylistStatus.SAVED);

			Intent  resultIntent = new Intent();

			resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra(
						EXTRA_NAME_BASE + "FILENAME",
						filename);
			broadcastManager.sendBroadcast(resultIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only through the outer catch; every successful path has already returned.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new status
	 * as soon as this returns.
	 */
	private void setStatus (final PlaylistStatus status) {
		this.status = status;
		SharedPreferences  prefs = getSharedPreferences(PREFS_COMMON_NAME_BASE, Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null ) {
				ed.putString(PREF_KEY_BASE + "STATUS", status.name());
				ed.commit();
			}
		}
	}

    /**
     * The broadcast carries the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError (
                    final String filename,
                    final String expand_playlistId) {
        Intent  resultIntent = new Intent();
        
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(
                    EXTRA_NAME_BASE + "STATUS",
                    status.name());
        if ( filename != null )
            resultIntent.putExtra(
                            EXTRA_NAME_BASE + "FILENAME",
                            filename);
        if ( expand_playlistId != null )
            resultIntent.putExtra(
                            EXTRA_NAME_BASE + "PLAYLIST_ID",
                            expand_playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they can reflect the last state written by an
	 * earlier run of the service.
	 */
	static boolean isBusy(final ContextWrapper contextWrapper) {
		PlaylistStatus  status = readStatus(contextWrapper);

		return    ( status == PlaylistStatus.LOADING )
			   || ( status == PlaylistStatus.EXPANDING );
	}

	static boolean isActive(final ContextWrapper contextWrapper) {
		PlaylistStatus  status = readStatus(contextWrapper);

		return (   ( status == PlaylistStatus.SAVING )
				|| ( status == PlaylistStatus.EXPANDING ) );
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent by this class goes through this manager, so it must be created
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left alone, since status SAVING skips this; a file task still
    	// loading is marked cancelled. The builder is cancelled only for LOCAL or FILE sources.
    	if (    ( status != PlaylistStatus.SAVING )
    		 && ( playlistTask != null )
    		 && (   ( playlistTask.state == PlaylistFile.FileState.LOADING )
                 || ( playlistTask.state == PlaylistFile.FileState.SAVING ) ) ) {
            playlistTask.state = PlaylistFile.FileState.CANCELLED;
    	}
        if (    ( expandTask != null )
             && (   ( expandTask.source == PlaylistBuilder.LoadSource.LOCAL )
                 || ( expandTask.source == PlaylistBuilder.LoadSource.FILE ) ) ) {
            expandTask.cancel();
        }
        super.onDestroy();
    }
    
    /*
     * Handles intents telling it to load, expand or save a playlist
     */
    @Override
    protected void onHandleIntent (final Intent intent) {
        if ( intent == null ) {
            return;
        }
        
        final String action = intent.getAction();
        
        if ( INTENT_ACTION_LOAD_SAVED_LOCAL_PLAYLIST.equals(action) ) {
        	setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(
													EXTRA_NAME_BASE + "FILENAME");
			// Defaults to one day
			final long maxAge = intent.getLongExtra(
							EXTRA_NAME_BASE + "MAX_AGE_MILLISECS",
							DateUtils.DAY_IN_MILLIS);

			if (    ( filename == null )
				 || ( filename.equals("") ) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked only after the load has finished, so a playlist that
			// actually loaded is still reported as CANCELLED_LOADING.
			if (   ( cancelled )
				|| (    ( playlistTask != null )
					 && ( playlistTask.isCancelled() ) )
				|| (    ( expandTask != null )
					 && ( expandTask.isCancelled() ) ) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if ( playlist != null ) {
                if ( playlist != null ) {
                    Intent  resultIntent = new Intent();
                    
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The current playlist changes only when a load succeeds; every failed load
			        // leaves the previous one in place.
			        setCurrentPlaylist(playlist);
                    resultIntent.putExtra(
                                EXTRA_NAME_BASE + "FILENAME",
                                filename);
                    resultIntent.putExtra(
                                EXTRA_NAME_BASE + "PLAYLIST_ID",
                                playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
				return;
			}
                        
            // The status extra holds STALE, NOT_FOUND or ERROR_LOADING, or it is still LOADING
            // when the file ended in ERROR without throwing.
            Intent  resultIntent = new Intent();
            
            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(
                        EXTRA_NAME_BASE + "STATUS",
                        status.name());
            resultIntent.putExtra(
                        EXTRA_NAME_BASE + "FILENAME",
                        filename);
            broadcastManager.sendBroadcast(resultIntent);
            
            return;
        }
        
        if ( INTENT_ACTION_EXPAND_PLAYLIST.equals(action) ) {
        	// Expanding builds on the playlist left by a previous load or expand; without one the
        	// final else reports ERROR_EXPANDING.
        	setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
        	Playlist loadedPlaylist = getCurrentPlaylist();

            if ( loadedPlaylist != null ) {
	    	    final String playlistid =
	    			           loadedPlaylist.id;
		        // Each resource id defaults to 0, which is not a valid id, so getStringArray below
		        // throws Resources.NotFoundException if an extra is missing.
		        final int filesResId =
                               intent.getIntExtra(
                                           EXTRA_NAME_BASE + "FILES_RES_ID",
                                           0);
		        final int titlesResId =
                               intent.getIntExtra(
                                           EXTRA_NAME_BASE + "TITLES_RES_ID",
                                           0);
		        final int descriptionsResId =
                               intent.getIntExtra(
                                           EXTRA_NAME_BASE + "DESCRIPTIONS_RES_ID",
                                           0);
		        final int trackTypesResId =
                               intent.getIntExtra(
                                           EXTRA_NAME_BASE + "TRACK_TYPES_RES_ID",
                                           0);
		        final String filename =
                               intent.getStringExtra(
                                           EXTRA_NAME_BASE + "FILENAME");
		        // When the filename extra is missing, "".equals(null) is false, so shouldSave
		        // depends only on the flag; savePlaylist then rejects the null name with
		        // ERROR_SAVING.
		        final boolean shouldSave =
                                  ! "".equals(filename)
		        			      && intent.getBooleanExtra(
                                        EXTRA_NAME_BASE + "SAVE_AFTER_EXPANDING",
                                        false);

		        if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, loadedPlaylist.id);
		        	return;
                } else if ( loadedPlaylist != null ) {
    		        Resources  resources = this.getResources();

				    if ( resources != null ) {
			            // The builder starts from the loaded playlist's id and base URL, takes its
			            // name, titles, files and descriptions, and then adds the entries from the
			            // four resource arrays.
			            expandTask = new PlaylistBuilder(loadedPlaylist.id,
                                                         loadedPlaylist.baseUrl);
				        
				        if ( expandTask != null ) {
					        String[]  names = resources.getStringArray(filesResId);                        
					        String[]  titles = resources.getStringArray(titlesResId);                        
					        String[]  descriptions =
											   resources.getStringArray(
																descriptionsResId);                        
					        String[]  trackTypes = resources.getStringArray(trackTypesResId);

					        expandTask.name = loadedPlaylist.name;
					        expandTask.titles = loadedPlaylist.titles;
					        expandTask.files = loadedPlaylist.files;
					        expandTask.descriptions = loadedPlaylist.descriptions;

                            playlist = expandTask
                            			.withEntries(names, titles, descriptions, trackTypes)
                            			.build();
				        }
				    }
                }
		        // A cancelled builder wins over a built playlist and is reported with the id of
		        // the playlist that was being expanded.
		        if (    ( expandTask != null )
			    	 && ( expandTask.isCancelled() ) ) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistid);
			    	return;
                } else if ( playlist != null ) {
			    	setStatus(PlaylistStatus.EXPANDED);

		    		// AudioService, the broadcast and the current playlist all get the expanded one.
		    		AudioService.onPlaylistExpanded(playlist);

		            if ( playlist != null ) {
                        Intent  resultIntent = new Intent();
                        
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        resultIntent.putExtra(
                                    EXTRA_NAME_BASE + "PLAYLIST_ID",
                                    playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
		            // Saving stores the expanded playlist and overwrites EXPANDED with SAVING,
		            // then SAVED or ERROR_SAVING.
		            if ( shouldSave ) {
		            	savePlaylist(playlist, filename);
			        	return;
		            }
            		return;
                } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistid);
		        	return;
                }
			} else {
                // No playlist has been loaded, so the error broadcast carries neither a filename
                // nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
        }

		if ( INTENT_ACTION_SAVE_PLAYLIST.equals(action) ) {
        	setStatus(PlaylistStatus.SAVING);
	        // Saves whatever playlist is current; if there is none, savePlaylist reports
	        // ERROR_SAVING.
	        savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(
                                    EXTRA_NAME_BASE + "FILENAME"));
            return;
        }

        // The actual cancelling already happened in onStartCommand; by the time this intent
        // reaches the queue it has nothing left to do.
        if ( INTENT_ACTION_CANCEL.equals(action) ) {
        	return;
        }
    }

	@Override
	public int onStartCommand (final Intent intent,
			final int flags,
			final int startId) {
		// This runs on the main thread before the intent is queued, so cancellation reaches tasks
		// the worker thread is still busy with. The intent is still handed to super, which queues
		// it.
		if (    ( intent != null )
				&& ( INTENT_ACTION_CANCEL.equals(
										intent.getAction()) ) ) {
			cancelled = true;
			if ( playlistTask != null ) {
				playlistTask.state = PlaylistFile.FileState.CANCELLED;
			}
			if ( expandTask != null ) {
				expandTask.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
