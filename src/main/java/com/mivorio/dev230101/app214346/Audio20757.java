/*
 * An activity that shows a soundboard playlist in a RecyclerView and controls playback through a
 * bound player service, which it drives by sending it action intents. The playlist is either built
 * straight from four parallel resource arrays, or loaded, expanded and saved by
 * Audio20757_PlaylistManager, whose results come back as local broadcasts. A per-item context menu
 * can set a track as ringtone, notification or alarm sound, share it, download or cancel it in the
 * audio cache, control playback, or show a track-info dialog filled by background tasks. Setting a
 * sound needs the write-settings grant first and then the storage permission. Dialog contents and
 * other state are kept in the saved-instance bundle, and playback is stopped when the user leaves
 * unless the activity is only being recreated for a configuration change.
 */
package com.mivorio.dev230101.app214346;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio20757 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last message shown in the track-title view by setStatusText; it is saved under "StatusText"
     * and shown again in onCreate after recreation.
     */
    private String statusText;

    /**
     * Set by playerConnection when the bind completes and cleared in onDestroy; most playback
     * paths check it for null and do nothing when it is absent.
     */
    private AudioService playerService;
    /**
     * True between onServiceConnected and unbinding in onStop. A disconnect clears it but leaves
     * playerService set, and playTrack uses this to rebind.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService in onStart, so a second onStart before the connection arrives
     * does not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * Filled by cacheConnection. When it is null, the download, cancel and delete actions fall
     * back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each of the three receivers is non-null only while it is registered with broadcastManager,
     * between onStart and onStop; the null checks in onStart stop it from being registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background reconciliation of cache records. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of DIALOG_TRACK_INFO, inflated once when that managed dialog is first created.
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area in the info dialog. It is captured on save, restored
     * by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog sections. showTrackInfo writes them, onPrepareDialog reads them,
     * and they go through the saved bundle so the dialog can be rebuilt after recreation. An empty
     * or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; non-null only while the progress dialog is up. It is
     * saved as "GettingTrackInfo", and a restored value marks onCreate's showingItem.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * Uri of the last live stream whose fetch gave no info. isNewHtml compares against it so the
     * same stream is not queried twice in a row; it is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist is managed by Audio20757_PlaylistManager. It decides whether onCreate
     * loads through the manager, onStop saves, and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection plays track 0 if the player is idle;
     * onCreate resets it to false.
     */
    private boolean pendingPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast reused by setRepeatMode, so quick repeat-mode changes replace the text instead of
     * queuing separate toasts.
     */
    private Toast toast = null;
    /**
     * Refresh action found in onCreateOptionsMenu; null when needRefresh removed it or before the
     * menu exists. show/hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu expands
     * the action once it has it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item is kept in the options menu; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private int toolbarColorA = -536870913;
    private int toolbarColorB = -536870913;

    private Playlist playlist;

    private AudioCacheManager loader;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * These switches gate both the context-menu entries added in populateContextMenu and their
     * handling in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;

    /**
     * Visibility the blinker applies to the time view on its next run; each run flips it.
     */
    private boolean blinkVisible = false;

    /**
     * View references looked up lazily on first use. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView, so they are looked up again after the layout may have changed.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Handler of the thread that builds the activity. Dialog work in showTrackInfo and in the
     * asset-error paths is posted to it rather than run inline.
     */
    private final Handler handler = new Handler();

    private int toolbarSwatch;

    /**
     * Display rotation seen in onCreate. onPause compares against it to tell a rotation from the
     * user leaving; -1 until it is set.
     */
    private int initialRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * by refreshList or on service connection, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Index of this class in R.array.activity_000_classes, used to look up a title for the share
     * text fallback; -1 when not found.
     */
    int activityIndex = -1;

    /**
     * Builds the share or "listening to" text for an item: its title followed by album, artist and
     * year in parentheses, plus the uri for remote items, all passed through
     * R.string.listening_to. Example: title "Bell", no album, artist "Trio", year "1999", local
     * item gives the name "Bell (Trio, 1999)" before formatting.
     */
    private String describeItem(AudioItem item) {

        String name = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {

                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one extra is non-empty. The present
                // values are joined with ", " in album, artist, year order, so album "A" and year
                // "Y" give " (A, Y)".
                if (haveAlbumTitle || haveArtist || haveYear) {
                    itemTitle += " (";

                    if (haveAlbumTitle) {
                        itemTitle += albumTitle;
                        if (haveArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        itemTitle += artist;
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }

                    } else if (haveYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                // Remote items also carry their uri, separated by one space, so the shared text
                // says where the stream is.
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }

                name = itemTitle;

            } else {
                // With no title, the bare uri is the name; when the uri is empty too, the name
                // stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }

        // The result always goes through the format string, so even an empty name returns the
        // template text and never an empty string.
        return getString(R.string.listening_to, name);
    }

    /**
     * The sound-setting request waiting on a permission: type 1, 2 or 3 and the playlist position,
     * -1 meaning none. Every end of the permission flow (grant, denial, cancel, back) resets both
     * fields.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Second step of setting a sound, after the write-settings grant. It records the request, then
     * either asks for WRITE_EXTERNAL_STORAGE or, if that is already granted, runs setItemAsSound
     * at once. The request type doubles as the permission request code so
     * onRequestPermissionsResult can map it back.
     */
    private void ensureStoragePermission(int requestType, int itemIndex) {

        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only when the system reports that the user refused
            // before; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog uses this one listener for both buttons, so OK
                                // is told apart by BUTTON_POSITIVE and any other button drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestType was set at the top of this method, so
                                        // it equals requestType here and serves again as the
                                        // request code.
                                        ActivityCompat.requestPermissions(Audio20757.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // request types 1, 2, 3 map to sound types 1 (ringtone), 2 (notification), 4 (alarm)
            switch (requestType) {
                // Request types outside 1..3 set nothing, but the pending fields are still cleared
                // below.
                case 1:
                    setItemAsSound(itemIndex, 1);
                    break;
                case 2:
                    setItemAsSound(itemIndex, 2);
                    break;
                case 3:
                    setItemAsSound(itemIndex, 4);
                    break;
            }

            // The permission was already granted and nothing will call back later, so the request
            // is finished here.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillis as its
     * max-age extra. onCreate passes 86400000 (24 × 60 × 60 × 1000, one day) or 0, and onRestart
     * passes one day. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.action.LOAD", null, this,
                Audio20757_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214346.PlaylistManager.extra.FILENAME",
                Audio20757.PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev230101.app214346.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20757_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array is searched in onCreate to compute activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is not consulted; canWriteSettings is checked again. If the grant is now present
     * and a request is pending, the flow continues to the storage permission; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1
                        && pendingItemIndex != -1) {
                    ensureStoragePermission(pendingRequestType,
                            pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands this playlist to the service and starts it at the current
     * index. Pause and stop send the service's actions. Prev and next go to the service when it is
     * playing this playlist and otherwise only move the local selection. With no bound service,
     * play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (playerService != null) {
                // The service is given this playlist before the play intent, so the TRACK_INDEX
                // extra refers to this playlist's items; index 0 is sent when there is no
                // playlist.
                playerService.setPlaylist(playlist);
                playerService
                        .playerType = 1;
                Intent intent = new Intent(playerService.getPlayAction(),
                        null, this, playerService.getClass());
                intent.putExtra(
                        "com.mivorio.dev230101.app214346.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.mivorio.dev230101.app214346.extra.PLAYER_TYPE",
                        1);
                startService(intent);

                return;
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent intent = new Intent(playerService
                        .getPauseAction(), null, this,
                        playerService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService
                        .getStopAction(), null, this,
                        playerService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.prev) {
            // If the service is playing this same playlist, it moves the track itself. Otherwise
            // only the highlighted row changes and nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(playerService
                        .getRewindAction(), null, this,
                        playerService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.previous();
                // notifyDataSetChanged redraws every row so the new current index is highlighted.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }


        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(playerService
                        .getSkipAction(), null, this,
                        playerService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and setRepeatMode shows the
            // matching toast and stores the choice.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

            }
        }
    }

    /**
     * Context-menu dispatcher. The item id carries the playlist position (populateContextMenu adds
     * items with the position as id) and the group id selects the action. Groups 1–3 start the
     * sound-setting permission chain, 4 shares, 11–13 and 19 work the audio cache, 14–18 control
     * playback, and 6 opens track info.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int contextItem = menuItem.getItemId();

        // Items without an id do not come from this activity's playlist menu and go to the base
        // class.
        if (contextItem == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();

        switch (group) {
            case 1: {

                // Setting a system sound first needs the write-settings grant on API 23+, then
                // storage access. Each group passes its own request type 1, 2 or 3, which later
                // maps to sound types 1, 2 and 4.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(
                                1, contextItem);
                    } else {
                        requestWriteSettingsPermission(
                                1, contextItem);
                    }
                }

                break;
            }
            case 2: {

                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(
                                2,
                                contextItem);
                    } else {
                        requestWriteSettingsPermission(
                                2,
                                contextItem);
                    }
                }

                break;
            }
            case 3: {

                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(
                                3, contextItem);
                    } else {
                        requestWriteSettingsPermission(
                                3, contextItem);
                    }
                }

                break;
            }
            case 4: {

                if (allowShare) {
                    Intent shareIntent = null;

                    // The share text comes from describeItem, with the activity title as fallback.
                    // A missing playlist or item gives a toast instead of a share.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(contextItem);
                        if (item != null) {
                            String name = describeItem(item);
                            if (name.length() == 0) {
                                name = getString(
                                        R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }

                            shareIntent = new Intent(
                                    Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    name);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Download without playback. The bound cache service is used directly when available;
            // otherwise AudioCacheService is started with the DOWNLOAD action and AUTOPLAY set to
            // false. Items that are not downloadable, or are live streams, are skipped.
            case 12: {
                Intent downloadIntent = null;

                if (playlist != null) {
                    AudioItem item = playlist
                            .getItem(contextItem);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                downloadIntent = new Intent(
                                        "com.mivorio.dev230101.app214346.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev230101.app214346.extra.FROM_URI",
                                                item.uri);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev230101.app214346.extra.AUTOPLAY",
                                                false);
                            }
                        }
                    }
                }

                if (downloadIntent != null) {
                    startService(downloadIntent);
                }

                break;
            }

            case 13: {

                // Cancel is sent only when the cache map shows the uri as QUEUED or DOWNLOADING.
                // The FileDownloader intent carries the uri, the current time and the service's
                // current cache file name.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(contextItem);
                    if (item != null) {
                        AudioCacheService service = cacheService;
                        String uri = item.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = service.cacheMap.getState(uri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.mivorio.dev230101.app214346.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI",
                                        uri);
                                cancelIntent.putExtra("com.mivorio.dev230101.app214346.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app214346.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Download then play. It builds an AudioService PLAY intent carrying the track index,
            // player type 1, playlist id, manager prefix, optional title, and a PendingIntent that
            // reloads this playlist. It wraps that intent in a PendingIntent and hands it to the
            // cache service (or the DOWNLOAD intent with AUTOPLAY true), so playback can be
            // triggered once the download completes.
            case 11: {
                Intent downloadIntent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(contextItem);
                    if (item != null && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        // Each PendingIntent.getService call gets its own RequestCodes.next()
                        // value, keeping the play and reload PendingIntents distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev230101.app214346.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev230101.app214346.extra.TRACK_INDEX",
                                contextItem);
                        playIntent.putExtra("com.mivorio.dev230101.app214346.extra.PLAYER_TYPE",
                                1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev230101.app214346.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev230101.app214346.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio20757_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev230101.app214346.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio20757_PlaylistManager.createLoadIntent(this,
                                Audio20757.PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev230101.app214346.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {

                            if (cacheService != null) {
                                cacheService.download(item.uri,
                                        false, true, pendingIntent);
                            } else {
                                downloadIntent = new Intent(
                                        "com.mivorio.dev230101.app214346.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev230101.app214346.extra.FROM_URI",
                                                item.uri);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev230101.app214346.extra.AUTOPLAY",
                                                true);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev230101.app214346.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                if (downloadIntent != null) {
                    startService(downloadIntent);
                }

                break;
            }

            case 14:
            case 15: {
                playTrack(contextItem);
                break;
            }

            // Pause only when the chosen row is the current item of the playlist the service
            // holds; autoplay is turned off first so the service does not move on by itself.
            case 16: {
                Intent intent = null;

                if (playerService != null
                        && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    boolean inPlaylist = samePlaylist && playlist.isCurrentIndex(contextItem);
                    if (inPlaylist) {
                        playerService
                                .playerType = 1;
                        playerService.setAutoPlay(false);

                        intent = new Intent(playerService
                                .getPauseAction(), null, this,
                                playerService.getClass());
                    }
                }

                if (intent != null) {
                    startService(intent);
                }

                break;
            }

            case 17: {
                Intent intent = null;

                if (playerService != null
                        && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    boolean inPlaylist = samePlaylist && playlist.isCurrentIndex(contextItem);
                    if (inPlaylist) {
                        playerService
                                .playerType = 1;
                        playerService.setAutoPlay(false);

                        intent = new Intent(playerService
                                .getStopAction(), null, this,
                                playerService.getClass());
                    }
                }

                if (intent != null) {
                    startService(intent);
                }

                break;
            }

            case 18: {

                // Cancel: for the current item, playback is also cancelled in the player. In both
                // cases the cache record is set to CANCELLED with progress 0 when the cache
                // service is bound, and the list is redrawn only if something was changed.
                if (playerService != null
                        && playlist != null) {
                    boolean deleted = false;
                    boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    boolean isCurrent = samePlaylist && playlist.isCurrentIndex(contextItem);
                    if (isCurrent) {
                        playerService
                                .playerType = 1;
                        playerService.setAutoPlay(false);

                        playerService.cancelCurrent();
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getItemUri(contextItem),
                                    0, CacheItem.Status.CANCELLED);

                        }
                        deleted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(contextItem),
                                0, CacheItem.Status.CANCELLED);
                        deleted = true;
                    }

                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Delete the cached copy, directly through the bound service or by starting
            // AudioCacheService with the DELETE action.
            case 19: {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(contextItem);
                    if (item != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev230101.app214346.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev230101.app214346.extra.FROM_URI",
                                    item.uri);
                        } else {
                            cacheService.delete(item.uri);
                        }
                    }
                }

                if (intent != null) {
                    startService(intent);
                }

                break;
            }

            // Java matches case labels regardless of their order, so group 6 below still reaches
            // its own case and only unknown groups come here.
            default: {
                return super.onContextItemSelected(menuItem);
            }

            case 6: {
                // This only records the item and shows the progress dialog; onPrepareDialog picks
                // the fetch task and starts it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(contextItem);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
        }

        // Every group handled above reports the event as consumed, even when a guard made it do
        // nothing.
        return true;
    }

    /**
     * Startup order matters: the RecyclerView and its layout manager must exist before refreshList
     * runs, and saved state is restored before the playlist source is chosen, because the restored
     * flags affect that choice. The playlist then comes from a running manager job, a load through
     * the manager, or the resource arrays directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(
                this);

        setToolbarTitle(R.string.Audio20757_activity_title);

        this.recyclerView = this
                .findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            // position of this activity in the parent class list, -1 if absent
            String[] classNames = getResources()
                    .getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            // Compares the full class name against the package name plus each array entry. For
            // example, an entry "Audio20757" at index 4 matches when this class is
            // "<package>.Audio20757", giving activityIndex 4.
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean showingItem = false;

        // Restores everything onSaveInstanceState wrote. A non-null "GettingTrackInfo" item means
        // a fetch was in progress, so it is treated like an open info dialog when the load age is
        // chosen below.
        if (savedInstanceState != null) {

            showingItem = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingItem;

            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");

            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingItem = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status message is put back into the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }


        pendingPlayFirst = false;
        // A manager job already running (for example, one started before recreation) is not
        // started again. Its broadcast will deliver the playlist. Only a fresh start recomputes
        // expandability, and the refresh spinner is shown if an expansion is in progress.
        if (Audio20757_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this);

                needRefresh = playlistExpandable;
            }

            if (Audio20757_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist
                    .isExpandable(this);
            if (this.playlistExpandable) {
                needRefresh = true;
                // With no info dialog open or pending, the load passes a one-day max age;
                // otherwise it passes 0.
                boolean forceExpand = !showingTrackInfo && !showingItem;
                long ttl = forceExpand ? 86400000L : 0L;
                loadPlaylist(ttl);

            } else {
                // Non-expandable playlists are built at once from the four parallel track arrays
                // (files, titles, descriptions, types) under MEDIA_ROOT_PATH, keeping resource
                // order (MANUAL sort) and the stored repeat mode.
                Playlist.Builder builder = new Playlist.Builder(
                        this);
                builder.path = MEDIA_ROOT_PATH;
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio20757_track_files),
                        res.getStringArray(R.array.Audio20757_track_titles),
                        res.getStringArray(R.array.Audio20757_track_descriptions),
                        res.getStringArray(R.array.Audio20757_track_types));

                builder.sortMode = Playlist.SortMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                findViewById(R.id.contentAdLayout));

        // The starting rotation is stored so onPause can recognise a rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: showDialog creates each id once here and calls onPrepareDialog on every
     * show. removeDialog drops the instance, so the progress dialog is rebuilt, and its fetch
     * started again, each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch, clears the pending item
                // and removes the dialog, so no info dialog follows.
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(
                                            DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        });

                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share item is kept and promoted to an always-visible action only when showShareAction is
     * set. The refresh item exists only when needRefresh is set, and a spinner requested before
     * the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback stops unless the activity is being recreated with retained state. The info fetch is
     * cancelled and the service reference is dropped before the base class finishes.
     */
    @Override
    public void onDestroy() {

        if (playerService != null && !retainingConfig) {
            if (playerService.isPlaying()) {
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        playerService = null;


        super.onDestroy();
    }

    /**
     * Options menu. Refresh saves the scroll position and re-expands the playlist. Share builds
     * its text from the player when it has a track, and falls back to the playlist's current item
     * and then to the activity title. The repeat entries count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.refresh) {
            saveScrollPosition();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService
                        .getStopAction(), null, this,
                        playerService.getClass());
                startService(intent);
            }

            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {

            String shareName = "";
            // The player's now-playing text is used unless it is empty or equals the
            // R.string.no_track text. A remote current track adds its uri after a space, for
            // example "listening to X" followed by the item's uri.
            if (playerService != null && playerService.hasTrack()) {
                String songName = playerService.getNowPlayingText();
                boolean hasSongName = songName != null && songName.length() > 0;
                if (hasSongName
                        && !songName
                        .equals(getString(R.string.no_track))) {
                    shareName = getString(R.string.listening_to, songName);
                }

                AudioItem track = playerService.getCurrentItem();
                if (track != null && track.isRemote()) {
                    if (shareName.length() > 0) {
                        shareName += " ";
                    }
                    shareName += track.uri;
                }

            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                shareName = describeItem(playlist.getCurrentItem());
            }

            if (shareName.length() == 0) {
                shareName = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareName);
            startActivity(shareIntent);
            handled = true;

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                // These menu entries set the mode without a toast; the checked state comes from
                // onPrepareOptionsMenu.
                setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the activity pauses, except when the display rotation differs from the
     * one seen in onCreate. For example, created at rotation 0 and paused at rotation 1 means a
     * rotation, so audio keeps going. The list scroll position is saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (playerService != null) {
            if (playerService.isPlaying()) {

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    boolean rotationChanged = initialRotation != rotation;

                    if (!rotationChanged) {
                        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveScrollPosition();

        // On a configuration change the flag is set again after onStop and before onDestroy, so
        // clearing it here only removes a value left over from an earlier change.
        retainingConfig = false;
    }

    /**
     * Fills the two managed dialogs before each showing. The info dialog gets one heading, line
     * and text view per section. The progress dialog is where the info fetch actually starts,
     * chosen by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title falls back to R.string.track_has_no_title; the
                    // title section itself is never hidden.
                    titleText.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = trackInfoView
                        .findViewById(R.id.artist_text);
                // Each optional section follows the same rule: heading, divider line and text are
                // all visible when the value is non-empty and all GONE otherwise, so no empty
                // heading is left.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading
                                .setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine
                                .setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText
                                .setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText
                                .setVisibility(View.GONE);
                    }

                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumText = trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {
                        albumHeading
                                .setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {

                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearText = trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {

                    if (yearHeading != null) {
                        yearHeading
                                .setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {

                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {
                        shoutcastHeading
                                .setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText
                                .setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {
                        descriptionHeading
                                .setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine
                                .setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText
                                .setText(trackInfoDescription);
                        descriptionText
                                .setVisibility(View.VISIBLE);

                        // The scroll is posted because the text has just been set and has not been
                        // laid out yet, so a direct scrollTo would find no scrollable height.
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use ShoutcastInfoTask unless the uri is the one recorded in
                // lastBadHtml; that stream shows empty info at once without another network query.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        FetchStreamInfoCallback stateCallback = new FetchStreamInfoCallback(item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(stateCallback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        TrackInfo trackInfo = TrackInfo.empty();
                        showTrackInfo(item, trackInfo);
                    }
                } else {
                    FetchTrackInfoCallback stateCallback = new FetchTrackInfoCallback(item);

                    boolean isInAssets = item.isAsset();
                    if (isInAssets) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(
                                stateCallback);
                        pendingTask = task;

                        try {
                            // Asset paths are relative to the playlist folder. Folder "F" and uri
                            // "a.mp3" open the asset "F/a.mp3", and an empty or null folder leaves
                            // the uri as it is.
                            String uri = item.uri;

                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                            params[0] = getAssets().openFd(uri);
                            task.execute(params);

                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        TrackInfo trackInfo = TrackInfo.empty();
                                        showTrackInfo(item, trackInfo);
                                    }
                                });
                            }

                        }

                    } else {
                        // Any other non-stream item has its info read from its uri by
                        // UrlTrackInfoTask.
                        UrlTrackInfoTask task = new UrlTrackInfoTask(
                                stateCallback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item (for example, the dialog was restored without one), an
                // empty info dialog for an empty item replaces the progress dialog.
                if (handler != null) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            TrackInfo trackInfo = TrackInfo
                                    .empty();
                            showTrackInfo(AudioItem.empty(), trackInfo);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat sub-menu entry that matches the current mode, defaulting to the "off"
     * entry for OFF or any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu
                .findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem
                    .getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem child = subMenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request made by ensureStoragePermission. Request codes 1, 2 and 3 map
     * to sound types 1, 2 and 4, the same mapping used when the permission is already held. A
     * denial or empty result sets nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex,
                            1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex,
                            2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex,
                            4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For manager-backed playlists, brings the list up to date when the activity returns from
     * stopped: an EXPANDED status re-expands from resources, and a SAVED status reloads the file
     * with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio20757_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state, so onDestroy leaves playback
     * running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only while a fetch runs. The
     * info dialog's scroll offset is read from the live view only while that dialog is showing;
     * otherwise the key is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the player service once, and registers three local receivers:
     * player state, ringtone results, and playlist-manager results. Everything set up here is
     * undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // BIND_AUTO_CREATE creates the SoundboardService if it is not running;
            // playerConnection then fills playerService.
            Intent intent = new Intent("com.mivorio.dev230101.app214346.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app214346.extra.PLAYER_TYPE",
                    1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214346.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214346.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214346.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214346.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app214346.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214346.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app214346.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }


    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds the player, unregisters all receivers, drops the cached
     * views and stops the refresh spinner, mirroring onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio20757_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch value of -1 is ignored, so the last valid toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int action, int lightAction) {
        if (action != -1) {
            toolbarSwatch = action;
        }
    }

    /**
     * Pressing Home or switching tasks stops playback, unless the activity is only being recreated
     * for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (playerService != null) {
            if (!retainingConfig) {
                if (playerService.isPlaying()) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * True only when the service is bound, a playlist exists, and the service holds the same
     * playlist. Transport buttons and AudioServiceReceiver use it to decide whether the service's
     * state concerns this screen.
     */
    private boolean isPlayingPlaylist() {

        return playerService != null
                && playlist != null
                && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row, using the row position as every item's id so
     * onContextItemSelected can find the track. Groups 1–4 match the sound and share cases there,
     * and the ringtone entry appears only on phone-capable devices.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (allowNotificationSound) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (allowAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Negative positions, such as a row that has already been removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }


    /**
     * Hands the current playlist to the manager through its static setCurrentPlaylist, then starts
     * the SAVE action with the playlist file name. The playlist travels through that static field,
     * not as an extra, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.action.SAVE",
                null, this, Audio20757_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app214346.PlaylistManager.extra.FILENAME",
                Audio20757.PLAYLIST_FILENAME);
        Audio20757_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so it always counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneCapable() {
        // An unavailable telephony service counts as phone-capable; only an explicit
        // PHONE_TYPE_NONE blocks the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner. Without a menu item yet, it only sets
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // shown once the options menu has been created
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the spinner and cancels any deferred request, so a later menu build does not
     * restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Cached file names are relative to the cache service's directory; false when the service is
     * unbound or the name is null or empty.
     */
    private boolean localFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(), fileName).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncWithService(Playlist newPlaylist) {
        // With no playlist on the service, the new one is simply handed over. Otherwise it checks
        // whether this activity's playlist equals the service's field by field, with the same
        // object counting as equal.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean samePlaylist;
                if (current != servicePlaylist) {
                    samePlaylist = current != null
                            && ObjectUtils.equal(servicePlaylist.sortMode, current.sortMode)
                            && ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                } else {
                    samePlaylist = true;
                }

                // When they differ, the new playlist is accepted only if it is the same playlist
                // as the service's; otherwise the method returns and the service keeps its own.
                // The new playlist's current index is then moved to the track the service is
                // actually playing.
                if (!samePlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int itemPosition = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item still matches the
                    // playing item. Otherwise the playing item is searched in the new list, first
                    // by equals and then by case-insensitive uri. For example, a playing uri
                    // "A.MP3" matches item 3 with uri "a.mp3", giving index 3.
                    if (itemPosition == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(itemPosition),
                            playerService.getCurrentItem())) {
                        itemPosition = -1;
                        AudioItem playingItem = playerService.getCurrentItem();
                        if (playingItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (playingItem.equals(newPlaylist.items.get(i))) {
                                    itemPosition = i;
                                    break;
                                }
                            }

                            String playingUri = playingItem.uri;
                            if (itemPosition == -1 && playingUri != null) {
                                for (int i = 0; i < size; i++) {
                                    if (playingUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        itemPosition = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // If no match was found (-1), the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(itemPosition)) {
                        newPlaylist.setCurrentIndex(itemPosition);
                    }
                }

                // The playback position is carried over so the new playlist resumes where the
                // service is.
                newPlaylist.playbackPosition = playerService.getPlaybackPosition();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent resultIntent) {
        }

    }

    /**
     * Applies player broadcasts to this screen only while the service is playing this activity's
     * playlist. State changes redraw the rows, position updates move the seek bar and time text,
     * and error messages replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent resultIntent) {

            String action = resultIntent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev230101.app214346.broadcast.STATE_CHANGED".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev230101.app214346.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position updates are dropped while no seek bar is attached; the time text is
                // formatted from the same progress value.
                if (seekBar != null) {
                    int progress = resultIntent.getIntExtra(
                            "com.mivorio.dev230101.app214346.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormatter.format(
                            progress));
                }
            } else if ("com.mivorio.dev230101.app214346.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev230101.app214346.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev230101.app214346.broadcast.ERROR".equals(action)) {
                String message = resultIntent
                        .getStringExtra("com.mivorio.dev230101.app214346.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }

    }

    /**
     * Handles manager results. LOADED and EXPANDED replace the activity's playlist with the
     * manager's and reapply the current repeat and shuffle modes. NOT_LOADED falls back to
     * expanding from resources. ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent resultIntent) {

            String action = resultIntent.getAction();
            if ("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced: the local variable declared below shadows
                // the field only from its declaration on, so this still compares against the
                // previous playlist. The service takes the new playlist only if it had none or was
                // playing the old one.
                boolean replacePlaylist = playerService != null
                        && (playerService.getPlaylist() == null
                        || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio20757_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Audio20757.this.playlist = playlist;
                    Audio20757.this.playlist
                            .repeatMode = repeatMode;
                    Audio20757.this.playlist
                            .shuffleMode = shuffleMode;

                    // Syncing comes before refreshList so the list highlights the track the
                    // service is on. The loaded playlist is then saved back, with the modes just
                    // applied.
                    syncWithService(Audio20757.this.playlist);

                    refreshList();
                    savePlaylist();

                    if (replacePlaylist) {
                        playerService.setPlaylist(Audio20757.this.playlist);
                        playerService
                                .playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean replacePlaylist = playerService != null
                        && (playerService.getPlaylist() == null
                        || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio20757_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Audio20757.this.playlist = playlist;
                    Audio20757.this.playlist
                            .repeatMode = repeatMode;
                    Audio20757.this.playlist
                            .shuffleMode = shuffleMode;

                    // Same replacement as LOADED but without savePlaylist, because expandPlaylist
                    // already asks the manager to save after expanding.
                    syncWithService(Audio20757.this.playlist);

                    refreshList();

                    if (replacePlaylist) {
                        playerService.setPlaylist(Audio20757.this.playlist);
                        playerService
                                .playerType = 1;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = resultIntent
                        .getStringExtra("com.mivorio.dev230101.app214346.PlaylistManager.extra.STATUS");
                // PlaylistStatus.valueOf throws IllegalArgumentException for a string that names
                // no constant, so the STATUS extra must be an exact constant name.
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent resultIntent) {

            String action = resultIntent.getAction();

            if ("com.mivorio.dev230101.app214346.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev230101.app214346.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Result handler for live-stream fetches; it keeps the item so the dialog can show that item's
     * title and description with whatever info arrived. The identity check against
     * TrackInfo.empty() relies on that call returning one shared instance.
     */
    private final class FetchStreamInfoCallback implements TrackInfoTask.Listener {

        private final AudioItem item;

        FetchStreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            // a stream whose status page could not be read is not fetched again
            if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                lastBadHtml = item.uri;
            }
            showTrackInfo(item, trackInfo);
        }
    }

    private final class FetchTrackInfoCallback implements TrackInfoTask.Listener {

        private final AudioItem item;

        FetchTrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Selects a row and starts it. The playlist's current index is set first, but the item is read
     * from the adapter, so an adapter without that row plays nothing. The service gets this
     * playlist with autoplay off and a PLAY action for the position. If the connection dropped
     * while a reference remained, it binds again with the same intent.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.playerType = 1;
                playerService.setAutoPlay(false);

                Intent intent = new Intent(
                        playerService.getPlayAction(), null, this,
                        playerService.getClass());
                intent.putExtra("com.mivorio.dev230101.app214346.extra.TRACK_INDEX", position);
                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    serviceStarted = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }

        }
    }

    /**
     * Rebuilds the playlist from resources through the manager. An empty playlist carrying the
     * current modes and owner class is stored with setCurrentPlaylist, the four array resource ids
     * and the file name go as extras, and saving afterwards is requested. The spinner runs until
     * an EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev230101.app214346.Audio20757.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio20757_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = MEDIA_ROOT_PATH;
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio20757_PlaylistManager
                .setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev230101.app214346.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio20757_track_files);
        intent.putExtra(
                "com.mivorio.dev230101.app214346.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio20757_track_titles);
        intent.putExtra(
                "com.mivorio.dev230101.app214346.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio20757_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev230101.app214346.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio20757_track_types);
        intent.putExtra("com.mivorio.dev230101.app214346.PlaylistManager.extra.FILENAME",
                Audio20757.PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev230101.app214346.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its playlist
     * afterwards, then restores the saved scroll position. With a bound service, it can also start
     * a pending track.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new PlaylistAdapter(
                            this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }


        restoreScrollPosition();

        if (playlist == null || playerService == null) {
            return;
        }

        // A requested track starts only when the player is stopped, or paused on a different
        // playlist, so active playback is not interrupted. The request is used up either way.
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
            if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!pendingPlayFirst) {
                return;
            }

            boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
            if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }

        pendingPlayFirst = false;
    }

    /**
     * Repeat mode comes from the stored preference. The playlist, the service and OFF are
     * fallbacks used only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads "REPEAT_MODE" from the preference file that setRepeatMode writes, defaulting to OFF. A
     * stored name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev230101.app214346.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode
                    .valueOf(repeatModeName);
        }

        return null;
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the playlist, and the preference
     * file that getRepeatMode reads. commit writes synchronously. A toast appears only for a
     * non-empty message, so menu choices stay silent and button taps announce the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {

        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev230101.app214346.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        boolean notify = message != null && message.length() > 0;
        if (notify) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (message != null && message.length() > 0
                    && toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreScrollPosition() {
        // The row index comes from this activity's private preferences; 0 when nothing is saved
        // yet.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int viewIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row as "listIndex". When no row is fully visible the layout
     * manager returns -1, which is stored as 0.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {
            int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItemIndex == -1) {
                visibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", visibleItemIndex);

                    editor.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share onClickListener and are told apart by its which argument; back or an
     * outside touch goes to onCancelListener. Both permission flows rely on this to clear their
     * pending request.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * False for a null uri and for the stream last recorded as giving no info, so that stream is
     * not fetched again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound on API 23+. It records the request and, on OK, opens the
     * system screen that grants write-settings to this package; onActivityResult checks the grant
     * and continues to the storage permission.
     */
    private void requestWriteSettingsPermission(int requestType, int itemPosition) {

        pendingRequestType = requestType;
        pendingItemIndex = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev230101.app214346"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * The message is also kept in statusText so it survives recreation.
     */
    private void setStatusText(String message) {
        statusText = message;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(message);
        }
    }


    /**
     * Final step of setting a sound, run once the permissions are in place. It requires mounted
     * storage, a playlist, a valid position, a non-stream item, and a phone-capable device for
     * ringtones (type 1). It then starts SetRingtoneService with the item, the playlist folder and
     * the sound type 1, 2 or 4; each failed check shows its own toast.
     */
    private void setItemAsSound(int contextItem, int soundType) {

        boolean isMounted = isExternalStorageMounted();
        if (isMounted) {
            if (playlist != null) {

                AudioItem item = null;
                boolean inPlaylist = playlist.isValidIndex(contextItem);
                if (inPlaylist) {
                    item = playlist.getItem(contextItem);
                }

                if (item != null) {
                    boolean liveStream = item.type.isLiveStream();
                    if (liveStream) {
                        // Only types 1, 2 and 4 reach here; getSoundTypeLabel throws for any other
                        // value.
                        String soundTypeLabel = getSoundTypeLabel(soundType);
                        String message = getString(R.string.unable_to_set_live_stream,
                                soundTypeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {
                        boolean isPhoneCapable = isPhoneCapable();
                        boolean ringtoneOnWifiOnly = soundType == 1
                                && !isPhoneCapable;

                        if (ringtoneOnWifiOnly) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(
                                    this,
                                    SetRingtoneService.class);

                            intent.putExtra(
                                    "com.mivorio.dev230101.app214346.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.mivorio.dev230101.app214346.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev230101.app214346.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);

                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            String soundTypeLabel = getSoundTypeLabel(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog ids handled in onCreateDialog and onPrepareDialog; any other id goes to the base
     * class.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1–3
     * handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Asset root for resource-built playlists and the file name the manager loads, saves and
     * expands into.
     */
    private static final String MEDIA_ROOT_PATH = "Audio20757/playlist_0";
    private static final String PLAYLIST_FILENAME = "Audio20757_playlist.json";
    /**
     * On connect it takes the service from the binder and reconciles playlists. If the service
     * holds a non-empty playlist equal to this one, the service's instance is adopted so index and
     * state match. If it holds none or an empty one, this playlist is handed over. A different
     * non-empty playlist is left playing. A pending autoplay request then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef
                    .get();
            serviceBound = true;

            if (playlist != null && playerService != null) {

                Playlist currentPlaylist = playerService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {

                        // The service's instance replaces the local one, and the adapter is
                        // pointed at it so rows show the service's current track.
                        playlist = currentPlaylist;
                        playerService
                                .playerType = 1;
                        playerService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);

                        }

                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService
                            .playerType = 1;
                    playerService.setAutoPlay(false);
                }


                // Playing happens here as well as in refreshList, because either the playlist or
                // the service may be ready second.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else if (pendingPlayFirst) {
                    playTrack(0);

                    pendingPlayFirst = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; playerService keeps its reference, which lets
            // playTrack rebind.
            serviceBound = false;
        }
    };
    /**
     * On connect it makes sure the cache service uses "audio_cache.dat". If a different file is
     * open, that file is saved and deleted before the shared name is opened. If a map exists
     * without a file name, the shared name is opened with true; if no map exists, with false. A
     * separate "Audio20757_cache.dat", when present, is handed to AudioCacheLoader to be merged
     * and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
                    .get();
            cacheBound = true;

            AudioCacheService audioCacheService = cacheService;
            if ("audio_cache.dat".length() > 0) {
                boolean loaded = audioCacheService.cacheMap != null;
                if (loaded) {
                    boolean fileNameChanged = !"audio_cache.dat"
                            .equals(audioCacheService.currentFile);
                    if (fileNameChanged) {
                        boolean hasOldFileName = audioCacheService.currentFile != null
                                && audioCacheService.currentFile
                                .length() > 0;
                        if (hasOldFileName) {
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService
                                    .deleteFile(audioCacheService.currentFile);
                            audioCacheService.openCache("audio_cache.dat", false);
                        } else {
                            audioCacheService.openCache("audio_cache.dat", true);
                        }

                    } else {
                        loaded = true;
                    }
                }

                if (!loaded) {
                    audioCacheService.openCache("audio_cache.dat", false);
                }
            }

            String name = "Audio20757_cache.dat";
            if (name.length() > 0) {
                // The merge runs only for a file the service can find that is not already the open
                // cache file.
                if (!AudioCacheService.isNotFound(audioCacheService,
                        name)) {
                    if (!name.equals(audioCacheService.currentFile)) {
                        Intent intent = new Intent(audioCacheService,
                                AudioCacheLoader.class);
                        intent.putExtra("com.mivorio.dev230101.app214346.extra.FILENAME",
                                name);
                        intent.putExtra(
                                "com.mivorio.dev230101.app214346.extra.MERGE_AND_DELETE",
                                true);
                        audioCacheService.startService(intent);

                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags change here; cacheService itself keeps its reference.
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Each run toggles the time view between visible and invisible; nothing happens while the view
     * is not yet looked up.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {

                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Copies the player's position into the seek bar and time text. A position of -1 shows "0:00".
     * It reposts itself every 1000 ms only while the player is playing, so it stops by itself on
     * pause or stop and must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(Audio20757.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Maps sound type 1, 2 or 4 to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
            }
        }

        return getString(resId);
    }

    /**
     * Ends an info fetch: the pending fields are cleared at once, and the swap from progress
     * dialog to info dialog is posted to the handler, whatever thread the callback ran on. Title,
     * description and the status block go into the trackInfo fields read by onPrepareDialog.
     * Artist, album and year are set empty, so their sections are hidden.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final TrackInfo trackInfo) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String title = audioItem.title;
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    String description = audioItem.description;

                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {

                        String lineSeparator = System
                                .getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Item title
                        // "Station" and song "Tune" give "Station", an empty line, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = audioItem.title + lineSeparator
                                    + lineSeparator
                                    + trackInfo.getSongTitle();
                        }

                        // Five lines: online or offline (onlineStatus 0 means offline), current
                        // and unique listeners, peak listeners, maximum listeners, and bitrate,
                        // each filled into its format string.
                        shoutcast = getString(trackInfo.onlineStatus == 0 ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online)

                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners)

                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)

                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners)

                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        title = audioItem.title;
                    }

                    trackInfoTitle = title;

                    trackInfoAlbum = album;

                    trackInfoArtist = artist;

                    trackInfoYear = year;

                    trackInfoShoutcast = shoutcast;

                    trackInfoDescription = description;

                    // The scroll offset is reset so a new track's description opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Reconciles cache records with the files on storage and with the player's state for every
     * track. Set owner before execute; the task reads the owner's playlist and services from the
     * worker thread. It returns whether any record changed, and onPostExecute redraws the list in
     * that case unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio20757 owner;


        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean anythingChanged = false;

            if (owner.playlist != null
                    && owner.cacheService != null) {

                boolean externalStorageMounted = false;
                String storageState = Environment.getExternalStorageState();
                // Read-only media still allows checking that cached files exist, so it counts as
                // mounted here.
                if (Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {

                    externalStorageMounted = true;
                }

                final boolean wifiConnected = ConnectivityChecker.isWifiConnected();

                if (owner.playerService != null) {
                    boolean samePlaylist = owner.playlist
                            .isSamePlaylist(owner.playerService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no row of this playlist is treated as current.
                    AudioItem currentItem = samePlaylist ? owner.playerService
                            .getCurrentItem() : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean itemIsCurrent = false;

                            if (currentItem != null
                                    && audioItem.uri != null
                                    && currentItem.uri != null) {

                                // Uris are normalised and compared without case, so two spellings
                                // of the same track address match.
                                String audioItemUri = AudioItem.normalizeUri(audioItem.uri);
                                String currentItemUri = AudioItem.normalizeUri(currentItem.uri);

                                itemIsCurrent = audioItemUri
                                        .equalsIgnoreCase(currentItemUri);
                            }

                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // The downloaded flag is cleared when its file is missing. A
                                // DOWNLOADED state without the flag either sets the flag, if the
                                // file exists, or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageMounted
                                            && owner.localFileExists(cacheItem.localFileName))) {
                                        owner.cacheService.setFlag(uri, false);
                                        anythingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {

                                    if (externalStorageMounted
                                            && owner.localFileExists(cacheItem.localFileName)) {
                                        owner.cacheService.setFlag(uri, true);
                                    } else {
                                        owner.cacheService.setState(
                                                uri,
                                                CacheItem.Status.NONE);
                                    }

                                    anythingChanged = true;
                                }

                                CacheItem.Status itemState = cacheItem.state;

                                // Queued downloads are started only on Wi-Fi and only for
                                // downloadable, non-stream items.
                                if (wifiConnected
                                        && itemState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        owner.cacheService
                                                .download(audioItem.uri);
                                    }
                                } else if (itemState == CacheItem.Status.PLAYING
                                        || itemState == CacheItem.Status.STREAMING) {

                                    if (!samePlaylist || !itemIsCurrent) {
                                        owner.cacheService
                                                .setState(uri,
                                                        CacheItem.Status.STOPPED);

                                        anythingChanged = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record as it is.
                            if (samePlaylist && itemIsCurrent) {
                                CacheItem.Status cacheState = CacheItem.Status.NONE;
                                if (owner.playerService.isPlaying()) {
                                    cacheState = owner.playerService.isStreaming() ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING;

                                } else if (owner.playerService.isPaused()) {
                                    cacheState = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }

                                owner.cacheService.setState(uri, cacheState);

                                anythingChanged = true;
                            }
                        }
                    }

                } else {
                    // Without a bound player only the file-existence checks run; play states are
                    // left alone.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(externalStorageMounted
                                            && owner.localFileExists(cacheItem.localFileName))) {
                                        owner.cacheService.setFlag(uri, false);
                                        anythingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {

                                    if (externalStorageMounted
                                            && owner.localFileExists(cacheItem.localFileName)) {
                                        owner.cacheService.setFlag(uri, true);
                                    } else {
                                        owner.cacheService.setState(
                                                uri,
                                                CacheItem.Status.NONE);
                                    }

                                    anythingChanged = true;
                                }
                            }
                        }
                    }

                }

            }

            return anythingChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast cannot fail.
            boolean anythingChanged = (Boolean) result;

            if (!isCancelled()) {
                if (anythingChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
