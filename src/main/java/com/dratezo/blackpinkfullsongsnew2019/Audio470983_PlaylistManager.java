/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, with the intent's action choosing the step. Each step writes its progress to a
 * shared-preferences status that the static helpers read from other components, and reports its
 * outcome through local broadcasts that carry the filename, playlist id or status. A loaded or
 * expanded playlist is kept in a static field, and later expand or save requests work on it, so
 * expanding needs an earlier load or setCurrentPlaylist call. Cancel requests are handled in
 * onStartCommand, ahead of the queue, by marking the loader, the expander and a flag that the
 * handler checks.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dratezo.blackpinkfullsongsnew2019.Playlist.PlaylistExpander;
import com.dratezo.blackpinkfullsongsnew2019.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470983_PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String SERVICE_NAME = "Audio470983_PlaylistManager";
    /**
     * Prefix for actions and broadcast names; getPrefix exposes it so receivers can build matching
     * filters.
     */
    private static final String PREFIX = "com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.";
    /**
     * Extras use this prefix, which lacks the Audio470983 segment, so senders must use these keys
     * rather than build names from PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 86,400,000 ms is 24 hours. It applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
    
    /**
     * Name of the preferences file; the status is stored in it under PREF_STATUS as the enum
     * constant's name.
     */
    private static final String PREF_PLAYLIST_MANAGER_STATE = "com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and the static accessors can reach
     * it. It is replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives every later request handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;
    
    public Audio470983_PlaylistManager() {
        super(SERVICE_NAME);
    }

    /**
     * Reads the last status stored in the shared preferences.
     *
     * @param packageContextWrapper used to open the shared preferences
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper packageContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = packageContextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws for a string that is not a constant name; setStatus only ever
                // writes name(), so stored values parse.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    public static String getPrefix() {
        return PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param packageContextWrapper used to open the shared preferences
     * @return whether the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper packageContextWrapper) {
        final PlaylistStatus status = getStatus(packageContextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * @param packageContextWrapper used to open the shared preferences
     * @return whether the stored status is LOADING or EXPANDING
     * @see #isSavingOrExpanding(android.content.ContextWrapper) 
     */
    static boolean isLoadingOrExpanding(ContextWrapper packageContextWrapper) {
        final PlaylistStatus status = getStatus(packageContextWrapper);
        return status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param packageContextWrapper used to open the shared preferences
     * @return whether the stored status is SAVING or EXPANDING
     * @see #isLoadingOrExpanding(android.content.ContextWrapper) 
     */
    static boolean isSavingOrExpanding(ContextWrapper packageContextWrapper) {
        final PlaylistStatus status = getStatus(packageContextWrapper);
        return status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, accepting a playlist of any age.
     *
     * @param context to use
     * @param filename of the playlist file to load
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio470983_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 rather than no extra, so the one-day default in onHandleIntent does not
        // apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is the one created by savePlaylist, so it is not marked
        // cancelled and the save is not reported as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || 
                        loader.isPending()) {
                    // Setting the state directly makes loader.isCancelled() true, which
                    // onHandleIntent checks after loadPlaylist returns.
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || 
                    expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels again any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    // A non-positive maxAgeMillis accepts a playlist of any age.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader failed or was cancelled without throwing, no status is set here:
                // the stored status stays LOADING and null is returned.
                if (!loader.hasFailed() && 
                        !loader.isCancelled()) { 
                    // A negative age means a timestamp in the future, which counts as stale.
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit, so the status becomes STALE and null is
                    // returned.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && 
                            (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist == null || 
                filename == null || 
                "".equals(filename)) {
            saved = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist to write it. Because the status is already SAVING,
            // onDestroy leaves this loader alone.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                // SAVED is stored before the saved broadcast, so receivers that read the status
                // see it.
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException ex) {
                ex.printStackTrace();
                saved = false;
            }
        }
        if (saved) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            // Must come before broadcastError, which copies the current status field into the
            // broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, because broadcastError and the not-loaded broadcast read it
        // rather than the preferences.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREF_PLAYLIST_MANAGER_STATE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so the isLoadingOrExpanding
                // helper reports true at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a one-day limit, while a value of 0 or less accepts any
                // age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || 
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel flag, a cancelled loader or a cancelled expander all end the
                    // request with CANCELLED_LOADING and an error broadcast. The cancel flag is
                    // only ever set to true, so it holds for the rest of this instance.
                    if (cancelled || 
                            (loader != null &&
                            loader.isCancelled()) ||
                            (expander != null &&
                            expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist gets the not-loaded broadcast, whose status shows why:
                    // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
                    // throwing.
                    if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion fills in the playlist held from an earlier load or setCurrentPlaylist,
                // so there must be one.
                final Playlist emptyPlaylist = currentPlaylist;
                if (emptyPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String emptyPlaylistId = emptyPlaylist.id;
                // Each of the four ids must name a string-array resource. A missing extra gives 0,
                // which getStringArray cannot resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expansion. A null filename passes this
                // check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // Once any cancel has arrived, this instance skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, emptyPlaylist.id);
                    playlist = null;
                } else if (emptyPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The id and name, then the author, category, description and image, are
                        // copied from the current playlist; the tracks come from the four resource
                        // arrays.
                        expander = new PlaylistExpander(emptyPlaylist.id, 
                                emptyPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = emptyPlaylist.author;
                            expander.category = emptyPlaylist.category;
                            expander.description = emptyPlaylist.description;
                            expander.imageName = emptyPlaylist.imageName;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expansion wins even if a playlist was built, and
                // the result is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, emptyPlaylistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, emptyPlaylistId);
                } else {
                    // The status is stored and AudioService notified before the broadcast, and the
                    // held playlist is replaced with the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save uses the filename from this intent and reports through the saved or
                    // error broadcast.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; this earlier call only covers the gap
                // before it runs.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was last loaded, expanded or set, which may be null and
                // then yields ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
}
