/*
 * Checks playback and library rules against a simulated device. Before each test, Device.boot()
 * prepares the music, the media library and the bound MusicLoopService, builds the main activity,
 * settles the device and takes the running service from it. Tests drive the service directly,
 * query the repositories themselves, or tap through the Tracks tab's views. After each step that
 * posts work, device.settle() runs the main looper, started services and background tasks, so the
 * assertions see the finished state.
 */
package free.musicplayer.droidx.musicloops;

import android.app.Dialog;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.NumberPicker;

import free.musicplayer.droidx.musicloops.device.Device;
import free.musicplayer.droidx.musicloops.fragments.TracksFragment;
import free.musicplayer.droidx.musicloops.model.Loop;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.BlacklistTrackRepo;
import free.musicplayer.droidx.musicloops.repositories.LoopRepository;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.Formatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the playback and library jobs rest on: loop counts, repeat one, shuffle and
 * wrap-around in MusicLoopService, hidden tracks and sort orders in MusicRepository, one loop per
 * song, and the time format.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Device device;
    private MainActivity main;
    private MusicLoopService service;

    @Before
    public void start() throws Exception {
        // Boot comes first, so the activity starts on a device whose music, media provider and
        // service binding are already in place.
        device = Device.boot();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service binding is only delivered when the main looper runs, so settling is needed
        // before the service is fully connected.
        device.settle();
        service = device.service(MusicLoopService.class);
    }

    @Test
    public void playNextSpendsLoopCountsAndWrapsBothWays() {
        // Tracks tab, A-Z: Amber Fields, Blue Dawn, Cold River, Open Windows, Zebra Lights.
        service.getQueuedTracks().get(0).setLoopCount(2);
        service.setSongPosition(0);
        service.play();
        device.settle();
        // With a loop count of 2, the first two skips replay Amber Fields and only the third moves
        // on to Blue Dawn.
        assertEquals("Amber Fields", nextPlayed());
        assertEquals("Amber Fields", nextPlayed());
        assertEquals("Blue Dawn", nextPlayed());

        service.setSongPosition(0);
        // From index 0, previous wraps to the last queue index, 4, which holds Zebra Lights; the
        // next skip then wraps from 4 back to 0.
        service.playPrev();
        device.settle();
        assertEquals("Zebra Lights", service.getCurrentSong().getTitle());
        assertEquals("Amber Fields", nextPlayed());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatOneReplaysAndShufflePicksAtRandom() {
        service.setLooping(true);
        service.setSongPosition(4);
        service.play();
        // Lets 2.3 s of playback pass; any completion in that time must replay Zebra Lights while
        // repeat one is on.
        device.play(2300);
        assertEquals("Zebra Lights", service.getCurrentSong().getTitle());
        assertTrue(service.isPlaying());

        service.setLooping(false);
        service.setShuffling(true);
        int inOrder = 0;
        for (int i = 0; i < 20; i++) {
            int before = service.getSongPosition();
            service.playNext();
            // An in-order step goes to the following index mod the queue size of 5, so from 4 it
            // is 0. A random pick can land there by chance, so the test only rules out all 20
            // steps following the queue.
            if (service.getSongPosition() == (before + 1) % 5) inOrder++;
        }
        device.settle();
        assertTrue("shuffle followed the queue order " + inOrder + " times in 20", inOrder < 20);
    }

    @Test
    public void repositorySkipsHiddenTracksAndSorts() {
        MusicRepository repository = new MusicRepository();
        repository.open(main);
        BlacklistTrackRepo blacklist = new BlacklistTrackRepo(main);
        blacklist.open();
        blacklist.addToBlackList(repository.findTracks(main, null, null, null, "Cold River").get(0));
        blacklist.close();
        // The repository is told to reload the hidden list only after the blacklist entry is
        // written and its connection closed.
        repository.refreshBlacklist();
        // The order the songs came onto the device, unlike their titles' order.
        String[] added = {"Zebra Lights", "Cold River", "Amber Fields", "Open Windows", "Blue Dawn"};
        for (int i = 0; i < added.length; i++) {
            ContentValues values = new ContentValues();
            // Dates run 1 to 5 in array order: Zebra Lights 1, Cold River 2, Amber Fields 3, Open
            // Windows 4, Blue Dawn 5.
            values.put(MediaStore.Audio.Media.DATE_ADDED, i + 1);
            main.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "title = ?", new String[]{added[i]});
        }

        repository.setOrderBy(1);
        assertEquals("[Amber Fields, Blue Dawn, Open Windows, Zebra Lights]", titles(repository));
        repository.setOrderBy(2);
        assertEquals("[Zebra Lights, Open Windows, Blue Dawn, Amber Fields]", titles(repository));
        repository.setOrderBy(3);
        // By date added ascending: Zebra Lights 1, Amber Fields 3, Open Windows 4, Blue Dawn 5.
        // Cold River, dated 2, is absent because it is hidden.
        assertEquals("[Zebra Lights, Amber Fields, Open Windows, Blue Dawn]", titles(repository));
        repository.close();
    }

    @Test
    public void trackSheetKeepsOneLoopPerSong() {
        // Row 1 of the Tracks tab, A-Z, is Blue Dawn.
        setLoopThroughTrackSheet(1, 3);
        // The second setting for the same row must replace the first, leaving one stored loop with
        // count 5.
        setLoopThroughTrackSheet(1, 5);
        // Queue index 1 is the same song as row 1, since the queue holds the tracks in the tab's
        // A-Z order.
        long blueDawn = service.getQueuedTracks().get(1).getId();
        LoopRepository loops = new LoopRepository(main);
        loops.open();
        List<Loop> stored = loops.getAllLoops(blueDawn);
        loops.close();
        assertEquals(1, stored.size());
        assertEquals(5, stored.get(0).getLoopCount());
    }

    @Test
    public void timesShowMinutesThenHours() {
        assertEquals("0:00", Formatter.formatTimeFromMillis(0));
        // Seconds are truncated, not rounded: 59999 ms shows 0:59. Minutes are unpadded below an
        // hour.
        assertEquals("0:59", Formatter.formatTimeFromMillis(59999));
        assertEquals("3:07", Formatter.formatTimeFromMillis(187000));
        assertEquals("59:59", Formatter.formatTimeFromMillis(3599000));
        // From one hour on, the format adds an hour field and pads minutes to two digits.
        assertEquals("1:00:00", Formatter.formatTimeFromMillis(3600000));
        assertEquals("1:02:03", Formatter.formatTimeFromMillis(3723000));
    }

    /** Skips as the app does at a track's end, and returns the title then playing. */
    private String nextPlayed() {
        service.playNext();
        device.settle();
        assertTrue(service.isPlaying());
        return service.getCurrentSong().getTitle();
    }

    private String titles(MusicRepository repository) {
        List<String> titles = new ArrayList<>();
        // Null filters ask for every track the repository does not hide, in the order set by
        // setOrderBy.
        for (Song song : repository.findTracks(main, null, null, null, null)) {
            titles.add(song.getTitle());
        }
        return titles.toString();
    }

    /** Tracks tab row, its setting icon, "add to loop", the count, Set. */
    private void setLoopThroughTrackSheet(int row, int count) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TracksFragment) {
                RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
                // The row's view holder must already be laid out, or
                // findViewHolderForAdapterPosition returns null here.
                list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.track_setting).performClick();
            }
        }
        device.settle();
        // The setting icon opens a fragment tagged "Dialog"; settling first lets that fragment be
        // added.
        main.getSupportFragmentManager().findFragmentByTag("Dialog").getView().findViewById(R.id.add_to_loop).performClick();
        device.settle();
        // The count picker opens as a plain Dialog, the most recent one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(count);
        dialog.findViewById(R.id.setButton).performClick();
        device.settle();
    }
}
