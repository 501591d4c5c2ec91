/*
 * Shows the playback service's queued tracks in a bottom sheet, with the current song highlighted
 * and scrolled near the top. The position comes from getNewInstance and is read back from the
 * arguments in onCreate. onCreateView binds the list and the close arrow, and onActivityCreated,
 * which needs those views, takes the queue from NowPlayingActivity's service and wires up the
 * adapter. Tapping a row highlights only that row and makes the service play that position.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import free.musicplayer.droidx.musicloops.DividerItemDecoration;
import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.activities.NowPlayingActivity;
import free.musicplayer.droidx.musicloops.adapter.TrackListAdapter;
import free.musicplayer.droidx.musicloops.model.Song;

import java.util.ArrayList;
import java.util.List;

public class QueueBottomDialogSheetFragment extends BottomSheetDialogFragment {
    private RecyclerView recyclerView;
    private LinearLayout downArrow;
    /**
     * Replaced in onActivityCreated by the list the service returns; the adapter reads this list.
     */
    private List<Song> songList = new ArrayList<Song>();
    private TrackListAdapter trackListAdapter;
    private MusicLoopService musicLoopService;
    /**
     * Index of the current song in the queue. When arguments are present, the value onCreate reads
     * from them overrides the setter.
     */
    int songPosition;

    public QueueBottomDialogSheetFragment() {
        //Empty Constructor
    }

    /**
     * The position must be set before the sheet is shown. It is kept in the arguments too, so a
     * recreated sheet has it.
     */
    public static QueueBottomDialogSheetFragment getNewInstance(int songPosition) {
        QueueBottomDialogSheetFragment queueBottomDialogSheetFragment = new QueueBottomDialogSheetFragment();
        queueBottomDialogSheetFragment.setSongPosition(songPosition);
        Bundle arguments = new Bundle();
        arguments.putInt("Song_Position", songPosition);
        queueBottomDialogSheetFragment.setArguments(arguments);
        return queueBottomDialogSheetFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be NowPlayingActivity with its service already available, since the next
        // line calls it.
        musicLoopService = ((NowPlayingActivity) getActivity()).getMusicSrv();
        songList = musicLoopService.getQueuedTracks();
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), R.drawable.divider);
        recyclerView.addItemDecoration(itemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Because it is set before the manager is attached, the scroll applies at the first layout
        // and places the current song 30 pixels below the top.
        layoutManager.scrollToPositionWithOffset(songPosition, 30);

        recyclerView.setLayoutManager(layoutManager);
        trackListAdapter = new TrackListAdapter(getContext(), songList);
        trackListAdapter.setActiveFont(((MusicApplication) getActivity().getApplication()).getActiveFont());
        trackListAdapter.setSettingVisibility(View.GONE);
        recyclerView.setAdapter(trackListAdapter);
        downArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QueueBottomDialogSheetFragment.this.dismiss();
            }
        });

        // Highlights the current song when the sheet opens.
        trackListAdapter.toggleSelection(songPosition);

        trackListAdapter.setOnTrackRowClickListener(new TrackListAdapter.TrackRowClickListener() {
            @Override
            public void onRowClicked(View view, int position) {
                // The sheet's list is written back only when the service now holds fewer tracks
                // than this sheet shows, so the tapped position indexes the list being played. The
                // list must be an ArrayList for this cast.
                if(songList.size() > musicLoopService.getQueuedTracks().size()) {
                    musicLoopService.setQueuedTracks((ArrayList<Song>) songList);
                }
                // Clearing first keeps a single highlighted row. The position is set before play
                // so that the tapped track is the one that starts.
                trackListAdapter.clearSelections();
                trackListAdapter.toggleSelection(position);
                musicLoopService.setSongPosition(position);
                musicLoopService.play();
            }

            @Override
            public void onRowLongClicked(View view, int position) {

            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers new and recreated sheets alike. If the key is missing, Bundle.getInt yields 0,
        // the first track.
        if (getArguments() != null) songPosition = getArguments().getInt("Song_Position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.queue_dialog_bottom_sheet, container, false);
        recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view_next_tracks);
        downArrow = (LinearLayout) dialogView.findViewById(R.id.down_arrow);

        return dialogView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setSongPosition(int songPosition) {
        this.songPosition = songPosition;
    }

}
