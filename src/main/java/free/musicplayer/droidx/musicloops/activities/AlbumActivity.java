/*
 * Shows one album's header (title, artist, year, track count, cover and blurred backdrop) above
 * its track list, and plays the album from whichever row is tapped. onCreate reads the album id
 * from the launching intent or the saved state, loads the album and its tracks from
 * MusicRepository, builds the list and toolbar, and then highlights the row that the shared
 * MusicLoopService is playing. Row taps come back through onRowClicked and onRowLongClicked, which
 * either open a track options sheet configured by bottomSheetItemVisibility or queue the whole
 * album in the service. Between onStart and onDestroy the activity listens on EventBus for
 * TRACKS_DATA_CHANGED and reloads its tracks when it arrives.
 */
package free.musicplayer.droidx.musicloops.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import free.musicplayer.droidx.musicloops.DividerItemDecoration;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.adapter.TrackListAdapter;
import free.musicplayer.droidx.musicloops.fragments.TrackBottomDialogSheetFragment;
import free.musicplayer.droidx.musicloops.model.Album;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurWorker;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.Formatter;
import free.musicplayer.droidx.musicloops.utils.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlbumActivity extends AppCompatActivity implements TrackListAdapter.TrackRowClickListener {

    RecyclerView tracksView;
    Album album;
    TrackListAdapter trackAdapter;
    MusicRepository repository;
    /**
     * Starts empty and is replaced in onCreate and updateData; the adapter and the service queue
     * receive this list, and row positions from the adapter index straight into it.
     */
    List<Song> tracks = new ArrayList<>();
    private TextView albumArtist;
    private ImageView albumThumb;
    private TextView albumYear;
    private TextView numberOfTracks;
    private ImageView overlay;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private MusicLoopService musicSrv;
    /**
     * Maps option view ids to shown (true) or hidden (false); filled once in
     * setBottomSheetItemVisible and passed to every options sheet this screen opens.
     */
    SparseBooleanArray bottomSheetItemVisibility;
    /**
     * Used as the result code that onDestroy sets.
     */
    private final int PLAY_ALBUM_REQUEST = 101;

    /**
     * Finds the playing song by matching ids against tracks and returns its index, or -1 when it
     * is not in this album. Example: track ids [7, 12, 30] with song 12 playing gives 1.
     */
    private int getPlayingPosInAlbum() {
        // getCurrentSong is only asked for when the service is playing; otherwise -1 stands for no
        // song.
        long playingId = musicSrv.isPlaying() ? musicSrv.getCurrentSong().getId() : -1;
        for (int i = 0; i < tracks.size(); i++) {
            long id = tracks.get(i).getId();
            if (id == playingId) return i;
        }
        return -1;
    }

    /**
     * Needs album, trackAdapter and musicSrv to be set first, which is why onCreate calls it only
     * after loading data, building the list and fetching the service.
     */
    private void refreshView() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(album.getTitle());
        // Artist and year views are made visible only when a value exists; otherwise they keep the
        // visibility they have in the layout.
        if (album.getArtist() != null) {
            albumArtist.setText(album.getArtist());
            albumArtist.setVisibility(View.VISIBLE);
        }
        if (album.getYear() != null) {
            // The year is shown in parentheses after the artist, e.g. 1999 becomes " (1999)".
            albumYear.setText(" (" + album.getYear() + ")");
            albumYear.setVisibility(View.VISIBLE);
        }
        numberOfTracks.setText(Formatter.formatSongsCount(album.getTrackCount()));
        setAlbumArt(album.getThumbnail());
        // The old selection is cleared before the playing row is marked, so a row from earlier
        // playback does not stay highlighted.
        trackAdapter.clearSelections();
        trackAdapter.toggleSelection(getPlayingPosInAlbum());
    }

    /**
     * The blurred backdrop is produced by BitmapBlurWorker into blurredImg, while Glide loads the
     * plain cover into albumThumb; Glide shows no_cover when the uri is null (fallback) or when
     * loading fails (error).
     */
    private void setAlbumArt(Uri uri) {
        ImageView img = findViewById(R.id.blurredImg);
        new BitmapBlurWorker(this, img).execute(uri);
        Glide.with(this)
                .load(uri)
                .fallback(R.drawable.no_cover)
                .error(R.drawable.no_cover)
                .into(albumThumb);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LanguageHelper before any resources are resolved, passing
        // the English constant.
        super.attachBaseContext(LanguageHelper.onAttach(newBase, Constant.LANGUAGE_ENGLISH));
    }

    /**
     * The queue is set before the position, and the position before play, because the position is
     * an index into the queued album list.
     */
    private void setAlbumAndPlaySong(int position) {
        musicSrv.setQueuedTracks((ArrayList<Song>)tracks);
        musicSrv.setSongPosition(position);
        musicSrv.play();
    }

    /**
     * Chooses the overlay gradient and status bar color for the active theme; an unknown theme
     * keeps the layout's overlay and uses colorPrimaryDark. Runs from onResume, so a theme or font
     * chosen on another screen is applied on return.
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
                // Only theme 4 also forces the overlay fully opaque.
                overlay.setAlpha(1f);
                break;
            default:
                statusBarColor = getResources().getColor(R.color.colorPrimaryDark);
                break;
        }
        // A custom status bar color needs API 21 and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS; older
        // devices keep the default bar.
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

            // The collapsed title is drawn by CollapsingToolbarLayout itself rather than by a
            // TextView, so the font crawler does not reach it and its typeface is set here.
            collapsingToolbarLayout.setCollapsedTitleTypeface(fontChanger.getTypeface());
        }
    }

    /**
     * Sets a fixed gradient as the scrim shown when the toolbar collapses, then lets any postponed
     * enter transition run.
     */
    private void applyPalette() {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.dynamic_gradient);
        collapsingToolbarLayout.setContentScrim(drawable);
        supportStartPostponedEnterTransition();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the window transitions are in place before the content is
        // added.
        initActivityTransitions();
        setContentView(R.layout.activity_album);

        overlay = (ImageView) findViewById(R.id.theme_overlay);

        albumArtist = findViewById(R.id.album_artist);
        albumYear = findViewById(R.id.album_year);
        albumThumb = findViewById(R.id.album_thumb);
        numberOfTracks = findViewById(R.id.number_of_tracks);

        // The id defaults to 0 when the intent has no extras; after re-creation it comes from the
        // key written in onSaveInstanceState.
        long id = 0;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                id= 0;
            } else {
                id = extras.getLong("Album_Id");
            }
        } else {
            id = (Long) savedInstanceState.getSerializable("Album_Id");
        }

        repository = new MusicRepository();
        repository.open(this);
        album = repository.findAlbumById(this, id);
        tracks = repository.findTracksByAlbumId(this, id);
        // initializeRV must follow the track query because the adapter is built from tracks.
        initializeRV();
        initializeToolbar();
        // Looked up before refreshView and onResume, both of which use it through setupTheme or
        // the scrim.
        collapsingToolbarLayout = findViewById(R.id.toolbar_layout);

        // The service comes from the application, and getPlayingPosInAlbum reads it during
        // refreshView.
        musicSrv = ((MusicApplication) getApplication()).getMusicSrv();

        refreshView();
        applyPalette();
        setBottomSheetItemVisible();
    }

    /**
     * Only add to playlist, add to loop and hide from player are offered in this screen's sheets;
     * every other listed option is hidden.
     */
    private void setBottomSheetItemVisible() {
        bottomSheetItemVisibility = new SparseBooleanArray();

        // menu button icons visibility
        bottomSheetItemVisibility.put(R.id.add_to_playlist, true);
        bottomSheetItemVisibility.put(R.id.remove_from_playlist, false);
        bottomSheetItemVisibility.put(R.id.add_to_loop, true);

        // more Option visibility
        bottomSheetItemVisibility.put(R.id.view_album, false);
        bottomSheetItemVisibility.put(R.id.watch_video, false);
        bottomSheetItemVisibility.put(R.id.hide_from_player, true);
        bottomSheetItemVisibility.put(R.id.edit_track_info, false);
        bottomSheetItemVisibility.put(R.id.set_ringtone, false);
        bottomSheetItemVisibility.put(R.id.add_loop_queue, false);
    }

    /**
     * Slides the screen in and out on API 21+, excluding the status bar background so it stays in
     * place.
     */
    private void initActivityTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide transition = new Slide();
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(transition);
            getWindow().setReturnTransition(transition);
        }
    }

    private void initializeToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        // The navigation arrow goes through onBackPressed so it gets the same exit animation as
        // the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initializeRV() {
        tracksView = (RecyclerView) findViewById(R.id.recycler_view_alb);
        tracksView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        tracksView.setLayoutManager(llm);
        // Turns off nested scrolling so the RecyclerView takes no part in nested scroll dispatch
        // with its enclosing layout.
        tracksView.setNestedScrollingEnabled(false);
        trackAdapter = new TrackListAdapter(this, tracks);
        int activeFont = ((MusicApplication) getApplication()).getActiveFont();
        trackAdapter.setActiveFont(activeFont);
        trackAdapter.setOnTrackRowClickListener(this);
        tracksView.setAdapter(trackAdapter);
    }

    @Override
    public void onRowClicked(View view, int position) {
        // Tapping the settings icon in a row opens that track's options; a tap anywhere else plays
        // the album from that row and moves the highlight there.
        if (view.getId() == R.id.track_setting) {
            TrackBottomDialogSheetFragment bottomSheetDialogFragment = TrackBottomDialogSheetFragment.getNewInstance(tracks.get(position), bottomSheetItemVisibility);
            bottomSheetDialogFragment.show(getSupportFragmentManager(), "Dialog");
        } else {
            setAlbumAndPlaySong(position);
            trackAdapter.clearSelections();
            trackAdapter.toggleSelection(position);
        }
    }

    @Override
    public void onRowLongClicked(View view, int position) {
        // A long press always opens the options sheet, whatever part of the row was pressed.
        TrackBottomDialogSheetFragment bottomSheetDialogFragment = TrackBottomDialogSheetFragment.getNewInstance(tracks.get(position), bottomSheetItemVisibility);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Delivered on the main thread, so updateData can touch the adapter directly; any other
     * message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals(MusicRepository.TRACKS_DATA_CHANGED) ) {
            updateData();
        }
    }

    private void updateData() {
        // The repository's blacklist is refreshed before the query, so the new track list is built
        // against its current state.
        repository.refreshBlacklist();
        // Uses the loaded album's id rather than the id from the intent.
        tracks = repository.findTracksByAlbumId(this, album.getAlbumId());
        trackAdapter.swap(tracks);
    }

    @Override
    protected void onStart() {
        // Checking first keeps a second onStart from registering twice, which EventBus rejects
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
        outState.putSerializable("Album_Id", album.getAlbumId());
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onStart, then sets Song_Id 0 under PLAY_ALBUM_REQUEST
        // and closes the repository opened in onCreate.
        EventBus.getDefault().unregister(this);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Song_Id", 0);
        setResult(PLAY_ALBUM_REQUEST, returnIntent);
        repository.close();
        finish();
        super.onDestroy();
    }
}
