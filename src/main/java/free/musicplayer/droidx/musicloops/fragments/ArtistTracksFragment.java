/*
 * Shows the tracks of one or more artists in a list and passes clicks to the shared playback
 * service. onCreate splits the comma-separated id argument, gathers each artist's tracks from the
 * repository into tracks, looks up the service and posts an INIT event. onCreateView finds the
 * RecyclerView, and onActivityCreated binds an adapter over that same tracks list and builds the
 * bottom-sheet visibility map. A plain click queues the whole list in the service and plays from
 * the clicked row. A click on the row's setting view, or a long click, opens the track's bottom
 * sheet with that map.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import free.musicplayer.droidx.musicloops.DividerItemDecoration;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.activities.ArtistActivity;
import free.musicplayer.droidx.musicloops.adapter.TrackListAdapter;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ArtistTracksFragment extends Fragment implements TrackListAdapter.TrackRowClickListener {

    RecyclerView recyclerView;
    TrackListAdapter trackAdapter;
    /**
     * Replaced in onCreate. Both the adapter and setQueuedTracks are given this one list, so a row
     * position is used directly as the queue position.
     */
    List<Song> tracks = new ArrayList<>();
    MusicRepository musicRepository;
    MusicLoopService musicLoopService;
    /**
     * Maps bottom-sheet item ids to whether this screen offers them. It stays null until
     * onActivityCreated calls setBottomSheetItemVisible.
     */
    SparseBooleanArray bottomSheetItemVisibility;

    public ArtistTracksFragment() {
        // Required empty public constructor
    }
    

    /**
     * The value is stored under Artist_Id. onCreate splits it on commas and parses each part as a
     * long, so it must be one or more numeric ids such as "12,40".
     */
    public static ArtistTracksFragment newInstance(String artist) {
        ArtistTracksFragment fragment = new ArtistTracksFragment();
        Bundle args = new Bundle();
        args.putString("Artist_Id", artist);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Returns the index in tracks of the song the service is playing, or -1 when nothing plays or
     * that song is not in this list. When the service is not playing, id is -1, which matches a
     * row only if a track has id -1.
     */
    private int getPlayingPosInArtist() {
        long id = (musicLoopService.isPlaying()) ? musicLoopService.getCurrentSong().getId() : -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // This runs after onCreateView, so recyclerView is already set. The adapter wraps the
        // tracks list as onCreate filled it.
        trackAdapter = new TrackListAdapter(getActivity(),tracks);
        trackAdapter.setActiveFont(((MusicApplication)getActivity().getApplication()).getActiveFont());
        trackAdapter.setOnTrackRowClickListener(this);
        recyclerView.setAdapter(trackAdapter);
        // The map must exist before the first click, because both click handlers pass it to the
        // sheet.
        setBottomSheetItemVisible();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument holds a comma-separated list of artist ids
        String[] artistIds = getArguments().getString("Artist_Id").split(",");
        musicRepository = new MusicRepository();
        musicRepository.open(getContext());
        tracks = new ArrayList<>();
        for (int i = 0; i < artistIds.length; i++) {
            // Long.parseLong throws on an empty or non-numeric part. "3,4," still works because
            // split drops trailing empty strings, but "3,,4" yields an empty middle part and
            // fails.
            tracks.addAll(musicRepository.findTracksByArtistId(getActivity(), Long.parseLong(artistIds[i])));
        }
        // The repository is open only for these lookups.
        musicRepository.close();
        musicLoopService = ((MusicApplication) getActivity().getApplication()).getMusicSrv();
        // Posted on each onCreate, after tracks has been loaded.
        EventBus.getDefault().post(new MessageEvent(ArtistActivity.INIT));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_artist_tracks, container, false);
        // Only looked up here. onActivityCreated sets the layout manager, decoration and adapter.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_alb);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A fresh map is built on each call. Four items are offered (true) and four are held back
     * (false), and every sheet opened from this screen gets this same map.
     */
    private void setBottomSheetItemVisible() {
        bottomSheetItemVisibility = new SparseBooleanArray();
        bottomSheetItemVisibility.put(R.id.add_to_playlist, true);
        bottomSheetItemVisibility.put(R.id.add_to_loop, true);
        bottomSheetItemVisibility.put(R.id.view_album, true);
        bottomSheetItemVisibility.put(R.id.watch_video, false);
        bottomSheetItemVisibility.put(R.id.hide_from_player, true);
        bottomSheetItemVisibility.put(R.id.edit_track_info, false);
        bottomSheetItemVisibility.put(R.id.set_ringtone, false);
        bottomSheetItemVisibility.put(R.id.add_loop_queue, false);
    }

    @Override
    public void onRowClicked(View v, int position) {
        // A click on the row's track_setting view opens the sheet instead of playing.
        if (v.getId() == R.id.track_setting) {
            TrackBottomDialogSheetFragment fragment = TrackBottomDialogSheetFragment.
                    getNewInstance(tracks.get(position), bottomSheetItemVisibility);
            fragment.show(getActivity().getSupportFragmentManager(), "Dialog");

        } else {
            // Playback starts first. clearSelections then toggleSelection leaves only the clicked
            // row highlighted.
            setArtistAndPlaySong(position);
            trackAdapter.clearSelections();
            trackAdapter.toggleSelection(position);
        }
    }

    private void setArtistAndPlaySong(int position) {
        // The cast relies on tracks being an ArrayList, which onCreate ensures. The whole artist
        // list becomes the queue, so list position 3 plays queue item 3.
        musicLoopService.setQueuedTracks((ArrayList<Song>) tracks);
        musicLoopService.setSongPosition(position);
        // setSongPosition runs before play so that the chosen position is the one started.
        musicLoopService.play();
    }

    @Override
    public void onRowLongClicked(View v, int position) {
        TrackBottomDialogSheetFragment fragment = TrackBottomDialogSheetFragment.
                getNewInstance(tracks.get(position), bottomSheetItemVisibility);
        fragment.show(getActivity().getSupportFragmentManager(), "Dialog");

    }
}
