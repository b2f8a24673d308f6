/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast whose action begins with the broadcast prefix. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences under "STATUS", so
 * other components can poll progress through readStatus and the isLoading-style helpers. The
 * static currentPlaylist links the actions: a successful load or expand replaces it, expand reads
 * it as input, and save writes it out. A CANCEL intent is handled in onStartCommand on the main
 * thread, flagging the loader and builder that the worker checks after its steps.
 */
package lex.mexicomusic.biz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages all playlist IO.
 * 
 * Saves, loads and expands playlists.
 * 
 */
public class Audio44548_PlaylistManager extends IntentService {

	/**
	 * Static, so every instance in the process shares it and the playlist outlives this service
	 * being stopped and recreated.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set by the CANCEL action in onStartCommand; load and expand check it after their work to
	 * report CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Constructor
	 */
	public Audio44548_PlaylistManager() {
		// The name given here becomes the name of the worker thread.
		super("Audio44548_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context
	 *          application context to use
	 * @param filename
	 *          filename of playlist to load
	 * @return created intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this class; a max age of 0 makes loadPlaylist skip its age
		// check, overriding the one-day default used when the extra is absent.
		Intent intent = new Intent("lex.mexicomusic.biz.Audio44548.PlaylistManager.action.LOAD", null,
				context, Audio44548_PlaylistManager.class);
		intent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Get the prefix of this service's action and broadcast names.
	 * 
	 * @return prefix of this service's action and broadcast names.
	 */
	public static String getBroadcastPrefix() {
		// Matches the start of every action and broadcast string used below.
		return "lex.mexicomusic.biz.Audio44548.PlaylistManager.";
	}

	/**
	 * Loads the requested playlist.
	 * 
	 * Parses the contents of the named playlist file.
	 * 
	 * @param filename
	 *          filename of the playlist file in app's local storage.
	 * @param maxAgeMillisecs
	 *          max age file allowed in milliseconds.
	 * @return loaded playlist or null if failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can mark it
		// CANCELLED while the load is running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the call; for
				// example savedAt 1000, now 5000 and a limit of 3000 gives age 4000, which is over
				// the limit, so the result is STALE and null.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()
						|| playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
					return null;
				}
				long age = now - playlistLoader.savedAt;
				// A limit of 0 or less accepts any age; with a limit, a negative age (savedAt
				// later than now) counts as expired.
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					// expired
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			catch (FileNotFoundException e) {
				// A missing file leaves the playlist null, so onHandleIntent sends
				// PLAYLIST_NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, returning UNKNOWN when nothing was stored yet;
	 * the stored string always comes from an enum name, so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"lex.mexicomusic.biz.Audio44548.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * The STATUS extra carries the current field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent
				.setAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets other code choose the playlist that the EXPAND and SAVE actions work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist and a null or empty filename are rejected up front with ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVING;

				DataOutputStream out = null;
				// The inner try marks the loader FAILED and rethrows, so the outer catch at the
				// end still reports ERROR_SAVING.
				try {
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(
							filename, Context.MODE_PRIVATE)));
					playlistLoader.write(out);
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVED;
				}
				catch (IOException e) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
					throw e;
				}
				finally {
					if (out != null) {
						try {
							// Flushing in its own try lets close run even when the flush throws.
							out.flush();
						}
						finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent
						.setAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error status and broadcast that follow the catch.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * is sent, and readStatus callers see it.
	 */
	private void setStatus(PlaylistStatus to) {
		status = to;
		SharedPreferences prefs = getSharedPreferences(
				"lex.mexicomusic.biz.Audio44548.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", to.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Each of these helpers reads the persisted status, so they work from any component holding a
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when this service's context is created.
	 * 
	 * Gets the local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when this service's context is destroyed.
	 * 
	 * Cancels any load or expansion still in progress.
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish; only a load or a pending or running expansion is
		// cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING || playlistLoader.state == Playlist.PlaylistLoader.LoadState.SAVING)) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.PENDING || playlistBuilder.state == Playlist.PlaylistBuilder.ExpandState.RUNNING)) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Executes a requested playlist management action.
	 * 
	 * Handles the load, expand and save actions and broadcasts the outcome.
	 * 
	 * @param intent
	 *          additional intent information.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("lex.mexicomusic.biz.Audio44548.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME");
				// One day in milliseconds is the default when the extra is missing;
				// createLoadIntent always supplies 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(
						"lex.mexicomusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel seen after loading takes precedence over any playlist that was
					// loaded.
					if (cancelled
							|| ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The broadcast carries whichever status loadPlaylist left behind.
					if (loadedPlaylist == null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME",
									filename);
							broadcast.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ("lex.mexicomusic.biz.Audio44548.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the current playlist; missing resource id extras
				// default to 0.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					String id = toExpand.id;
					Playlist result = null;
					int filesResId = intent.getIntExtra(
							"lex.mexicomusic.biz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"lex.mexicomusic.biz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"lex.mexicomusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"lex.mexicomusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					boolean doSave = "".equals(filename) ? false : intent
							.getBooleanExtra(
									"lex.mexicomusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					}
					else if (toExpand == null || getResources() == null) {
						result = null;
					}
					else {
						// Stored in a field so a CANCEL arriving during the build can reach it.
						playlistBuilder = new Playlist.PlaylistBuilder(toExpand.id,
								toExpand.name);
						if (playlistBuilder != null) {
							String[] urls = getResources().getStringArray(filesResId);
							String[] titles = getResources()
									.getStringArray(titlesResId);
							String[] descriptions = getResources().getStringArray(
									descriptionsResId);
							String[] trackTypes = getResources().getStringArray(
									trackTypesResId);

							// The expanded playlist keeps the title, source, description and image
							// of the playlist it was built from.
							playlistBuilder.title = toExpand.title;
							playlistBuilder.source = toExpand.source;
							playlistBuilder.description = toExpand.description;
							playlistBuilder.image = toExpand.image;
							result = playlistBuilder.addTracks(urls, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during the build overrides any result it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is replaced with the result just afterwards.
						AudioService.onPlaylistExpanded(toExpand);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("lex.mexicomusic.biz.Audio44548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast
									.putExtra("lex.mexicomusic.biz.PlaylistManager.extra.PLAYLIST_ID",
											result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (doSave) {
							// Saves the expanded result under the same filename extra, after
							// PLAYLIST_EXPANDED has been sent.
							savePlaylist(result, filename);
						}
					}
					// a cancel seen before the expand began has been reported above
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// No current playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("lex.mexicomusic.biz.Audio44548.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds, which a prior load or expand normally set.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("lex.mexicomusic.biz.PlaylistManager.extra.FILENAME"));
			}
			else if ("lex.mexicomusic.biz.Audio44548.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// actual code is in onStartCommand().
			}
		}
	}

	/**
	 * Called when an intent has been sent using startService(Intent). Will send
	 * the command to onHandleIntent(Intent intent) to execute the requested
	 * action. Will account for the cancel action and start the stop sequence.
	 * 
	 * @param intent
	 *          is the requested action.
	 * @param flags
	 *          for the service.
	 * @param startId
	 *          for the service.
	 * @return how this service is to be treated (see
	 *         Service.onStartCommand(Intent, int, int)).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel takes effect at once
		// instead of waiting behind the request being handled.
		if (intent != null
				&& "lex.mexicomusic.biz.Audio44548.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The superclass queues the intent, including a CANCEL one, for onHandleIntent on the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
