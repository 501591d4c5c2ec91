/*
 * Shows and updates the playback notification for MusicLoopService. On creation it binds to and
 * starts MusicLoopService; once the binder connects, it keeps the service reference and draws the
 * notification from the current song and its playing state. It redraws on each ACTION_PLAY_TRACK
 * or ACTION_PAUSE_TRACK event, and shuts itself down on SLEEP_TIMER or the hide action. Button
 * taps come back as service intents to onStartCommand, which forwards them to the bound music
 * service.
 */
package free.musicplayer.droidx.musicloops;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationService extends Service {

    public static final String START_FOREGROUND_SERVICE = "free.musicplayer.droidx.musicloops.ACTION_START_SERVICE";
    private static final String PLAY = "free.musicplayer.droidx.musicloops.ACTION_PLAY";
    private static final String PAUSE = "free.musicplayer.droidx.musicloops.ACTION_PAUSE";
    private static final String NEXT = "free.musicplayer.droidx.musicloops.ACTION_NEXT";
    private static final String BACK = "free.musicplayer.droidx.musicloops.ACTION_BACK";
    private static final String HIDE = "free.musicplayer.droidx.musicloops.ACTION_HIDE";
    /**
     * The same id names the channel and is passed to the builder on Android O and later.
     */
    private static final String CHANNEL_ID = "control_channel";
    /**
     * Serves as the foreground notification id and as the request code of the button pending
     * intents; MusicLoopService cancels it in onDestroy.
     */
    static final int NOTIFY_ID = 1;
    NotificationManager notificationManager;

    /**
     * Null until the binder connects, and set back to null on SLEEP_TIMER; showOnStatusBar and
     * onStartCommand check it before use.
     */
    MusicLoopService musicService;
    Intent musicServiceIntent;
        private ServiceConnection musicConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Grab Service when it connects
                MusicLoopService.MusicBinder binder = (MusicLoopService.MusicBinder) service;
                // The reference is stored before drawing, because showOnStatusBar returns early
                // while musicService is null.
                musicService = binder.getService();

                showOnStatusBar();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // When the music service is lost, this service drops its notification and stops.
                stopForeground(true);
                stopSelf();
            }
        };


    /**
     * Low importance and no sound keep track changes from alerting the user, and public visibility
     * shows the controls on the lock screen.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_music_control);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setDescription(description);
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getNotificationManager();
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Looked up once and cached in the field.
     */
    public NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Does nothing without a bound service or a current song. While playing, the layout shows
     * pause and previous and hides the hide button; while paused, it shows play and hide and hides
     * previous.
     */
    private void showOnStatusBar() {

        if (musicService == null) return;

        Song playingSong = musicService.getCurrentSong();

        if (playingSong == null) return;

        boolean isPlaying = false;

        // Song thumbnail
        Bitmap thumbnail = BitmapBlurHelper.getBitmapFromUri(getApplicationContext(), playingSong.getThumbnail());

        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_small);

        // Intents
        Intent playPauseIntent;

        // Set control button images.
        views.setImageViewResource(R.id.back_track, R.drawable.ic_skip_previous_white_36dp);
        views.setImageViewResource(R.id.next_track, R.drawable.ic_skip_next_white_36dp);
        views.setImageViewResource(R.id.hide_notif, R.drawable.ic_clear_grey_36dp);

        // While music is playing show PAUSE and BACK buttons. Otherwise show PLAY and HIDE buttons.
        if (musicService.isPlaying()) {

            // Button actions are built from the app's package name plus the action suffix and
            // delivered to a service through the pending intents below.
            playPauseIntent = new Intent(getPackageName() + ".ACTION_PAUSE");
            views.setImageViewResource(R.id.play_pause, R.drawable.ic_pause_white_36dp);
            views.setViewVisibility(R.id.hide_notif, View.GONE);
            views.setViewVisibility(R.id.back_track, View.VISIBLE);

            isPlaying = true;

        } else {

            playPauseIntent = new Intent(getPackageName() + ".ACTION_PLAY");
            views.setImageViewResource(R.id.play_pause, R.drawable.ic_play_arrow_white_36dp);
            views.setViewVisibility(R.id.hide_notif, View.VISIBLE);
            views.setViewVisibility(R.id.back_track, View.GONE);
        }

        // Set album art and audio metadata.
        views.setImageViewBitmap(R.id.album_thumb, thumbnail);
        views.setTextViewText(R.id.title, playingSong.getTitle());
        views.setTextViewText(R.id.artist, playingSong.getArtist());

        // Intents for all control buttons.
        Intent backTrackIntent = new Intent(getPackageName() + ".ACTION_BACK");
        Intent next = new Intent(getPackageName() + ".ACTION_NEXT");
        Intent hide = new Intent(getPackageName() + ".ACTION_HIDE");

        // PendingIntent to handle service calls via Notification control panel.
        PendingIntent playPausePending = PendingIntent.getService(this, NOTIFY_ID, playPauseIntent, 0);
        PendingIntent backTrackPending = PendingIntent.getService(this, NOTIFY_ID, backTrackIntent, 0);
        PendingIntent forwardTrackPending = PendingIntent.getService(this, NOTIFY_ID, next, 0);
        PendingIntent hidePending = PendingIntent.getService(this, NOTIFY_ID, hide, 0);

        // Assign intents to control buttons
        views.setOnClickPendingIntent(R.id.play_pause, playPausePending);
        views.setOnClickPendingIntent(R.id.back_track, backTrackPending);
        views.setOnClickPendingIntent(R.id.next_track, forwardTrackPending);
        views.setOnClickPendingIntent(R.id.hide_notif, hidePending);

        // Implement startActivity for notification
        Intent contentIntent = new Intent(this, MainActivity.class);

        // Tapping the notification brings MainActivity forward and clears any activities above it.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT keeps a single content pending intent and refreshes its extras on
        // each redraw.
        PendingIntent contentPending = PendingIntent.getActivity(getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set Notification parameters and icon.
        NotificationCompat.Builder builder;


        // Android O and later require a channel id on the builder; older versions use the plain
        // constructor.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {

            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        else {
            builder = new NotificationCompat.Builder(this);
        }

        // Ongoing only while playing, so a playing notification cannot be swiped away.
        builder.setContentIntent(contentPending)
                .setSmallIcon(R.drawable.ic_audiotrack_white_48dp)
                .setTicker(playingSong.getTitle())
                .setOngoing(isPlaying)
                .setCustomContentView(views);

        // Start Foreground service
        Notification notification = builder.build();
        // startForeground runs on every redraw, so playback and track changes keep the service in
        // the foreground.
        startForeground(NOTIFY_ID, notification);
        // Paused, it leaves foreground so the notification can be swiped away.
        if (!isPlaying) stopForeground(false);
    }

    /**
     * Returns null, so no client can bind to this service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Binding with BIND_AUTO_CREATE and also starting the service keeps MusicLoopService running
     * after this service unbinds. The null check avoids binding twice.
     */
    @Override
    public void onCreate() {

        if (musicServiceIntent == null) {
            musicServiceIntent = new Intent(getApplicationContext(), MusicLoopService.class);
            getApplicationContext().bindService(musicServiceIntent, musicConnection, Context.BIND_AUTO_CREATE);
            getApplicationContext().startService(musicServiceIntent);
        }

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        createNotificationChannel();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * POSTING runs on whatever thread posted the event, with no thread switch.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals(MusicLoopService.ACTION_PLAY_TRACK) || event.message.equals(MusicLoopService.ACTION_PAUSE_TRACK)) {
            showOnStatusBar();
        } else if (event.message.equals(MusicLoopService.SLEEP_TIMER)) {
            // The music service connection is dropped first, and the notification is then removed
            // while the service stops.
            getApplicationContext().unbindService(musicConnection);
            // The pause that MusicLoopService posts for the timer must not show the notification
            // again: showOnStatusBar shows nothing without a service.
            musicService = null;
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_FOREGROUND_SERVICE only makes sure this service exists; the notification comes
        // from the bind callback and from events. The other actions, but hide, do nothing until
        // musicService is bound (a service recreated by a tap is still binding).
        if (intent.getAction().equals(START_FOREGROUND_SERVICE)) {
            return START_NOT_STICKY;
        } else if (musicService == null && !intent.getAction().equals(HIDE)) {
            return START_NOT_STICKY;
        } else if (intent.getAction().equals(PLAY)) {
            musicService.start();
            return START_NOT_STICKY;
        } else if (intent.getAction().equals(PAUSE)) {
            // pausePlayer posts ACTION_PAUSE_TRACK, which redraws the paused layout;
            // stopForeground(false) keeps the notification visible but lets the user swipe it
            // away.
            musicService.pausePlayer();
            stopForeground(false);
            return START_NOT_STICKY;
        } else if (intent.getAction().equals(NEXT)) {
            musicService.playNext();
            return START_NOT_STICKY;
        } else if (intent.getAction().equals(BACK)) {
            musicService.playPrev();
            return START_NOT_STICKY;
        } else if (intent.getAction().equals(HIDE)) {
            // Hide works with or without a bound service: it unbinds, removes the notification and
            // stops this service.
            getApplicationContext().unbindService(musicConnection);
            stopForeground(true);
            stopSelf();
        }

        return START_NOT_STICKY;
    }
}
