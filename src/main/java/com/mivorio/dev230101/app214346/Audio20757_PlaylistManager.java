/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is saved in private SharedPreferences so other components can query it
 * through the static readers, and each result is announced by local broadcast. LOAD reads a file,
 * checks its age against a maximum and publishes the result as the shared current playlist. EXPAND
 * builds a new playlist from four resource string arrays and can save it afterwards, and SAVE
 * writes the current playlist to a file. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the live loader or expander so the worker stops and reports a cancelled
 * status.
 */
package com.mivorio.dev230101.app214346;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20757_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names below; it is declared first because static fields
     * initialise in order and the later constants concatenate it.
     */
    static final String PREFIX = getPrefix();
    public static String getPrefix() {
        return "com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.";
    }

    // Intent actions
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Intent extras
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app214346.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Local Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Broadcast extras
    public static final String EXTRA_STATUS = "com.mivorio.dev230101.app214346.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214346.PlaylistManager.extra.FILENAME";

    /**
     * Mirrored into SharedPreferences by setStatus; volatile because onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while the worker is still using them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Passes a max age of 0 so a saved file is accepted however old it is, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context packageContext, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext, Audio20757_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 = never expires
        return loadIntent;
    }
    /**
     * Set once by a CANCEL intent and checked by LOAD and EXPAND before they publish anything.
     */
    private volatile boolean cancelled;

    public Audio20757_PlaylistManager() {
        super(Audio20757_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise it turns the stored enum name back
     * into a constant, and saveStatus only ever writes enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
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
     * Static, so it outlives this service instance; the broadcast helpers replace it before
     * sending so receivers that call getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // The service has been created.
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper uses it and onCreate runs before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader wraps the playlist being written, so it is left
        // alone; otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.PlaylistFile.LoadMode.PENDING || loader.state == Playlist.PlaylistFile.LoadMode.RUNNING)) {
                loader.state = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
        }
        // The expander is cancelled regardless of status.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandMode.PENDING || expander.state == Playlist.PlaylistExpander.ExpandMode.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Handles one queued LOAD, EXPAND, SAVE or CANCEL request.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 *
                        60 * 1000L);
                 // A null or empty name ends with ERROR_LOADING, and the error broadcast then
                 // carries no filename extra.
                 if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself and returns a playlist only when the file is
                // fresh.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load, so even a successful load is dropped on cancel; an
                // expander left from an earlier EXPAND in this instance also counts if it was
                // cancelled.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // The status extra lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String currentPlaylistId = playlist.id;
                // All four ids must name string-array resources, and the 0 default is not a valid
                // resource id.
                int nextPlaylistFilesResId = intent.getIntExtra("com.mivorio.dev230101.app214346.PlaylistManager.extra.FILES_RES_ID", 0);

                int nextPlaylistTitlesResId = intent.getIntExtra(
                        "com.mivorio.dev230101.app214346.PlaylistManager.extra.TITLES_RES_ID", 0);

                int nextPlaylistDescriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev230101.app214346.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                int nextPlaylistTrackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev230101.app214346.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveExpanded = false;
                // Saving afterwards needs both the flag and a non-empty name; savePlaylist then
                // rejects a null name with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(
                        "com.mivorio.dev230101.app214346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveExpanded = true;
                }
                Playlist nextPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so a CANCEL arriving through
                        // onStartCommand can reach it; metadata is copied over from the current
                        // playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        String[] files = resources.getStringArray(nextPlaylistFilesResId);
                        String[] titles = resources.getStringArray(nextPlaylistTitlesResId);
                        String[] descriptions = resources.getStringArray(
                                nextPlaylistDescriptionsResId);
                        String[] trackTypes = resources.getStringArray(
                                nextPlaylistTrackTypesResId);

                        expander.artist = playlist.artist;
                        expander.artwork = playlist.artwork;
                        expander.album = playlist.album;
                        expander.genre = playlist.genre;

                        nextPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel that arrives during expand is caught here after the build, and the
                // built playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (nextPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist; broadcastExpanded then makes
                    // nextPlaylist the current one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(nextPlaylist);
                    if (saveExpanded) {
                        savePlaylist(nextPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever is current; if nothing has been loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned before loading so a CANCEL can mark it while the load runs.
        loader = new Playlist.PlaylistFile();
        try {
            // The time is taken before the load. For example, with maxAge 86,400,000 and a
            // timestamp two hours old, the age is 7,200,000 and the file is FRESH; an age above
            // maxAge, or a timestamp in the future giving a negative age, leaves it STALE.
            long now = System.currentTimeMillis();
            loader.load(Audio20757_PlaylistManager.this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.PlaylistFile.LoadMode.FAILED) {
                long age = now - loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.state == Playlist.PlaylistFile.LoadMode.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException nfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL during the save flags this object, which
        // onDestroy skips while the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        try {
            loader.save(Audio20757_PlaylistManager.this, filename);
            // SAVED is set only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, so the flags are set while the worker may still be
                // inside onHandleIntent; the worker ignores the CANCEL intent itself.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any pending or running work again.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the stored copy in step, so readStatus in other components matches what
     * the broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
     }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist find the loaded playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist nextPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = nextPlaylist;
        broadcastIntent.putExtra("com.mivorio.dev230101.app214346.PlaylistManager.extra.PLAYLIST_ID", nextPlaylist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes its status from the field, so callers must call setStatus first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev230101.app214346.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }
}
