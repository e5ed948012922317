/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the isX helpers without talking to the service. A successful load or expansion is
 * kept in the static loadedPlaylist, which later expand and save requests read, so an expand needs
 * a prior load or a setLoadedPlaylist call. Cancel requests are acted on in onStartCommand on the
 * main thread, which flags the current loader and expander while the worker is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio470993_PlaylistManager extends android.app.IntentService {
    /**
     * onHandleIntent and onStartCommand compare intent actions against these strings with equals,
     * so intents built elsewhere must use the same prefix from getActionPrefix.
     */
    private static final String ACTION_LOAD
            = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE
            = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND
            = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL
            = getActionPrefix() + "action.CANCEL";

    /**
     * Each broadcast is sent through the LocalBroadcastManager with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
            = getActionPrefix() + "broadcast.ERROR";

    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX
            = "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.";

    /**
     * Carries status.name(), so receivers get the enum constant name as a string.
     */
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long for a load: zero or negative accepts a saved playlist of any age, and a
     * missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Resource IDs of four parallel string arrays used for expansion; each defaults to 0 when the
     * extra is missing.
     */
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when a non-empty filename is also supplied.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Names the SharedPreferences file whose single STATUS key holds the last PlaylistStatus name.
     */
    private static final String PREFS_NAME
            = "com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The Playlist loader for the most recent loading or saving of a Playlist
    private volatile Playlist.PlaylistLoader loader;
    // The Playlist expander for the most recent expanding of the loaded
    // playlist (when saving, it uses the loader)
    private volatile Playlist.PlaylistExpander expander;
    // Whether a cancel action has been received. Helps in determining
    // the status to set and the Broadcast service to send.
    private volatile boolean cancelled;

    /**
     * Static, so the playlist is still available after this service instance stops once its queue
     * is empty.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to the superclass is used for the worker thread.
     */
    public Audio470993_PlaylistManager() {
        super("Audio470993_PlaylistManager");
    }

    /**
     * Creates an Intent for this service to perform action Load on the given
     * file, with no maximum age for the saved playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service; the max age of 0 makes loadPlaylist accept the
        // saved file however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio470993_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component with a Context, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the last status stored in the SharedPreferences associated with
     * this class.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS_KEY)) {
            String statusName = sp.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            // Only updateStatus writes this key, always with name(), so valueOf gets back a real
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Static so the static field initialisers above can call it during class initialisation.
     */
    public static String getActionPrefix() {
        return "com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later expand and save requests work on, without a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio470993_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * The field is set first and commit writes synchronously, so the stored status is already
     * current when the caller sends its broadcast.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS_KEY, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call updateStatus with the failure
     * status before this; filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled on destroy, but not while SAVING, because
        // savePlaylist reuses the loader field for the write.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A load first persists LOADING; a null or empty filename skips loading and reports
            // ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0, so the one-day default applies only to intents
                // built without this extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If loading was cancelled, report that and proceed no further
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio470993_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Without cancellation a null playlist means loadPlaylist set STALE,
                        // NOT_FOUND or ERROR_LOADING, or left LOADING when the loader failed; for
                        // example a file saved two days ago with a one-day max age gives STALE,
                        // and the status extra lets receivers tell these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static loaded playlist; without one it ends in
                // ERROR_EXPANDING with no playlist ID.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist loaded = getLoadedPlaylist();
                if (loaded != null) {
                    final String playlistId = loaded.id;
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The expanded playlist is saved only if the flag is true and the filename is
                    // not empty.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;

                    // A cancel flag set earlier on this instance makes the request report
                    // CANCELLED_EXPANDING with the loaded playlist's ID and skip expansion.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    } else if (loaded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            {
                                // A new expander is kept in the field so onStartCommand and
                                // onDestroy can cancel it while addTracks is running.
                                expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                            }
                            if (expander != null) {
                                // The four arrays are handed to addTracks together, and the loaded
                                // playlist's description, image name, author and category are
                                // copied so the expanded playlist keeps them.
                                String[] files = resources.getStringArray(fileNamesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = loaded.description;
                                expander.imageName = loaded.imageName;
                                expander.author = loaded.author;
                                expander.category = loaded.category;
                                expanded = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion is reported before the standard
                    // error handling below
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Order here is EXPANDED persisted, AudioService notified, static playlist
                        // replaced, broadcast sent, then the optional save, whose SAVED or
                        // ERROR_SAVING becomes the last stored status.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio470993_PlaylistManager.loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is held statically; savePlaylist reports ERROR_SAVING if
                // there is none or the filename is empty.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loaded without cancellation or failure and is fresh enough,
     * setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way; a cancelled or failed load
     * leaves the status unchanged and returns null.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisec) {
        Playlist loaded = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // For comparison with last updated
                long localLastUpdated = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastUpdated = loader.timestamp;
                    long age = localLastUpdated - lastUpdated;
                    // With a one-day max age and a timestamp two hours old, age is 7,200,000 ms
                    // and passes; a timestamp later than the current time gives a negative age and
                    // counts as stale unless the max age is zero or less.
                    if ((maxAgeMillisec <= 0) || (age >= 0 && age <= maxAgeMillisec)) {
                        loaded = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // Not finding an existing playlist is not necessarily an error
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Any other I/O failure is logged and stored as ERROR_LOADING.
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Writes the given playlist to the file by wrapping it in a loader; null playlist or null or
     * empty filename is reported as ERROR_SAVING without writing.
     */
    private void savePlaylist(Playlist loaded, String filename) {
        if (loaded == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy leaves it alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(loaded);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // SAVED is set and broadcast only after save returns without an IOException.
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // A failed write is logged, stored as ERROR_SAVING and broadcast as an error with
                // the filename.
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop immediately
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
