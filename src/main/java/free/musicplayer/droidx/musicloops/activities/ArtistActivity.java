/*
 * Shows an artist screen: a collapsing header with the artist's image, a pager with a tracks tab
 * and a bio tab, and a footer mini-player for the current song of the shared MusicLoopService.
 * onCreate reads the artist id and name from the intent or the saved state, wires the footer
 * controls, builds the toolbar and pager, and fills the footer. After that, EventBus messages
 * drive the screen: ACTION_PLAY_TRACK refreshes the footer, and INIT loads the artist image and
 * derives the status bar scrim from it. Theme and font are applied again on every resume.
 */
package free.musicplayer.droidx.musicloops.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.fragments.ArtistBioFragment;
import free.musicplayer.droidx.musicloops.fragments.ArtistTracksFragment;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurHelper;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.LanguageHelper;
import free.musicplayer.droidx.musicloops.utils.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArtistActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Message string that onMessageEvent compares against to start loading the artist image.
     */
    public static final String INIT = "ActivityInit";
    /**
     * Also serves as the file name of the cached artist image and as the argument of the bio
     * fragment, while artistId goes to the tracks fragment.
     */
    String artistName;
    String artistId;
    private ImageView overlay;
    private ImageView albumThumb;
    private Toolbar toolbar;
    private ViewPager mViewPager;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private MusicLoopService musicSrv;
    private TextView currentSongTitle, currentSongArtist;
    private ImageView currentSongThumb, iconPlay, iconPause;
    private LinearLayout footer;
    /**
     * Used as the result code that onDestroy sets.
     */
    private final int PLAY_ARTIST_REQUEST = 111;

    /**
     * Expects the service to return a current song, since its title, artist and thumbnail are read
     * without a check; the play and pause icons are swapped so that only one of them shows.
     */
    private void refreshView() {
        Song currentSong = musicSrv.getCurrentSong();
        // getSupportActionBar is non-null here only because onCreate calls setSupportActionBar
        // before refreshView.
        getSupportActionBar().setTitle(artistName);
        if (musicSrv.isPlaying()) {
            iconPlay.setVisibility(View.GONE);
            iconPause.setVisibility(View.VISIBLE);
        } else {
            iconPlay.setVisibility(View.VISIBLE);
            iconPause.setVisibility(View.GONE);
        }
        currentSongTitle.setText(currentSong.getTitle());
        currentSongArtist.setText(currentSong.getArtist());
        currentSongThumb.setImageURI(currentSong.getThumbnail());
    }

    /**
     * Uses the image file named after the artist in the thumbnail directory when it exists;
     * otherwise, or when the directory cannot be created, it uses BitmapBlurHelper's bitmap for a
     * null uri.
     */
    private void setArtistArt() {
        ImageView bluredImageView = findViewById(R.id.blurredImg);
        StorageHelper storageHelper = new StorageHelper(this);
        Bitmap bitmap = null;
        try {
            File directory = storageHelper.createSubDirectory(storageHelper.getThumbDirName(),
                    false);
            if (storageHelper.isFileExists(artistName, directory)) {
                bitmap = BitmapFactory.decodeFile(new File(directory, artistName).getPath());
            } else
                bitmap = BitmapBlurHelper.getBitmapFromUri(this, null);
        } catch (StorageHelper.ExternalFileWriterException e) {
            e.printStackTrace();
            bitmap = BitmapBlurHelper.getBitmapFromUri(this, null);
        }

        // The blur runs on a 100x100 copy with radius 15, so its cost does not depend on the
        // source size; the unscaled bitmap still goes to albumThumb.
        final Bitmap bitmap_blurred = BitmapBlurHelper.blur(this,
                Bitmap.createScaledBitmap(bitmap, 100, 100, false), 15);
        bluredImageView.setImageBitmap(bitmap_blurred);
        albumThumb.setImageBitmap(bitmap);

        // Palette generates its colors in the background and calls back on the main thread, where
        // applyPalette touches the views.
        Palette.from(bitmap_blurred).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                applyPalette(bitmap_blurred, palette);
            }
        });
    }

    /**
     * The status bar scrim takes the dark muted swatch of the blurred image, falling back to
     * colorPrimaryDark when the image has no such swatch; the content scrim is always the fixed
     * gradient.
     */
    private void applyPalette(Bitmap bitmap, Palette palette) {
        int primaryColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.dynamic_gradient);
        collapsingToolbarLayout.setStatusBarScrimColor(palette.getDarkMutedColor(primaryColor));
        collapsingToolbarLayout.setContentScrim(drawable);
        supportStartPostponedEnterTransition();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    /**
     * Same theme handling as the album screen: per-theme overlay and status bar color, theme 4
     * forces an opaque overlay, and any other value keeps the layout's overlay.
     */
    private void setupTheme() {
        int statusBarColor;

        int activeTheme = ((MusicApplication) getApplication()).getActiveTheme();
        switch (activeTheme) {
            case Constant.THEME_1:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme1));
                statusBarColor = getResources().getColor(R.color.them_1_Dark);
                break;
            case Constant.THEME_2:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme2));
                statusBarColor = getResources().getColor(R.color.them_2_Dark);
                break;
            case Constant.THEME_3:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme3));
                statusBarColor = getResources().getColor(R.color.them_3_Dark);
                break;
            case Constant.THEME_4:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme4));
                statusBarColor = getResources().getColor(R.color.them_4_Dark);
                overlay.setAlpha(1f);
                break;
            default:
                statusBarColor = getResources().getColor(R.color.colorPrimaryDark);
                break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }

        int activeFont = ((MusicApplication) getApplication()).getActiveFont();
        Typeface typeface = FontManager.getTypeface(this, activeFont);
        if (typeface != null) {
            FontChangeCrawler fontChanger = new FontChangeCrawler(typeface);
            fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));

            // The collapsed title is drawn by the layout itself, so the crawler cannot restyle it
            // and its typeface is set directly.
            collapsingToolbarLayout.setCollapsedTitleTypeface(typeface);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LanguageHelper with the English constant before resources
        // are resolved.
        super.attachBaseContext(LanguageHelper.onAttach(newBase, Constant.LANGUAGE_ENGLISH));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivityTransitions();
        setContentView(R.layout.activity_artist);

        overlay = (ImageView) findViewById(R.id.theme_overlay);
        albumThumb = findViewById(R.id.album_thumb);
        currentSongThumb = findViewById(R.id.footer_art);
        iconPause = findViewById(R.id.songPause);
        iconPlay = findViewById(R.id.songPlay);
        currentSongTitle = findViewById(R.id.currentSongTitle);
        currentSongArtist = findViewById(R.id.currentSongArtist);
        footer = findViewById(R.id.footer);

        iconPause.setOnClickListener(this);
        iconPlay.setOnClickListener(this);
        footer.setOnClickListener(this);

        // Looked up early because setupTheme in onResume and applyPalette both use it.
        collapsingToolbarLayout = findViewById(R.id.toolbar_layout);

        // Without extras both fields stay null; after re-creation they come from the keys written
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                artistId = extras.getString("Artist_Id");
                artistName = extras.getString("Artist_Name");
            }
        } else {
            artistId = (String) savedInstanceState.getSerializable("Artist_Id");
            artistName = (String) savedInstanceState.getSerializable("Artist_Name");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.container);
        // Must follow the extras read above, because the fragments are created with artistId and
        // artistName.
        setupViewPager(mViewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from the adapter's getPageTitle, i.e. "Tracks" and "Bio".
        tabLayout.setupWithViewPager(mViewPager);

        // Fetched before refreshView, which reads the current song and playing state from it.
        musicSrv = ((MusicApplication) getApplication()).getMusicSrv();

        refreshView();
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Page 0 lists the artist's tracks and page 1 shows the bio, in the order added.
        adapter.addFragment(ArtistTracksFragment.newInstance(artistId), "Tracks");
        adapter.addFragment(ArtistBioFragment.newInstance(artistName), "Bio");
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies theme and font each time the screen returns to the front.
        setupTheme();
    }

    private void initActivityTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide transition = new Slide();
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(transition);
            getWindow().setReturnTransition(transition);
        }
    }

    /**
     * Runs on the main thread; a play-track message refreshes the footer, and INIT loads the
     * artist image.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals(MusicLoopService.ACTION_PLAY_TRACK)) {
            refreshView();
        } else if (event.message.equals(INIT)) {
            setArtistArt();
        } else if (event.message.equals(INIT)) {

        }
    }

    @Override
    protected void onStart() {
        // The check keeps repeated onStart calls from registering twice, which EventBus rejects
        // with an exception.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate when the screen is re-created, e.g. after a rotation.
        outState.putSerializable("Artist_Id", artistId);
        outState.putSerializable("Artist_Name", artistName);
    }

    @Override
    protected void onDestroy() {
        // Undoes the onStart registration, then sets Song_Id 0 under PLAY_ARTIST_REQUEST.
        EventBus.getDefault().unregister(this);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Song_Id", 0);
        setResult(PLAY_ARTIST_REQUEST, returnIntent);
        finish();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.songPause:
                // Pausing only happens while playing, and the icons are swapped to match.
                if (musicSrv != null && musicSrv.isPlaying()) {
                    musicSrv.pausePlayer();
                    iconPlay.setVisibility(View.VISIBLE);
                    iconPause.setVisibility(View.GONE);
                }
                break;
            case R.id.songPlay:
                if (musicSrv != null && !musicSrv.isPlaying()) {
                    // Tries start first; if the service still reports not playing, it falls back
                    // to play, and the icons switch to the pause state either way.
                    musicSrv.start();
                    if(!musicSrv.isPlaying()) {
                        musicSrv.play();
                    }
                    iconPlay.setVisibility(View.GONE);
                    iconPause.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.footer:
                // A tap on the footer body opens the full now-playing screen.
                startActivity(new Intent(this, NowPlayingActivity.class));
                break;
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment grows together, so one
     * position indexes both; getItem returns the instances built in setupViewPager instead of
     * creating new ones.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
