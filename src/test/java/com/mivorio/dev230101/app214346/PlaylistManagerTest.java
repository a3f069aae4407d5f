/*
 * Sends one request at a time to Audio20757_PlaylistManager under Robolectric and checks the local
 * broadcast that answers it. Before each test, listen clears the manager's static current-playlist
 * slot and registers a receiver for the five result actions, so broadcasts collects whatever a run
 * of handle sends. Save requests write whatever playlist is in that static slot, and load and
 * expand requests are read back through getCurrentPlaylist, so the slot is the state that links a
 * request to its result. stopListening removes the receiver after each test.
 */
package com.mivorio.dev230101.app214346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistManagerTest {

    /**
     * Prefix for the manager's extra keys that the test names in full, such as PLAYLIST_ID and the
     * resource-id extras of an expand request; each key is this prefix followed by the bare name.
     */
    private static final String EXTRA = "com.mivorio.dev230101.app214346.PlaylistManager.extra.";

    /**
     * Every intent the receiver got, in order of arrival; handle clears it before each request,
     * and the expand test reads the second entry to see the save that followed.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        // The slot is static, so a playlist left by an earlier test would carry into this one;
        // clearing it is what lets the save-without-playlist test fail and the load tests start
        // empty.
        Audio20757_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(Audio20757_PlaylistManager.BROADCAST_ERROR);
        // A filter must list every category an intent carries, and an intent with no categories
        // still matches, so broadcasts with or without CATEGORY_DEFAULT both arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Runs one request through a manager started on it, and answers the first broadcast it sent. */
    private Intent handle(Intent intent) {
        // Cleared first so that get(0) below is this request's first answer, not one left over
        // from saveAsX or an earlier call.
        broadcasts.clear();
        // onHandleIntent is called directly on the created service instead of going through a
        // start, so the work runs on the test thread and is finished before the looper is idled.
        Robolectric.buildService(Audio20757_PlaylistManager.class, intent).create().get()
                .onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the queue must run before
        // reading; without this the list would still be empty and get(0) would throw
        // IndexOutOfBoundsException.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(0);
    }

    /**
     * Builds an explicit intent for the manager; the null data uri leaves the action and the
     * file-name extra as all the manager can read.
     */
    private Intent request(String action, String fileName) {
        Intent intent = new Intent(action, null, context, Audio20757_PlaylistManager.class);
        intent.putExtra(Audio20757_PlaylistManager.EXTRA_FILENAME, fileName);
        return intent;
    }

    /** The three sounds, built as Audio20757.onCreate builds them, with modes other than the defaults. */
    private Playlist threeSounds() {
        Resources res = context.getResources();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio20757/playlist_0";
        builder.source = Playlist.Builder.Source.RESOURCES;
        builder.setTracks(res.getStringArray(R.array.Audio20757_track_files),
                res.getStringArray(R.array.Audio20757_track_titles),
                res.getStringArray(R.array.Audio20757_track_descriptions),
                res.getStringArray(R.array.Audio20757_track_types));
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = Audio20757.class.getName();
        return builder.build();
    }

    /**
     * Leaves playlist in the static slot and writes it to x.json, the file that the load and stale
     * tests then read.
     */
    private void saveAsX(Playlist playlist) {
        Audio20757_PlaylistManager.setCurrentPlaylist(playlist);
        handle(request(Audio20757_PlaylistManager.ACTION_SAVE, "x.json"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        Audio20757_PlaylistManager.setCurrentPlaylist(threeSounds());

        Intent sent = handle(request(Audio20757_PlaylistManager.ACTION_SAVE, "x.json"));

        assertEquals(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_SAVED, sent.getAction());
        assertEquals("x.json", sent.getStringExtra(Audio20757_PlaylistManager.EXTRA_FILENAME));
        // getFileStreamPath resolves the name inside the app's private files directory, so this
        // confirms the save landed there under the name that was sent.
        assertTrue(context.getFileStreamPath("x.json").isFile());
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() {
        Playlist saved = threeSounds();
        // Index 2 is the last of the three sounds and not the starting index, so the assertion on
        // it after loading shows the position was written and read back.
        saved.setCurrentIndex(2);
        saveAsX(saved);
        // With the slot cleared, the playlist found after loading can only have come from the
        // file.
        Audio20757_PlaylistManager.setCurrentPlaylist(null);

        Intent sent = handle(Audio20757_PlaylistManager.createLoadIntent(context, "x.json"));

        assertEquals(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_LOADED, sent.getAction());
        Playlist loaded = Audio20757_PlaylistManager.getCurrentPlaylist();
        // assertNotSame shows a new object was built, while the equality checks below show it has
        // the saved content.
        assertNotSame(saved, loaded);
        assertEquals(saved.id, sent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        // threeSounds never sets sortMode, so this expects the builder's starting value, MANUAL,
        // to come back unchanged.
        assertEquals(Playlist.SortMode.MANUAL, loaded.sortMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws InterruptedException {
        saveAsX(threeSounds());
        // Sleeping 20 ms makes the file older than the 1 ms max age set below, so the load has to
        // report STALE instead of loading it.
        Thread.sleep(20);
        Intent load = request(Audio20757_PlaylistManager.ACTION_LOAD, "x.json");
        // The 1L literal stores the extra as a long rather than an int, so a long read of this key
        // finds it.
        load.putExtra(Audio20757_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);

        Intent sent = handle(load);

        assertEquals(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, sent.getAction());
        assertEquals("STALE", sent.getStringExtra(Audio20757_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void missingFileIsNotFound() {
        // No test here writes missing.json, so the load finds no file and should answer NOT_FOUND
        // rather than an error.
        Intent sent = handle(Audio20757_PlaylistManager.createLoadIntent(context, "missing.json"));

        assertEquals(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, sent.getAction());
        assertEquals("NOT_FOUND", sent.getStringExtra(Audio20757_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void loadWithoutANameIsAnError() {
        // An empty name is expected to fail as an error broadcast with ERROR_LOADING, unlike a
        // name with no file behind it, which gives NOT_FOUND.
        Intent sent = handle(Audio20757_PlaylistManager.createLoadIntent(context, ""));

        assertEquals(Audio20757_PlaylistManager.BROADCAST_ERROR, sent.getAction());
        assertEquals("ERROR_LOADING", sent.getStringExtra(Audio20757_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandBuildsTheSoundsFromTheArraysAndSavesThem() throws IOException {
        // As Audio20757.expandPlaylist: a playlist with no tracks in the manager's slot.
        Playlist.Builder empty = new Playlist.Builder(context);
        // Same path as threeSounds, but with no tracks; the test expects the expanded result to
        // still count as the same playlist as this empty one.
        empty.path = "Audio20757/playlist_0";
        empty.ownerClassName = Audio20757.class.getName();
        Playlist unexpanded = empty.build();
        Audio20757_PlaylistManager.setCurrentPlaylist(unexpanded);
        Intent expand = request(Audio20757_PlaylistManager.ACTION_EXPAND, "x.json");
        // The four array resource ids tell the manager where to read the files, titles,
        // descriptions and types; they go under prefixed keys that the test spells out.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio20757_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio20757_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio20757_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio20757_track_types);
        // Saving after expanding is expected to show up as a second broadcast, SAVED, after
        // EXPANDED, and as x.json holding the same items.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        Intent sent = handle(expand);

        assertEquals(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, sent.getAction());
        Playlist expanded = Audio20757_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.isSamePlaylist(unexpanded));
        List<String> titles = new ArrayList<>();
        // Collects the titles in playlist order, so a single list comparison checks both the count
        // and the order against the titles array.
        for (AudioItem item : expanded.items) {
            titles.add(item.title);
        }
        assertEquals(Arrays.asList(context.getResources()
                .getStringArray(R.array.Audio20757_track_titles)), titles);
        // handle returns only the first broadcast; the save's answer is the second one, caught
        // during the same idle.
        assertEquals(Audio20757_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                broadcasts.get(1).getAction());
        // Reads x.json back through PlaylistFile directly rather than through the manager, so the
        // check covers what is on disk and not the slot.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "x.json");
        assertEquals(expanded.items, new Playlist(file, context).items);
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        // The slot was cleared in listen and nothing is set here, so the save has no playlist to
        // write and should answer ERROR_SAVING.
        Intent sent = handle(request(Audio20757_PlaylistManager.ACTION_SAVE, "x.json"));

        assertEquals(Audio20757_PlaylistManager.BROADCAST_ERROR, sent.getAction());
        assertEquals("ERROR_SAVING", sent.getStringExtra(Audio20757_PlaylistManager.EXTRA_STATUS));
    }
}
