/*
 * Exercises playback through real screens and broadcasts: the Now Playing screen, the service
 * moving on when a track ends, notification actions, media buttons, the noisy-audio broadcast, and
 * the edit screen writing tags into MP3 files. Before each test, start() boots the Device and sets
 * up MainActivity, so the service and the Tracks tab already exist. The tap, trackRow, text and
 * setText helpers act on or read views, and tap settles the device after each click. editSong
 * looks up a song's id by title through MusicRepository and opens the edit screen with it. Service
 * state and screen text are read only after settling.
 */
package free.musicplayer.droidx.musicloops;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import free.musicplayer.droidx.musicloops.activities.EditSongInfoActivity;
import free.musicplayer.droidx.musicloops.activities.NowPlayingActivity;
import free.musicplayer.droidx.musicloops.device.Device;
import free.musicplayer.droidx.musicloops.fragments.TrackBottomDialogSheetFragment;
import free.musicplayer.droidx.musicloops.fragments.TracksFragment;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14-16 as their user starts them: the Now Playing screen, the playback engine driven by
 * track ends, notification buttons, media buttons and headphones, and editing a song's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Both are set fresh before each test by start().
     */
    private Device device;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        device = Device.boot();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.settle();
    }

    @Test
    public void nowPlayingShowsAndControlsTheQueue() {
        MusicLoopService service = ((MusicApplication) device.app).getMusicSrv();
        // The loop sheet's "add to loop queue" appends the song to the queue: Zebra Lights twice.
        List<Song> queue = service.getQueuedTracks();
        // The queue's index 4 is read again after the first append, but appends go at the end, so
        // both copy "Zebra Lights" and the queue then holds it three times.
        queue.add(queue.get(4));
        queue.add(queue.get(4));
        // Row 3 is "Open Windows"; after device.play(1200) the elapsed time shows as 0:01.
        tap(trackRow(3));
        device.play(1200);

        tap(main.findViewById(R.id.footer));
        // The footer tap starts NowPlayingActivity, and its intent is taken and built here.
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<NowPlayingActivity> controller = Robolectric.buildActivity(NowPlayingActivity.class, open).setup();
        NowPlayingActivity screen = controller.get();
        device.settle();
        assertEquals("Open Windows", text(screen, R.id.now_playing_title));
        assertEquals("Mia Vale", text(screen, R.id.now_playing_info));
        assertEquals("0:01", text(screen, R.id.startTime));
        assertEquals("0:06", text(screen, R.id.endTime));
        assertEquals("Zebra Lights", text(screen, R.id.next_track_title));
        // The badge shows 3, matching the three "Zebra Lights" entries in the queue.
        assertEquals("3", text(screen, R.id.loop_badge));

        // Repeat one first: the screen's animations move the clock, and tracks may end meanwhile.
        tap(screen.findViewById(R.id.repeat_track));
        assertTrue(service.getLooping());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.repeat_track_one).getVisibility());

        // Pause and play act on the same service and swap which of the two buttons is visible.
        tap(screen.findViewById(R.id.pauseButton));
        assertFalse(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playButton).getVisibility());
        tap(screen.findViewById(R.id.playButton));
        assertTrue(service.isPlaying());

        // With repeat one on, next and previous still move through the queue by hand.
        tap(screen.findViewById(R.id.nextButton));
        assertEquals("Zebra Lights", text(screen, R.id.now_playing_title));
        tap(screen.findViewById(R.id.prevButton));
        assertEquals("Open Windows", text(screen, R.id.now_playing_title));

        // The up-next frame opens the "Queue" sheet; tapping its row 1 plays "Blue Dawn".
        tap(screen.findViewById(R.id.up_next_frame));
        Fragment queueSheet = screen.getSupportFragmentManager().findFragmentByTag("Queue");
        RecyclerView rows = (RecyclerView) queueSheet.getView().findViewById(R.id.recycler_view_next_tracks);
        tap(rows.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("Blue Dawn", text(screen, R.id.now_playing_title));

        tap(screen.findViewById(R.id.btn_surprise));
        assertEquals("Cold River", text(screen, R.id.now_playing_title));

        // The settings icon opens the track sheet for the song now playing.
        tap(screen.findViewById(R.id.now_playing_setting));
        TrackBottomDialogSheetFragment sheet = (TrackBottomDialogSheetFragment) screen.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertEquals("Cold River", ((TextView) sheet.getView().findViewById(R.id.trackTitle)).getText().toString());

        // Tearing the screen down and settling stops its background work before the test ends.
        controller.pause().stop().destroy();
        device.settle();
    }

    @Test
    public void engineMovesOnAndAnswersNotificationMediaButtonsAndHeadphones() {
        MusicLoopService service = device.service(MusicLoopService.class);
        // The first play/pause button plays the current song of the queue the Tracks tab set.
        device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        device.settle();
        assertEquals("Amber Fields", service.getCurrentSong().getTitle());
        assertTrue(service.isPlaying());
        // Row 1 plays "Blue Dawn"; after 3200 ms of playback the engine has moved past it on its
        // own to "Cold River", and the footer follows.
        tap(trackRow(1));
        device.play(3200);
        assertEquals("Cold River", service.getCurrentSong().getTitle());
        assertEquals("Cold River", text(main, R.id.currentSongTitle));

        // Notification actions pause, play and skip; next from "Cold River" gives "Open Windows".
        device.tapNotification("ACTION_PAUSE");
        assertFalse(service.isPlaying());
        device.tapNotification("ACTION_PLAY");
        assertTrue(service.isPlaying());
        device.tapNotification("ACTION_NEXT");
        assertEquals("Open Windows", service.getCurrentSong().getTitle());

        // A media NEXT key moves on to "Zebra Lights" and keeps playing.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        device.app.sendBroadcast(button);
        device.settle();
        assertEquals("Zebra Lights", service.getCurrentSong().getTitle());
        assertTrue(service.isPlaying());

        // The becoming-noisy broadcast, sent when headphones are pulled out, pauses playback.
        device.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        device.settle();
        assertFalse(service.isPlaying());

        // ACTION_HIDE removes every notification and stops NotificationService.
        device.tapNotification("ACTION_HIDE");
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        assertNull(device.service(NotificationService.class));
    }

    @Test
    public void editSongInfoFetchesAndSavesTheTags() throws Exception {
        EditSongInfoActivity edit = editSong("Blue Dawn");
        // The title and album are cleared first, so only the fetch button can fill them in again.
        setText(edit, R.id.track_title, "");
        setText(edit, R.id.album_title, "");
        tap(edit.findViewById(R.id.fetch_song_info_last_fm));
        assertEquals("Blue Dawn", text(edit, R.id.track_title));
        assertEquals("Morning Light", text(edit, R.id.album_title));

        edit = editSong("Open Windows");
        // The second song opens with its stored tags, including the year 2020.
        assertEquals("Open Windows", text(edit, R.id.track_title));
        assertEquals("Mia Vale", text(edit, R.id.artist_name));
        assertEquals("Quiet Rooms", text(edit, R.id.album_title));
        assertEquals("2020", text(edit, R.id.album_year));
        setText(edit, R.id.album_title, "");
        tap(edit.findViewById(R.id.fetch_song_info_last_fm));
        assertEquals("Quiet Rooms", text(edit, R.id.album_title));
        // The album art now is the web's 256-pixel image, not the 96-pixel no_cover.
        ImageView art = (ImageView) edit.findViewById(R.id.album_thumb);
        assertEquals(256, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());

        // Saving writes the edited title and artist, and the unchanged album, into the ID3v2 tag
        // of open_windows.mp3 in the public Music directory; mp3agic reads them back.
        setText(edit, R.id.track_title, "Open Windows (Live)");
        setText(edit, R.id.artist_name, "Mia Vale Trio");
        tap(edit.findViewById(R.id.save_track_info));
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        ID3v2 tag = new Mp3File(new File(music, "open_windows.mp3").getPath()).getId3v2Tag();
        assertEquals("Open Windows (Live)", tag.getTitle());
        assertEquals("Mia Vale Trio", tag.getArtist());
        assertEquals("Quiet Rooms", tag.getAlbum());
    }

    /** Opens the edit screen for the song with the title, as the track sheet's editTrackInfo does. */
    private EditSongInfoActivity editSong(String title) {
        MusicRepository repository = new MusicRepository();
        repository.open(main);
        // Only the title filter is set; get(0) fails if no track matches.
        long songId = repository.findTracks(main, null, null, null, title).get(0).getId();
        repository.close();
        // The edit screen loads its song from the "Song_Id" extra.
        Intent intent = new Intent(main, EditSongInfoActivity.class).putExtra("Song_Id", songId);
        EditSongInfoActivity edit = Robolectric.buildActivity(EditSongInfoActivity.class, intent).setup().get();
        device.settle();
        return edit;
    }

    /** The row at the position in the Tracks tab. */
    private View trackRow(int position) {
        // Uses the first TracksFragment it finds; if there is none, the test fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TracksFragment) {
                RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("No Tracks tab");
    }

    private void tap(View view) {
        // A missing view fails with a clear assertion instead of a NullPointerException inside
        // performClick.
        assertNotNull(view);
        view.performClick();
        device.settle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void nowPlayingSeekBarTouchOnAnEmptyQueue() {
        ((MusicApplication) device.app).getMusicSrv().setQueuedTracks(new ArrayList<>());
        // With an empty queue, the screen has to open, and a touch on the seek bar has to start
        // and stop without throwing.
        ActivityController<NowPlayingActivity> controller = Robolectric.buildActivity(NowPlayingActivity.class).setup();
        device.settle();
        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekBar);
        // The listener is called directly through its shadow, as a finger on the bar would trigger
        // it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        controller.pause().stop().destroy();
    }

    @Test
    public void editSongInfoKeepsItsSongOnRotationAndStaysOpenWhenSavingFails() throws Exception {
        MusicRepository repository = new MusicRepository();
        repository.open(main);
        long songId = repository.findTracks(main, null, null, null, "Blue Dawn").get(0).getId();
        repository.close();
        ActivityController<EditSongInfoActivity> controller = Robolectric.buildActivity(EditSongInfoActivity.class,
                new Intent(main, EditSongInfoActivity.class).putExtra("Song_Id", songId)).setup();
        device.settle();
        // After recreate, the new activity must still show the song named in the intent's extra.
        controller.recreate();
        device.settle();
        EditSongInfoActivity edit = controller.get();
        assertEquals("Blue Dawn", text(edit, R.id.track_title));

        // A file that is no mp3 any more: its tag cannot be written.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // 1024 zero bytes replace the file's contents.
        Files.write(new File(music, "blue_dawn.mp3").toPath(), new byte[1024]);
        setText(edit, R.id.track_title, "Blue Dawn (Live)");
        tap(edit.findViewById(R.id.save_track_info));
        // A save that fails must leave the screen open instead of finishing it.
        assertFalse(edit.isFinishing());
    }
}
