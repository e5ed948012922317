/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome as a local broadcast. A cancel request is acted on at once in
 * onStartCommand on the main thread, through the volatile cancelled flag and the current loader
 * and expander fields, which the worker checks after its work. Each status change is written to
 * shared preferences, so other components can read it through readStatus without binding to the
 * service. The loaded playlist sits in a static field that outlives any one service instance;
 * EXPAND and SAVE both work on it, so a LOAD must succeed first.
 */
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
 * Service which loads, expands and saves a Playlist in the background using an
 * IntentService.
 */
public class Audio470912_PlaylistManager extends IntentService {

    /**
     * Actions are this prefix plus "action." and a verb; the public getter lets other components
     * build or match them.
     */
    private static final String ACTION_PREFIX = "com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.";

    /**
     * Name of the shared preferences file holding the last status, written by setStatus and read
     * by readStatus.
     */
    public static final String STATUS_PREFS = "com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager";

    public static final String BROADCAST_ACTION_PREFIX = "com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.";

    public static final String EXTRA_PREFIX = "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.";

    public static final String INTENT_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String INTENT_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String INTENT_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String INTENT_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent the age limit is one day.
     */
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The resource-id extras each name a string-array resource; they are read as int extras with 0
     * as the default and used only by EXPAND.
     */
    public static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Honoured only when the EXPAND intent's filename is not the empty string.
     */
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Error broadcasts always carry the current status name; the filename and playlist id extras
     * are added only when not null.
     */
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String STATUS_PREFS_ENTRY = "STATUS";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; loadPlaylist and savePlaylist each replace it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the persisted status; broadcasts read their status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist stays available across service instances and to getLoadedPlaylist
     * callers; assignments written as this.loadedPlaylist also go to this field.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio470912_PlaylistManager() {
        super("Audio470912_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here rather than in a field initializer because it needs the service as a
        // Context.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which runs onDestroy and its own cancellation checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // This local shadows the static field, which is set only after a successful,
                // uncancelled load.
                Playlist loadedPlaylist = null;
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // An expander left cancelled by an earlier EXPAND in this instance also makes this
                // load report CANCELLED_LOADING.
                if (cancelled
                        || (loader != null
                        && loader.isCancelled())
                        || (expander != null
                        && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // On failure the status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                if (loadedPlaylist != null) {

                    if (loadedPlaylist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        this.loadedPlaylist = loadedPlaylist;

                        broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
                    broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on a playlist kept from an earlier load or expand; with none
                // it ends with ERROR_EXPANDING.
                Playlist existingPlaylist = loadedPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = existingPlaylist.id;
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // A null filename passes this test, so with the save extra set savePlaylist is
                // still called and then reports ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist expandedPlaylist = expandPlaylist(intent, existingPlaylist, playlistId);

                if (expander != null
                        && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    // Status becomes EXPANDED and AudioService is told before the broadcast goes
                    // out.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        this.loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving comes after the expanded broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist the static field holds; a null playlist or filename
                // gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled or failed, and is fresh enough;
     * otherwise returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field so a cancel request or onDestroy can reach this loader while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    // Nothing to return
                } else {
                    final long loaded = loader.timestamp;
                    final long age = now - loaded;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // the one-day default of 86,400,000 ms, a file saved two days ago has age
                    // 172,800,000, so status is STALE and null is returned; with a limit of 0 the
                    // check is skipped.
                    if (maxAgeMillisecs > 0
                            && (age < 0
                            || age > maxAgeMillisecs)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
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

    /**
     * Builds a new playlist from the existing one's id, name and metadata plus tracks taken from
     * the string-array resources named in the intent.
     */
    private Playlist expandPlaylist(Intent intent, Playlist existingPlaylist, final String playlistId) {
        Playlist playlist = null;

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

            return playlist;
        }

        Resources resources;
        if (existingPlaylist != null) {
            resources = getResources();
        } else {
            resources = null;
        }
        if (resources != null) {
            // Kept in the field so a cancel request can call cancel on it while tracks are added.
            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
            if (expander != null) {
                // The four arrays are passed to addTracks in the order files, titles,
                // descriptions, track types.
                String[] files = resources.getStringArray(intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0));
                String[] titles = resources.getStringArray(intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0));
                String[] descriptions = resources.getStringArray(intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0));
                String[] trackTypes = resources.getStringArray(intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0));

                expander.description = existingPlaylist.description;
                expander.author = existingPlaylist.author;
                expander.imageName = existingPlaylist.imageName;
                expander.category = existingPlaylist.category;

                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
     * broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the load's loader; onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Call setStatus first, since the status extra is read from the field at send time.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status can be read through readStatus as soon as
     * this returns; it runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString(STATUS_PREFS_ENTRY, status.name());
                statusPrefsEditor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio470912_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been written; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(Audio470912_PlaylistManager.STATUS_PREFS, MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(Audio470912_PlaylistManager.STATUS_PREFS_ENTRY)) {
                status = PlaylistStatus.valueOf(statusPrefs.getString(Audio470912_PlaylistManager.STATUS_PREFS_ENTRY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The max age of 0 turns off the staleness check, so a load started by this intent is never
     * reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio470912_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Lets other components build or match action strings, including the private save action.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
