/*
 * Searches the local music library as the user types and shows matching songs, albums and artists
 * in three sections, with a panel shown when all three are empty. Each change of query text
 * cancels the running searches and starts a songs search. When that finishes it starts an albums
 * search, and that in turn starts an artists search; both read the latest query from searchQuery.
 * The background steps replace the shared result lists and build fresh adapters, and each
 * onPostExecute attaches its adapter and updates section visibility on the UI thread. Tapping a
 * song plays it through the application's MusicLoopService, while album and artist rows open their
 * own screens.
 */
package free.musicplayer.droidx.musicloops.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import free.musicplayer.droidx.musicloops.DividerItemDecoration;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.adapter.AlbumsAdapter;
import free.musicplayer.droidx.musicloops.adapter.ArtistsAdapter;
import free.musicplayer.droidx.musicloops.adapter.TrackListAdapter;
import free.musicplayer.droidx.musicloops.model.Album;
import free.musicplayer.droidx.musicloops.model.Artist;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurWorker;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.Formatter;
import free.musicplayer.droidx.musicloops.utils.LanguageHelper;
import free.musicplayer.droidx.musicloops.utils.StorageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SongSearchActivity extends AppCompatActivity {
    RecyclerView songRecyclerView;
    RecyclerView albumRecyclerView;
    RecyclerView artistRecyclerView;
    TrackListAdapter trackAdapter;
    AlbumsAdapter albumsAdapter;
    ArtistsAdapter artistsAdapter;
    /**
     * Set to the activity itself in onCreate; the search tasks and row listeners use it for
     * repository calls, adapters and intents.
     */
    Context context;
    MusicLoopService musicService;
    LinearLayout songResultLayout;
    LinearLayout albumResultLayout;
    LinearLayout artistResultLayout;
    LinearLayout noResultLayout;
    private ImageView overlay;
    private StorageHelper storageHelper;

    /**
     * Request code for the album screen; only this request has a result handler in
     * onActivityResult.
     */
    private final int PLAY_ALBUM_REQUEST = 101;
    /**
     * Result code that, for an album request, makes onActivityResult post a play event.
     */
    private final int ALBUM_PLAYED_OK = 102;
    /**
     * Request code for the artist screen; onActivityResult has no case for it, so its result is
     * ignored.
     */
    private final int PLAY_ARTIST_REQUEST = 111;

    /**
     * Current search results. Background tasks replace these lists wholesale rather than editing
     * them, and the UI-thread steps read them for visibility and row taps.
     */
    List<Song> songs = new ArrayList<>();
    List<Song> queuedSongs = new ArrayList<>();
    List<Album> albums = new ArrayList<>();
    List<Artist> artists = new ArrayList<>();
    MusicRepository musicRepository = new MusicRepository();
    /**
     * Latest query text. The albums and artists tasks run with this value when they start, not
     * with the text their songs task was given.
     */
    private String searchQuery = "";

    /**
     * Most recent task of each kind, kept so the next text change can cancel it.
     */
    SearchSongsTask songsTask;
    SearchAlbumsTask albumsTask;
    SearchArtistTask artistTask;

    /**
     * Width in dp divided by 180, truncated, gives the album grid's column count, and one column
     * is raised to two. For example 1080 px at density 3 is 360 dp, giving 2 columns, while 600 dp
     * gives 3.
     */
    private int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        int noOfColumns = (int) (dpWidth / 180);
        if (noOfColumns == 1) noOfColumns++;
        return noOfColumns;
    }

    /**
     * The empty panel shows only when songs, albums and artists are all empty. Each task calls
     * this after setting its own list, so the other two lists may still hold the previous query's
     * results at that moment.
     */
    private void checkNoResult(){
        if ((songs.size() + albums.size() + artists.size()) > 0){
            noResultLayout.setVisibility(View.GONE);
        } else {
            noResultLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search of the service queue by song id, returning the first matching index, or -1
     * when the song is not queued.
     */
    private int getPositionInQueue(Song song) {
        int songPosition = -1;
        List<Song> serviceQueue = musicService.getQueuedTracks();

        for (int i=0; i<serviceQueue.size(); i++) {
            if (serviceQueue.get(i).getId() == song.getId()) {
                songPosition = i;
                break;
            }
        }

        return songPosition;
    }

    /**
     * Blurs the given artwork into the background image; BitmapBlurWorker is executed as an
     * asynchronous task, so the image appears later.
     */
    private void setAlbumArt(Uri albumArt) {
        ImageView img = (ImageView) findViewById(R.id.blurredImg);
        BitmapBlurWorker bitmapWorker = new BitmapBlurWorker(this, img);
        bitmapWorker.execute(albumArt);
    }

    /**
     * Applies the application's active font to every view under the content root; when FontManager
     * returns no typeface the default fonts stay. Result rows do not exist yet when this runs, so
     * the song adapter receives the font itself in SearchSongsTask.
     */
    private void setupFonts() {
        Typeface typeface = FontManager.getTypeface(this, ((MusicApplication) getApplication()).getActiveFont());

        if (typeface != null) {
            FontChangeCrawler fontChanger = new FontChangeCrawler(typeface);
            fontChanger.replaceFonts((ViewGroup)findViewById(android.R.id.content));
        }
    }

    /**
     * Picks the overlay gradient and status bar color for the app's active theme; an unmatched
     * theme keeps the overlay as laid out and a colorPrimaryDark status bar.
     */
    private void setupTheme() {
        int selectedTheme = ((MusicApplication) getApplication()).getActiveTheme();
        int statusbarColor = getResources().getColor(R.color.colorPrimaryDark);

        switch (selectedTheme) {
            case Constant.THEME_1:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme1));
                statusbarColor = getResources().getColor(R.color.them_1_Dark);
                break;

            case Constant.THEME_2:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme2));
                statusbarColor = getResources().getColor(R.color.them_2_Dark);
                break;

            case Constant.THEME_3:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme3));
                statusbarColor = getResources().getColor(R.color.them_3_Dark);
                break;

            case Constant.THEME_4:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme4));
                statusbarColor = getResources().getColor(R.color.them_4_Dark);
                // Only theme 4 also forces the overlay to full opacity.
                overlay.setAlpha(1);
                break;


        }

        // Status bar coloring needs API 21, where setStatusBarColor exists and the window must
        // draw system bar backgrounds for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusbarColor);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity's base context, and so its resources, comes from LanguageHelper.onAttach,
        // given the English language constant.
        super.attachBaseContext(LanguageHelper.onAttach(newBase, Constant.LANGUAGE_ENGLISH));
    }

    /**
     * Opens the album screen for the tapped card, expecting a result under PLAY_ALBUM_REQUEST. The
     * album task detaches this listener while it searches and reattaches it once the new album
     * list is shown.
     */
    private RecyclerCardTouchListener albumCardListener = new RecyclerCardTouchListener(context, albumRecyclerView, new ClickListener() {
        @Override
        public void onClick(View view, int position) {
            Album album = albums.get(position);
            Intent i = new Intent(context, AlbumActivity.class);
            i.putExtra("Album_Id", album.getAlbumId());
            startActivityForResult(i, PLAY_ALBUM_REQUEST);
        }

        @Override
        public void onLongClick(View view, int position) {
        }
    });

    /**
     * Only a finished album request with result code ALBUM_PLAYED_OK posts an ACTION_PLAY_TRACK
     * event on the default EventBus; every other request or result code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PLAY_ALBUM_REQUEST:
                switch(resultCode){
                    case ALBUM_PLAYED_OK:
                        EventBus.getDefault().post(new MessageEvent(MusicLoopService.ACTION_PLAY_TRACK));
                        break;
                    default:
                }
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated first so the findViewById calls below find their views.
        setContentView(R.layout.activity_song_search);

        storageHelper = new StorageHelper(this);
        // The repository is opened before any query, including the full-track lookup at the end of
        // this method and the search tasks; onDestroy closes it.
        musicRepository.open(this);
        context = this;
        overlay = (ImageView)findViewById(R.id.theme_overlay);

        songRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_search_song);
        songRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
        LinearLayoutManager songLayoutManager = new LinearLayoutManager(this);
        songLayoutManager.setOrientation(LinearLayout.VERTICAL);
        songRecyclerView.setLayoutManager(songLayoutManager);
        // Each list starts with an adapter over an empty list; the search tasks later swap in
        // adapters built over new lists.
        trackAdapter = new TrackListAdapter(this, songs);
        songRecyclerView.setAdapter(trackAdapter);
        songRecyclerView.setNestedScrollingEnabled(false);
        songResultLayout = (LinearLayout) findViewById(R.id.song_result_layout);

        albumRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_search_album);
        // Album results form a grid whose column count follows the screen width.
        GridLayoutManager albumLayoutManager = new GridLayoutManager(this, calculateNoOfColumns(this));
        albumRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
        albumRecyclerView.setLayoutManager(albumLayoutManager);
        albumsAdapter = new AlbumsAdapter(this, albums);
        albumRecyclerView.setAdapter(albumsAdapter);
        albumRecyclerView.setNestedScrollingEnabled(false);
        albumResultLayout = (LinearLayout) findViewById(R.id.album_result_layout);

        artistRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_search_artist);
        artistRecyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
        LinearLayoutManager artistLayoutManager = new LinearLayoutManager(this);
        artistLayoutManager.setOrientation(LinearLayout.VERTICAL);
        artistRecyclerView.setLayoutManager(artistLayoutManager);
        artistsAdapter = new ArtistsAdapter(this, artists);
        artistRecyclerView.setAdapter(artistsAdapter);
        artistRecyclerView.setNestedScrollingEnabled(false);
        artistResultLayout = (LinearLayout) findViewById(R.id.artist_result_layout);

        noResultLayout = (LinearLayout) findViewById(R.id.no_result_layout);

        // Fonts are applied after all views are found, while the result lists are still empty.
        setupFonts();

        // The player service is shared through the application object; its queue and current
        // position pick the artwork to blur.
        musicService = ((MusicApplication) getApplication()).getMusicSrv();
        List<Song> serviceQueue = musicService.getQueuedTracks();
        int songPosition = musicService.getSongPosition();
        // This assumes the current position is inside a non-empty queue. An empty queue blurs
        // no_cover instead.
        setAlbumArt(serviceQueue.isEmpty() ? null : serviceQueue.get(songPosition).getThumbnail());
        // Every track, to become the queue when a tapped result is not in a shorter one.
        queuedSongs = musicRepository.findTracks(this, null, null, null, null);

        // Theme setup relies on overlay, found above.
        setupTheme();
    }

    @Override
    protected void onDestroy() {
        // Closes the repository before the activity is torn down.
        musicRepository.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // The search field opens expanded at full width, so typing can start at once.
        searchView.setIconified(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Closing the search field closes the whole screen.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                finish();
                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                              @Override
                                              public boolean onQueryTextSubmit(String query) {
                                                  // Submit is consumed and does nothing more, since
                                                  // results already follow each text change.
                                                  return true;
                                              }

            @Override
            public boolean onQueryTextChange(String newText) {
                // cancel(true) interrupts the running searches, and a cancelled AsyncTask skips
                // onPostExecute, so its chain of following searches stops too. Every keystroke
                // restarts from the songs search, and an empty string clears all three lists.
                if (songsTask != null) { songsTask.cancel(true);}
                if (albumsTask != null) { albumsTask.cancel(true);}
                if (artistTask != null) { artistTask.cancel(true);}

                songsTask = new SearchSongsTask();
                songsTask.execute(newText);
                // The later albums and artists tasks read this field on the UI thread after this
                // handler returns, so they see this text.
                searchQuery = newText;
                return true;
        }
        });
        return true;
    }

    /**
     * Turns raw touches on a RecyclerView into item click callbacks, passing the adapter position
     * of the view under the finger.
     */
    public static class RecyclerCardTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerCardTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            // On a long press, the detector's callback reports the child under the press point;
            // single tap-ups are only acknowledged.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // A click fires on any ACTION_UP over a child, whatever gesture came before it.
            // Returning false leaves the event to the RecyclerView, so scrolling keeps working.
            if (child != null && clickListener != null && e.getAction() == MotionEvent.ACTION_UP) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Callbacks for a tap and a long press on a result item, given the item's adapter position.
     */
    public interface ClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

    /**
     * Artist search, the last step of the chain started by a text change.
     */
    private class SearchArtistTask extends AsyncTask<String, Void, Object> {

        /**
         * Runs on the background thread. Found artists are merged by tag: each distinct tag
         * becomes one row whose track count is the sum over all found artists carrying that tag,
         * and whose related ids list those artists. For example, artist 1 with tags X and Y and 5
         * tracks, plus artist 2 with tag X and 3 tracks, give row X with 8 tracks and ids [1, 2]
         * and row Y with 5 tracks and ids [1].
         */
        protected Object searchArtists(String... queries) {

            if (queries[0].isEmpty()){
                artists = new ArrayList<>();
            } else {
                artists = musicRepository.findArtistContainingName(context, queries[0]);

                HashMap<String, Integer> distinctArtists = new HashMap<String, Integer>();
                HashMap<String, List<Long>> relatedIDs = new HashMap<String, List<Long>>();
                for (Artist foundArtist: artists){
                    for (String artistTag: foundArtist.getArtistTags()) {
                        // The first sight of a tag starts its total and id list; later sightings
                        // add to both.
                        if (distinctArtists.containsKey(artistTag)) {
                            List<Long> existingArtistIds = relatedIDs.get(artistTag);
                            existingArtistIds.add(foundArtist.getArtistId());
                            relatedIDs.put(artistTag, existingArtistIds);
                            int tracks = distinctArtists.get(artistTag) + foundArtist.getTrackCount();
                            distinctArtists.put(artistTag, tracks);
                        } else {
                            distinctArtists.put(artistTag, foundArtist.getTrackCount());
                            List<Long> IDs = new ArrayList<Long>();
                            IDs.add(foundArtist.getArtistId());
                            relatedIDs.put(artistTag, IDs);
                        }
                    }
                }

                // Rows come out in HashMap key order, so they are not sorted.
                artists = new ArrayList<>();
                for (String distinctArtist: distinctArtists.keySet()) {
                    Artist artist = new Artist();
                    artist.setArtist(distinctArtist);
                    artist.setTrackCount(distinctArtists.get(distinctArtist));
                    artist.setRelatedIDs(relatedIDs.get(distinctArtist));
                    // The thumbnail path is resolved from the tag name by StorageHelper.
                    artist.setThumbFileName(storageHelper.getArtistThumbPath(distinctArtist));
                    artists.add(artist);
                }
            }

            // A fresh adapter over the new list; it is attached to the view only in onPostExecute,
            // on the UI thread.
            artistsAdapter = new ArtistsAdapter(context, artists);
            return null;
        }

        @Override
        protected Object doInBackground(String... params) {
            return searchArtists(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Hides the artist section when nothing matched, then refreshes the empty panel.
            if (artists.size() > 0){
                artistResultLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                artistResultLayout.setVisibility(LinearLayout.GONE);
            }

            checkNoResult();

            artistRecyclerView.setAdapter(artistsAdapter);
            // The rows shown; a newer search may replace artists before its own rows are shown.
            final List<Artist> shownArtists = artists;
            artistsAdapter.setOnTrackRowClickListener(new ArtistsAdapter.TrackRowClickListener() {
                @Override
                public void onRowClicked(View view, int position) {
                    Artist selectedArtist = shownArtists.get(position);
                    Intent i = new Intent(context, ArtistActivity.class);
                    // The artist screen receives every merged artist id joined with commas, such
                    // as "1,2", plus the tag name.
                    i.putExtra("Artist_Id", Formatter.join(selectedArtist.getRelatedIDs(), ","));
                    i.putExtra("Artist_Name", selectedArtist.getArtist());
                    startActivityForResult(i, PLAY_ARTIST_REQUEST);
                }

                @Override
                public void onRowLongClicked(View view, int position) {
                }
            });
            super.onPostExecute(result);
        }
    }

    /**
     * Album search, started by a finished songs search; it starts the artist search when done.
     */
    private class SearchAlbumsTask extends AsyncTask<String, Void, Object> {

        /**
         * Runs where the task is created, on the UI thread, so album taps are ignored until the
         * new list is shown, and onPostExecute reattaches the listener. Removing it first also
         * keeps the listener from being attached twice.
         */
        public SearchAlbumsTask() {
            albumRecyclerView.removeOnItemTouchListener(albumCardListener);
        }

        protected Object searchAlbums(String... queries) {

            // An empty query yields no albums without querying the repository.
            if (queries[0].isEmpty()){
                albums = new ArrayList<>();
            } else {
                albums = musicRepository.findAlbumsByTitle(context, queries[0]);
            }
            albumsAdapter = new AlbumsAdapter(context, albums);

            return null;
        }

        @Override
        protected Object doInBackground(String... params) {
            return searchAlbums(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (albums.size() > 0){
                albumResultLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                albumResultLayout.setVisibility(LinearLayout.GONE);
            }

            checkNoResult();

            // The adapter and touch listener go on together, so taps index into the list now
            // shown.
            albumRecyclerView.setAdapter(albumsAdapter);
            albumRecyclerView.addOnItemTouchListener(albumCardListener);

            // Continues the chain with the latest query, which is not necessarily the one this
            // task searched.
            artistTask = new SearchArtistTask();
            artistTask.execute(searchQuery);
        }
    }

    /**
     * Song search, the first step after every text change.
     */
    private class SearchSongsTask extends AsyncTask<String, Void, Object> {

        protected Object searchSongs(String... queries) {
            // An empty query yields no songs; otherwise the query is passed to findTracks as its
            // last filter argument.
            if (queries[0].isEmpty()){
                songs = new ArrayList<>();
            } else {
                songs = musicRepository.findTracks(context, null, null, null, queries[0]);
            }
            // A new adapter with its settings control hidden and the app font set, since the
            // earlier font pass ran before these rows existed.
            trackAdapter = new TrackListAdapter(context, songs);
            trackAdapter.setSettingVisibility(View.GONE);

            trackAdapter.setActiveFont(((MusicApplication) getApplication()).getActiveFont());
            return null;
        }

        @Override
        protected Object doInBackground(String... params) {
            return searchSongs(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (songs.size() > 0){
                songResultLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                songResultLayout.setVisibility(LinearLayout.GONE);
            }

            checkNoResult();

            songRecyclerView.setAdapter(trackAdapter);
            // The rows shown; a newer search may replace songs before its own rows are shown.
            final List<Song> shownSongs = songs;
            trackAdapter.setOnTrackRowClickListener(new TrackListAdapter.TrackRowClickListener() {
                @Override
                public void onRowClicked(View view, int position) {
                    Song selectedSong = shownSongs.get(position);

                    // When the full library loaded in onCreate holds more tracks than the player's
                    // queue, the queue is replaced by it so the tapped song can be found. For
                    // example, a queue of 12 album tracks and a library of 400 becomes the
                    // 400-track list before the lookup.
                    if (queuedSongs.size() > musicService.getQueuedTracks().size()) {
                        musicService.setQueuedTracks((ArrayList<Song>) queuedSongs);
                    }

                    int songPosition = getPositionInQueue(selectedSong);
                    // A song still absent from the queue is ignored; otherwise playback jumps to
                    // its index.
                    if (songPosition > -1) {
                        musicService.setSongPosition(songPosition);
                        musicService.play();
                    }
                }

                @Override
                public void onRowLongClicked(View view, int position) {
                }
            });

            // Starts the album step with the latest query.
            albumsTask = new SearchAlbumsTask();
            albumsTask.execute(searchQuery);
        }
    }
}
