/*
 * Lists every playlist with its track count in a vertical RecyclerView, opens a playlist's tracks
 * or its options sheet on row taps, and acts on the flags the sheet reports back. Reads go through
 * MusicRepository inside AsyncTasks: doInBackground fills the shared playlists list and adapter,
 * and onPostExecute touches the views. selectedPlaylist, set by each row tap, tells the later
 * count refresh and the queue task which playlist to use. The repository is opened in onCreate and
 * closed in onPause.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import free.musicplayer.droidx.musicloops.DividerItemDecoration;
import free.musicplayer.droidx.musicloops.MainActivity;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.activities.PlaylistTracksActivity;
import free.musicplayer.droidx.musicloops.adapter.PlaylistAdapter;
import free.musicplayer.droidx.musicloops.model.Playlist;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;

import java.util.List;

public class PlaylistFragment extends Fragment implements PlaylistAdapter.PlaylistClickListener, PlaylistBottomDialogSheetFragment.OnDialogDismiss {
    RecyclerView recyclerView;
    MusicRepository musicRepository;
    PlaylistAdapter playlistAdapter;
    List<Playlist> playlists;
    Playlist selectedPlaylist;
    RelativeLayout noPlaylistLayout;
    MusicLoopService musicLoopService;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Found through the activity, whose view hierarchy holds this fragment's inflated layout
        // by now.
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view_playlist);
        noPlaylistLayout = (RelativeLayout) getActivity().findViewById(R.id.no_playlist_layout);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), R.drawable.divider);
        recyclerView.addItemDecoration(itemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // The host must be MainActivity. The service is fetched once here and may be null, which
        // AddToQueueTask checks.
        musicLoopService = ((MainActivity) getActivity()).getMusicSrv();

        new PlaylistTask().execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called, where the sort item is hidden.
        this.setHasOptionsMenu(true);
        musicRepository = new MusicRepository();
        musicRepository.open(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        musicRepository.close();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The host menu must contain action_sort, or findItem returns null here.
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after a row has been chosen. It recounts that one playlist, so coming back to
        // this screen updates its count without a full reload.
        if(selectedPlaylist != null) {
            new UpdatedPlaylistTracksCountTask().execute();
        }
    }

    @Override
    public void onRowClicked(View view, int position) {
        // position indexes the playlists field, which matches the adapter once PlaylistTask has
        // finished.
        selectedPlaylist = playlists.get(position);
        if(view.getId() == R.id.playlist_setting) {
            PlaylistBottomDialogSheetFragment bottomSheetDialogFragment = PlaylistBottomDialogSheetFragment.getNewInstance(selectedPlaylist);
            bottomSheetDialogFragment.show(getFragmentManager(),"PBDSheet");
            // Set after show(), because the sheet reads the listener only when one of its actions
            // is tapped.
            bottomSheetDialogFragment.setOnDialogDismiss(this);
        } else {
            // Counts come from PlaylistTask or the recount task. An empty playlist shows a toast
            // instead of opening the tracks screen.
            if(selectedPlaylist.getNumberOfSongs() > 0) {
                Intent intent = new Intent(getActivity(), PlaylistTracksActivity.class);
                intent.putExtra("Playlist_Id", selectedPlaylist.getId());
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), getString(R.string.noSongWarning), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * A long press on any part of the row opens the same sheet as the settings icon.
     */
    @Override
    public void onRowLongClicked(View view, int position) {
        selectedPlaylist = playlists.get(position);
        PlaylistBottomDialogSheetFragment bottomSheetDialogFragment = PlaylistBottomDialogSheetFragment.getNewInstance(selectedPlaylist);
        bottomSheetDialogFragment.show(getFragmentManager(),"PBDSheet");
        bottomSheetDialogFragment.setOnDialogDismiss(this);
    }

    @Override
    public void dismissWithResult(int flag) {
        // PLAYLIST_QUEUED appends the selected playlist to the service queue. PLAYLIST_UPDATED
        // reloads every playlist, since a rename or delete changes the list. Any other flag
        // recounts only the selected playlist.
        switch (flag) {
            case Constant.PLAYLIST_QUEUED:
                new AddToQueueTask().execute();
                break;
            case Constant.PLAYLIST_UPDATED:
                new PlaylistTask().execute();
                break;
            default:
                if(selectedPlaylist != null)
                new UpdatedPlaylistTracksCountTask().execute();
                break;
        }
    }

    /**
     * Reloads all playlists with one query for the list and one count query per playlist, so n
     * playlists cost n + 1 reads. The adapter is built in the background and attached on the main
     * thread.
     */
    private class PlaylistTask extends AsyncTask {
        // Taken on the main thread: after a detach getActivity() is null in doInBackground.
        private Activity activity = getActivity();

        @Override
        protected Object doInBackground(Object[] objects) {
           playlists = musicRepository.findAllPlaylists(activity);
            for(int i=0; i<playlists.size(); i++) {
                int trackCount = musicRepository.findPlaylistTrackCount(activity, playlists.get(i).getId());
                playlists.get(i).setNumberOfSongs(trackCount);
            }
            playlistAdapter = new PlaylistAdapter(activity, playlists);
            playlistAdapter.setActiveFont(((MusicApplication) activity.getApplication()).getActiveFont());
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            recyclerView.setAdapter(playlistAdapter);
            playlistAdapter.setOnPlaylistClickListener(PlaylistFragment.this);
            // The empty message is shown only when the reload finds no playlists.
            if(playlists.size() == 0) {
                noPlaylistLayout.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(o);
        }

    }

    /**
     * Finds the selected playlist by id, recounts its tracks and redraws only that row.
     */
    private class UpdatedPlaylistTracksCountTask extends AsyncTask {
        int playlistIndex = -1;
        boolean found = false;
        @Override
        protected Object doInBackground(Object[] objects) {
            // Any exception is swallowed. found then keeps the value it had, and the row is
            // redrawn only if it is true.
            try {
                for(Playlist playlist : playlists) {
                    // Incremented before the comparison, so on a match it holds that playlist's
                    // index: a match at the third playlist leaves 2. A deleted playlist is never
                    // found, and nothing changes.
                    playlistIndex++;
                    if(playlist.getId() == selectedPlaylist.getId()) {
                        found = true;
                        break;
                    }
                }
                if(found) {
                    playlists.get(playlistIndex).setNumberOfSongs(musicRepository.findPlaylistTrackCount(getContext(), selectedPlaylist.getId()));
                }
            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The bound check guards against a list that shrank after the index was found.
            if(found && playlistIndex < playlistAdapter.getItemCount()) {
                    playlistAdapter.notifyItemChanged(playlistIndex);
            }

            super.onPostExecute(o);
        }
    }

    /**
     * Appends the selected playlist's tracks to the end of the list that the service's
     * getQueuedTracks returns. added is set only when the selection, the service and the track
     * list are all present and the append ran. A thrown exception is kept, and no toast appears.
     */
    private class AddToQueueTask extends AsyncTask {
        Exception exception;
        boolean added;
        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                 if(selectedPlaylist != null) {
                     List<Song> playlistTracks = musicRepository.findTracksByPlaylistId(getContext(), selectedPlaylist.getId());
                     if(musicLoopService != null && playlistTracks != null) {
                         musicLoopService.getQueuedTracks().addAll(playlistTracks);
                         added = true;
                     }
                 }
            } catch (Exception ex) {
                exception = ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The success toast shows only when the tracks were added.
            if(added) {
                Toast.makeText(getContext(), getString(R.string.playlist_queue_success), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
