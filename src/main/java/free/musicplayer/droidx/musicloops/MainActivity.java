/*
 * Hosts the main library screen: a tabbed ViewPager of five list fragments, a toolbar menu, and a
 * footer with the current song and play and pause controls. It takes the playback service from
 * MusicApplication. Binding finishes asynchronously, so that reference can be null until
 * refreshView reads it again. While resumed, the activity is registered on the EventBus and
 * redraws the footer on play, pause and init events. The menu opens search and settings, toggles
 * shuffle on the service, saves and broadcasts a sort order, and schedules a sleep alarm through
 * AlarmManager.
 */
package free.musicplayer.droidx.musicloops;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import free.musicplayer.droidx.musicloops.activities.NowPlayingActivity;
import free.musicplayer.droidx.musicloops.activities.SettingsActivity;
import free.musicplayer.droidx.musicloops.activities.SongSearchActivity;
import free.musicplayer.droidx.musicloops.fragments.AlbumsFragment;
import free.musicplayer.droidx.musicloops.fragments.ArtistsFragment;
import free.musicplayer.droidx.musicloops.fragments.LoopsFragment;
import free.musicplayer.droidx.musicloops.fragments.PlaylistFragment;
import free.musicplayer.droidx.musicloops.fragments.TracksFragment;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.transitions.ZoomOutPageTransformer;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurWorker;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.LanguageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles taps on its own play and pause footer icons and receives the time picked in the
 * sleep-timer dialog.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Only one of the play and pause icons is visible at a time. overlay carries the theme
     * gradient.
     */
    private ImageView pauseIcon, playIcon, overlay;

    private TextView currentSongTitle;
    private TextView currentSongArtist;

    private ImageView currentSongThumb;

    /**
     * Read from MusicApplication, whose field stays null until the service connection callback has
     * run.
     */
    private MusicLoopService musicSrv;

    LinearLayout footer;
    /**
     * Kept so onPause can tell the picker to close when the activity pauses.
     */
    TimePickerDialog sleepTimerDialog;


    /**
     * Shows a title-less dialog with the current sort type preselected. Choosing an option saves
     * it to SharedPreferences, updates MusicApplication, posts SORTING_CHANGED for subscribers,
     * and closes the dialog.
     */
    private void openSortDialog() {
        final Dialog dialog = new Dialog(MainActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sort);
        dialog.setTitle(getString(R.string.action_sort));

        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_sort_group);

        int oldSortType = ((MusicApplication) getApplication()).getSortType();

        // Sort types: 1 = title A-Z, 2 = title Z-A, 3 = date
        if (oldSortType == Constant.TITLE_ASC) radioGroup.check(R.id.radio_title_a2z);
        else if (oldSortType == Constant.TITLE_DESC) radioGroup.check(R.id.radio_title_z2a);
        else if (oldSortType == Constant.DATE_RECENT) radioGroup.check(R.id.radio_date);


        // The listener is attached after the preselection above, so that initial check does not
        // save or broadcast anything.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // An id not matched below falls back to title ascending.
            int selectedSort = Constant.TITLE_ASC;
            switch (checkedId) {
                case R.id.radio_date:
                    selectedSort = Constant.DATE_RECENT;
                    break;
                case R.id.radio_title_a2z:
                    selectedSort = Constant.TITLE_ASC;
                    break;
                case R.id.radio_title_z2a:
                    selectedSort = Constant.TITLE_DESC;
                    break;
            }
            final SharedPreferences.Editor editor = getSharedPreferences(Constant.SHARED_PREF, MODE_PRIVATE).edit();
            editor.putInt(Constant.ACTIVE_SORT_TYPE, selectedSort);
            // commit writes synchronously, so the stored value is in place before the event is
            // posted.
            editor.commit();
            ((MusicApplication) getApplication()).setSortType(selectedSort);
            EventBus.getDefault().post(new MessageEvent(Constant.SORTING_CHANGED));
            dialog.dismiss();
        });
        // The transparent window background removes the default dialog backdrop behind the layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }


    /**
     * Used while music plays: play is hidden and pause is shown, so the visible icon pauses.
     */
    private void pauseView() {
        playIcon.setVisibility(View.GONE);
        pauseIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Used while stopped or paused: the visible icon offers to play.
     */
    private void playView() {
        playIcon.setVisibility(View.VISIBLE);
        pauseIcon.setVisibility(View.GONE);
    }

    /**
     * Loads the art twice. A BitmapBlurWorker tied to the blurredImg view fills the blurred
     * background, and Glide loads the sharp thumbnail. Glide shows no_cover both for a null uri
     * (fallback) and for a failed load (error).
     */
    private void setAlbumArt(Uri albumArt) {


        ImageView blurLayout = (ImageView) findViewById(R.id.blurredImg);
        BitmapBlurWorker bitmapBlurWorker = new BitmapBlurWorker(this, blurLayout);
        bitmapBlurWorker.execute(albumArt);

        Glide.with(this)
                .load(albumArt)
                .fallback(R.drawable.no_cover) // fallback image
                .error(R.drawable.no_cover)
                .into(currentSongThumb);
    }

    /**
     * Runs on every resume. The footer color and status bar color are first reset to their
     * defaults, then a known theme replaces the overlay gradient and status bar color. Resetting
     * the footer matters because theme 4 paints it with a gradient, which would otherwise stay
     * after switching to another theme. Any other theme value keeps the defaults.
     */
    private void setupTheme() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.layout_app_bar);
        int mainColor = getResources().getColor(R.color.colorPrimaryDark);
        int textColor = getResources().getColor(R.color.text_white);
        footer.setBackgroundColor(getResources().getColor(R.color.footer_color));

        switch (((MusicApplication) getApplication()).getActiveTheme()) {
            case Constant.THEME_1:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme1));
                mainColor = getResources().getColor(R.color.them_1_Dark);
                break;
            case Constant.THEME_2:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme2));
                mainColor = getResources().getColor(R.color.them_2_Dark);
                break;
            case Constant.THEME_3:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme3));
                mainColor = getResources().getColor(R.color.them_3_Dark);
                break;
            case Constant.THEME_4:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme4));
                mainColor = getResources().getColor(R.color.them_4_Dark);
                footer.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme4));
                break;
            default:
                break;


        }

        // setStatusBarColor exists only from Lollipop on, and it needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mainColor);
        }

        Typeface typeface = FontManager.getTypeface(MainActivity.this, ((MusicApplication) getApplication()).getActiveFont());
        // A null typeface leaves the layout's fonts as they are. Otherwise the crawler gets the
        // font and the white text color and is run on the content root.
        if (typeface != null) {
            FontChangeCrawler fontChanger = new FontChangeCrawler(typeface);
            fontChanger.setColor(textColor);
            fontChanger.replaceFonts((ViewGroup) findViewById(android.R.id.content));
        }
    }

    /**
     * Tabs appear in the order of the addFragment calls: tracks, albums, artists, loops,
     * playlists. All five are added before the adapter is attached, because ViewPager expects the
     * count to change only with notifyDataSetChanged.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new TracksFragment(), getResources().getString(R.string.tracks));
        adapter.addFragment(new AlbumsFragment(), getResources().getString(R.string.albums));
        adapter.addFragment(new ArtistsFragment(), getResources().getString(R.string.artist));
        adapter.addFragment(new LoopsFragment(), getResources().getString(R.string.loops));
        adapter.addFragment(new PlaylistFragment(), getResources().getString(R.string.playlists));

        viewPager.setAdapter(adapter);
        // Passing true reverses the page drawing order while the zoom-out transform runs.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
    }

    private void showMusicController() {
        startActivity(new Intent(this, NowPlayingActivity.class));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the context passed through LanguageHelper.onAttach, with
        // English as the default, is in place before any layout is inflated.
        super.attachBaseContext(LanguageHelper.onAttach(base, Constant.LANGUAGE_ENGLISH));
    }

    /**
     * May return null if the service had not connected when this activity last read it.
     */
    public MusicLoopService getMusicSrv() {
        return musicSrv;
    }

    /**
     * Each branch checks the service state first, so a tap while the service is missing, or
     * already in that state, changes nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.songPause:
                if (musicSrv != null && musicSrv.isPlaying()) {
                    musicSrv.pausePlayer();
                    playView();
                }
                break;
            case R.id.songPlay:
                if (musicSrv != null && !musicSrv.isPlaying()) {
                    musicSrv.start();
                    // If start() leaves the player stopped, play() is tried as well. The icons
                    // switch to pause either way.
                    if (!musicSrv.isPlaying()) musicSrv.play();
                    pauseView();

                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only views, listeners and the pager are set up here. Theme, footer content and EventBus
        // registration wait for onResume.
        setContentView(R.layout.activity_main);
        overlay = (ImageView) findViewById(R.id.theme_overlay);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pauseIcon = (ImageView) findViewById(R.id.songPause);
        playIcon = (ImageView) findViewById(R.id.songPlay);
        currentSongThumb = (ImageView) findViewById(R.id.footer_art);
        currentSongTitle = (TextView) findViewById(R.id.currentSongTitle);
        currentSongArtist = (TextView) findViewById(R.id.currentSongArtist);
        footer = (LinearLayout) findViewById(R.id.footer);
        footer.setOnClickListener(view -> showMusicController());

        pauseIcon.setOnClickListener(this);
        playIcon.setOnClickListener(this);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        setupViewPager(viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Can still be null at this point, because binding in MusicApplication completes later.
        // refreshView tries again.
        musicSrv = ((MusicApplication) getApplication()).getMusicSrv();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Keeps fragments and titles in two parallel lists that addFragment fills together, so one
     * index gives both a page and its tab title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Delivered on the main thread so views can be touched. PLAY_TRACK and INIT_VIEW redraw the
     * whole footer, while PAUSE_TRACK only swaps the icons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals(MusicLoopService.ACTION_PLAY_TRACK) || event.message.equals(MusicLoopService.INIT_VIEW)) {
            refreshView();
        } else if (event.message.equals(MusicLoopService.ACTION_PAUSE_TRACK)) {
            playView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;

        // Every branch, handled or not, still returns the superclass result.
        switch (item.getItemId()) {
            case R.id.action_search:
                i = new Intent(MainActivity.this, SongSearchActivity.class);
                startActivity(i);
                break;
            case R.id.action_settings:
                i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.action_shuffle:
                if (musicSrv != null) {
                    // The icon and toast show the new state: grey when shuffle turns off, white
                    // when it turns on.
                    if (musicSrv.getShuffling()) {
                        item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_shuffle_grey_600_24dp));
                        Toast.makeText(MainActivity.this, getString(R.string.action_shuffle_off), Toast.LENGTH_LONG).show();
                        musicSrv.setShuffling(false);
                    } else {
                        item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_shuffle_white_24dp));
                        Toast.makeText(MainActivity.this, getString(R.string.action_shuffle_on), Toast.LENGTH_LONG).show();
                        musicSrv.setShuffling(true);
                    }
                }
                break;
            case R.id.action_sort:
                openSortDialog();
                break;
            case R.id.action_sleep_timer:
                Calendar now = Calendar.getInstance();
                // The picker opens at the current hour and minute, with 24-hour mode off.
                sleepTimerDialog = TimePickerDialog.newInstance(MainActivity.this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);
                sleepTimerDialog.setAccentColor(Color.DKGRAY);
                // The tag "Time" lets onResume find this dialog again after the activity is
                // recreated.
                sleepTimerDialog.show(getFragmentManager(), "Time");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Asks the picker to close when paused. Unregistering then stops events while the screen
        // is hidden, pairing with the registration in onResume.
        if (sleepTimerDialog != null) {
            sleepTimerDialog.dismissOnPause(true);
        }
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The isRegistered check matters because EventBus throws on a second register of the same
        // subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // A picker restored after recreation still points at the old activity. Resetting the
        // listener routes onTimeSet to this instance.
        TimePickerDialog tpd = (TimePickerDialog) getFragmentManager()
                .findFragmentByTag("Time");
        if (tpd != null) tpd.setOnTimeSetListener(this);

        // Theme and footer are redrawn on each resume, so changes held in MusicApplication while
        // away show on return.
        setupTheme();

        refreshView();
        super.onResume();
    }

    @Override
    public void onTimeSet(RadialPickerLayout timePicker, int hourOfDay, int minute, int second) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        currentTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        currentTime.set(Calendar.MINUTE, minute);
        currentTime.set(Calendar.SECOND, second);
        // A time already past today means that time tomorrow.
        if (currentTime.getTimeInMillis() <= System.currentTimeMillis()) currentTime.add(Calendar.DAY_OF_MONTH, 1);
        Intent i = new Intent(MainActivity.this, MusicLoopService.MyAppReceiver.class);

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
        // new choice replaces any earlier sleep alarm rather than adding one.
        PendingIntent sleepPendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), sleepPendingIntent);

        // Hour is 0 to 23 and the minute is printed as a plain number, so 19:05 reads "19:5".
        Toast.makeText(MainActivity.this, "Music will stop at " + String.valueOf(hourOfDay) + ":" + String.valueOf(minute), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from onResume and on play and init events. If the service was missing, it is fetched
     * again from MusicApplication.
     */
    public void refreshView() {

        if (musicSrv == null) {
            musicSrv = ((MusicApplication) getApplication()).getMusicSrv();

        }

        // The service may not be bound yet
        if (musicSrv == null) {
            return;
        }

        // The icons follow the live player state rather than the last tap.
        if (musicSrv.isPlaying()) {
            pauseView();
        } else {
            playView();
        }

        Song currentSong = musicSrv.getCurrentSong();
        // With no current song, the title, artist and art keep whatever they showed before.
        if (currentSong != null) {
            currentSongTitle.setText(currentSong.getTitle());
            currentSongArtist.setText(currentSong.getArtist());
            setAlbumArt(currentSong.getThumbnail());
        }
    }


}
