/*
 * Drives MainActivity through Robolectric the way a user would and checks what the screens show
 * against the state of MusicLoopService. Each test first calls start(), which boots the simulated
 * Device, launches the activity with a launcher intent and returns the running service. The
 * helpers page, tracksList, row and texts read the Tracks tab's RecyclerView. Click, menu, type
 * and tap each perform one action and then call device.settle(), so assertions come only after
 * settling. Tests that leave the main screen call open(), which builds whichever activity was
 * started last from its intent. The device, controller and main fields carry this state between
 * the helpers within one test.
 */
package free.musicplayer.droidx.musicloops;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import free.musicplayer.droidx.musicloops.activities.AlbumActivity;
import free.musicplayer.droidx.musicloops.activities.ArtistActivity;
import free.musicplayer.droidx.musicloops.activities.NowPlayingActivity;
import free.musicplayer.droidx.musicloops.activities.SettingsActivity;
import free.musicplayer.droidx.musicloops.activities.SongSearchActivity;
import free.musicplayer.droidx.musicloops.device.Device;
import free.musicplayer.droidx.musicloops.fragments.AlbumsFragment;
import free.musicplayer.droidx.musicloops.fragments.BlacklistBottomSheetFragment;
import free.musicplayer.droidx.musicloops.fragments.TrackBottomDialogSheetFragment;
import free.musicplayer.droidx.musicloops.fragments.TracksFragment;
import free.musicplayer.droidx.musicloops.model.Loop;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.repositories.LoopRepository;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs as its user meets them: start, the Tracks tab, the footer, sort,
 * shuffle, the sleep timer, search and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The five library titles in A-Z order, which is the Tracks tab's default order; tests reverse
     * it to check Z-A, or compare against it after hidden tracks are brought back.
     */
    private static final List<String> TITLES_A2Z =
            Arrays.asList("Amber Fields", "Blue Dawn", "Cold River", "Open Windows", "Zebra Lights");

    /**
     * Set by start(); every helper below reads these fields, so start() has to run first in each
     * test.
     */
    private Device device;
    /**
     * Kept so tests can pause, resume or recreate the same activity; after recreate() the activity
     * is a new object, so main must be read again from controller.get().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Boots the device and launches MainActivity as the launcher does. */
    private MusicLoopService start() throws Exception {
        device = Device.boot();
        // An explicit class on a MAIN/LAUNCHER intent mirrors a launcher tap; setup() takes the
        // activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(device.app, MainActivity.class)).setup();
        main = controller.get();
        // Settling comes before the service lookup so that binding and the tabs' first loads have
        // run; the first test checks this is the same instance the application holds.
        device.settle();
        return device.service(MusicLoopService.class);
    }

    /** Opens the activity the given one started last, as Android would. */
    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each call takes the next pending one; the
        // component check fails early if a click started some other screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        device.settle();
        return opened;
    }

    /**
     * Returns the first support fragment of the given type; if none is attached, the test fails
     * with an AssertionError that names the type instead of getting null.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private RecyclerView tracksList() {
        return (RecyclerView) page(TracksFragment.class).getView().findViewById(R.id.recycler_view);
    }

    private View row(RecyclerView list, int position) {
        // A position that has not been laid out has no view holder, so it yields null and a
        // NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the given view in every row of the list. */
    private List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Reads rows up to the adapter's count, so a row that is not laid out throws instead of
        // being skipped; an empty adapter gives an empty list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private void click(View view) {
        // performClick runs the listener at once; the settle afterwards lets the assertions see
        // its effects.
        view.performClick();
        device.settle();
    }

    private void menu(int itemId) {
        // Fires the options item as if it had been chosen from the action bar.
        shadowOf(main).clickMenuItem(itemId);
        device.settle();
    }

    @Test
    public void startShowsFiveTabsAndTheFooterWithTheServiceBound() throws Exception {
        MusicLoopService service = start();

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        // Labels are collected by index, so the comparison also checks the order of the pages.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(Arrays.asList("Tracks", "Albums", "Artists", "Loops", "Playlists"), titles);
        assertNotNull(service);
        // assertSame rather than assertEquals: the application must hold the very instance the
        // device reports as running.
        assertSame(service, ((MusicApplication) main.getApplication()).getMusicSrv());
        assertEquals(View.VISIBLE, main.findViewById(R.id.footer).getVisibility());
        // Before anything has played, the footer already names the first A-Z track.
        assertEquals("Amber Fields", ((TextView) main.findViewById(R.id.currentSongTitle)).getText().toString());
        assertEquals("Anna Rivers", ((TextView) main.findViewById(R.id.currentSongArtist)).getText().toString());
    }

    @Test
    public void tracksTabListsTracksPlaysATappedRowAndOpensItsSheet() throws Exception {
        MusicLoopService service = start();
        RecyclerView list = tracksList();
        assertEquals(TITLES_A2Z, texts(list, R.id.trackTitle));

        // Position 2 in the A-Z list is "Cold River"; tapping it plays that song and marks only
        // its row as selected.
        click(row(list, 2));
        assertTrue(service.isPlaying());
        assertEquals("Cold River", service.getCurrentSong().getTitle());
        assertTrue(row(list, 2).isSelected());
        assertFalse(row(list, 0).isSelected());

        // The settings icon on row 1 opens the "Dialog" sheet for "Blue Dawn", the row's own song,
        // not the "Cold River" that is playing.
        click(row(list, 1).findViewById(R.id.track_setting));
        TrackBottomDialogSheetFragment sheet = (TrackBottomDialogSheetFragment)
                main.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertEquals("Blue Dawn", ((TextView) sheet.getView().findViewById(R.id.trackTitle)).getText().toString());
    }

    @Test
    public void footerPausesAndPlaysTheCurrentSongAndOpensNowPlaying() throws Exception {
        MusicLoopService service = start();
        TextView title = (TextView) main.findViewById(R.id.currentSongTitle);
        assertEquals("Amber Fields", title.getText().toString());
        // Play and pause share one slot: exactly one of them is visible, and each click swaps
        // them.
        View play = main.findViewById(R.id.songPlay);
        View pause = main.findViewById(R.id.songPause);

        // Play in the footer starts the current song instead of choosing another; the second play
        // resumes that same song.
        click(play);
        assertTrue(service.isPlaying());
        assertEquals("Amber Fields", service.getCurrentSong().getTitle());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());

        click(pause);
        assertFalse(service.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        click(play);
        assertTrue(service.isPlaying());
        assertEquals("Amber Fields", service.getCurrentSong().getTitle());

        // Tapping the footer starts NowPlayingActivity, and open() builds it from that intent.
        click(main.findViewById(R.id.footer));
        ActivityController<NowPlayingActivity> nowPlaying = open(main, NowPlayingActivity.class);
        assertTrue(Device.describe(nowPlaying.get()).contains("Amber Fields"));
        // Leaving it stops its progress task, which holds AsyncTask's serial executor.
        nowPlaying.pause().stop().destroy();
    }

    @Test
    public void sortZ2AIsStoredAndReloadsTracksAndAlbums() throws Exception {
        start();
        // The sort dialog opens with A-Z checked, which matches the default sort.
        menu(R.id.action_sort);
        RadioGroup group = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radio_sort_group);
        assertEquals(R.id.radio_title_a2z, group.getCheckedRadioButtonId());

        // Choosing Z-A closes the dialog at once and stores 2 under "Sort" in "LoopLoop"; getInt's
        // default of 0 would fail the check if nothing had been written.
        click(group.findViewById(R.id.radio_title_z2a));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, main.getSharedPreferences("LoopLoop", Activity.MODE_PRIVATE).getInt("Sort", 0));
        // Z-A must be the exact reverse of the A-Z titles, and the Albums page reloads too: Quiet
        // Rooms, Night Drive, Morning Light.
        List<String> z2a = new ArrayList<>(TITLES_A2Z);
        Collections.reverse(z2a);
        assertEquals(z2a, texts(tracksList(), R.id.trackTitle));
        RecyclerView albums = (RecyclerView) page(AlbumsFragment.class).getView().findViewById(R.id.album_recycler_view);
        assertEquals(Arrays.asList("Quiet Rooms", "Night Drive", "Morning Light"), texts(albums, R.id.album_card_title));
    }

    @Test
    public void shuffleOnSkipsOutOfOrderAndOffSkipsInOrder() throws Exception {
        MusicLoopService service = start();
        // Playing row 0 gives the service a current position to skip from.
        click(row(tracksList(), 0));

        // Each tap of the menu item toggles shuffle and shows a toast with the new state.
        menu(R.id.action_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertTrue(service.getShuffling());
        // In order, each skip goes one further; 30 shuffled skips all doing so has odds 5^-30.
        boolean leftOrder = false;
        // The loop stops at the first skip that leaves order; (before + 1) % 5 wraps 4 to 0, so
        // moving from the last track to the first still counts as in order.
        for (int i = 0; i < 30 && !leftOrder; i++) {
            int before = service.getSongPosition();
            device.tapNotification("ACTION_NEXT");
            leftOrder = service.getSongPosition() != (before + 1) % 5;
        }
        assertTrue(leftOrder);
        assertTrue(service.isPlaying());

        menu(R.id.action_shuffle);
        assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());
        assertFalse(service.getShuffling());
        // With shuffle off, all five skips must advance by one, so the run crosses the wrap from 4
        // to 0 exactly once.
        for (int i = 0; i < 5; i++) {
            int before = service.getSongPosition();
            device.tapNotification("ACTION_NEXT");
            assertEquals((before + 1) % 5, service.getSongPosition());
        }
    }

    @Test
    public void sleepTimerStopsPlaybackAndRemovesTheNotification() throws Exception {
        MusicLoopService service = start();
        // Playing starts NotificationService, which the timer has to stop later.
        click(row(tracksList(), 0));
        assertNotNull(device.service(NotificationService.class));

        menu(R.id.action_sleep_timer);
        // The sleep timer's picker goes into the platform fragment manager, not the support one,
        // under the tag "Time".
        assertTrue(main.getFragmentManager().findFragmentByTag("Time") instanceof TimePickerDialog);
        // A time already past today means tomorrow: the music goes on now.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        // Calls the activity's onTimeSet directly with the picker's values and a null dialog, so
        // the dialog's widgets are not involved.
        main.onTimeSet(null, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), past.get(Calendar.SECOND));
        device.fireDueAlarms();
        assertTrue(service.isPlaying());
        // One minute ahead, for example 21:31:15 when set at 21:30:15, is not due yet, so playback
        // continues after settling.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1);
        main.onTimeSet(null, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND));
        device.settle();
        assertTrue(service.isPlaying());

        // The alarm keeps the milliseconds of the moment it was set: a second later it is due.
        device.fireAlarmsDueAt(at.getTimeInMillis() + 1000);
        // When the timer stops playback it also stops the notification service and leaves no
        // notification posted.
        assertFalse(service.isPlaying());
        assertNull(device.service(NotificationService.class));
        assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Focus is still held after the timer's stop: a duck, then the gain, find no player.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }

    /** Types into the search box: SearchView is the menu_search item's action view. */
    private void type(SongSearchActivity search, String text) {
        // The SearchView sits in the action bar, not in the content layout, so it is found by
        // walking the decor view; setQuery with submit false only triggers the text-change
        // listener.
        searchView(search.getWindow().getDecorView()).setQuery(text, false);
        device.settle();
    }

    /**
     * Depth-first walk that returns the first SearchView it finds, or null if there is none, which
     * type() would then dereference.
     */
    private SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger put down and lifted on the row: the album grid listens to touches, not clicks. */
    private void tap(RecyclerView list, View row) {
        // getX and getY are relative to the parent, so this is the row's centre in the list's own
        // coordinates.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP at the same point 50 ms apart reads as a tap, not a drag; both go to
        // the list so its touch listener sees the whole gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        device.settle();
    }

    @Test
    public void searchFindsSongsAlbumsAndArtistsAndOpensThem() throws Exception {
        MusicLoopService service = start();
        menu(R.id.action_search);
        SongSearchActivity search = open(main, SongSearchActivity.class).get();

        // "ri" is matched without regard to case: the album matches on "Drive", but the song and
        // the artist match only on a capital "Ri".
        type(search, "ri");
        RecyclerView songs = (RecyclerView) search.findViewById(R.id.recycler_view_search_song);
        RecyclerView albums = (RecyclerView) search.findViewById(R.id.recycler_view_search_album);
        RecyclerView artists = (RecyclerView) search.findViewById(R.id.recycler_view_search_artist);
        assertEquals(Arrays.asList("Cold River"), texts(songs, R.id.trackTitle));
        assertEquals(Arrays.asList("Night Drive"), texts(albums, R.id.album_card_title));
        assertEquals(Arrays.asList("Anna Rivers"), texts(artists, R.id.artist_name));
        assertEquals(View.GONE, search.findViewById(R.id.no_result_layout).getVisibility());

        // A song result plays through the same service the main screen uses.
        click(row(songs, 0));
        assertTrue(service.isPlaying());
        assertEquals("Cold River", service.getCurrentSong().getTitle());

        // The album result needs a touch gesture, so tap() is used here, while the artist row
        // takes a click.
        tap(albums, row(albums, 0));
        assertTrue(Device.describe(open(search, AlbumActivity.class).get()).contains("Night Drive"));
        click(row(artists, 0));
        assertTrue(Device.describe(open(search, ArtistActivity.class).get()).contains("Anna Rivers"));

        // A query that matches nothing hides all three result sections and shows the no-result
        // layout.
        type(search, "xyz");
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_result_layout).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.song_result_layout).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.album_result_layout).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.artist_result_layout).getVisibility());
    }

    @Test
    public void settingsStoreAndApplyThemeFontLanguageAndBringBackHiddenTracks() throws Exception {
        start();
        RecyclerView tracks = tracksList();
        // Hides row 1, "Blue Dawn", from its sheet; the Tracks list drops it straight away.
        click(row(tracks, 1).findViewById(R.id.track_setting));
        TrackBottomDialogSheetFragment sheet = (TrackBottomDialogSheetFragment)
                main.getSupportFragmentManager().findFragmentByTag("Dialog");
        click(sheet.getView().findViewById(R.id.hide_from_player));
        assertFalse(texts(tracks, R.id.trackTitle).contains("Blue Dawn"));

        menu(R.id.action_settings);
        SettingsActivity settings = open(main, SettingsActivity.class).get();
        RecyclerView hidden = (RecyclerView) settings.findViewById(R.id.recycler_view_hidden);
        // Settings lists the hidden track; the yes button in its "Blacklist" sheet empties that
        // list and puts all five titles back on the main screen, in order.
        assertEquals(Arrays.asList("Blue Dawn"), texts(hidden, R.id.trackTitle));
        click(row(hidden, 0));
        BlacklistBottomSheetFragment yesNo = (BlacklistBottomSheetFragment)
                settings.getSupportFragmentManager().findFragmentByTag("Blacklist");
        click(yesNo.getView().findViewById(R.id.yes_button));
        assertEquals(0, hidden.getAdapter().getItemCount());
        assertEquals(TITLES_A2Z, texts(tracks, R.id.trackTitle));

        // Selena (theme 2, the third row) and the Ubuntu font, then back to the main screen.
        assertEquals(main.getResources().getColor(R.color.them_1_Dark), main.getWindow().getStatusBarColor());
        // Row 2 of the themes list is theme 2; the status bar is checked first in theme 1's dark
        // colour.
        click(row((RecyclerView) settings.findViewById(R.id.recycler_view_themes), 2));
        click(settings.findViewById(R.id.radio_font_ubuntu));
        // Both choices are written at once to "LoopLoop": the theme index under "Filter" and the
        // font under "Font".
        SharedPreferences prefs = settings.getSharedPreferences("LoopLoop", Activity.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("Filter", 0));
        assertEquals(1, prefs.getInt("Font", 0));
        // Pausing and resuming the same MainActivity is enough for it to apply the new theme
        // colour and typeface.
        controller.pause().resume();
        device.settle();
        assertEquals(main.getResources().getColor(R.color.them_2_Dark), main.getWindow().getStatusBarColor());
        Typeface font = ((TextView) row(tracks, 0).findViewById(R.id.trackTitle)).getTypeface();
        // Robolectric's legacy Typeface shadow records the asset path the font was made from,
        // which is how the font is identified.
        assertTrue(((ShadowLegacyTypeface) Shadow.extract(font)).getFontDescription().getFamilyName()
                .endsWith("fonts/Ubuntu-Regular.ttf"));

        // Russian stores "ru" under "Language" and starts MainActivity again from Settings; main
        // is replaced with that new instance, whose tab labels are in Russian.
        click(settings.findViewById(R.id.radio_lang_ru));
        assertEquals("ru", prefs.getString("Language", null));
        main = open(settings, MainActivity.class).get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals("Треки", tabs.getTabAt(0).getText().toString());
        assertEquals("Плейлисты", tabs.getTabAt(4).getText().toString());
    }

    @Test
    public void rotationWhileTheTabsLoadCrashesNothing() throws Exception {
        start();
        // The default handler collects uncaught exceptions from any thread instead of ending the
        // run, and the previous handler is restored in finally.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The tabs' loads queue behind a held task, so the rotation comes while they wait.
            CountDownLatch held = new CountDownLatch(1);
            // AsyncTask.execute runs on the serial executor, so this task blocks every later
            // AsyncTask until the latch counts down.
            AsyncTask.execute(() -> {
                try { held.await(); } catch (InterruptedException e) { }
            });
            ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3, false);
            EventBus.getDefault().post(new MessageEvent("sort_type_changed"));
            // The old activity is destroyed while its loads wait; releasing the latch then lets
            // those loads finish after their views are gone.
            controller.recreate();
            held.countDown();
            device.settle();
            // Comparing with an empty list makes any failure print the collected exceptions.
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The controller now holds the recreated activity, so main is read again before going back
        // to the Tracks tab.
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(0, false);
        device.settle();
        assertEquals(TITLES_A2Z, texts(tracksList(), R.id.trackTitle));
    }

    @Test
    public void tracksTabTapPlaysItsRowAfterAnotherQueueAndHidingThePlayingRowKeepsNextWorking() throws Exception {
        MusicLoopService service = start();
        // The Loops tab's list, Z-A, becomes the queue: as long as the library, ordered otherwise.
        LoopRepository loops = new LoopRepository(main);
        loops.open();
        // Loops are added from queue index 4 down to 0, each with a count of 1, so the Loops tab
        // lists Zebra Lights, Open Windows, Cold River, Blue Dawn, Amber Fields.
        for (int i = 4; i >= 0; i--) {
            Loop loop = new Loop();
            loop.setSongId(service.getQueuedTracks().get(i).getId());
            loop.setLoopCount(1);
            loops.addLoop(loop);
        }
        loops.close();
        ViewPager pager = (ViewPager) main.findViewById(R.id.container);
        pager.setCurrentItem(3, false);
        device.settle();
        // Tapping the first loop plays it and makes the loops list the service's queue.
        click(row((RecyclerView) main.findViewById(R.id.recycler_view_loops), 0));
        assertEquals("Zebra Lights", service.getCurrentSong().getTitle());
        pager.setCurrentItem(0, false);
        device.settle();

        RecyclerView list = tracksList();
        // Row 1 must play "Blue Dawn" from the library, not index 1 of the loops queue, which
        // would be "Open Windows".
        click(row(list, 1));
        assertEquals("Blue Dawn", service.getCurrentSong().getTitle());
        assertTrue(row(list, 1).isSelected());

        // Hides the row that is playing; the next skip must still go to the A-Z track after it,
        // "Cold River", and keep playing.
        click(row(list, 1).findViewById(R.id.track_setting));
        click(((TrackBottomDialogSheetFragment) main.getSupportFragmentManager().findFragmentByTag("Dialog"))
                .getView().findViewById(R.id.hide_from_player));
        device.tapNotification("ACTION_NEXT");
        assertEquals("Cold River", service.getCurrentSong().getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void searchOpensOnAnEmptyQueueAndPlaysATappedSongThatIsNotQueued() throws Exception {
        MusicLoopService service = start();
        // An empty queue: search must still open, and the tapped song must play although no queue
        // holds it.
        service.setQueuedTracks(new ArrayList<>());
        menu(R.id.action_search);
        SongSearchActivity search = open(main, SongSearchActivity.class).get();

        // "zebra" matches only "Zebra Lights", regardless of case.
        type(search, "zebra");
        click(row((RecyclerView) search.findViewById(R.id.recycler_view_search_song), 0));
        assertTrue(service.isPlaying());
        assertEquals("Zebra Lights", service.getCurrentSong().getTitle());
    }

    @Test
    public void hiddenTrackComesBackAfterScreenOffOrRotationWithItsSheetShown() throws Exception {
        start();
        RecyclerView tracks = tracksList();
        // Row 1 is hidden twice: first "Blue Dawn", then "Cold River", which has moved up into
        // position 1.
        for (int i = 0; i < 2; i++) {
            click(row(tracks, 1).findViewById(R.id.track_setting));
            click(main.getSupportFragmentManager().findFragmentByTag("Dialog").getView().findViewById(R.id.hide_from_player));
        }
        menu(R.id.action_settings);
        ActivityController<SettingsActivity> settings = open(main, SettingsActivity.class);

        // Opens the "Blacklist" sheet, then pauses and resumes Settings with it shown; the sheet
        // is looked up again, and its yes button still brings back one track, leaving four.
        click(row((RecyclerView) settings.get().findViewById(R.id.recycler_view_hidden), 0));
        settings.pause().resume();
        click(settings.get().getSupportFragmentManager().findFragmentByTag("Blacklist").getView().findViewById(R.id.yes_button));
        assertEquals(4, texts(tracks, R.id.trackTitle).size());

        // The second restore goes through a full recreate with the sheet shown; it is found again
        // under the same tag, and its yes button brings back all five titles.
        click(row((RecyclerView) settings.get().findViewById(R.id.recycler_view_hidden), 0));
        settings.recreate();
        device.settle();
        click(settings.get().getSupportFragmentManager().findFragmentByTag("Blacklist").getView().findViewById(R.id.yes_button));
        assertEquals(TITLES_A2Z, texts(tracks, R.id.trackTitle));
    }
}
