/*
 * Runs the now-playing screen for the shared MusicLoopService: it shows the current and next
 * track, sends the transport buttons to the service, and keeps a seek bar and time labels in step
 * with playback. onCreate takes the service from the application and reads its queue. onResume
 * registers for EventBus messages, refreshes the screen and applies the theme. refreshScreen
 * starts one background polling task that ticks every 250 ms and repaints progress on the UI
 * thread until onStop stops it. Seek-bar drags are debounced on a Timer before the service is
 * asked to seek.
 */
package free.musicplayer.droidx.musicloops.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;

import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.RoundImageView;
import free.musicplayer.droidx.musicloops.fragments.QueueBottomDialogSheetFragment;
import free.musicplayer.droidx.musicloops.fragments.TrackBottomDialogSheetFragment;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurWorker;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.Formatter;
import free.musicplayer.droidx.musicloops.utils.GestureFilter;
import free.musicplayer.droidx.musicloops.utils.LanguageHelper;
import free.musicplayer.droidx.musicloops.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most MediaPlayerControl methods hand off to musicSrv, and GestureFilter reports swipes back
 * through onSwipe and onDoubleTap.
 */
public class NowPlayingActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener
        , MediaController.MediaPlayerControl, GestureFilter.GestureListener {
    ImageView playButton;
    ImageView pauseButton;
    ImageView prevButton;
    ImageView nextButton;
    ImageView settingButton;
    ImageView repeatOneImage;
    ImageView repeatNoneImage;
    ImageView repeatAllImage;
    RelativeLayout repeatTrackLayout;
    RelativeLayout shuffleOnLayout;
    RelativeLayout nextTrackLayout;
    TextView nowPlayingTitle;
    TextView nowPlayingInfo;
    TextView startTimeText;
    TextView endTimeText;
    TextView nextTrackTitle;
    TextView loopBadge;
    SeekBar seekBar;
    LinearLayout footerLayout;
    View themeOverlay;
    RoundImageView nextAlbumArt;
    /**
     * Reloaded from the service by playNext, playPrev and refreshScreen, and handed to the track
     * menu sheet; it stays null when the queue is empty.
     */
    Song currentSong;
    /**
     * Maps menu item ids to whether the track bottom sheet shows them; built once in
     * initializeViewItems and passed to every TrackBottomDialogSheetFragment opened here.
     */
    private SparseBooleanArray bottomSheetItemsVisibility;
    private MusicLoopService musicSrv;
    private Button surpriseMeBtn;
    private FrameLayout upNextFrame;
    private AVLoadingIndicatorView avlAnimation;
    /**
     * Holds the list returned by getQueuedTracks in onCreate; refreshScreen indexes it from the
     * service's song position to count back-to-back repeats of the next track.
     */
    private List<Song> songList = new ArrayList<>();
    private GestureFilter gestureDetector;
    /**
     * At most one polling task exists; null means none is running. refreshScreen creates it, and
     * onStop stops and clears it so the next resume starts a fresh one.
     */
    private UpdateTrackProgress updateTrackProgress;

    /**
     * Shows pause while the service reports playing and play otherwise; INVISIBLE rather than GONE
     * keeps both buttons' layout slots so they overlap in place.
     */
    private void changeButtonState() {
        if (isPlaying()) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);
        }
    }

    private void initializeViewItems() {
        // Only the repeat-one and repeat-all icons are ever shown; the repeat-none icon stays GONE
        // in both branches.
        if (musicSrv.getLooping()) {
            repeatOneImage.setVisibility(View.VISIBLE);
            repeatAllImage.setVisibility(View.GONE);
            repeatNoneImage.setVisibility(View.GONE);
        } else {
            repeatOneImage.setVisibility(View.GONE);
            repeatAllImage.setVisibility(View.VISIBLE);
            repeatNoneImage.setVisibility(View.GONE);
        }

        // Three entries are enabled and five are disabled, so the track menu opened from this
        // screen offers only playlist, loop and album actions.
        bottomSheetItemsVisibility = new SparseBooleanArray();
        bottomSheetItemsVisibility.put(R.id.add_to_playlist, true);
        bottomSheetItemsVisibility.put(R.id.add_to_loop, true);
        bottomSheetItemsVisibility.put(R.id.view_album, true);
        bottomSheetItemsVisibility.put(R.id.watch_video, false);
        bottomSheetItemsVisibility.put(R.id.hide_from_player, false);
        bottomSheetItemsVisibility.put(R.id.edit_track_info, false);
        bottomSheetItemsVisibility.put(R.id.set_ringtone, false);
        bottomSheetItemsVisibility.put(R.id.add_loop_queue, false);

    }

    private void playNext() {
        musicSrv.playNext();
        // Re-read after the service moves so a later menu tap acts on the new track rather than
        // the previous one.
        currentSong = musicSrv.getCurrentSong();
    }

    private void playPrev() {
        musicSrv.playPrev();
        currentSong = musicSrv.getCurrentSong();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context before any resources load, so this screen always resolves strings
        // in the English locale.
        super.attachBaseContext(LanguageHelper.onAttach(context, Constant.LANGUAGE_ENGLISH));
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Every touch goes to the gesture filter first and then to normal dispatch, so swipes are
        // seen even over child views that consume the touch.
        gestureDetector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {

        // Returns 0 while paused, and updatePlayPanel treats 0 as "no update", so the bar and
        // labels keep their last values during a pause.
        if (isPlaying()) {
            return musicSrv.getPositionInMilliSeconds();
        }

        return 0;
    }

    @Override
    public int getDuration() {

        // Unlike most other methods here, this one checks for a missing service and reports 0
        // instead.
        if (musicSrv != null) {
            return musicSrv.getDurationInMilliSeconds();
        }

        return 0;
    }

    public MusicLoopService getMusicSrv() {
        return musicSrv;
    }

    @Override
    public boolean isPlaying() {

        // A missing service counts as not playing, which leaves the play button showing.
        return musicSrv != null && musicSrv.isPlaying();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The surprise button shares the next-track action.
            case R.id.btn_surprise:
            case R.id.nextButton:
                playNext();
                break;

            case R.id.now_playing_setting:
                TrackBottomDialogSheetFragment.getNewInstance(currentSong, bottomSheetItemsVisibility)
                        .show(getSupportFragmentManager(), "Dialog");
                break;

            case R.id.pauseButton:
                changeButtonState();
                pause();
                break;

            case R.id.playButton:
                changeButtonState();
                start();
                break;

            case R.id.prevButton:
                playPrev();
                break;

            case R.id.repeat_track:

                // Toggles between repeat-one and repeat-all: the icon shown and the service's
                // looping flag are flipped together, so they stay in agreement.
                if (musicSrv.getLooping()) {
                    repeatOneImage.setVisibility(View.GONE);
                    repeatAllImage.setVisibility(View.VISIBLE);
                    repeatNoneImage.setVisibility(View.GONE);
                    musicSrv.setLooping(false);
                } else {
                    repeatOneImage.setVisibility(View.VISIBLE);
                    repeatAllImage.setVisibility(View.GONE);
                    repeatNoneImage.setVisibility(View.GONE);
                    musicSrv.setLooping(true);
                }

                break;

            case R.id.up_next_frame:
                // The queue sheet receives the current song position, presumably to highlight or
                // scroll to it.
                QueueBottomDialogSheetFragment.getNewInstance(musicSrv.getSongPosition())
                        .show(getSupportFragmentManager(), "Queue");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_controller);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        themeOverlay = findViewById(R.id.theme_overlay_mc);
        footerLayout = (LinearLayout) findViewById(R.id.footer_lay);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        nextTrackTitle = (TextView) findViewById(R.id.next_track_title);
        loopBadge = (TextView) findViewById(R.id.loop_badge);
        startTimeText = (TextView) findViewById(R.id.startTime);
        endTimeText = (TextView) findViewById(R.id.endTime);
        nowPlayingTitle = (TextView) findViewById(R.id.now_playing_title);
        nowPlayingInfo = (TextView) findViewById(R.id.now_playing_info);
        pauseButton = (ImageView) findViewById(R.id.pauseButton);
        playButton = (ImageView) findViewById(R.id.playButton);
        prevButton = (ImageView) findViewById(R.id.prevButton);
        nextButton = (ImageView) findViewById(R.id.nextButton);
        repeatOneImage = (ImageView) findViewById(R.id.repeat_track_one);
        repeatNoneImage = (ImageView) findViewById(R.id.repeat_track_none);
        repeatAllImage = (ImageView) findViewById(R.id.repeat_track_all);
        surpriseMeBtn = (Button) findViewById(R.id.btn_surprise);
        repeatTrackLayout = (RelativeLayout) findViewById(R.id.repeat_track);
        shuffleOnLayout = (RelativeLayout) findViewById(R.id.layout_shuffle_on);
        nextTrackLayout = (RelativeLayout) findViewById(R.id.layout_next_track);
        upNextFrame = (FrameLayout) findViewById(R.id.up_next_frame);
        settingButton = (ImageView) findViewById(R.id.now_playing_setting);
        nextAlbumArt = (RoundImageView) findViewById(R.id.next_album_art);

        footerLayout.setOnTouchListener(this);
        pauseButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        repeatTrackLayout.setOnClickListener(this);
        upNextFrame.setOnClickListener(this);
        surpriseMeBtn.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

        // The service comes from the application object and is used straight away below, so it
        // must already exist when this screen is created.
        musicSrv = ((MusicApplication) getApplication()).getMusicSrv();

        songList = musicSrv.getQueuedTracks();
        // The index is only read from a non-empty queue; with an empty queue currentSong stays
        // null until refreshScreen reloads it.
        if (songList.size() > 0) {
            currentSong = songList.get(musicSrv.getSongPosition());
        }

        changeButtonState();

        initializeViewItems();

        // Must exist before the first touch arrives, since dispatchTouchEvent calls it
        // unconditionally.
        gestureDetector = new GestureFilter(this, this);
    }

    @Override
    public void onDoubleTap() {

    }

    /**
     * POSTING delivers on whichever thread posted the event. Pause and sleep-timer messages only
     * swap the play and pause buttons. A play message also redraws the titles and artwork, because
     * the track may have changed.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MessageEvent event) {
        switch (event.message) {
            case MusicLoopService.SLEEP_TIMER:
            case MusicLoopService.ACTION_PAUSE_TRACK:
                changeButtonState();
                break;
            case MusicLoopService.ACTION_PLAY_TRACK:
                refreshScreen();
                changeButtonState();
                break;
        }
    }

    @Override
    protected void onPause() {

        // Paired with the registration in onResume, so events stop arriving while the screen is in
        // the background.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {

        // The isRegistered guard keeps EventBus from rejecting a second registration of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (musicSrv != null) {
            changeButtonState();
            refreshScreen();
        }

        // Reapplied on every resume, so a theme or font chosen on another screen shows up when the
        // user returns.
        setupTheme();
        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        // stop only sets a flag; the loop exits after its current 250 ms sleep. Clearing the field
        // lets refreshScreen start a new task on the next resume.
        if (updateTrackProgress != null) {
            updateTrackProgress.stop();
            updateTrackProgress = null;
        }

        super.onStop();
    }

    @Override
    public void onSwipe(int direction) {

        // Only direction code 1 does anything; it opens the same queue sheet as tapping the
        // up-next frame. The other codes are accepted and ignored.
        switch (direction) {
            case 1:
                QueueBottomDialogSheetFragment.getNewInstance(musicSrv.getSongPosition())
                        .show(getSupportFragmentManager(), "Queue");
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Returning true for the footer consumes its touches, so they do not fall through to the
        // views beneath it.
        return view.getId() == R.id.footer_lay;
    }

    private void refreshScreen() {

        // With shuffle on, a shuffle indicator replaces the next-track preview.
        if (musicSrv.getShuffling()) {
            shuffleOnLayout.setVisibility(View.VISIBLE);
            nextTrackLayout.setVisibility(View.GONE);
        } else {
            shuffleOnLayout.setVisibility(View.GONE);
            nextTrackLayout.setVisibility(View.VISIBLE);
        }

        currentSong = musicSrv.getCurrentSong();
        if (currentSong != null) {
            Song nextSong = musicSrv.getNextSong();
            nowPlayingInfo.setText(currentSong.getArtist());
            nowPlayingInfo.setSelected(true);
            nowPlayingTitle.setText(currentSong.getTitle());

            Uri nextThumbnail = null;
            if (nextSong != null) {
                nextTrackTitle.setText(nextSong.getTitle());
                nextThumbnail = nextSong.getThumbnail();

                // count how many times the next track repeats in a row in the queue
                int index = musicSrv.getSongPosition() + 1;
                int loops = 0;
                while (index < songList.size() && songList.get(index).getId() == nextSong.getId()) {
                    loops++;
                    index++;
                }

                if (loops > 1) {
                    loopBadge.setVisibility(View.VISIBLE);
                    loopBadge.setText(String.valueOf(loops));
                } else {
                    loopBadge.setVisibility(View.GONE);
                }
            }

            // nextThumbnail is still null when there is no next song, and setAlbumArt then falls
            // back to the placeholder cover.
            setAlbumArt(currentSong.getThumbnail(), nextThumbnail);
            // Guarded so that repeated refreshes on resume or play events never start a second
            // polling loop.
            if (updateTrackProgress == null) {
                updateTrackProgress = new UpdateTrackProgress();
                updateTrackProgress.execute();
            }
        }
    }

    @Override
    public void pause() {
        musicSrv.pausePlayer();
    }

    @Override
    public void seekTo(int position) {
        musicSrv.seek(position);
    }

    @Override
    public void start() {
        // If start alone did not leave the service playing, play is called as a fallback to begin
        // playback.
        musicSrv.start();

        if (!isPlaying()) {
            musicSrv.play();
        }
    }

    /**
     * Sets the album art for this track to the main album image and blurred background image
     *
     * @param url The album art for this track
     */
    private void setAlbumArt(Uri url, Uri nextThumbnail) {

        // The views are looked up on each call. The background blur and the main cover load
        // asynchronously, while the small next-track image is decoded on the calling thread.
        ImageView blurredImageView = (ImageView) findViewById(R.id.blurredImg);
        ImageView bigImageView = (ImageView) findViewById(R.id.albumCover);

        // Uses the thread-pool executor instead of execute(), so the blur can run while the
        // polling task holds AsyncTask's serial executor.
        new BitmapBlurWorker(this, blurredImageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        // Glide shows the no_cover drawable both for a null URI (fallback) and for a failed load
        // (error).
        Glide.with(NowPlayingActivity.this)
                .load(url)
                .fallback(R.drawable.no_cover)
                .error(R.drawable.no_cover)
                .into(bigImageView);

        // Replaced on every refresh. The click reads currentSong when it happens, so it always
        // targets the latest track and vibrates for 30 ms before opening the same menu as the
        // settings button.
        bigImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
                TrackBottomDialogSheetFragment.getNewInstance(currentSong, bottomSheetItemsVisibility)
                        .show(getSupportFragmentManager(), "Dialog");
            }
        });

        Bitmap bmp = null;

        try {
            // Any failure here leaves bmp null and is swallowed, including a null URI when there
            // is no next song.
            bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), nextThumbnail);
        } catch (Exception ex) {

        }

        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.no_cover);
        }
        // Scaled to a fixed 100 by 100 pixels without filtering before it is shown in the round
        // image view.
        bmp = Bitmap.createScaledBitmap(bmp, 100, 100, false);
        nextAlbumArt.setImageBitmap(bmp);
    }

    private void setupTheme() {
        // colorPrimaryDark is the status-bar color unless a theme case overrides it; theme 0 keeps
        // both the overlay and that default.
        int themeColor = getResources().getColor(R.color.colorPrimaryDark);
        int activeTheme = ((MusicApplication) getApplication()).getActiveTheme();

        switch (activeTheme) {
            case 0:
                break;
            case Constant.THEME_1:
                themeOverlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme1));
                themeColor = getResources().getColor(R.color.them_1_Dark);
                break;
            case Constant.THEME_2:
                themeOverlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme2));
                themeColor = getResources().getColor(R.color.them_2_Dark);
                break;
            case Constant.THEME_3:
                themeOverlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme3));
                themeColor = getResources().getColor(R.color.them_3_Dark);
                break;
            case Constant.THEME_4:
                themeOverlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme4));
                // Only the fourth theme forces the overlay fully opaque; the other themes keep
                // whatever alpha the overlay already has.
                themeOverlay.setAlpha(1.0f);
                themeColor = getResources().getColor(R.color.them_4_Dark);
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The system-bar flag is needed for setStatusBarColor to take effect, and both calls
            // exist only from Lollipop on.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(themeColor);
        }

        Typeface typeface = FontManager.getTypeface(this, ((MusicApplication) getApplication()).getActiveFont());
        // When the active font resolves to a typeface, it is applied to every text view under the
        // content root.
        if (typeface != null) {
            FontChangeCrawler fontChanger = new FontChangeCrawler(typeface);
            View contentView = findViewById(android.R.id.content);
            fontChanger.replaceFonts((ViewGroup) contentView);
        }
    }

    /**
     * Update the information displayed in the player panel
     */
    private void updatePlayPanel() {

        // Called both from the seek Timer thread and from the polling task's progress callback, so
        // the view changes are always posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int position = getCurrentPosition();

                // A position of 0 is skipped, which covers both a paused player and the very start
                // of a track.
                if (position > 0) {

                    int duration = getDuration();
                    String formattedNowTime = Formatter.formatTimeFromMillis(position);
                    String formattedEndTime = Formatter.formatTimeFromMillis(duration);

                    // The maximum is reset on every tick so the bar rescales when a new track with
                    // a different duration begins.
                    seekBar.setMax(musicSrv.getDurationInMilliSeconds());
                    seekBar.setProgress(position);
                    endTimeText.setText(formattedEndTime);
                    startTimeText.setText(formattedNowTime);
                }
            }
        });
    }

    /**
     * Listener for the seekbar that seeks the player after a short delay
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Debounce timer. Each user move cancels the pending seek, so only the last position
         * reaches the service, 170 ms after the final move. Moves at 0, 50 and 100 ms give one
         * seek at about 270 ms.
         */
        private Timer delayedSeekTimer;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Progress set by updatePlayPanel arrives with fromUser false, so programmatic updates
            // never trigger a seek.
            if (fromUser) {
                scheduleSeek(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // No progress task runs while there is no current song (see refreshScreen).
            if (updateTrackProgress != null) updateTrackProgress.pause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Resumes polling so the bar follows playback again from the seeked position.
            if (updateTrackProgress != null) updateTrackProgress.unPause();
        }

        private void scheduleSeek(final int seekPosition) {

            if (delayedSeekTimer != null) {
                delayedSeekTimer.cancel();
            }

            // A cancelled java.util.Timer cannot schedule further tasks, so each scheduled seek
            // needs a new Timer.
            delayedSeekTimer = new Timer();

            delayedSeekTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // Runs on the Timer's own thread; updatePlayPanel then moves the view updates
                    // onto the UI thread.
                    musicSrv.seek(seekPosition);
                    updatePlayPanel();
                }
            }, 170);
        }
    }

    /**
     * AsyncTask for updating the song progress indicators
     */
    private class UpdateTrackProgress extends AsyncTask<Void, Song, Void> {

        /**
         * Volatile because the UI thread writes these flags while the background loop reads them.
         */
        public volatile boolean paused = false;
        public volatile boolean stopped = false;

        protected Void runProgressLoop(Void... voids) {

            // Polls until stopped. The song published each tick serves only as a wake-up signal;
            // the progress callback ignores it and reads fresh values itself.
            while (!stopped) {

                if (!paused) {

                    Song newSong = musicSrv.getCurrentSong();

                    if (newSong != null) {
                        publishProgress(newSong);
                    }
                }

                // The sleep sits outside the pause check, so a paused loop still waits 250 ms per
                // pass instead of spinning.
                ThreadUtil.sleep(250);
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return runProgressLoop(voids);
        }

        protected void updateProgress(Song... songs) {

            // Checked again on the UI thread because the flags may change between publishing a
            // tick and its delivery.
            if (stopped || paused) return;

            updatePlayPanel();
        }

        @Override
        protected void onProgressUpdate(Song... songs) {
            updateProgress(songs);
        }

        public void pause() {
            paused = true;
        }

        /**
         * Does not cancel the AsyncTask; the background loop sees the flag on its next pass and
         * returns.
         */
        public void stop() {
            stopped = true;
        }

        public void unPause() {
            paused = false;
        }
    }
}
