/*
 * Checks two parsers with fixed inputs: TimeFormatter's minutes-and-seconds text, and
 * ShoutcastInfoTask's reading of a stream status page into a TrackInfo.
 */
package com.mivorio.dev230101.app214346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SoundRulesTest {

    @Test
    public void timesAndStreamStatusAreRead() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms gives 1:05, so partial seconds are cut off rather than rounded; 3725000 ms
        // gives 62:05, so minutes are never carried into hours.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("62:05", TimeFormatter.format(3725000));

        TrackInfo info = ShoutcastInfoTask.parse("<HTML><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>12,1,40,100,9,128,Band &amp; Co - Song, Part 2"
                + "</body></html>");
        assertEquals("Band & Co - Song, Part 2", info.getSongTitle());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.onlineStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);

        // A page without the number list is expected to return the TrackInfo.empty() instance
        // itself, checked by identity.
        assertSame(TrackInfo.empty(), ShoutcastInfoTask.parse("<html><body>Not found</body></html>"));
    }
}
