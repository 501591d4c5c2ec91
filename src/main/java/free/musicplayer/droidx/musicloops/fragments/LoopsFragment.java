/*
 * Lists the songs that have loops and plays them as the music service's queue. LoopDataTask reads
 * all loops, resolves each to a Song off the main thread, then swaps in the new list and adapter
 * and calls init to highlight the playing song. A task runs on the activity-created step and on
 * every LOOP_DATA_CHANGE event received while resumed. Row taps hand the list to MusicLoopService,
 * and the settings icon or a long press opens LoopBottomDialogSheetFragment for that song.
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
import free.musicplayer.droidx.musicloops.adapter.TrackListAdapter;
import free.musicplayer.droidx.musicloops.model.Loop;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.LoopRepository;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoopsFragment extends Fragment {


    /**
     * Songs currently shown; its indexes match adapter positions and are what the service receives
     * as song positions.
     */
    List<Song> tracks;
    List<Loop> loops;
    /**
     * Song id to loop count, filled by each LoopDataTask; in this class entries are only added.
     */
    HashMap<Long,Integer> loopCounts=new HashMap<>();
    RecyclerView recyclerView;
    MusicLoopService musicService;
    TrackListAdapter adapter;
    private RelativeLayout noLoopLayout;
    /**
     * Song of the last tapped row, kept so the queue callback can add it after the sheet closes.
     */
    private Song selectedSong;

    /**
     * Linear search by id that returns -1 when the song is not in the loop list, for example when
     * the playing track has no loop.
     */
    private int getPositionInSongList(long trackId) {
        for (int i = 0; i < tracks.size(); ++i) {
            if (tracks.get(i).getId() == trackId) {
                return i;
            }
        }
        return -1;
    }

    private void init() {
        int pos = 0;
        // Without a queue the service is given the loop list and its position is used as is; with
        // a queue, the position indexes the queue and has to be mapped.
        List<Song> playingList = musicService.getQueuedTracks();
        if (playingList == null) {
            musicService.setList((ArrayList<Song>) tracks);
            pos = musicService.getSongPosition();
        } else {
            pos = musicService.getSongPosition();
            // map the playing queue position to its place in the loop list
            if (pos < playingList.size() && pos > -1 && playingList.size() > 0) {
                // For example, queue [a, b, c] at position 2 gives c's id; if c is first in the
                // loop list row 0 is highlighted, and if c has no loop the result is -1. An
                // out-of-range position is kept unchanged.
                pos = getPositionInSongList(playingList.get(pos).getId());
            }
        }
        adapter.clearSelections();
        adapter.toggleSelection(pos);
        // INIT_VIEW is posted only after the selection is set.
        EventBus.getDefault().post(new MessageEvent(MusicLoopService.INIT_VIEW));
    }

    public static LoopsFragment newInstance(String param1, String param2) {
        LoopsFragment fragment = new LoopsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void setLoopAndPlaySong(int position) {
        // The whole loop list becomes the play queue, so position must be an index into tracks.
        musicService.setQueuedTracks((ArrayList<Song>) tracks);
        musicService.setSongPosition(position);
        musicService.play();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity, not through this fragment's own view.
        noLoopLayout = (RelativeLayout) getActivity().findViewById(R.id.no_loop_layout);
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycler_view_loops);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.divider));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // musicService is assigned on the next line, yet init still sees it: onPostExecute is
        // posted to the main thread and cannot run before this method returns.
        new LoopDataTask(getContext()).execute();
        musicService = ((MainActivity) getActivity()).getMusicSrv();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called, where the sort action is hidden.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loops, container, false);
    }


    @Override
    public void onDetach() {

        super.onDetach();

    }

    @Override
    public void onPause() {
        // Pairs with the register in onResume, so events posted while paused trigger no reload.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_sort).setVisible(false);
    }

    @Override
    public void onResume() {
        EventBus.getDefault().register(this);
        super.onResume();

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Each change starts a new task, since an AsyncTask runs only once, and the whole list is
        // rebuilt.
        if (event.message.equals(LoopRepository.LOOP_DATA_CHANGE)) {
            new LoopDataTask(getContext()).execute();
        }
    }
    /**
     * Opens its repositories on the calling thread and closes them in onPostExecute. Each instance
     * must be executed exactly once. The activity is taken on the calling thread too, so a detach
     * while the task runs leaves it usable, and the list and adapter built in the background
     * replace the shown ones only in onPostExecute.
     */
    public class LoopDataTask extends AsyncTask {
        LoopRepository loopRepository;
        MusicRepository musicRepository = new MusicRepository();
        Activity activity = getActivity();
        List<Song> loopTracks;
        TrackListAdapter loopAdapter;


        public LoopDataTask(Context context) {
            musicRepository.open(context);
            loopRepository = new LoopRepository(context);
            loopRepository.open();
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // Loops whose song no longer resolves are skipped, so loopTracks can be shorter than
            // loops.
            loops = loopRepository.getAllLoops(null);
            loopTracks = new ArrayList<>();
            for (int i = 0; i < loops.size(); i++) {

                Song song = musicRepository.findTracksId(activity, loops.get(i).getSongId());

                if (song != null) {
                    loopCounts.put(song.getId(),loops.get(i).getLoopCount());
                    // The count is also copied onto the Song object that the adapter receives.
                    song.setLoopCount(loops.get(i).getLoopCount());
                    loopTracks.add(song);
                }
            }
            // The adapter is built here but attached only in onPostExecute on the main thread.
            loopAdapter = new TrackListAdapter(activity, loopTracks);
            loopAdapter.setActiveFont(((MusicApplication) activity.getApplication()).getActiveFont());

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            loopRepository.close();
            musicRepository.close();
            tracks = loopTracks;
            adapter = loopAdapter;
            // The empty-state layout is shown when no loop resolves to a song, and hidden again
            // once one does.
            noLoopLayout.setVisibility(tracks.size() == 0 ? View.VISIBLE : View.GONE);
            // The row listener is bound to this adapter, so each reload installs a fresh one.
            adapter.setOnTrackRowClickListener(new TrackListAdapter.TrackRowClickListener() {
                @Override
                public void onRowClicked(View itemView, int position) {
                    selectedSong = tracks.get(position);
                    // The settings icon opens the sheet with a queue callback; a tap anywhere else
                    // on the row plays the loop list from this position.
                    if (itemView.getId() == R.id.track_setting) {
                        LoopBottomDialogSheetFragment loopBottomDialogSheetFragment = LoopBottomDialogSheetFragment.getNewInstance(tracks.get(position));
                        loopBottomDialogSheetFragment.show(getActivity().getSupportFragmentManager(), "Dialog");
                        loopBottomDialogSheetFragment.setOnDialogDismiss(new LoopBottomDialogSheetFragment.OnDialogDismiss() {
                            @Override
                            public void dismissWithResult(int result) {
                                // 102: the sheet asked to add the song to the loop queue
                                if (result == Constant.LOOP_QUEUED) {
                                    // Appends to the queue the service already holds; with no
                                    // service or no stored song the request is dropped and no
                                    // toast is shown.
                                    if (musicService != null&&selectedSong!=null) {
                                        musicService.getQueuedTracks().add(selectedSong);
                                        Toast.makeText(getContext(), getString(R.string.loop_queue_success), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    } else {
                        // The tapped row becomes the only highlighted one.
                        setLoopAndPlaySong(position);
                        adapter.clearSelections();
                        adapter.toggleSelection(position);

                    }


                }

                @Override
                public void onRowLongClicked(View view, int position) {
                    // A long press opens the same sheet without a dismiss listener, so its queue
                    // row only closes the sheet.
                    LoopBottomDialogSheetFragment loopBottomDialogSheetFragment = LoopBottomDialogSheetFragment.getNewInstance(tracks.get(position));
                    loopBottomDialogSheetFragment.show(getActivity().getSupportFragmentManager(), "Dialog");

                }
            });
            // init runs before setAdapter, so the highlight is already set on the new adapter when
            // the list shows it.
            init();

            recyclerView.setAdapter(adapter);
            super.onPostExecute(o);
        }


    }
}
