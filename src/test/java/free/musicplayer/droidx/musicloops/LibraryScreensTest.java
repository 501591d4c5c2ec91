/*
 * Robolectric tests that drive the main screen the way a user would: they switch its ViewPager
 * tabs, tap rows and bottom-sheet items, launch whatever activity was started, and then check the
 * music service's queue, the loop and music repositories, and the text on screen. Every test
 * starts from a freshly booted Device and a set-up MainActivity, and the service is taken from the
 * application. The small helpers at the end wrap these steps. Each UI step is followed by
 * device.settle() before any assertion reads the result.
 */
package free.musicplayer.droidx.musicloops;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import free.musicplayer.droidx.musicloops.activities.AlbumActivity;
import free.musicplayer.droidx.musicloops.activities.ArtistActivity;
import free.musicplayer.droidx.musicloops.activities.PlaylistTracksActivity;
import free.musicplayer.droidx.musicloops.device.Device;
import free.musicplayer.droidx.musicloops.model.Loop;
import free.musicplayer.droidx.musicloops.model.Playlist;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.LoopRepository;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library screens as the user reaches them from the main screen's tabs: the Albums, Artists,
 * Loops and Playlists tabs with the screens they open, and the track sheet of a Tracks row.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    private Device device;
    /**
     * This field is reassigned in loopAndPlaylistSheetsOutliveARotation, so tab and sheet then act
     * on the recreated activity.
     */
    private MainActivity main;
    private MusicLoopService service;

    @Before
    public void startApp() throws Exception {
        device = Device.boot();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.settle();
        // The service is fetched only after setup and settle, so the checks read the instance the
        // application holds once the main screen is up.
        service = ((MusicApplication) main.getApplication()).getMusicSrv();
    }

    @Test
    public void albumTapOpensAlbumScreenWhoseRowPlaysTheAlbumFromThere() {
        // Tab 1 holds the album grid. Device.describe gives a row's text lines, each followed by a
        // newline.
        RecyclerView grid = tab(1, R.id.album_recycler_view);
        assertEquals("Morning Light\nAnna Rivers\n", Device.describe(row(grid, 0)));
        assertEquals("Night Drive\nLeo Stone & Mia Vale\n", Device.describe(row(grid, 1)));

        // The grid takes taps through its touch listener, not through the cards.
        View card = row(grid, 0);
        // getLeft and getTop are relative to the grid, so this point is the card's centre in the
        // grid's own coordinates, where dispatchTouchEvent expects it.
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, make a tap for the grid's touch
        // listener.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        device.settle();
        AlbumActivity album = follow(main, AlbumActivity.class);
        assertEquals("Anna Rivers", text(album.findViewById(R.id.album_artist)));
        // The year is shown with a leading space and in brackets.
        assertEquals(" (2015)", text(album.findViewById(R.id.album_year)));
        assertEquals("3 songs", text(album.findViewById(R.id.number_of_tracks)));

        tap(row((RecyclerView) album.findViewById(R.id.recycler_view_alb), 1));
        // Tapping the second row queues the whole album in order and starts at that row.
        assertEquals(Arrays.asList("Amber Fields", "Blue Dawn", "Cold River"), titles(service.getQueuedTracks()));
        assertEquals("Blue Dawn", service.getCurrentSong().getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void artistsAreGroupedByNameAndArtistScreenPlaysAndShowsBio() {
        RecyclerView artists = tab(2, R.id.artist_recycler_view);
        // Rows are read in alphabetical order, with Leo Stone and Mia Vale on separate rows, each
        // with their own song count.
        assertEquals("Anna Rivers\n3 songs\n", Device.describe(row(artists, 0)));
        assertEquals("Leo Stone\n1 song\n", Device.describe(row(artists, 1)));
        assertEquals("Mia Vale\n2 songs\n", Device.describe(row(artists, 2)));

        tap(row(artists, 2));
        ArtistActivity artist = follow(main, ArtistActivity.class);
        tap(row((RecyclerView) artist.findViewById(R.id.recycler_view_alb), 1));
        // Mia Vale's two songs are queued, and the tapped second row plays first.
        assertEquals(Arrays.asList("Zebra Lights", "Open Windows"), titles(service.getQueuedTracks()));
        assertEquals("Open Windows", service.getCurrentSong().getTitle());
        assertTrue(service.isPlaying());

        ((ViewPager) artist.findViewById(R.id.container)).setCurrentItem(1, false);
        // Page 1 of the artist screen holds the bio. Settling lets its loading and the image
        // caching finish before they are checked.
        device.settle();
        assertTrue(text(artist.findViewById(R.id.artist_bio_last_fm))
                .startsWith("Mia Vale is a producer who builds songs from small everyday sounds."));
        // The artist's image is cached at the path StorageHelper gives for the artist's name.
        assertTrue(new File(new StorageHelper(artist).getArtistThumbPath("Mia Vale")).isFile());
    }

    @Test
    public void loopsTabShowsCountsPlaysTheLoopListAndItsSheetChangesTheCount() {
        // The loop is stored before the tab opens so the list shows it. The repository stays open
        // for the later read and is closed after it.
        LoopRepository loops = addLoop("Cold River", 2);

        RecyclerView list = tab(3, R.id.recycler_view_loops);
        // A loop row's third line is its loop count.
        assertEquals("Cold River\nAnna Rivers\n2\n", Device.describe(row(list, 0)));
        tap(row(list, 0));
        assertEquals(Arrays.asList("Cold River"), titles(service.getQueuedTracks()));
        // The played song carries the stored loop count of 2.
        assertEquals(2, service.getCurrentSong().getLoopCount());
        assertTrue(service.isPlaying());

        tap(row(list, 0).findViewById(R.id.track_setting));
        // Tapping track_setting opens the track's bottom sheet under the tag "Dialog". Its
        // change-count item opens the number picker dialog.
        tap(sheet(main, "Dialog").findViewById(R.id.change_loop_count));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(4);
        tap(picker.findViewById(R.id.setButton));
        assertEquals(4, loops.getLoop(idOf("Cold River")).getLoopCount());
        loops.close();
        // The row shows the new count without the tab being reopened.
        assertEquals("Cold River\nAnna Rivers\n4\n", Device.describe(row(list, 0)));
    }

    @Test
    public void playlistsTabOpensTracksThatPlayAndGoAndItsSheetRemovesAfterWarning() {
        MusicRepository music = new MusicRepository();
        // The playlist is built straight through the repository before its tab is first shown.
        long id = music.createPlaylist(main, "Road Trip");
        music.addToPlaylist(main, id, idOf("Amber Fields"));
        music.addToPlaylist(main, id, idOf("Zebra Lights"));

        RecyclerView list = tab(4, R.id.recycler_view_playlist);
        assertEquals("Road Trip\n2 songs\n", Device.describe(row(list, 0)));
        tap(row(list, 0));
        PlaylistTracksActivity playlist = follow(main, PlaylistTracksActivity.class);
        RecyclerView tracks = (RecyclerView) playlist.findViewById(R.id.recycler_view_playlist_tracks);
        // The playlist keeps the order the tracks were added in.
        List<String> shown = Arrays.asList(text(row(tracks, 0).findViewById(R.id.trackTitle)),
                text(row(tracks, 1).findViewById(R.id.trackTitle)));
        assertEquals(Arrays.asList("Amber Fields", "Zebra Lights"), shown);
        tap(row(tracks, 1));
        // Tapping the second track queues the playlist in its stored order and plays that track.
        assertEquals(shown, titles(service.getQueuedTracks()));
        assertEquals(shown.get(1), service.getCurrentSong().getTitle());
        assertTrue(service.isPlaying());

        tap(row(tracks, 0).findViewById(R.id.track_setting));
        tap(sheet(playlist, "Dialog").findViewById(R.id.remove_from_playlist));
        // Removing the first track leaves one, and the count label uses the singular form.
        assertEquals("1 song", text(playlist.findViewById(R.id.number_of_tracks)));
        assertEquals(shown.subList(1, 2), titles(music.findTracksByPlaylistId(main, id)));

        tap(row(list, 0).findViewById(R.id.playlist_setting));
        // The playlist row's sheet is tagged "PBDSheet". Removal waits for the positive button of
        // the warning dialog.
        tap(sheet(main, "PBDSheet").findViewById(R.id.remove_playlist));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.remove_playlist_warning), text(warning.findViewById(R.id.txt_warning)));
        tap(warning.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(music.findAllPlaylists(main).isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        // After removal, the repository and the list are both empty, and the empty-state layout is
        // shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_playlist_layout).getVisibility());
    }

    @Test
    public void trackSheetAddsLoopAndNewPlaylistViewsAlbumAndHidesTrack() {
        // Tab 0 holds the full track list.
        RecyclerView list = tab(0, R.id.recycler_view);
        assertEquals("Blue Dawn\nAnna Rivers\n", Device.describe(row(list, 1)));

        tap(row(list, 1).findViewById(R.id.track_setting));
        tap(sheet(main, "Dialog").findViewById(R.id.add_to_loop));
        Dialog loopDialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) loopDialog.findViewById(R.id.numberPicker1);
        // As a turn of the wheel does: the value moves and the listener hears of it.
        picker.setValue(2);
        // NumberPicker.setValue alone does not call the change listener, so the test calls it by
        // hand with the old value 1 and the new value 2.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 2);
        // The time on loop for two loops is shown in m:ss form.
        assertEquals("0:06", text(loopDialog.findViewById(R.id.time_on_loop)));
        tap(loopDialog.findViewById(R.id.setButton));
        LoopRepository loops = new LoopRepository(main);
        loops.open();
        assertEquals(2, loops.getLoop(idOf("Blue Dawn")).getLoopCount());
        loops.close();

        tap(row(list, 1).findViewById(R.id.track_setting));
        tap(sheet(main, "Dialog").findViewById(R.id.add_to_playlist));
        // new_playlist in the add-to-playlist dialog opens a prompt for the name.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.new_playlist));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("Mornings");
        tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        MusicRepository music = new MusicRepository();
        // get(0) relies on "Mornings" being the only playlist this test creates.
        Playlist created = music.findAllPlaylists(main).get(0);
        assertEquals("Mornings", created.getName());
        assertEquals(Arrays.asList("Blue Dawn"), titles(music.findTracksByPlaylistId(main, created.getId())));

        tap(row(list, 1).findViewById(R.id.track_setting));
        tap(sheet(main, "Dialog").findViewById(R.id.view_album));
        // view_album starts AlbumActivity, whose action bar shows the track's album.
        assertEquals("Morning Light", follow(main, AlbumActivity.class).getSupportActionBar().getTitle());

        tap(row(list, 1).findViewById(R.id.track_setting));
        tap(sheet(main, "Dialog").findViewById(R.id.hide_from_player));
        // Hiding drops Blue Dawn from the list, so the next track moves up into row 1.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Cold River\nAnna Rivers\n", Device.describe(row(list, 1)));
    }

    /** Switches the main screen to the tab, as a swipe or a tab tap does, and returns its list. */
    private RecyclerView tab(int position, int listId) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(position, false);
        // Settling after the page switch lets the tab's list be created and bound before it is
        // looked up.
        device.settle();
        return (RecyclerView) main.findViewById(listId);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // must ask only for bound positions.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) {
        // performClick returns true only when a click listener ran, so tapping a view without one
        // fails the test.
        assertTrue(view.performClick());
        device.settle();
    }

    /** The view of the bottom sheet the activity shows under the tag. */
    private static View sheet(FragmentActivity activity, String tag) {
        // The fragment is looked up by its tag. If no sheet was shown under that tag, the lookup
        // is null and the call throws.
        return ((Fragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Launches the activity the given one started, as Android does, and checks its class. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the recorded intent off the list, so successive calls
        // follow started activities in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with the started intent so that its extras, such as the chosen
        // item's id, reach it.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        device.settle();
        return activity;
    }

    /** The media library's id of the track with the title. */
    /** Stores a loop count for the song with the title; returns the loop repository, still open. */
    private LoopRepository addLoop(String title, int count) {
        // The repository is returned open, and each caller closes it when done.
        LoopRepository loops = new LoopRepository(main);
        loops.open();
        Loop loop = new Loop();
        loop.setSongId(idOf(title));
        loop.setLoopCount(count);
        loops.addLoop(loop);
        return loops;
    }

    private long idOf(String title) {
        MusicRepository music = new MusicRepository();
        music.open(main);
        // The first track matching the title is used, so titles in the library must be unique.
        // With no match, get(0) throws.
        long id = music.findTracks(main, null, null, null, title).get(0).getId();
        music.close();
        return id;
    }

    private static String text(View view) {
        // This fails with ClassCastException when the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    @Test
    public void albumAndPlaylistScreensKeepTheirItemOnRotation() {
        MusicRepository music = new MusicRepository();
        long playlistId = music.createPlaylist(main, "Road Trip");
        music.addToPlaylist(main, playlistId, idOf("Amber Fields"));
        music.open(main);
        // The album id is taken from Blue Dawn's track, so the album screen opens on its album.
        long albumId = music.findTracksId(main, idOf("Blue Dawn")).getAlbumId();
        music.close();

        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class,
                new Intent(main, AlbumActivity.class).putExtra("Album_Id", albumId)).setup();
        device.settle();
        // recreate runs a configuration change such as a rotation. The title shows that the album
        // id survived it.
        album.recreate();
        device.settle();
        assertEquals("Morning Light", album.get().getSupportActionBar().getTitle());

        ActivityController<PlaylistTracksActivity> playlist = Robolectric.buildActivity(PlaylistTracksActivity.class,
                new Intent(main, PlaylistTracksActivity.class).putExtra("Playlist_Id", playlistId)).setup();
        device.settle();
        playlist.recreate();
        device.settle();
        assertEquals("Road Trip", playlist.get().getSupportActionBar().getTitle());
    }

    @Test
    public void artistScreenShowsNoCoverWithoutItsThumbFolderAndKeepsItsArtistOnRotation() throws Exception {
        // A file where the app's files folder belongs: the thumb folder in it cannot be made.
        File files = main.getExternalFilesDir(null);
        // The external files folder is moved aside and a plain file takes its name, so no thumb
        // folder can be made under it.
        assertTrue(files.renameTo(new File(files.getPath() + ".old")) && files.createNewFile());

        tap(row(tab(2, R.id.artist_recycler_view), 2));
        ActivityController<ArtistActivity> artist = Robolectric.buildActivity(ArtistActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        device.settle();
        // This checks only that some image is set on the thumb view when the thumb folder cannot
        // be made.
        assertNotNull(((ImageView) artist.get().findViewById(R.id.album_thumb)).getDrawable());

        artist.recreate();
        device.settle();
        assertEquals("Mia Vale", artist.get().getSupportActionBar().getTitle());
    }

    @Test
    public void trackSheetSetsTheChosenSongAloneAsRingtone() {
        tap(row(tab(0, R.id.recycler_view), 1).findViewById(R.id.track_setting));
        // The screens hide this item; a tap on it runs what it does.
        tap(sheet(main, "Dialog").findViewById(R.id.set_ringtone));
        // The ringtone setting holds the content uri built from the track's media id.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idOf("Blue Dawn")).toString(),
                Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE));
        Cursor ringtones = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.IS_RINGTONE + " = 1", null, null);
        // Exactly one track is marked IS_RINGTONE, and it is the chosen one.
        assertEquals(1, ringtones.getCount());
        ringtones.moveToFirst();
        assertEquals("Blue Dawn", ringtones.getString(0));
        ringtones.close();
    }

    @Test
    public void loopAndPlaylistSheetsOutliveARotation() {
        LoopRepository loops = addLoop("Cold River", 2);
        MusicRepository music = new MusicRepository();
        long id = music.createPlaylist(main, "Road Trip");
        // A second MainActivity is built through a controller so that it can be recreated. It
        // starts after the loop and playlist exist, so its tabs show them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        device.settle();

        tap(row(tab(3, R.id.recycler_view_loops), 0).findViewById(R.id.track_setting));
        main = controller.recreate().get();
        device.settle();
        // After recreation, the track sheet is found again under its tag and still holds the same
        // track.
        assertEquals("Cold River", text(sheet(main, "Dialog").findViewById(R.id.trackTitle)));
        tap(sheet(main, "Dialog").findViewById(R.id.remove_from_loop));
        // getLoop returns null once the sheet has removed the loop.
        assertNull(loops.getLoop(idOf("Cold River")));
        loops.close();

        tap(row(tab(4, R.id.recycler_view_playlist), 0).findViewById(R.id.playlist_setting));
        main = controller.recreate().get();
        device.settle();
        assertEquals("Road Trip", text(sheet(main, "PBDSheet").findViewById(R.id.playlist_title)));
        tap(sheet(main, "PBDSheet").findViewById(R.id.rename_playlist));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("Long Drive");
        tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        // The rename goes through the prompt's positive button and is stored under the same
        // playlist id.
        assertEquals("Long Drive", music.findPlaylistById(main, id).getName());
    }
}
