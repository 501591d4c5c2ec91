/*
 * Android screen that lists the tracks of one stored playlist and lets the user play them or act
 * on one of them. onCreate works out the playlist id, opens the repository, loads the playlist and
 * its tracks, and builds the list, the toolbar and a header made from distinct album covers. A tap
 * on a row either opens a bottom sheet for that song or queues the whole list on the shared music
 * service and plays from that row. EventBus messages received while registered either reload the
 * tracks or remove the last selected song from the playlist, so selectedSong is state shared
 * between the row handlers and the event handler.
 */
package free.musicplayer.droidx.musicloops.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import free.musicplayer.droidx.musicloops.DividerItemDecoration;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.adapter.TrackListAdapter;
import free.musicplayer.droidx.musicloops.fragments.TrackBottomDialogSheetFragment;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Playlist;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurHelper;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurWorker;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.Formatter;
import free.musicplayer.droidx.musicloops.utils.LanguageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the adapter's row listener so taps and long taps on rows come back to onRowClicked
 * and onRowLongClicked.
 */
public class PlaylistTracksActivity extends AppCompatActivity implements
        TrackListAdapter.TrackRowClickListener {
    RecyclerView recyclerView;
    TrackListAdapter trackAdapter;
    Playlist playlist;
    MusicRepository musicRepository;
    /**
     * Maps bottom-sheet item ids to whether each item is shown; built in setBottomSheetItemVisible
     * and handed to every sheet this screen opens.
     */
    SparseBooleanArray itemVisibility;
    /**
     * Set by the row handlers just before a sheet is shown, and read later when PLAYLIST_MODIFIED
     * arrives; it stays null until some row's sheet has been opened.
     */
    Song selectedSong;
    /**
     * updateData replaces this list with a fresh query result rather than editing it in place.
     */
    List<Song> tracks = new ArrayList<>();
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView albumThumb1;
    private ImageView albumThumb2;
    private ImageView albumThumb3;
    private ImageView albumThumb4;
    private TextView numberOfTracks;
    private MusicLoopService musicSrv;
    private ImageView overlay;
    /**
     * Passed as the result code, not a request code, when the activity is destroyed.
     */
    private final int PLAY_ALBUM_REQUEST = 101;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.onAttach(newBase, Constant.LANGUAGE_ENGLISH));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        // Called after finish so these slide animations take the place of the default exit
        // animation.
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the window's enter and return transitions are in place
        // before the layout is attached.
        initActivityTransitions();
        setContentView(R.layout.activity_playlist);

        overlay = (ImageView) findViewById(R.id.theme_overlay);
        albumThumb1 = (ImageView) findViewById(R.id.album_thumb1);
        albumThumb2 = (ImageView) findViewById(R.id.album_thumb2);
        albumThumb3 = (ImageView) findViewById(R.id.album_thumb3);
        albumThumb4 = (ImageView) findViewById(R.id.album_thumb4);
        numberOfTracks = (TextView) findViewById(R.id.number_of_tracks);
        long playlistId = 0;

        // A fresh launch reads the id from the intent extras, and falls back to 0 when there are
        // no extras; a re-created screen reads the value that onSaveInstanceState stored.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                playlistId = 0;
            } else {
                playlistId = extras.getLong("Playlist_Id");
            }
        } else {
            // The stored value is a Serializable Long, so it is cast and then unboxed into the
            // primitive.
            playlistId = (Long) savedInstanceState.getSerializable("Playlist_Id");
        }

        // Create new reference of MusicRepository class.
        musicRepository = new MusicRepository();
        // open the database connection
        musicRepository.open(this);

        // The track count comes from a separate count query here, while updateData later sets it
        // from the size of the reloaded list.
        playlist = musicRepository.findPlaylistById(this, playlistId);
        playlist.setNumberOfSongs(musicRepository.findPlaylistTrackCount(this, playlistId));

        // load playlist tracks
        tracks = musicRepository.findTracksByPlaylistId(this, playlistId);

        // apply item decoration
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_playlist_tracks);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));

        // set layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        // set adapter
        trackAdapter = new TrackListAdapter(this, tracks);
        trackAdapter.setActiveFont(((MusicApplication) getApplication()).getActiveFont());
        trackAdapter.setOnTrackRowClickListener(this);
        recyclerView.setAdapter(trackAdapter);

        // set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Must run before refreshView, which sets the title through getSupportActionBar.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        // Fetched before refreshView, because the playing-row lookup there reads the service.
        musicSrv = ((MusicApplication) getApplication()).getMusicSrv();

        // The order matters: refreshView needs the toolbar, the adapter and the service, and
        // itemVisibility has to exist before any row can open a sheet.
        refreshView();
        applyPalette();
        setBottomSheetItemVisible();

        // Keyed by album id, so each album adds only the first readable thumbnail found for it;
        // tracks from albums A, A and B give two entries. HashMap iteration order, not playlist
        // order, decides which cover goes into which slot.
        Map<Long, Uri> albumCovers = new HashMap<>();
        for (int i = 0; i < tracks.size(); i++) {
            Uri albumArt = tracks.get(i).getThumbnail();
            if (BitmapBlurHelper.isBitmapExist(this, albumArt)) {
                if (!albumCovers.containsKey(tracks.get(i).getAlbumId())) {
                    albumCovers.put(tracks.get(i).getAlbumId(), albumArt);
                }
            }
        }
        setAlbumArt(albumCovers);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onStart.
        EventBus.getDefault().unregister(this);
        Intent intent = new Intent();
        intent.putExtra("Song_Id", 0);
        // The result carries a Song_Id of 0 under result code 101.
        this.setResult(PLAY_ALBUM_REQUEST, intent);
        // Closes the connection opened in onCreate.
        musicRepository.close();
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals(MusicRepository.TRACKS_DATA_CHANGED)) {
            updateData();
        }
        // Removes selectedSong from this playlist, reloads the tracks, then refreshView redraws
        // the title, the count and the highlighted row.
        if (event.message.equals(Constant.PLAYLIST_MODIFIED)) {
            musicRepository.removeFromPlaylist(this, playlist.getId(), selectedSong.getId());
            updateData();
            refreshView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so a theme or font chosen on another screen shows when the
        // user comes back.
        setupTheme();
    }

    @Override
    public void onRowClicked(View view, int position) {
        // Only the row's settings view opens the sheet; a tap on any other view in the row starts
        // playback.
        if (view.getId() == R.id.track_setting) {
            // display the bottom sheet dialog
            selectedSong = tracks.get(position);
            TrackBottomDialogSheetFragment bottomSheetDialogFragment = TrackBottomDialogSheetFragment.getNewInstance(selectedSong, itemVisibility);
            bottomSheetDialogFragment.show(getSupportFragmentManager(), "Dialog");
        } else {
            setPlaylistSong(position);
            // Clearing before toggling leaves exactly the tapped row highlighted.
            trackAdapter.clearSelections();
            trackAdapter.toggleSelection(position);
        }
    }

    @Override
    public void onRowLongClicked(View view, int position) {
        selectedSong = tracks.get(position);
        TrackBottomDialogSheetFragment bottomSheetDialogFragment = TrackBottomDialogSheetFragment.getNewInstance(selectedSong, itemVisibility);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), "Dialog");
    }

    @Override
    protected void onStart() {
        // onStart runs each time the screen returns to the foreground but unregistering happens
        // only in onDestroy, and EventBus throws if the same subscriber registers twice, hence the
        // guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate when the screen is re-created, e.g. after a rotation.
        outState.putSerializable("Playlist_Id", playlist.getId());
    }

    private void applyPalette() {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.dynamic_gradient);
        collapsingToolbarLayout.setContentScrim(drawable);
        // Releases the enter transition if one was postponed, now that the toolbar scrim is set.
        supportStartPostponedEnterTransition();
    }

    /**
     * Returns the index of the first track whose id matches the service's current song, or -1 when
     * nothing is playing or the song is not in this playlist; with id 42 playing at index 3 it
     * returns 3.
     */
    private int getPlayingPosInPlaylist() {
        long playingId = musicSrv.isPlaying() ? musicSrv.getCurrentSong().getId() : -1;
        int playingPos = -1;
        for (int j = 0; j < tracks.size(); j++) {
            if (tracks.get(j).getId() == playingId) {
                playingPos = j;
                break;
            }
        }
        return playingPos;
    }

    private void initActivityTransitions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slideTransition = new Slide();
            slideTransition.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(slideTransition);
            getWindow().setReturnTransition(slideTransition);
        }
    }

    private void refreshView() {
        getSupportActionBar().setTitle(playlist.getName());
        numberOfTracks.setText(Formatter.formatSongsCount(playlist.getNumberOfSongs()));
        trackAdapter.clearSelections();
        // At most the playing row ends up highlighted; the position passed may be -1.
        trackAdapter.toggleSelection(getPlayingPosInPlaylist());
    }

    private void setAlbumArt(Map<Long, Uri> albumCovers) {
        // i counts map entries: the first cover also becomes the blurred background (scaled to
        // 150x150, blur 15), covers two to four fill the other thumbnails, and any further entries
        // are loaded but not shown.
        if (albumCovers.entrySet().size() > 0) {
            int i = 0;
            for (Map.Entry<Long, Uri> entry : albumCovers.entrySet()) {
                Bitmap myBitmap = BitmapBlurHelper.getBitmapFromUri(this, entry.getValue());
                if (i == 0) {
                    ImageView background = (ImageView) findViewById(R.id.blurredImg);
                    background.setImageBitmap(BitmapBlurHelper.blur(this, Bitmap.createScaledBitmap(myBitmap, 150, 150, false), 15));
                    albumThumb1.setImageBitmap(myBitmap);
                }
                if (i == 1) {
                    albumThumb2.setImageBitmap(myBitmap);
                }
                if (i == 2) {
                    albumThumb3.setImageBitmap(myBitmap);
                }
                // Only a fourth distinct cover makes the thumb2_layout row visible.
                if (i == 3) {
                    albumThumb2.setVisibility(View.VISIBLE);
                    LinearLayout thumbLayout = (LinearLayout) findViewById(R.id.thumb2_layout);
                    thumbLayout.setVisibility(View.VISIBLE);
                    albumThumb4.setImageBitmap(myBitmap);
                }
                i++;
            }
        } else {
            ImageView background = (ImageView) findViewById(R.id.blurredImg);
            // With no readable cover, the background is handed to BitmapBlurWorker and the first
            // thumbnail shows the no_cover drawable, which is also used on load failure.
            new BitmapBlurWorker(this, background).execute();
            Glide.with(PlaylistTracksActivity.this)
                    .load(R.drawable.no_cover)
                    .fallback(R.drawable.no_cover)
                    .error(R.drawable.no_cover)
                    .into(albumThumb1);
        }
    }

    /**
     * For a playlist track the sheet shows remove from playlist, add to loop, view album and hide
     * from player, and hides the other listed items.
     */
    private void setBottomSheetItemVisible() {
        itemVisibility = new SparseBooleanArray();
        itemVisibility.put(R.id.add_to_playlist, false);
        itemVisibility.put(R.id.remove_from_playlist, true);
        itemVisibility.put(R.id.add_to_loop, true);
        itemVisibility.put(R.id.view_album, true);
        itemVisibility.put(R.id.watch_video, false);
        itemVisibility.put(R.id.hide_from_player, true);
        itemVisibility.put(R.id.edit_track_info, false);
        itemVisibility.put(R.id.set_ringtone, false);
        itemVisibility.put(R.id.add_loop_queue, false);
    }

    private void setPlaylistSong(int position) {
        // The cast holds only while the repository returns an ArrayList. The queue is set before
        // the position so that the position indexes this playlist's list when play starts.
        musicSrv.setQueuedTracks((ArrayList<Song>) tracks);
        musicSrv.setSongPosition(position);
        musicSrv.play();
    }

    private void setupTheme() {
        // This default colour stays when the active theme matches none of the cases; THEME_4 also
        // forces the overlay fully opaque.
        int dark = getResources().getColor(R.color.colorPrimaryDark);
        switch (((MusicApplication) getApplication()).getActiveTheme()) {
            case Constant.THEME_1:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme1));
                dark = getResources().getColor(R.color.them_1_Dark);
                break;
            case Constant.THEME_2:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme2));
                dark = getResources().getColor(R.color.them_2_Dark);
                break;
            case Constant.THEME_3:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme3));
                dark = getResources().getColor(R.color.them_3_Dark);
                break;
            case Constant.THEME_4:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme4));
                dark = getResources().getColor(R.color.them_4_Dark);
                overlay.setAlpha(1f);
                break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(dark);
        }
        // A null typeface leaves every font unchanged; otherwise the whole content view tree and
        // the collapsed toolbar title get the same face.
        Typeface typeface = FontManager.getTypeface(this, ((MusicApplication) getApplication()).getActiveFont());
        if (typeface != null) {
            FontChangeCrawler fontChanger = new FontChangeCrawler(typeface);
            fontChanger.replaceFonts((ViewGroup) this.findViewById(android.R.id.content));
            collapsingToolbarLayout.setCollapsedTitleTypeface(fontChanger.getTypeface());
        }
    }

    private void updateData() {
        musicRepository.refreshBlacklist();
        tracks = musicRepository.findTracksByPlaylistId(this, playlist.getId());
        // The count is taken from the reloaded list, not from the count query used in onCreate, so
        // the header matches the rows shown.
        playlist.setNumberOfSongs(tracks.size());
        // The adapter and the tracks field now refer to the same new list, which is also the list
        // setPlaylistSong later queues.
        trackAdapter.swap(tracks);
    }
}
