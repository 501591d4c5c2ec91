/*
 * Runs music playback: it holds one MediaPlayer at a time, a queue of Song objects and an index
 * into it, and plays, pauses, skips and loops through that queue. Playback goes play(), then
 * prepareAsync, then onPrepared, which takes audio focus, starts the player and calls sendEvent.
 * sendEvent posts ACTION_PLAY_TRACK on EventBus and starts NotificationService. Commands arrive as
 * intent actions in onStartCommand, as direct calls through MusicBinder, from media buttons, and
 * as a SLEEP_TIMER EventBus event. Focus changes, track completion and unplugged headphones feed
 * back into the same pause, start and next methods.
 */
package free.musicplayer.droidx.musicloops;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.services.MediaButtonIntentReceiver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The service is itself the prepared, error, completion and focus listener, so initMusicPlayer can
 * wire each new MediaPlayer back to this instance.
 */
public class MusicLoopService extends MediaBrowserServiceCompat implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    public static final String INTENT_BASE_NAME = "free.musicplayer.droidx.musicloops";
    /**
     * These actions are handled in onStartCommand; ACTION_PLAY_TRACK and ACTION_PAUSE_TRACK are
     * also posted as EventBus messages when playback starts or pauses.
     */
    public static final String ACTION_TOGGLE_PAUSE = INTENT_BASE_NAME + ".PLAY_PAUSE";
    public static final String ACTION_PLAY_TRACK = INTENT_BASE_NAME + ".PLAY_TRACK";
    public static final String ACTION_PAUSE_TRACK = INTENT_BASE_NAME + ".PAUSE_TRACK";
    public static final String ACTION_SKIP = INTENT_BASE_NAME + ".SKIP_TO_NEXT";
    public static final String ACTION_PREVIOUS = INTENT_BASE_NAME + ".PREVIOUS";
    public static final String ACTION_STOP = INTENT_BASE_NAME + ".STOP";
    /**
     * Posted by MyAppReceiver; this service stops playback on it, and NotificationService tears
     * itself down.
     */
    public static final String SLEEP_TIMER = "SLEEP";
    public static final String INIT_VIEW = "INIT_VIEW";
    public static final String INIT_SERVICE = "INIT_SERVICE";
    public static final String TRACK_VISIBLE = "TRACK_VISIBLE";
    public static final String TRACK_HIDDEN = "TRACK_HIDDEN";
    /**
     * Static, so every instance shares it. It records whether playback was running when a pause or
     * focus loss happened, and AUDIOFOCUS_GAIN calls start() only when it is true.
     */
    public static boolean IS_PREVIOUS_STATE_PLAYING = false;
    private final String TAG = MusicLoopService.class.getSimpleName();
    private MediaPlayer player;
    /**
     * Set only by onPrepared and stream(), and cleared by release(); start() uses it to choose
     * between resuming the player and calling play().
     */
    private boolean isPrepared = false;
    /**
     * Null until setList, setQueuedTracks or playAlbum assigns it; those setters store the
     * caller's list object itself, so the caller's later changes show up here.
     */
    private ArrayList<Song> songs;
    private boolean isLoopingEnabled = false;
    private boolean isShuffling = false;
    /**
     * Index into songs; getCurrentSong resets it to 0 when it has run past the end.
     */
    private int songPosition;
    /**
     * Returned from onBind, so a bound caller gets this instance through getService().
     */
    private final IBinder musicBind = new MusicBinder();
    private BroadcastReceiver mNoisyReceiver;
    private MusicRepository musicRepository = new MusicRepository();
    private MediaSessionCompat mMediaSessionCompat;

    public MusicLoopService() {
        // Created in the constructor so that onCreate registers, and onDestroy unregisters, one
        // and the same receiver object.
        mNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isPlaying()) pausePlayer();
            }
        };
    }

    /**
     * Creates the media session and routes ACTION_MEDIA_BUTTON to MediaButtonIntentReceiver
     * through a broadcast pending intent.
     */
    private void initMediaSession() {

        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);

        PendingIntent mbrIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 0, mediaButtonIntent, 0);

        mMediaSessionCompat = new MediaSessionCompat(this, "MUSIC_LOOPS", mediaButtonReceiver, mbrIntent);

        mMediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // Hands media buttons to MediaButtonIntentReceiver.handleIntent with this service;
                // its boolean result tells the session whether the event was consumed.
                return MediaButtonIntentReceiver.handleIntent(MusicLoopService.this, mediaButtonIntent);
            }

            @Override
            public void onPause() {
                super.onPause();
            }

            @Override
            public void onPlay() {
                super.onPlay();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
            }

            @Override
            public void onStop() {
                super.onStop();
            }
        });

        // Session flags are set only on Lollipop and later; earlier versions keep the session's
        // default flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
        mMediaSessionCompat.setActive(true);
        mMediaSessionCompat.setMediaButtonReceiver(mbrIntent);
    }

    private void initNoisyReceiver() {
        //Handles headphones coming unplugged. cannot be done through a manifest receiver
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered at runtime in onCreate and unregistered in onDestroy; the receiver pauses
        // only while isPlaying() is true.
        registerReceiver(mNoisyReceiver, filter);
    }

    /**
     * Callers treat a null or unprepared player as "nothing prepared", and start() then builds a
     * new one through play().
     */
    private void release() {
        // Cleared before the null check, so isPrepared becomes false even when no player exists.
        isPrepared = false;
        if (player != null) {

            // stop() runs only on a playing player. release() frees the native player, and nulling
            // the field makes the position and duration getters return 0.
            if (player.isPlaying()) player.stop();

            player.release();

            player = null;
        }
    }

    private void releaseMediaSession() {
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.setActive(false);
            mMediaSessionCompat.release();
        }
    }

    /**
     * Called after each successful player.start(). The EventBus message lets NotificationService
     * redraw, and the START_FOREGROUND_SERVICE intent makes sure that service is running.
     */
    private void sendEvent() {
        EventBus.getDefault().post(new MessageEvent(ACTION_PLAY_TRACK));

        // Create notification for audio track.
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        intent.setAction(NotificationService.START_FOREGROUND_SERVICE);
        getApplicationContext().startService(intent);
    }

    /**
     * Requests lasting focus on the music stream with this service as listener; any result other
     * than granted makes the caller skip starting.
     */
    private boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    /**
     * Returns null for a null or empty queue. An index past the end is reset to 0 as a side
     * effect: with 3 songs and index 5, songPosition becomes 0 and the first song is returned.
     */
    public Song getCurrentSong() {
        if (songs == null) return null;
        if (songs.isEmpty()) return null;

        if (songPosition >= songs.size())
            songPosition = 0;

        return songs.get(songPosition);
    }


    /**
     * Returns 0 while no player exists, for example after release().
     */
    public int getDurationInMilliSeconds() {
        if (player == null) return 0;
        return player.getDuration();
    }


    public boolean getLooping() {
        return isLoopingEnabled;
    }


    /**
     * Wraps around after the last song: with 3 songs and index 2, 3 is not below the size, so
     * songs.get(0) is returned.
     */
    public Song getNextSong() {
        if (songs.isEmpty()) return null;

        return songs.size() > (songPosition + 1) ? songs.get((songPosition + 1)) : songs.get(0);
    }


    public int getPositionInMilliSeconds() {
        if (player == null) return 0;
        return player.getCurrentPosition();
    }


    public List<Song> getQueuedTracks() {
        return songs;
    }


    public boolean getShuffling() {
        return isShuffling;
    }


    public int getSongPosition() {
        return songPosition;
    }


    /**
     * Must run on the current player after it is created, because each MediaPlayer needs its own
     * listeners. The partial wake lock keeps the CPU running during playback with the screen off.
     */
    public void initMusicPlayer() {
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setVolume(1, 1);
    }


    /**
     * Reports false for a null or empty queue, even if a player exists.
     */
    public boolean isPlaying() {
        if (songs == null) return false;
        if (player == null) return false;
        if (songs.isEmpty()) return false;

        return player.isPlaying();
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Regaining focus restores full volume after ducking, and restarts playback only
                // if the flag says it was playing.
                if (player != null) player.setVolume(1, 1);
                if (IS_PREVIOUS_STATE_PLAYING) start();
                break;
            // While playing, a duckable loss lowers the volume to 30% and remembers that playback
            // was running.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (player != null && player.isPlaying()) {
                    IS_PREVIOUS_STATE_PLAYING = true;
                    player.setVolume(0.3f, 0.3f);
                } else
                    IS_PREVIOUS_STATE_PLAYING = false;
                break;
            // A lasting loss pauses the player and gives up the focus request.
            case AudioManager.AUDIOFOCUS_LOSS:
                IS_PREVIOUS_STATE_PLAYING = false;
                pausePlayer();
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(this);
                break;
            // pausePlayer records whether the player was playing, so a later AUDIOFOCUS_GAIN
            // resumes it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                pausePlayer();
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                Log.e(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            default:
                break;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind will not be called when clients bind again.
        return false;
    }


    @Override
    public void onCompletion(MediaPlayer player) {
        release();

        if (isLoopingEnabled)
            play();
        else
            playNext();
    }


    /**
     * Registration is guarded because EventBus throws when the same subscriber registers twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //create the service

        songPosition = 0;

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        //create player
        player = new MediaPlayer();

        initMusicPlayer();

        initNoisyReceiver();

        initMediaSession();
    }


    /**
     * Undoes onCreate: drops foreground state, frees the player, leaves EventBus, gives up focus,
     * unregisters the noisy receiver, and releases the session.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);

        release();

        EventBus.getDefault().unregister(this);

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null)
            mAudioManager.abandonAudioFocus(this);

        unregisterReceiver(mNoisyReceiver);

        releaseMediaSession();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Cancels the notification that NotificationService posted under its shared id.
        notificationManager.cancel(NotificationService.NOTIFY_ID);
    }


    /**
     * Resets the failing player to idle. Returning false makes MediaPlayer also call onCompletion,
     * which moves on through play() or playNext().
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        player.reset();
        return false;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

    }

    /**
     * This runs on the main thread, where the player is used. ACTION_PAUSE_TRACK is posted before
     * stopping so the notification switches to its paused layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals(SLEEP_TIMER)) {
            EventBus.getDefault().post(new MessageEvent(ACTION_PAUSE_TRACK));
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        isPrepared = true;

        if (!successfullyRetrievedAudioFocus()) return;

        // Start playback
        player.start();

        sendEvent();

        // With looping set on the MediaPlayer, it repeats the track by itself and onCompletion is
        // not called.
        player.setLooping(isLoopingEnabled);
    }

    /**
     * A null intent, a missing action or an unknown action only reaches the base class result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_PLAY_TRACK:
                    start();
                    break;
                case ACTION_PAUSE_TRACK:
                    pausePlayer();
                    break;
                // Toggles using isPlaying(), so an empty queue always goes to start().
                case ACTION_TOGGLE_PAUSE:
                    if (isPlaying()) pausePlayer();
                    else start();
                    break;
                case ACTION_SKIP:
                    playNext();
                    break;
                case ACTION_PREVIOUS:
                    playPrev();
                    break;
                case ACTION_STOP:
                    stop();
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Records whether the player was playing before pausing it. The pause event is posted even if
     * playback was already paused, and NotificationService then redraws its paused layout.
     */
    public void pausePlayer() {
        if (player != null) {
            IS_PREVIOUS_STATE_PLAYING = player.isPlaying();
            player.pause();
            EventBus.getDefault().post(new MessageEvent(ACTION_PAUSE_TRACK));
        }
    }


    /**
     * Discards any current player and builds a new one for songs[songPosition]; an index at or
     * past the end plays nothing. Streams use the song's URI string, and other songs use a
     * MediaStore content URI built from the song id. Playback starts later, in onPrepared.
     */
    public void play() {

        // release the current mPlayer
        if (player != null) release();

        if (songPosition < songs.size()) {

            //get song
            Song playSong = songs.get(songPosition);

            try {

                // create a new mPlayer
                player = new MediaPlayer();

                // Retrieve current song id
                long songId = playSong.getId();

                // Set uri of the song to be played
                Uri trackUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        songId);

                // Check if media is stream of actual file media
                if (playSong.isStream())
                    player.setDataSource(playSong.getUri());
                else
                    player.setDataSource(getApplicationContext(), trackUri);

                // Prepare the mPlayer asynchronously
                player.prepareAsync();

                // Initialize mPlayer
                initMusicPlayer();

            } catch (Exception e) {
                // Releasing on failure leaves the player null and unprepared, so a later start()
                // tries play() again.
                Log.e(TAG, "Error setting data source", e);
                release();
            }
        }
    }


    // Play a single track, replacing the queue.
    public void play(Song song) {
        // stop the current mPlayer
        stop();

        // remove all songs from queue
        songs.clear();

        // add single song to queue
        songs.add(song);

        // play the song
        play();
    }


    // Play the tracks of an album, replacing the queue.
    public void playAlbum(long albumId) {
        // The repository result is cast to ArrayList and replaces the queue. stop() clears the
        // resume flag before play() prepares the first track.
        songs = (ArrayList<Song>) musicRepository.findTracksByAlbumId(this, albumId);
        songPosition = 0;
        stop();
        play();
    }


    /**
     * Worked cases: a song with loopCount 2 drops to 1 and replays the same index. With loopCount
     * 0, index 2 of 3 becomes 3 and wraps to 0. Shuffle picks a random index from 0 to size minus
     * 1.
     */
    public void playNext() {

        // Get current song
        Song currentSong = songs.get(songPosition);

        // Replay the current song while it has loops left
        if (currentSong != null && currentSong.getLoopCount() > 0) {
            // Keep track at current index
            currentSong.setLoopCount(currentSong.getLoopCount() - 1);
        } else {

            songPosition = getShuffling() ? (int) (Math.random() * getQueuedTracks().size()) : songPosition + 1;

            // Check if song position is equal to size of mp3 files then set song position to zero
            if (songPosition >= songs.size()) songPosition = 0;
        }

        play();
    }


    public void playPrev() {
        // Steps back with wrap-around: index 0 with 4 songs gives 4 - 1 = 3, and index 2 gives 1.
        songPosition = ((songPosition <= 0) ? songs.size() : songPosition) - 1;
        play();
    }


    /**
     * Starts the existing player directly, without the focus request or sendEvent that start()
     * performs.
     */
    public void resume() {
        // Resume playback
        if (player != null && !isPlaying())
            player.start();
    }


    public void seek(int position) {
        // Seeks only while the player is running; seeks requested while paused are ignored.
        if (player != null && player.isPlaying())
            player.seekTo(position);
    }


    /**
     * Stores the given list as the queue, the same as setQueuedTracks; songPosition is left
     * unchanged.
     */
    public void setList(ArrayList<Song> theSongs) {
        songs = theSongs;
    }


    public void setLooping(boolean loop) {
        isLoopingEnabled = loop;
    }


    public void setQueuedTracks(ArrayList<Song> songs) {
        this.songs = songs;
    }


    public void setShuffling(boolean shuffling) {
        isShuffling = shuffling;
    }


    public void setSongPosition(int songPosition) {
        this.songPosition = songPosition;
    }


    public void start() {
        // With no prepared player, play() prepares one, and onPrepared handles focus, start and
        // the event.
        if (player == null || !isPrepared) {
            play();
            return;
        }

        // A prepared player takes focus, resumes from its position, and then announces playback.
        if (!successfullyRetrievedAudioFocus()) return;

        player.start();

        sendEvent();
    }


    /**
     * Clearing the flag keeps a later AUDIOFOCUS_GAIN from restarting playback; no pause event is
     * posted here.
     */
    public void stop() {
        // Reset player state
        IS_PREVIOUS_STATE_PLAYING = false;

        release();
    }


    /**
     * Plays a URL directly. prepare() blocks the calling thread until the stream is ready, and
     * then the player starts at once.
     */
    public void stream(String url) {

        // release the current mPlayer
        if (player != null) release();

        try {

            // create a new mPlayer
            player = new MediaPlayer();

            // Set the stream url as data source
            player.setDataSource(url);

            // Prepare the mPlayer synchronously
            player.prepare();
            isPrepared = true;

            // Start player
            player.start();

        } catch (Exception e) {
            Log.e(TAG, "Error setting data source", e);
        }
    }

    /**
     * Binder for in-process clients; NotificationService casts to it to get the running service.
     */
    public class MusicBinder extends Binder {
        MusicLoopService getService() {
            return MusicLoopService.this;
        }
    }

    /*
     * Receives the sleep timer broadcast and posts a SLEEP_TIMER event.
     */
    public static class MyAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Reaches the subscribers of both this service and NotificationService while they are
            // registered on the default bus.
            EventBus.getDefault().post(new MessageEvent(SLEEP_TIMER));
        }
    }
}
