/*
 * Presents a bottom sheet of loop actions for one song: open its album, remove its loop, change
 * the loop count, or ask the host to queue it. The song arrives through getNewInstance or is
 * looked up again in onCreate, views are bound in onCreateView, and onActivityCreated fills them,
 * so the song must be known before the activity-created step. Loop edits go through LoopRepository
 * and are announced with a LOOP_DATA_CHANGE event on the default EventBus, while queueing is left
 * to the OnDialogDismiss listener. The loop and blacklist repositories stay open only between
 * onResume and onPause.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.activities.AlbumActivity;
import free.musicplayer.droidx.musicloops.model.Album;
import free.musicplayer.droidx.musicloops.model.Loop;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.BlacklistTrackRepo;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.LoopRepository;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurWorker;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Bottom sheet of loop actions for one song. The song comes through setSong (via getNewInstance),
 * and its id is kept in the fragment arguments so a recreated sheet finds the song again.
 */
public class LoopBottomDialogSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * View references assigned in onCreateView; only four of the rows get a click listener.
     */
    TextView titleView;
    TextView albumTitleView;
    ImageView thumbView;
    ImageView blurredImageView;
    LinearLayout addToPlaylistLayout;
    LinearLayout viewAlbumLayout;
    LinearLayout removeFromLoopLayout;
    LinearLayout editTrackInfoLayout,
            watchVideoLayout,
            setRingtoneLayout,
            hideFromPlayerLayout,addToLoopLayout, changeLoopCountLayout,addLoopQueueLayout;
    /**
     * Opened in onCreate and again in onResume, and closed in onPause.
     */
    LoopRepository loopRepository;
    BlacklistTrackRepo blacklistTrackRepo;
    MusicRepository musicRepository;
    Song song;
    /**
     * Optional callback for the queue action; it stays null unless setOnDialogDismiss is called,
     * and onClick checks for that.
     */
    private OnDialogDismiss onDialogDismiss;

    /**
     * Shows a picker dialog over the sheet, seeded with the song's current loop count when a loop
     * exists for it.
     */
    private void changeLoopCount() {
        Loop loop=loopRepository.getLoop(song.getId());
        final Dialog dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle("NumberPicker");
        dialog.setContentView(R.layout.loop_dialog);
        Button setButton = (Button) dialog.findViewById(R.id.setButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // Counts are limited to 1..100, and with wrapping off the wheel stops at both ends instead
        // of going from 100 back to 1.
        numberPicker.setMaxValue(100);
        numberPicker.setMinValue(1);
        if(loop!=null)
        numberPicker.setValue(loop.getLoopCount());
        numberPicker.setWrapSelectorWheel(false);
        setButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saving closes both the picker and the sheet, while the cancel button below
                // closes only the picker and leaves the sheet open.
                setLoopCount(numberPicker.getValue());
                dialog.dismiss();
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
               dialog.dismiss();
            }
        });
        // The dialog window gets a transparent background so only the loop_dialog layout itself is
        // drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * The arguments key "Song_Id" must match the one onCreate reads back.
     */
    public static LoopBottomDialogSheetFragment getNewInstance(Song song) {
        LoopBottomDialogSheetFragment loopBottomDialogSheetFragment = new LoopBottomDialogSheetFragment();
        loopBottomDialogSheetFragment.setSong(song);
        Bundle arguments = new Bundle();
        arguments.putLong("Song_Id", song.getId());
        loopBottomDialogSheetFragment.setArguments(arguments);
        return loopBottomDialogSheetFragment;
    }

    private void goToAlbum() {
        // The album id goes to AlbumActivity as the "Album_Id" extra, and the sheet closes once
        // the activity is started.
        long albumId = song.getAlbumId();
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("Album_Id", albumId);
        startActivity(intent);
        dismiss();
    }

    private void removeFromLoop() {
        // Posting LOOP_DATA_CHANGE after the delete makes LoopsFragment rebuild its list, which
        // then no longer holds this song.
        loopRepository.deleteLoop(song.getId());
        EventBus.getDefault().post(new MessageEvent(LoopRepository.LOOP_DATA_CHANGE));
        dismiss();
    }

    /**
     * Replaces rather than edits: any existing loop for the song is deleted and a new Loop with
     * the chosen count is added. For example, a song looping 3 times that is set to 5 ends with a
     * loop of count 5, and the posted event then makes LoopsFragment reload.
     */
    private void setLoopCount(int loopCount) {
        if(loopRepository.getLoop(song.getId())!=null)
            loopRepository.deleteLoop(song.getId());
        Loop loop=new Loop();
        loop.setSongId(song.getId());
        loop.setLoopCount(loopCount);
        loopRepository.addLoop(loop);
        EventBus.getDefault().post(new MessageEvent(LoopRepository.LOOP_DATA_CHANGE));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views are already bound; the album is fetched by the
        // song's album id only for its title.
        Album album = musicRepository.findAlbumById(getActivity(), song.getAlbumId());
        titleView.setText(song.getTitle());
        albumTitleView.setText(album.getTitle());
        // Glide shows no_cover both when the thumbnail is null (fallback) and when loading it
        // fails (error).
        Glide.with(getContext()).load(song.getThumbnail())
                .fallback(R.drawable.no_cover)
                .error(R.drawable.no_cover)
                .into(thumbView);
        // A BitmapBlurWorker task is started with the same thumbnail and the blurred image view,
        // off the main thread.
        new BitmapBlurWorker(getContext(), blurredImageView).execute(song.getThumbnail());
    }

    @Override
    public void onClick(View view) {
        // Dispatches by row id; only the four rows given this listener in onCreateView can reach
        // it.
        switch (view.getId()) {
            case R.id.view_album:
                goToAlbum();
                break;
            case R.id.remove_from_loop:
                removeFromLoop();
                break;
            case R.id.change_loop_count:
                changeLoopCount();
                break;
            case R.id.add_loop_queue:
                // 102 tells the listener to add the song to the loop queue
                if (onDialogDismiss != null)
                    onDialogDismiss.dismissWithResult(Constant.LOOP_QUEUED);
                // The sheet closes whether or not a listener is set, so without one the queue row
                // does nothing else.
                dismiss();
                break;


        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The music repository is opened only when the song has to be read back below.
        musicRepository = new MusicRepository();
        blacklistTrackRepo=new BlacklistTrackRepo(getContext());
        loopRepository = new LoopRepository(getContext());
        loopRepository.open();
        blacklistTrackRepo.open();
        // A sheet the system recreates (rotation, process restore) gets no setSong call, so the
        // song is read again by the id in its arguments.
        if (song == null && getArguments() != null) {
            musicRepository.open(getContext());
            song = musicRepository.findTracksId(getContext(), getArguments().getLong("Song_Id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds rows for more actions than this sheet handles; those without a handler
        // here are hidden below.
        View view = inflater.inflate(R.layout.track_dialog_bottom_sheet, container, false);
        thumbView = (ImageView) view.findViewById(R.id.trackThumb);
        titleView = (TextView) view.findViewById(R.id.trackTitle);
        albumTitleView = (TextView) view.findViewById(R.id.album_title);
        blurredImageView = (ImageView) view.findViewById(R.id.blurredImg);
        addToPlaylistLayout = (LinearLayout) view.findViewById(R.id.add_to_playlist);
        viewAlbumLayout = (LinearLayout) view.findViewById(R.id.view_album);
        removeFromLoopLayout = (LinearLayout) view.findViewById(R.id.remove_from_loop);
        editTrackInfoLayout=(LinearLayout)view.findViewById(R.id.edit_track_info);
        watchVideoLayout=(LinearLayout)view.findViewById(R.id.watch_video);
        setRingtoneLayout=(LinearLayout)view.findViewById(R.id.set_ringtone);
        hideFromPlayerLayout=(LinearLayout)view.findViewById(R.id.hide_from_player);
        addToLoopLayout=(LinearLayout)view.findViewById(R.id.add_to_loop);
        changeLoopCountLayout=(LinearLayout)view.findViewById(R.id.change_loop_count);
        addLoopQueueLayout=(LinearLayout)view.findViewById(R.id.add_loop_queue);
        viewAlbumLayout.setOnClickListener(this);
        removeFromLoopLayout.setOnClickListener(this);
        changeLoopCountLayout.setOnClickListener(this);
        addLoopQueueLayout.setOnClickListener(this);
        addToPlaylistLayout.setVisibility(View.GONE);
        addLoopQueueLayout.setVisibility(View.VISIBLE);
        removeFromLoopLayout.setVisibility(View.VISIBLE);
        changeLoopCountLayout.setVisibility(View.VISIBLE);
        editTrackInfoLayout.setVisibility(View.GONE);
        watchVideoLayout.setVisibility(View.GONE);
        setRingtoneLayout.setVisibility(View.GONE);
        hideFromPlayerLayout.setVisibility(View.GONE);
        addToLoopLayout.setVisibility(View.GONE);
        // When the application's active font resolves to a typeface, FontChangeCrawler applies it
        // across the whole inflated tree; a null face leaves the layout's own fonts.
        Typeface face = FontManager.getTypeface(getActivity(), ((MusicApplication) getActivity().getApplication()).getActiveFont());
        if (face != null) {
            FontChangeCrawler fontChangeCrawler = new FontChangeCrawler(face);
            fontChangeCrawler.replaceFonts((ViewGroup) view);
        }
        return view;
    }

    @Override
    public void onPause() {
        // Repositories are closed while the sheet is not in the foreground and reopened in
        // onResume, before any click can reach them again.
        loopRepository.close();
        blacklistTrackRepo.close();
        super.onPause();
    }

    @Override
    public void onResume() {
        loopRepository.open();
        blacklistTrackRepo.open();
        super.onResume();
    }

    /**
     * LoopsFragment calls this right after show(), which is still before the user can tap a row.
     */
    public void setOnDialogDismiss(OnDialogDismiss onDialogDismiss) {
        this.onDialogDismiss = onDialogDismiss;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    /**
     * Callback through which the sheet hands a result code such as Constant.LOOP_QUEUED to its
     * host when it closes.
     */
    public interface OnDialogDismiss {
        public void dismissWithResult(int result);
    }
}
