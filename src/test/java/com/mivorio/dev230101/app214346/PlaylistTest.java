/*
 * Checks how Playlist moves its cursor under each repeat mode, and that an AudioItem comes back
 * equal after going through a Parcel. threeSounds builds a fresh three-track playlist from the
 * soundboard's resource arrays for each case, varying only the repeat mode, and the tests expect
 * it to start at index 0.
 */
package com.mivorio.dev230101.app214346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaylistTest {

    /** The soundboard's three sounds, as Audio20757.onCreate builds them. */
    private static Playlist threeSounds(Playlist.RepeatMode repeatMode) {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "Audio20757/playlist_0";
        builder.setTracks(res.getStringArray(R.array.Audio20757_track_files),
                res.getStringArray(R.array.Audio20757_track_titles),
                res.getStringArray(R.array.Audio20757_track_descriptions),
                res.getStringArray(R.array.Audio20757_track_types));
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void onlyAllTracksWrapsAtTheEnds() {
        Playlist off = threeSounds(Playlist.RepeatMode.OFF);
        // With OFF the ends do not wrap: previous at 0 fails, two nexts reach index 2, and a
        // further next of either mode fails and leaves the index at 2.
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(off.next(Playlist.AdvanceMode.MANUAL));
        assertFalse(off.next(Playlist.AdvanceMode.MANUAL));
        assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = threeSounds(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2, and an automatic next
        // from 2 wraps back to 0.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsOnAutomaticAdvanceOnly() {
        Playlist one = threeSounds(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);

        // ONE_TRACK keeps index 1 on an AUTOMATIC advance but moves to 2 on a MANUAL one; at the
        // last index a MANUAL next fails, so this mode does not wrap the list.
        assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.previous());
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost/a.mp3", "A", "Desc",
                AudioItem.Type.REMOTE);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so the read starts where the write began; otherwise the read would
        // start past the written data.
        parcel.setDataPosition(0);

        // The class loader is needed for readParcelable to find AudioItem's CREATOR.
        AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());

        parcel.recycle();
        assertEquals(item, read);
        // year is checked on its own so the test does not depend on AudioItem.equals comparing it.
        assertEquals("1999", read.year);
    }
}
