/*
 * Shows every track from MusicRepository in a RecyclerView and keeps the MusicLoopService queue
 * and the highlighted row in step with it. onActivityCreated opens the repository, takes the
 * service from MainActivity and starts TracksDataTask, which loads the sorted tracks in the
 * background, then wires row clicks, attaches the adapter and calls init on the main thread.
 * songList is the shared state: adapter positions, selectSong and the bottom sheet index into it,
 * and the service queue is compared with it by reference. Events heard between onResume and
 * onDestroy move the highlight or rerun the load through RefreshTrackList.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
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
import free.musicplayer.droidx.musicloops.MainActivity;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.adapter.TrackListAdapter;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TracksFragment extends Fragment {

    private RecyclerView recyclerView;
    private TrackListAdapter trackListAdapter;
    private TracksDataTask tracksDataTask;
    /**
     * Rows shown by the adapter. Each load assigns a new list object rather than filling this one,
     * so a reference check against the service queue tells whether the queue is this list.
     */
    private List<Song> songList = new ArrayList<>();

    private MusicRepository musicRepository = new MusicRepository();
    private MusicLoopService musicSrv;
    /**
     * Which bottom sheet actions a track offers, keyed by menu item id; the same map is passed to
     * every sheet opened from a row.
     */
    private SparseBooleanArray bottomSheetItemsVisibility;

    public TracksFragment() {
        // Required empty public constructor
    }

    /**
     * Linear scan by song id; returns the first matching index, or -1 when the id is absent or
     * songList is empty. Example: ids [7, 3, 9] with songId 9 give 2.
     */
    private int getPositionInSongList(long songId) {

        for (int i = 0; i < songList.size(); i++) {
            if (songList.get(i).getId() == songId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Highlights the playing song once after the first load. With no service queue, songList
     * becomes the service list and the service position is used directly; otherwise the queue
     * position is translated by song id, e.g. queue ids [5, 8] at position 1 against songList [2,
     * 8, 5] highlight row 1. A position at or past the end of the queue is used unchanged.
     */
    private void init() {

        List<Song> queuedList = musicSrv.getQueuedTracks();
        int currentSongPos;

        if (queuedList == null) {
            musicSrv.setList((ArrayList<Song>) songList);
            currentSongPos = musicSrv.getSongPosition();
        } else {

            currentSongPos = musicSrv.getSongPosition();

            if (currentSongPos < queuedList.size()) {
                Song currentSong = queuedList.get(currentSongPos);
                currentSongPos = getPositionInSongList(currentSong.getId());
            }
        }

        trackListAdapter.clearSelections();
        trackListAdapter.toggleSelection(currentSongPos);

        EventBus.getDefault().post(new MessageEvent(MusicLoopService.INIT_VIEW));

    }

    /**
     * param1 and param2 are not read; every instance gets an empty arguments bundle.
     */
    public static TracksFragment newInstance(String param1, String param2) {
        TracksFragment fragment = new TracksFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * pos is an index into songList, so the service queue is swapped for songList unless it is
     * that list already.
     */
    private void selectSong(int pos) {

        if (songList != musicSrv.getQueuedTracks()) {
            musicSrv.setQueuedTracks((ArrayList<Song>) songList);
        }

        musicSrv.setSongPosition(pos);
        musicSrv.play();
    }

    /**
     * Tracks in this list offer adding to a playlist or loop, viewing the album and hiding;
     * removing from a playlist, video, editing and ringtone stay off.
     */
    private void setBottomSheetItemVisible() {
        bottomSheetItemsVisibility = new SparseBooleanArray();
        bottomSheetItemsVisibility.put(R.id.add_to_playlist, true);
        bottomSheetItemsVisibility.put(R.id.remove_from_playlist, false);
        bottomSheetItemsVisibility.put(R.id.add_to_loop, true);
        bottomSheetItemsVisibility.put(R.id.view_album, true);
        bottomSheetItemsVisibility.put(R.id.watch_video, false);
        bottomSheetItemsVisibility.put(R.id.hide_from_player, true);
        bottomSheetItemsVisibility.put(R.id.edit_track_info, false);
        bottomSheetItemsVisibility.put(R.id.set_ringtone, false);
    }

    private void updateTracksData() {

        new RefreshTrackList().execute();
    }

    /**
     * Needs the view from onCreateView, since getView() is used below. The repository opened here
     * is closed in onDestroy. The adapter made here wraps the still-empty songList; TracksDataTask
     * replaces it and attaches its own only in onPostExecute.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        musicRepository.open(getContext());

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        trackListAdapter = new TrackListAdapter(getContext(), songList);
        // Set before the task starts: its doInBackground reads musicSrv.
        musicSrv = ((MainActivity) getActivity()).getMusicSrv();
        tracksDataTask = new TracksDataTask();
        tracksDataTask.execute();

        // Runs synchronously here, so the map exists before onPostExecute, which comes later on
        // the main thread, installs the row click listener that reads it.
        setBottomSheetItemVisible();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    /**
     * Undoes the EventBus registration from onResume and closes the repository opened in
     * onActivityCreated; since onPause does not unregister, events still arrive while paused.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        musicRepository.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Delivered on the main thread. A play event moves the highlight to the service's current song
     * and calls setAviVisibility(VISIBLE); visibility, data-change and sort events reload the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        if (event.message.equals(MusicLoopService.ACTION_PLAY_TRACK)) {
            List<Song> queuedList = musicSrv.getQueuedTracks();
            int currentSongPos = musicSrv.getSongPosition();

            // Only this list itself shares indices with the queue. Any other queue, even one of
            // the same size, has its index translated by song id.
            if (songList != queuedList) {

                currentSongPos = getPositionInSongList(queuedList.get(currentSongPos).getId());

            }

            trackListAdapter.clearSelections();
            trackListAdapter.toggleSelection(currentSongPos);

            trackListAdapter.setAviVisibility(View.VISIBLE);

        } else if (event.message.equals(MusicLoopService.TRACK_VISIBLE) || event.message.equals(MusicLoopService.TRACK_HIDDEN) ||
                event.message.equals(MusicRepository.TRACKS_DATA_CHANGED) || event.message.equals(Constant.SORTING_CHANGED)) {
            updateTracksData();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The check is needed because the registration survives pause and resume, and EventBus
        // throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * First load. The background step reads the sorted tracks, may hand them to the service as its
     * queue and builds the adapter; onPostExecute then finishes the setup on the main thread.
     */
    private class TracksDataTask extends AsyncTask<Object, Integer, Object> {
        // Taken on the main thread: after a detach getActivity() is null in doInBackground.
        private Activity activity = getActivity();

        @Override
        protected Object doInBackground(Object[] params) {

            musicRepository.setOrderBy(((MusicApplication) activity.getApplication()).getSortType());

            songList = musicRepository.findTracks(activity, null, null, null, null);

            List<Song> queuedTracks = musicSrv.getQueuedTracks();


            // The queue is replaced only when the service has none or the new list is shorter;
            // e.g. a 40-song queue is kept against 120 tracks but replaced against 30.
            if (queuedTracks == null || songList.size() < queuedTracks.size()) {
                musicSrv.setQueuedTracks((ArrayList<Song>) songList);
            }

            // The adapter from onActivityCreated still wraps the old empty list, so a new one is
            // built over the new songList.
            trackListAdapter = new TrackListAdapter(activity, songList);

            trackListAdapter.setActiveFont(((MusicApplication) activity.getApplication()).getActiveFont());

            if (((MusicApplication) activity.getApplication()).getActiveFont() == 4) {
                trackListAdapter.setLightTheme(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Positions from the adapter index songList. Taps on the track_setting view and long
            // presses open the bottom sheet for that song; any other tap plays it.
            trackListAdapter.setOnTrackRowClickListener(new TrackListAdapter.TrackRowClickListener() {
                @Override
                public void onRowClicked(View view, int position) {

                    if (view.getId() == R.id.track_setting) {

                        TrackBottomDialogSheetFragment dialogSheetFragment = TrackBottomDialogSheetFragment.getNewInstance(songList.get(position),
                                bottomSheetItemsVisibility);

                        dialogSheetFragment.show(getActivity().getSupportFragmentManager(), "Dialog");

                    } else {
                        selectSong(position);
                    }
                }

                @Override
                public void onRowLongClicked(View view, int position) {
                    TrackBottomDialogSheetFragment dialogSheetFragment = TrackBottomDialogSheetFragment.getNewInstance(songList.get(position),
                            bottomSheetItemsVisibility);

                    dialogSheetFragment.show(getActivity().getSupportFragmentManager(), "Dialog");
                }
            });

            recyclerView.setAdapter(trackListAdapter);

            init();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Reload triggered from onMessageEvent. refreshBlacklist runs before findTracks so the query
     * sees the current blacklist, and the result waits in tracks until onPostExecute.
     */
    private class RefreshTrackList extends AsyncTask<Object, Integer, Object> {
        // Taken on the main thread: after a detach getActivity() is null in doInBackground.
        private Activity activity = getActivity();
        private List<Song> tracks;

        @Override
        protected Object doInBackground(Object[] params) {

            musicRepository.refreshBlacklist();

            musicRepository.setOrderBy(((MusicApplication) activity.getApplication()).getSortType());
            tracks = musicRepository.findTracks(activity, null, null, null, null);

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // The new list replaces songList here, on the main thread, with the rows it indexes.
            songList = tracks;

            // The current song is looked up by id in the new list before the queue is replaced, so
            // the position follows the same song. The result is -1 if that song is gone (or none
            // is queued), and the queue then starts from its first song.
            Song currentSong = musicSrv.getCurrentSong();

            int pos = currentSong == null ? -1 : getPositionInSongList(currentSong.getId());

            musicSrv.setQueuedTracks((ArrayList<Song>) songList);
            // Math.max keeps the service at 0 when pos is -1, while the highlight below still gets
            // -1.
            musicSrv.setSongPosition(Math.max(pos, 0));
            trackListAdapter.swap(songList);
            trackListAdapter.clearSelections();
            trackListAdapter.toggleSelection(pos);
        }
    }
}
