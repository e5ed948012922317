package com.dratezo.blackpinkfullsongsnew2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Service handling loading, saving and related actions of playlists, intended to run in the
 * background.
 * </p><p>
 * It is controlled through an {@link Intent} with one of the supported actions (see next).
 * </p><p>
 * Playlist manager's status can be obtained through {@link #getStatus}. See
 * {@link PlaylistStatus} for the supported values.
 * </p><p>
 * <b>LOAD</b>:
 * </p><p>
 * * The LOAD action makes the playlist manager load the specified playlist as indicated by the
 * intent's extras.
 * * The only mandatory extra item is FILENAME: the local file name of the playlist to load.
 * * The intent may also specify MAX_AGE_MILLISECS, containing the maximum age (in milliseconds)
 * of the saved playlist. If the saved playlist is older than the maximum age, it is ignored and
 * the status is set to 'stale' instead. Without the extra, the maximum age is one day.
 * * After loading, it sends an intent with the PLAYLIST_LOADED action. The intent contains the
 * filename of the loaded playlist and the in-memory playlist's ID, which is provided on request
 * through {@link #getLoadedPlaylist}.
 * * On failure, it sends an intent with action PLAYLIST_NOT_LOADED containing the status and
 * the filename of the failed-to-load playlist.
 * </p><p>
 * <b>SAVE</b>:
 * </p><p>
 * * The SAVE action makes the playlist manager save the last loaded playlist (if any) to disk.
 * * The only mandatory extra item is FILENAME: the local file name to use for the saved playlist.
 * * After saving, it sends an intent with action PLAYLIST_SAVED, containing the filename of the
 * saved playlist.
 * * On failure, it sends an intent with the ERROR_SAVING status and the filename of the
 * failed-to-save playlist.
 * </p><p>
 * <b>EXPAND</b>:
 * </p><p>
 * * The EXPAND action makes the playlist manager expand the last loaded playlist (if any), that
 * is, populate it with items as indicated by the provided resources (files, titles, descriptions
 * and track types arrays).
 * * The playlist manager sends an intent with action PLAYLIST_EXPANDED and the expanded playlist's
 * ID, which is later obtained through {@link #getLoadedPlaylist}.
 * * On failure, it sends an intent with the ERROR_EXPANDING status.
 * * On success it may optionally save the expanded playlist if the SAVE_AFTER_EXPANDING extra is
 * present in the intent set to **true**. If present, the FILENAME extra must also be present.
 * </p><p>
 * <b>CANCEL</b>:
 * </p><p>
 * The CANCEL action makes the playlist manager cancel the currently performed action and stop.
 * If anything was ongoing, the playlist manager sends an intent with a CANCELLED_* error status.
 * </p>
 */
public class Audio470961_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance (CANCEL calls stopSelf) and can be read through
     * getLoadedPlaylist without binding. It is replaced only by a successful LOAD or EXPAND, or by
     * setLoadedPlaylist; a failed action leaves the previous playlist in place.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL request in onStartCommand.
     */
    private volatile boolean cancelled;

    /**
     * Creates a new intent for the playlist manager with the LOAD action, populated with the
     * provided filename representing the playlist to load, and with MAX_AGE_MILLISECS set to 0,
     * meaning saved playlists are never considered stale, regardless of their age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.action.LOAD",
                null, context, Audio470961_PlaylistManager.class);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", filename);
        // 0 turns the staleness check off only because loadPlaylist tests maxAge > 0; any negative
        // value would do the same.
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Loads a playlist from the specified file.
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;

        // Kept in a field so that a CANCEL in onStartCommand or onDestroy can reach the loader
        // while it is working.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when loading started. Example: now = 100,000,000 and
                // timestamp = 13,600,000 give an age of 86,400,000 ms, exactly one day.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return newPlaylist;
                long age = now - loader.timestamp;
                // A negative age, meaning a saved timestamp later than now, counts as stale too.
                // With the one-day default, a playlist saved 25 hours ago is rejected with STALE.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                newPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch(FileNotFoundException e) {
                // This must stay ahead of the IOException catch. FileNotFoundException is a
                // subclass, so swapping the order would make NOT_FOUND unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * @return The playlist manager's status as a value of {@link PlaylistStatus}, read from the
     * shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reported when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager",
                Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS")) {
            // Values are written with name() in setStatus, so renaming a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException on any previously stored value.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return The prefix shared by the playlist manager's action and broadcast names.
     */
    public static String getActionPrefix() {
        // This prefix must match the action and broadcast literals in this class. The extra keys
        // use a shorter prefix without "Audio470961.", so they do not start with it.
        return "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Saves the specified playlist to disk.
     * @param playlist Playlist to save
     * @param filename File to save the playlist as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(
                        "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the error status and broadcast below for the failure paths
                // only.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in the field for this instance's broadcasts and in shared preferences for
     * the static getStatus. commit() writes synchronously, so a later getStatus sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers must set the status before calling.
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The last loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // -------------------- Service's introductions and goodbyes -------------------------

    public Audio470961_PlaylistManager() {
        super("Audio470961_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // -------------------------------- Internal work -------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null)
            return;

        final String action = intent.getAction();

        // --------------------------------- LOAD -----------------------------------------

        if ("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(
                    "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra(
                    "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                // note: null filename means 'no filename'
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked after loading and takes precedence. Even a successfully
            // loaded playlist is then discarded, and loadedPlaylist keeps its previous value.
            if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    // broadcast to report a *loaded* playlist ready to be expanded
                    Intent newIntent = new Intent();
                    newIntent.setAction(
                            "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // loadedPlaylist is replaced only on this success path.
                    loadedPlaylist = playlist;

                    newIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME",
                            filename);
                    newIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);

                    broadcastManager.sendBroadcast(newIntent);
                }
            } else {
                // report that the playlist could not be loaded, with the reason in the status
                Intent newIntent = new Intent();
                newIntent.setAction(
                        "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                newIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.STATUS",
                        status.name());
                newIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME",
                        filename);

                broadcastManager.sendBroadcast(newIntent);
            }
        }

        // --------------------------------- EXPAND ---------------------------------------

        else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A local copy keeps this action working on one playlist even if the static field is
            // reassigned.
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured up front so the error broadcasts below can report it.
            String playlistId = playlist.id;

            // In practice all four array ids are required. A missing extra stays 0, and
            // getStringArray throws Resources.NotFoundException for id 0.
            int filesResId = intent.getIntExtra(
                    "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                    "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descsResId = intent.getIntExtra(
                    "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra(
                    "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra(
                    "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME");
            // "".equals(null) is false, so with no FILENAME extra and SAVE_AFTER_EXPANDING true, a
            // save is still attempted; savePlaylist then reports ERROR_SAVING.
            boolean saveExpanded = !"".equals(filename) &&
                    intent.getBooleanExtra(
                            "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

            // Expand the loaded playlist by populating it with all the loaded items

            Playlist expandedPlaylist = null;

            // check that playlist was not cancelled before expanding the untouched loaded one
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so a CANCEL from the main thread can stop the expansion.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descsResId);
                        String[] types = resources.getStringArray(typesResId);

                        // expand same playlist by populating it
                        expander.description = playlist.description;
                        // Copying the metadata makes the built playlist differ from the loaded one
                        // only in its tracks.
                        expander.author = playlist.author;
                        expander.imageName = playlist.imageName;
                        expander.category = playlist.category;
                        expandedPlaylist = expander.
                                addTracks(files, titles, descriptions, types).
                                build();
                    }
                }
            }

            // check that playlist was not cancelled after expanding
            if ((expander != null) && expander.isCancelled()) {
                // A cancel that arrives during expansion discards the result, even if build()
                // returned a playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // save expanded playlist if requested
            if (expandedPlaylist != null) {
                // success!
                setStatus(PlaylistStatus.EXPANDED);

                // send notification that a playlist has been expanded
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // broadcast to report a *new* loaded and expanded playlist
                    Intent newIntent = new Intent();
                    newIntent.setAction(
                            "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // After this, SAVE and getLoadedPlaylist see the expanded playlist.
                    loadedPlaylist = expandedPlaylist;

                    newIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);

                    broadcastManager.sendBroadcast(newIntent);
                }
                // Saving runs after PLAYLIST_EXPANDED has been sent. If the save fails, the status
                // ends as ERROR_SAVING even though the expansion succeeded.
                if (saveExpanded) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        // --------------------------------- SAVE -----------------------------------------

        else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.action.SAVE".equals(action)) {
            // With no loaded playlist, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(
                    "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME"));
        }

        // --------------------------------- CANCEL ---------------------------------------

        else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.action.CANCEL".equals(action)) {
            // see onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We need to shortcut this part of the intent processing because the UI thread must
        // be able to send a cancel request while the service is doing some job from the thread
        // created by IntentService when it internalizes onHandleIntent(). This specific code-piece
        // runs on the UI thread because IntentService overrides onStartCommand() to perform its
        // brief internal processing before sending us the intent as a message.

        if ((intent != null)
                && "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            // The flag is set first, so onHandleIntent sees the cancel even if no loader or
            // expander exists yet.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stop the service
            stopSelf();
        }
        // The CANCEL intent still goes to super and is queued, but its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
