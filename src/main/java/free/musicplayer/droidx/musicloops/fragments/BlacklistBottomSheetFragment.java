/*
 * Asks the user to confirm removing one song from the blacklist. The song id comes from
 * getNewInstance and is read back from the arguments in onCreate. The repository is created and
 * opened in onActivityCreated, closed in onPause and reopened in onResume. The yes button deletes
 * the id and posts TRACK_VISIBLE on the event bus, and either button dismisses the sheet.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.repositories.BlacklistTrackRepo;

import org.greenrobot.eventbus.EventBus;

public class BlacklistBottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    BlacklistTrackRepo blacklistTrackRepo;
    Button yesButton, noButton;
    /**
     * Id of the song to remove. It stays 0 when the sheet is built without arguments or setSongId.
     */
    long songId;

    public BlacklistBottomSheetFragment() {

    }

    /**
     * The id is written to a field and also stored in the arguments, so a recreated sheet has it.
     */
    public static BlacklistBottomSheetFragment getNewInstance(long songId) {
        BlacklistBottomSheetFragment fragment = new BlacklistBottomSheetFragment();
        fragment.setSongId(songId);
        Bundle arguments = new Bundle();
        arguments.putLong("Song_Id", songId);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void setSongId(long id) {
        this.songId = id;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opened here and again in onResume, paired with close() in onPause.
        blacklistTrackRepo = new BlacklistTrackRepo(getContext());
        blacklistTrackRepo.open();
        // The buttons were found in onCreateView, which runs before this.
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the yes button changes data, and the event is posted after the delete call returns.
        if (v.getId() == R.id.yes_button) {
            blacklistTrackRepo.deleteFromBlacklist(songId);
            EventBus.getDefault().post(new MessageEvent(MusicLoopService.TRACK_VISIBLE));
        }
        // Any click, including no, closes the sheet.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the id comes back only through these arguments.
        if (getArguments() != null) songId = getArguments().getLong("Song_Id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blacklist_bottom_sheet, container,false);
        yesButton = (Button) view.findViewById(R.id.yes_button);
        noButton = (Button) view.findViewById(R.id.no_button);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed whenever the sheet pauses. onResume opens it again before the buttons can be
        // used.
        blacklistTrackRepo.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        blacklistTrackRepo.open();
    }
}
