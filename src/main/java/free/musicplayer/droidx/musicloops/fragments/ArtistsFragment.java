/*
 * Lists artists merged by tag, one row for each tag, and opens an artist screen for a picked row.
 * onActivityCreated sets up the RecyclerView and starts ArtistsDataTask. That task reads all
 * artists off the main thread, sums track counts and collects artist ids for each tag, and builds
 * the adapter. Its onPostExecute closes the repository, wires row clicks and attaches the adapter.
 * A click starts ArtistActivity with the joined ids and the tag name, and on return
 * onActivityResult re-reads the selected entry's thumbnail path. The options menu's sort item is
 * hidden here.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import free.musicplayer.droidx.musicloops.DividerItemDecoration;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.activities.ArtistActivity;
import free.musicplayer.droidx.musicloops.adapter.ArtistsAdapter;
import free.musicplayer.droidx.musicloops.model.Artist;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.Formatter;
import free.musicplayer.droidx.musicloops.utils.StorageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class ArtistsFragment extends Fragment {
    private RecyclerView recyclerView;

    /**
     * The task replaces this list twice, first with the raw artists and then with one merged entry
     * per tag. Click positions index the merged list.
     */
    List<Artist> artists = new ArrayList<>();
    private ArtistsAdapter adapter;
    private ArtistsDataTask artistsDataTask;
    /**
     * Request code that lets onActivityResult recognise the return from ArtistActivity.
     */
    private final int PLAY_ARTIST_REQUEST = 111;
    private StorageHelper storageHelper;
    /**
     * Set on a row click and read in onActivityResult. It is null until a row has been clicked.
     */
    private Artist selectedArtist;

    public ArtistsFragment() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view from onCreateView exists by this point, so getView() is non-null here.
        recyclerView = (RecyclerView) getView().findViewById(R.id.artist_recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Created before the task starts, because doInBackground uses it for thumbnail paths.
        storageHelper = new StorageHelper(getContext());
        artistsDataTask = new ArtistsDataTask(getContext());
        // The adapter reaches the RecyclerView only when this task finishes.
        artistsDataTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the artist screen counts, and only after a row was picked.
        // resultCode is not checked, so the path is re-read even when that screen was cancelled.
        if (requestCode == PLAY_ARTIST_REQUEST && selectedArtist != null) {
            // The thumbnail is looked up by the entry's name, which is the tag name used in
            // doInBackground.
            selectedArtist.setThumbFileName(storageHelper.getArtistThumbPath(selectedArtist.getArtist()));
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_artists, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loads all artists from the repository and folds them into one entry per tag. The activity is
     * taken on the calling thread, so a detach while the load runs leaves it usable.
     */
    public class ArtistsDataTask extends AsyncTask {
        MusicRepository musicRepository = new MusicRepository();
        Activity activity = getActivity();

        ArtistsDataTask(Context context) {
            musicRepository = new MusicRepository();
            // Opened on the calling thread and closed in onPostExecute, so it stays open for the
            // whole background load.
            musicRepository.open(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // An artist with several tags is counted under each of them by the loop below.
            artists = musicRepository.findAllArtists(activity);
            // Group artists by tag, summing track counts and collecting the related artist ids
            TreeMap<String, Integer> tagTrackCounts = new TreeMap<>();
            HashMap<String, List<Long>> tagArtistIds = new HashMap<>();
            for (Artist artist : artists) {
                for (String tag : artist.getArtistTags()) {
                    // For example, artist 7 with 5 tracks and artist 9 with 3 tracks, both tagged
                    // rock, give rock a count of 8 and ids [7, 9].
                    if (tagTrackCounts.containsKey(tag)) {
                        List<Long> ids = tagArtistIds.get(tag);
                        ids.add(artist.getArtistId());
                        tagArtistIds.put(tag, ids);
                        tagTrackCounts.put(tag, tagTrackCounts.get(tag) + artist.getTrackCount());
                    } else {
                        tagTrackCounts.put(tag, artist.getTrackCount());
                        List<Long> ids = new ArrayList<>();
                        ids.add(artist.getArtistId());
                        tagArtistIds.put(tag, ids);
                    }
                }
            }
            // From here on, artists holds only the merged entries, the list that the adapter and
            // the click handler both index.
            artists = new ArrayList<>();
            for (String name :
                    tagTrackCounts.keySet()) {
                Artist artist = new Artist();
                artist.setArtist(name);
                artist.setTrackCount(tagTrackCounts.get(name));
                artist.setRelatedIDs(tagArtistIds.get(name));
                // Thumbnails are keyed by the tag name, the same key onActivityResult uses.
                artist.setThumbFileName(storageHelper.getArtistThumbPath(name));
                artists.add(artist);
            }
            // Built in the background but attached to the RecyclerView only in onPostExecute, on
            // the main thread.
            adapter = new ArtistsAdapter(activity, artists);
            adapter.setActiveFont(((MusicApplication) activity.getApplication()).getActiveFont());
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Closes the repository opened in the constructor once the load is done.
            musicRepository.close();
            adapter.setOnTrackRowClickListener(new ArtistsAdapter.TrackRowClickListener() {
                @Override
                public void onRowClicked(View v, int position) {
                    // position indexes the merged list, so the selected entry is a tag together
                    // with its related artist ids.
                    selectedArtist = artists.get(position);
                    Intent intent = new Intent(getActivity(), ArtistActivity.class);
                    // The ids are joined with commas under Artist_Id, the key and separator that
                    // ArtistTracksFragment splits on.
                    intent.putExtra("Artist_Id", Formatter.join(selectedArtist.getRelatedIDs(), ","));
                    intent.putExtra("Artist_Name", selectedArtist.getArtist());
                    // Started for a result so that onActivityResult can re-read this entry's
                    // thumbnail path on return.
                    startActivityForResult(intent, PLAY_ARTIST_REQUEST);
                }

                @Override
                public void onRowLongClicked(View v, int position) {

                }
            });
            recyclerView.setAdapter(adapter);
            super.onPostExecute(o);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Sorting is hidden because the list is in tag order from the TreeMap.
        menu.findItem(R.id.action_sort).setVisible(false);
    }
}
