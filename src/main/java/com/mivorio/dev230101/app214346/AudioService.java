package com.mivorio.dev230101.app214346;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Plays the items of a Playlist, one at a time, with one MediaPlayer. An asset item is read from
 * the playlist's folder in the assets; a remote item is streamed from its uri. While a sound is
 * loaded the service runs in the foreground with a notification. Each state change goes out as a
 * local STATE_CHANGED broadcast, each failure as a local ERROR broadcast.
 *
 * The subclass handles the start commands, prepares the notification in onPrepared and owns the
 * audio focus requests; this class does the playing.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app214346.extra.TRACK_INDEX";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app214346.broadcast.STATE_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214346.broadcast.ERROR";
    static final String EXTRA_STATE = "com.mivorio.dev230101.app214346.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app214346.extra.PLAYER_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214346.extra.ERROR_MESSAGE";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service that runs now, for the playlist manager's static calls; null while none runs.
     */
    private static volatile AudioService instance;

    /** Sent along with every STATE_CHANGED broadcast; the activity sets it. */
    public int playerType;

    PlayerState playState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusListener focusListener;
    /** The controls of the loaded sound; null while none is loaded. */
    MediaControls playerControls;
    /** The player of the loaded sound; null while none is loaded. */
    MediaPlayer mediaPlayer;

    private volatile Playlist playlist;
    /** The loaded sound; null while none is loaded. */
    private AudioItem currentItem;
    private boolean streaming;
    /** Set at the first start after a preparation. */
    private boolean prepared;
    private boolean autoPlay;
    private LocalBroadcastManager broadcastManager;

    /**
     * A finished sound is followed by the next one of the playlist only while auto-play is on,
     * and then as the repeat mode says. Otherwise, or at the end of the playlist, playback stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            if (autoPlay && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                playItem(playlist.getCurrentItem());
            } else {
                stop();
            }
        }
    };

    /**
     * A player error stops playback and goes out as an ERROR broadcast. Answering true keeps the
     * player from calling the completion listener as well.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            fail();
            return true;
        }
    };

    private final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer player) {
            if (currentItem != null) {
                onPositionChanged(currentItem.uri, player.getCurrentPosition());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusListener(this);

        // The channel of the playback notification; creating it again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }

        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    /**
     * The playlist manager has loaded a playlist: the running service takes it when it is the
     * same playlist as the one it holds.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * The playlist manager has expanded a playlist: the running service takes it when it is the
     * same playlist as the one it holds.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    private static void takePlaylist(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist())) {
            service.setPlaylist(playlist);
        }
    }

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** The AudioManager stream the sounds play on. */
    abstract int getStreamType();

    /** The kind of audio focus the service asks for (an AudioManager.AUDIOFOCUS_GAIN* value). */
    abstract int getFocusGain();

    /** API 26 and up: the request that both takes and gives back the focus. */
    abstract AudioFocusRequest getAudioFocusRequest();

    /** Takes the audio focus through focusListener and sets focusState. */
    abstract void requestAudioFocus();

    /** Gives the audio focus back through focusListener and sets focusState. */
    abstract void abandonAudioFocus();

    /** A sound has been prepared and is about to start for the first time. */
    protected abstract void onPlaybackPrepared();

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    /** The loaded sound has moved to the given position, in ms. */
    protected abstract void onPositionChanged(String url, long position);

    /** Another sound has been loaded. */
    protected abstract void onSourceChanged(String url);

    /**
     * Plays the playlist's item at the extra TRACK_INDEX, or its current item when the intent
     * names none; that item becomes the playlist's current one. When that item is loaded already
     * and playing or paused, it goes on from where it is, without a new preparation.
     */
    void play(Intent intent) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        playlist.setCurrentIndex(index);
        if ((isPlaying() || isPaused()) && AudioItem.isSame(item, currentItem)) {
            onPrepared(mediaPlayer);
        } else {
            playItem(item);
        }
    }

    /**
     * Streams the uri that the intent carries as its data, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }

        playItem(new AudioItem(url, null, null, AudioItem.Type.REMOTE));
    }

    /**
     * Loads the item into a new player and prepares it; onPrepared follows once it is ready. A
     * sound that cannot be opened stops playback and goes out as an ERROR broadcast.
     */
    private void playItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset();

        mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(getStreamType());
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnSeekCompleteListener(seekListener);

        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException err) {
            fail();
            return;
        }

        playerControls = new MediaControls(mediaPlayer, item.type.isLiveStream()
                ? EnumSet.noneOf(MediaControls.Capability.class)
                : EnumSet.of(MediaControls.Capability.SEEK_TO));
        onSourceChanged(item.uri);
        setState(PlayerState.Preparing);
        mediaPlayer.prepareAsync();
    }

    /**
     * Takes the audio focus, then starts the prepared player.
     */
    final void startPlayback() {
        if (!prepared) {
            prepared = true;
            onPlaybackPrepared();
        }

        requestAudioFocus();
        mediaPlayer.start();
        onPlaybackStarted();
    }

    /**
     * Holds a playing sound at its position; a sound in any other state is left as it is.
     * abandonFocus gives the audio focus back as well (a pause on a focus loss keeps it).
     */
    void pause(boolean abandonFocus) {
        if (playState == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
            onPlaybackPaused();
        }

        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * Goes on with a paused sound; plays the intent's item instead when it names another.
     */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * Unloads the sound, gives the audio focus back and leaves the foreground.
     */
    void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        abandonAudioFocus();
        setState(PlayerState.Stopped);
        stopForeground(true);
        onPlaybackStopped();
        stopSelf();
    }

    /**
     * Stops the current sound.
     */
    public void cancelCurrent() {
        stop();
    }

    /**
     * Plays the playlist's next item, when the playlist moves on.
     */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Plays the playlist's previous item, when the playlist moves back.
     */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Stops playback and broadcasts that the current sound cannot be played.
     */
    private void fail() {
        String message = getString(R.string.audio_error_unable_to_play, getTitle());
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        playerControls = null;
        prepared = false;
    }

    void setState(PlayerState state) {
        playState = state;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the text in the service's notification and keeps the service in the foreground.
     */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The title of the loaded sound, its uri when it has none; empty while none is loaded.
     */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }

        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * API 21 and up: the sounds play on the stream that getStreamType names.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setLegacyStreamType(getStreamType())
                .build();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isPlaying() {
        return playState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playState == PlayerState.Stopped;
    }

    /** Whether the loaded sound comes over the network. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The loaded sound's title, or the no_track text. */
    public String getNowPlayingText() {
        return hasTrack() ? getTitle() : getString(R.string.no_track);
    }

    /** The loaded sound; null while none is loaded. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in the loaded sound, in ms; -1 while no prepared sound is loaded. */
    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The position in the loaded sound, in ms; 0 while none is loaded. */
    public int getPlaybackPosition() {
        return Math.max(getCurrentPosition(), 0);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }
}
