/*
 * Drives SoundboardService under Robolectric by handing it start intents directly, running the
 * main looper, and checking the results. Those results are the playback state, the simulated
 * player's data source, audio focus, the foreground notification and the local broadcasts. Before
 * each test, setUp registers a 1000 ms simulated clip for every track file, records STATE_CHANGED
 * and ERROR broadcasts into a shared list, creates the service and gives it the resource playlist.
 */
package com.mivorio.dev230101.app214346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SoundboardServiceTest
{
    /**
     * Asset folder used both as the playlist's path and for opening the expected data sources.
     */
    private static final String FOLDER = "Audio20757/playlist_0";
    private static final String TRACK_INDEX = "com.mivorio.dev230101.app214346.extra.TRACK_INDEX";

    private Context context;
    private SoundboardService service;
    /** The actions of the broadcasts received, each followed by its state or error message. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        context = RuntimeEnvironment.getApplication();
        // Each openFd gives a new descriptor: the simulated sounds are told apart by their offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
        {
            @Override
            public String toString(FileDescriptor fd, long offset)
            { return "asset@" + offset; }
        });
        // MediaInfo(1000, 0) makes each simulated clip 1000 ms long with no preparation delay,
        // which the position and auto-play timings below rely on.
        for( String file : context.getResources().getStringArray( R.array.Audio20757_track_files ) )
            ShadowMediaPlayer.addMediaInfo( asset( file ), new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );

        IntentFilter filter = new IntentFilter( "com.mivorio.dev230101.app214346.broadcast.STATE_CHANGED" );
        filter.addAction( "com.mivorio.dev230101.app214346.broadcast.ERROR" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context c, Intent intent )
            {
                // Cuts the action down to its last segment, so a broadcast is recorded as, for
                // example, STATE_CHANGED Playing null; an absent extra prints as null, as the
                // expected strings spell out.
                broadcasts.add( intent.getAction().replaceAll( ".*\\.", "" ) + " "
                        + intent.getStringExtra( "com.mivorio.dev230101.app214346.extra.STATE" )
                        + " " + intent.getStringExtra( "com.mivorio.dev230101.app214346.extra.ERROR_MESSAGE" ) );
            }
        }, filter );

        // create() runs only onCreate; commands reach the service later through send, and the
        // playlist is set here before any of them.
        service = Robolectric.buildService( SoundboardService.class ).create().get();
        Resources res = context.getResources();
        service.setPlaylist( playlist( res.getStringArray( R.array.Audio20757_track_files ) ) );
    }

    /** The playlist as Audio20757.onCreate builds it, of the given files. */
    private Playlist playlist( String[] files )
    {
        Resources res = context.getResources();
        Playlist.Builder builder = new Playlist.Builder( context );
        builder.path = FOLDER;
        builder.source = Playlist.Builder.Source.RESOURCES;
        builder.setTracks( files, res.getStringArray( R.array.Audio20757_track_titles ),
                res.getStringArray( R.array.Audio20757_track_descriptions ),
                res.getStringArray( R.array.Audio20757_track_types ) );
        builder.ownerClassName = Audio20757.class.getName();
        return builder.build();
    }

    private DataSource asset( String file ) throws IOException
    {
        // openFd gives the track's descriptor within the packed assets, and its start offset is
        // what the transform names the source by, so two calls for one file give equal
        // DataSources.
        AssetFileDescriptor afd = context.getAssets().openFd( FOLDER + "/" + file );
        DataSource source = DataSource.toDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
        afd.close();
        return source;
    }

    /** Sends the action to the service as the soundboard does, and lets the player run. */
    private void send( String action, int index )
    {
        Intent intent = new Intent( action, null, context, SoundboardService.class );
        // A negative index leaves the extra out, as for pause, skip, rewind and stop, which act on
        // the current track.
        if( index >= 0 )
            intent.putExtra( TRACK_INDEX, index );
        // Calls onStartCommand directly with no flags and start id 1, then idles the main looper
        // so work the service posted, such as the simulated player's callbacks, runs before the
        // asserts.
        service.onStartCommand( intent, 0, 1 );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private ShadowAudioManager audioManager()
    { return shadowOf( (AudioManager) context.getSystemService( Context.AUDIO_SERVICE ) ); }

    @Test
    public void playStartsTheChosenSoundWithFocusAndNotification() throws IOException
    {
        // Index 1 is the second entry of the resource arrays: the file tone_middle.wav titled
        // Middle tone.
        send( service.getPlayAction(), 1 );

        assertTrue( service.isPlaying() );
        assertEquals( asset( "tone_middle.wav" ), shadowOf( service.mediaPlayer ).getDataSource() );
        assertTrue( service.mediaPlayer.isPlaying() );
        assertEquals( FocusState.Focused, service.focusState );
        // Checks identity: the request the service built must be the very object the audio manager
        // last received.
        assertSame( service.focusRequest, audioManager().getLastAudioFocusRequest().audioFocusRequest );
        Notification notification = shadowOf( service ).getLastForegroundNotification();
        assertEquals( "Middle tone (playing)", notification.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "[STATE_CHANGED Preparing null, STATE_CHANGED Playing null]", broadcasts.toString() );
    }

    @Test
    public void playingTheSameSoundAgainRestartsIt()
    {
        send( service.getPlayAction(), 1 );
        // Advances the simulated clock by 300 ms, so the 1000 ms clip is part-way through.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 300 ) );
        assertTrue( service.getCurrentPosition() >= 300 );

        send( service.getPlayAction(), 1 );

        // Playing the same index again starts the clip over near zero instead of carrying on.
        assertTrue( service.getCurrentPosition() < 300 );
        assertTrue( service.isPlaying() );
    }

    @Test
    public void pauseHoldsTheSound()
    {
        send( service.getPlayAction(), 1 );
        send( service.getPauseAction(), -1 );

        assertTrue( service.isPaused() );
        assertFalse( service.mediaPlayer.isPlaying() );
    }

    @Test
    public void skipAndRewindMoveThroughThePlaylist() throws IOException
    {
        send( service.getPlayAction(), 1 );

        // Skip from index 1 goes to index 2, tone_high.wav; rewind from there comes back to index
        // 1.
        send( service.getSkipAction(), -1 );
        assertEquals( asset( "tone_high.wav" ), shadowOf( service.mediaPlayer ).getDataSource() );
        assertEquals( "High tone", service.getNowPlayingText() );

        send( service.getRewindAction(), -1 );
        assertEquals( asset( "tone_middle.wav" ), shadowOf( service.mediaPlayer ).getDataSource() );
        assertTrue( service.isPlaying() );
    }

    @Test
    public void stopUnloadsTheSoundAndGivesFocusBack()
    {
        send( service.getPlayAction(), 1 );
        send( service.getStopAction(), -1 );

        assertTrue( service.isStopped() );
        assertFalse( service.hasTrack() );
        assertEquals( FocusState.NoFocus, service.focusState );
        assertSame( service.focusRequest, audioManager().getLastAbandonedAudioFocusRequest() );
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }

    @Test
    public void noisyOutputPausesTheSound()
    {
        send( service.getPlayAction(), 0 );

        // An ordinary context broadcast, not a local one, so the test's own receiver does not
        // record it; only the service's reaction is checked.
        context.sendBroadcast( new Intent( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) );
        shadowOf( Looper.getMainLooper() ).idle();

        assertTrue( service.isPaused() );
    }

    @Test
    public void focusLossPausesTheSound()
    {
        send( service.getPlayAction(), 0 );

        // Calls the service's focus listener directly, as if the audio manager had reported a
        // transient loss.
        service.focusListener.onAudioFocusChange( AudioManager.AUDIOFOCUS_LOSS_TRANSIENT );

        assertTrue( service.isPaused() );
        assertEquals( FocusState.NoFocus, service.focusState );
    }

    /** With auto-play on, a finished sound is followed by the next; without it, playback stops. */
    @Test
    public void finishedSoundMovesOnOnlyWithAutoPlay() throws IOException
    {
        service.setAutoPlay( true );
        send( service.getPlayAction(), 0 );
        // 1100 ms outlasts the 1000 ms clip at index 0, so it completes and auto-play loads index
        // 1.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1100 ) );
        assertEquals( asset( "tone_middle.wav" ), shadowOf( service.mediaPlayer ).getDataSource() );
        assertTrue( service.isPlaying() );

        service.setAutoPlay( false );
        // Turning auto-play off mid-clip takes effect at the next completion: another 1100 ms ends
        // the middle clip and the service stops.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1100 ) );
        assertTrue( service.isStopped() );
    }

    @Test
    public void missingSoundIsReportedWithoutCrash()
    {
        // Only the files change; titles still come from the resource array, so missing.wav at
        // index 1 takes the title Middle tone that the error message names.
        service.setPlaylist( playlist( new String[] { "tone_low.wav", "missing.wav", "tone_high.wav" } ) );

        send( service.getPlayAction(), 1 );

        assertTrue( service.isStopped() );
        // The failure gives a Stopped state and then an error broadcast with no state, and no
        // Preparing broadcast at all.
        assertEquals( "[STATE_CHANGED Stopped null, ERROR null Unable to play Middle tone]", broadcasts.toString() );
    }
}
