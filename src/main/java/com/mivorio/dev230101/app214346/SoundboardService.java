/*
 * Plays short soundboard sounds through an AudioService base, on the system stream with transient
 * audio focus. onStartCommand maps action strings to base operations such as play, pause, skip,
 * stop and rewind. play rewinds a sound that is already playing to zero before it delegates. Focus
 * is requested or abandoned through focusListener and tracked in focusState, using a cached
 * AudioFocusRequest on API 26 and above. A receiver registered in onCreate and unregistered in
 * onDestroy turns a becoming-noisy broadcast into a direct pause command.
 */
package com.mivorio.dev230101.app214346;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{	
	@Override
	final void play( Intent intent )
	{
		// Restart from the beginning if a sound is already playing
		if( playState == PlayerState.Playing )
		{
			// Seeks only when controls exist and support SEEK_TO; otherwise super.play runs
			// without a rewind.
			if( playerControls != null && playerControls.hasCapability( MediaControls.Capability.SEEK_TO ) )
				playerControls.seekTo( 0 );
		}
		
		super.play( intent );
	}
	
	@Override
	final int getStreamType()
	{
		return AudioManager.STREAM_SYSTEM;
	}
	
	@Override
	final int getFocusGain()
	{
		// Transient gain asks for focus for a short time only, matching brief sounds.
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}
	
	@Override
	protected final void onPlaybackPrepared()
	{
	}
	
	@Override
	protected final void onPlaybackStarted()
	{ }
	
	@Override
	protected final void onPlaybackPaused()
	{ }
	
	@Override
	protected final void onPlaybackStopped()
	{ }
	
	@Override
	protected final void onPositionChanged( String url, long position )
	{ }
	
	@Override
	protected final void onSourceChanged( String url )
	{ }

	/**
	 * These strings must match the ones tested in onStartCommand; URL, PAUSE_IF_PLAYING and
	 * PLAY_IF_PAUSED have no getter.
	 */
	@Override
	public final String getPlayAction()
	{ return "com.mivorio.dev230101.app214346.soundboard.action.PLAY"; }
	@Override
	public final String getPauseAction()
	{ return "com.mivorio.dev230101.app214346.soundboard.action.PAUSE"; }
	@Override
	public final String getStopAction()
	{ return "com.mivorio.dev230101.app214346.soundboard.action.STOP"; }
	@Override
	public final String getSkipAction()
	{ return "com.mivorio.dev230101.app214346.soundboard.action.SKIP"; }
	@Override
	public final String getRewindAction()
	{ return "com.mivorio.dev230101.app214346.soundboard.action.REWIND"; }
	
	/**
	 * Built on first use and then reused, so the abandon call passes the same request object that
	 * the request call used.
	 */
	protected AudioFocusRequest focusRequest = null;
	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		if( focusRequest != null )
			return focusRequest;

		// Called only from the API 26+ branches, because AudioFocusRequest.Builder needs API 26.
		// Pausing when ducked stops the system from lowering the volume on its own, and the
		// listener is told of the loss instead.
		focusRequest = new AudioFocusRequest.Builder( getFocusGain() )
				.setAudioAttributes( getAudioAttributes() )
				.setAcceptsDelayedFocusGain( true )
				.setWillPauseWhenDucked( true )
				.setOnAudioFocusChangeListener( focusListener )
				.build();

		return focusRequest;
	}
	
	@Override
	final void abandonAudioFocus()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// focusState changes only when abandonFocus returns true, so a failed abandon leaves
			// the state Focused.
			if ( focusState == FocusState.Focused && focusListener != null &&
					focusListener.abandonFocus(getAudioFocusRequest()) )
			{
				focusState = FocusState.NoFocus;
			}
		}
		else
		{
			if ( focusState == FocusState.Focused && focusListener != null &&
					focusListener.abandonFocus() )
			{
				focusState = FocusState.NoFocus;
			}
		}
	}

	@Override
	final void requestAudioFocus()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// Skipped when focus is already held, so repeated play commands don't request focus
			// again.
			if ( focusState != FocusState.Focused && focusListener != null &&
					focusListener.requestFocus(getAudioFocusRequest()) )
			{
				focusState = FocusState.Focused;
			}
		}
		else
		{
			if ( focusState != FocusState.Focused && focusListener != null &&
					focusListener.requestFocus(getFocusGain()) )
			{
				focusState = FocusState.Focused;
			}
		}
	}

	@Override
	public IBinder onBind( Intent intent )
	{ return new ServiceBinder<>( this ); }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// A failed registration is ignored, and the service then runs without pausing on noisy
		// output.
		try
        { getApplicationContext().registerReceiver( noisyReceiver, new IntentFilter( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) ); }
        catch( Exception err )
        { }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// unregisterReceiver throws if the receiver was never registered, for example after a
		// failed registration, so the exception is swallowed.
		try
        { getApplicationContext().unregisterReceiver( noisyReceiver ); }
        catch( Exception err )
        { }
	}
	
	@Override
	public void onPrepared( MediaPlayer player )
	{
		// The state is set before the notification and playback start, so anything called next
		// sees Playing.
		setState( PlayerState.Playing );
		
		// For example, a title "Bell" gives "Bell (" followed by the playing string and ")".
		updateNotification( getTitle() + " (" + getString( R.string.audio_notification_playing ) + ")" );
		
		startPlayback();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A null intent and any unknown action do nothing.
		if( intent != null )
		{
			final String action = intent.getAction();
			if( "com.mivorio.dev230101.app214346.soundboard.action.PLAY".equals( action ) )
			{
				play( intent );
			}
			else if( "com.mivorio.dev230101.app214346.soundboard.action.PAUSE".equals( action ) )
			{
				pause( true );
			}
			else if( "com.mivorio.dev230101.app214346.soundboard.action.SKIP".equals( action ) )
			{
				skip();
			}
			else if( "com.mivorio.dev230101.app214346.soundboard.action.STOP".equals( action ) )
			{
				stop();
			}
			else if( "com.mivorio.dev230101.app214346.soundboard.action.REWIND".equals( action ) )
			{
				rewind();
			}
			else if( "com.mivorio.dev230101.app214346.soundboard.action.URL".equals( action ) )
			{
				playUrl( intent );
			}
			else if( "com.mivorio.dev230101.app214346.soundboard.action.PAUSE_IF_PLAYING".equals( action ) )
			{
				pauseIfPlaying();
			}
			else if( "com.mivorio.dev230101.app214346.soundboard.action.PLAY_IF_PAUSED".equals( action ) )
			{
				playIfPaused( intent );
			}
		}
		
		// If the process is killed, the system does not recreate the service until a new start
		// command arrives.
		return START_NOT_STICKY;
	}
	
	// Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if( intent.getAction().equals( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) )
			{
				final Intent i = new Intent( "com.mivorio.dev230101.app214346.soundboard.action.PAUSE", null, context, AudioService.class );
				i.putExtra( "com.mivorio.dev230101.app214346.extra.IGNORE_PAUSE_IF_STOPPED", true );
				// Runs synchronously on this instance instead of going through startService.
				onStartCommand( i, 0, 0 );
			}
		}
	};
}
