/*
 * Shows one track's title, artist, album title, year and cover for editing, and writes the edited
 * title and artist back to the file. onCreate takes the song id from the saved state or the
 * launching intent, loads the song and its album from the local repository, and fills the inputs.
 * The fetch button runs a track lookup on the web in the background. If that lookup fails, it
 * chains into an album lookup, and both lookups write into the shared song and album fields before
 * the UI thread shows them. The repository stays open from onCreate until onDestroy, and saving
 * posts a tracks-changed event before the screen closes.
 */
package free.musicplayer.droidx.musicloops.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.transition.Slide;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.wang.avi.AVLoadingIndicatorView;

import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.model.Album;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.repositories.WebRepository;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurHelper;
import free.musicplayer.droidx.musicloops.utils.LanguageHelper;
import free.musicplayer.droidx.musicloops.utils.MusicUtility;
import free.musicplayer.droidx.musicloops.utils.StorageHelper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both of its buttons itself through the OnClickListener it implements, so clicks from the
 * fetch and save views arrive in one onClick.
 */
public class EditSongInfoActivity extends AppCompatActivity implements  View.OnClickListener {

    private StorageHelper storageHelper;
    private Context mContext;
    private byte[] downloadedBytes;

    /**
     * Loaded in onCreate. FetchInfoTask may overwrite its title and artist in memory from the web
     * response.
     */
    Song song;
    /**
     * Filled in onCreate. Either background task may set its title and artist; AlbumInfoFetchTask
     * reads those values as its query.
     */
    Album album;

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Tinted by setupTheme according to the active application theme.
     */
    private View overlay;

    ImageView albumThumbView;
    EditText trackTitleInput;
    EditText artistNameInput;
    EditText albumYearInput;
    EditText albumTitleInput;
    Button fetchButton;
    ImageView saveTrackInfoView;

    /**
     * Used only between open in onCreate and close in onDestroy.
     */
    MusicRepository musicRepository = new MusicRepository();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivityTransitions();
        storageHelper = new StorageHelper(this);

        // On a restore the id comes from the saved bundle; on a fresh launch it comes from the
        // intent extras below, defaulting to 0 when there are no extras.
        Long songId = (savedInstanceState== null) ? null : (Long) savedInstanceState.getSerializable("Song_Id");
        if (savedInstanceState== null) {
            Bundle extras = getIntent().getExtras();
            songId = extras == null ? 0 : extras.getLong("Song_Id");
        }


        // Opened before findTracksId and findAlbumById run further down in onCreate.
        musicRepository.open(this);


        // Kept for setAlbumArt and for the tasks, which need a context to decode and load bitmaps.
        this.mContext = this;

        setContentView(R.layout.activity_edit_song_info);
        overlay = findViewById(R.id.theme_overlay);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        // A transparent expanded title keeps the toolbar text hidden while the header is expanded.
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));

        this.trackTitleInput     = (EditText)findViewById(R.id.track_title);
        this.albumTitleInput     = (EditText)findViewById(R.id.album_title);
        this.artistNameInput     = (EditText)findViewById(R.id.artist_name);
        this.albumYearInput      = (EditText)findViewById(R.id.album_year);
        this.albumThumbView      = (ImageView)findViewById(R.id.album_thumb);
        this.fetchButton         = (Button)findViewById(R.id.fetch_song_info_last_fm);
        this.saveTrackInfoView   = (ImageView) findViewById(R.id.save_track_info);
        // Both views route to this activity's onClick, which tells them apart by view id.
        this.saveTrackInfoView.setOnClickListener(this);
        this.fetchButton.setOnClickListener(this);

        this.song = this.musicRepository.findTracksId(this, songId);
        // album stays null when no song is found, and both fetch tasks dereference it. A song whose
        // album is not found gets an empty one, for the fetch to fill.
        this.album = song == null ? null : this.musicRepository.findAlbumById(this, song.getAlbumId());
        if (song != null && album == null) album = new Album(song.getAlbumId());

        if (song != null) {

            // A fresh lookup into a local variable that shadows the field. The inputs are filled
            // only when the repository actually has the album, so a placeholder album leaves them
            // empty.
            Album album = this.musicRepository.findAlbumById(this, song.getAlbumId());
            if(album != null)
            {
                this.albumTitleInput.setText(album.getTitle());
                this.albumYearInput.setText(album.getYear());
                // Passing a null bitmap makes setAlbumArt decode the album's thumbnail URI
                // instead.
                setAlbumArt(null, album.getThumbnail());
            }
            this.trackTitleInput.setText(song.getTitle());
            this.artistNameInput.setText(song.getArtist());
        }

        applyPalette();
        setupTheme();

    }

    /**
     * Sets the gradient shown when the toolbar collapses, then resumes any postponed enter
     * transition.
     */
    private void applyPalette() {
        Drawable contentScrim = getResources().getDrawable(R.drawable.dynamic_gradient);

        this.collapsingToolbarLayout.setContentScrim(contentScrim);
        supportStartPostponedEnterTransition();
    }
    /**
     * Starts the track lookup only; the album lookup is chained from its onPostExecute when it
     * fails.
     */
    private void fetchSongInfo() {
        new EditSongInfoActivity.FetchInfoTask().execute();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initActivityTransitions() {

        // Window slide transitions need Lollipop or newer. The status bar is excluded so it stays
        // in place while the content slides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.excludeTarget(android.R.id.statusBarBackground, true);
            getWindow().setEnterTransition(slide);
            getWindow().setReturnTransition(slide);
        }
    }
    /**
     * Builds a new Song with the original id, thumbnail, album id and file path but the edited
     * title and artist. The album and year inputs are not written. Returns false on any of the
     * four tag or IO exceptions, true otherwise.
     */
    private boolean saveInfo()
    {
        Song originSong = this.song;
        Song song = new Song(
                originSong.getId(),
                this.trackTitleInput.getText().toString(),
                this.artistNameInput.getText().toString(),
                originSong.getThumbnail(),
                originSong.getAlbumId(),
                originSong.getSongFile().getPath());

        try {
            MusicUtility.updateSongInfo(song);
        } catch (InvalidDataException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (UnsupportedTagException e) {
            e.printStackTrace();
            return false;
        } catch (NotSupportedException e) {
            e.printStackTrace();
            return false;
        }

        // Posted only when the tag update succeeded; a failure returns false above.
        EventBus.getDefault().post(new MessageEvent(MusicRepository.TRACKS_DATA_CHANGED));
        return true;
    }

    /**
     * Shows either the given bitmap or, when it is null, the one decoded from the URI. The blur
     * runs on a 100x100 copy with radius 15, and the full bitmap goes to the thumbnail.
     */
    private void setAlbumArt(final Bitmap bmp, final Uri albumImgUrl) {

        Bitmap bitmap;
        if(bmp == null)
        {
            bitmap = BitmapBlurHelper.getBitmapFromUri(this.mContext, albumImgUrl);

        }
        else {
            bitmap = bmp;
        }

        ImageView imgBlur = (ImageView) findViewById(R.id.blurredImg);
        // Same view as the albumThumbView field.
        ImageView imgAlbumThumb = (ImageView) findViewById(R.id.album_thumb);

        Bitmap output = Bitmap.createScaledBitmap(bitmap, 100, 100, false);

        // Blur image and set
        output = BitmapBlurHelper.blur(mContext, output, 15);
        imgBlur.setImageBitmap(output);
        imgAlbumThumb.setImageBitmap(bitmap);

    }

    private void setupTheme() {

        // A theme value that matches none of the four cases leaves the overlay as laid out. Only
        // theme 4 also forces the overlay fully opaque.
        int activeTheme = ((MusicApplication) getApplication()).getActiveTheme();
        switch (activeTheme) {
            case Constant.THEME_1:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme1));

                break;
            case Constant.THEME_2:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme2));

                break;
            case Constant.THEME_3:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme3));

                break;
            case Constant.THEME_4:
                overlay.setBackground(ContextCompat.getDrawable(this, R.drawable.gradient_theme4));
                overlay.setAlpha(1f);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate after a restore; 0 finds no song, as when the song was not found.
        outState.putSerializable("Song_Id", song == null ? 0L : song.getId());
    }

    @Override
    protected void onDestroy() {
        // Closed here, after all repository lookups in onCreate are done.
        this.musicRepository.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case (R.id.fetch_song_info_last_fm):
                // Resets the button background before the lookup starts.
                fetchButton.setBackgroundResource(R.drawable.button_bg);
                fetchSongInfo();
                break;
            case (R.id.save_track_info):
                // saveInfo runs synchronously, so the tag write finishes before the activity
                // closes; when it fails the screen stays open with the inputs.
                if (saveInfo())
                    finish();
        }
        // Runs after either case, including when a save fails and the screen stays open.
        fetchButton.setBackgroundResource(R.drawable.button_bg);
    }
    /**
     * Runs the track-level web lookup. Its views are looked up when the task is constructed on the
     * UI thread. A null exception after doInBackground means success; an error response, a JSON
     * failure or an image load failure sets it.
     */
    private class FetchInfoTask extends AsyncTask {

        RelativeLayout aviLayout = (RelativeLayout) findViewById(R.id.avi_layout);
        AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);

        Exception exception = null;
        Bitmap albumBitmap = null;

        @Override
        protected Object doInBackground(Object[] params) {


            // Artist and title are joined into one parameter; artist "A" and title "B" give
            // "A&track=B".
            String responsetext = new WebRepository().get("track.getInfo", song.getArtist() + "&track=" + song.getTitle(), "artist");
            try {
                JSONObject jsonTrack = new JSONObject(responsetext);
                // Setting exception here makes onPostExecute fall back to AlbumInfoFetchTask.
                if(jsonTrack.has("error"))
                {
                    exception = new Exception();
                    return null;
                }


                jsonTrack = jsonTrack.getJSONObject("track");

                // Changes the in-memory song only; saving later reads the inputs, not these
                // fields.
                song.setTitle(jsonTrack.getString("name"));

                //extract artist if there is
                JSONObject jsonArtist = jsonTrack.getJSONObject("artist");
                if (jsonArtist != null)
                    song.setArtist(jsonArtist.getString("name"));

                JSONObject jsonAlbum = jsonTrack.getJSONObject("album");
                if (jsonAlbum == null) {
                    return null;
                }
                // These album fields become the query of AlbumInfoFetchTask if the image load
                // below fails.
                album.setTitle(jsonAlbum.getString("title"));
                album.setArtist(jsonAlbum.getString("artist"));

                JSONArray jsonImageArr = jsonAlbum.getJSONArray("image");
                if (jsonImageArr == null || jsonImageArr.length() <= 0) {
                    return null;
                }
                // Takes the last entry of the image array; with four images that is index 3.
                String imageUrl = jsonImageArr.getJSONObject(jsonImageArr.length() - 1).getString("#text");

                try {
                    if(mContext != null)
                        albumBitmap = Glide.with(mContext).load(imageUrl).asBitmap().into(-1, -1).get();

                } catch (InterruptedException e) {
                    exception = e;
                } catch (ExecutionException e) {
                    exception = e;
                }

            } catch (JSONException e) {
                exception = e;

            }
            // The result is always null; the outcome is carried in the exception and albumBitmap
            // fields.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            super.onPostExecute(result);
            if (exception == null) {
                // Show the fetched info
                trackTitleInput.setText(song.getTitle());
                albumTitleInput.setText(album.getTitle());
                artistNameInput.setText(song.getArtist());
                setAlbumArt(albumBitmap, null);


                // On the fallback path the overlay stays visible until AlbumInfoFetchTask clears
                // it.
                aviLayout.setBackgroundResource(0);
                aviIndicator.smoothToHide();

            } else {
                // Starts the album-level lookup as the second attempt.
                new EditSongInfoActivity.AlbumInfoFetchTask().execute();
            }

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the indicator and overlay appear
            // first.
            aviIndicator.smoothToShow();
            aviLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.overlay));
            super.onPreExecute();
        }
    }

    /**
     * Runs the album-level web lookup with the album's current title and artist. An error response
     * returns without setting exception, so onPostExecute still shows the album's existing title.
     */
    private class AlbumInfoFetchTask extends AsyncTask {

        RelativeLayout aviLayout = (RelativeLayout) findViewById(R.id.avi_layout);
        AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);

        Exception exception = null;
        Bitmap albumBitmap = null;

        @Override
        protected Object doInBackground(Object[] params) {

            // Title "X" and artist "Y" give the parameter "X&artist=Y".
            String responseText = new WebRepository().get("album.getInfo", album.getTitle() + "&artist=" + album.getArtist(), "album");

            try {
                JSONObject json = new JSONObject(responseText);
                if(json.has("error"))
                {
                    return null;
                }
                JSONObject jsonAlbum = json.getJSONObject("album");

                if (jsonAlbum == null) {
                    return null;
                }
                // Overwrites the album's title and artist, which onPostExecute then shows.
                album.setTitle(jsonAlbum.getString("title"));
                album.setArtist(jsonAlbum.getString("artist"));

                JSONArray jsonImageArr = jsonAlbum.getJSONArray("image");
                if (jsonImageArr == null || jsonImageArr.length() <= 0) {
                    return null;
                }
                // As in the track lookup, the last image entry is used.
                String imageUrl = jsonImageArr.getJSONObject(jsonImageArr.length() - 1).getString("#text");

                try {
                    if(mContext != null)
                        albumBitmap = Glide.with(mContext).load(imageUrl).asBitmap().into(-1, -1).get();

                } catch (InterruptedException e) {
                    exception = e;
                } catch (ExecutionException e) {
                    exception = e;
                }

            } catch (JSONException e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            super.onPostExecute(result);

            if (exception == null) {
                // Show the fetched info
                albumTitleInput.setText(album.getTitle());
                // The artist input is filled from the song, not from the album artist set above.
                artistNameInput.setText(song.getArtist());
                setAlbumArt(albumBitmap, null);

            }

            // Hides the indicator whatever the outcome, which ends the fetch chain.
            aviLayout.setBackgroundResource(0);
            aviIndicator.smoothToHide();

        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LanguageHelper with the English language constant on
        // every attach.
        super.attachBaseContext(LanguageHelper.onAttach(newBase, Constant.LANGUAGE_ENGLISH));
    }
}
