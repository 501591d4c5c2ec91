/*
 * Shows a bottom sheet for one playlist: a header with its name, the first track cover that exists
 * (plain and blurred) and a few of its artists, plus rows to rename it, remove it or add it to the
 * queue. onCreate creates the repository and, for a recreated sheet, reloads the playlist by its
 * stored id; onCreateView binds the views and applies the active font; onActivityCreated reads the
 * tracks and fills the header. Rename and remove first ask through an AlertDialog and then write
 * through MusicRepository. Each action reports a Constant flag to the optional OnDialogDismiss
 * listener, which does the list refresh or the queueing.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.model.Playlist;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurHelper;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurWorker;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistBottomDialogSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    /**
     * Set by setPlaylist or reloaded in onCreate. Both dialogs and onActivityCreated read it
     * directly, so it must be present once the sheet is created.
     */
    Playlist playlist;
    LinearLayout renamePlaylistLayout;
    LinearLayout removePlaylistLayout;
    LinearLayout addToQueueLayout;
    MusicRepository musicRepository;
    TextView playlistTitle;
    TextView variousArtists;
    ImageView trackThumb;
    ImageView blurredImage;
    /**
     * Optional. Every use checks it for null, so with no listener a rename or remove still reaches
     * the repository but nothing else is told.
     */
    OnDialogDismiss dialogDismissListener;

    /**
     * Every lifecycle step reads the playlist, so it must be set before the sheet is shown. Its id
     * is kept in the arguments, so a recreated sheet reads the playlist again.
     */
    public static PlaylistBottomDialogSheetFragment getNewInstance(Playlist playlist) {
        PlaylistBottomDialogSheetFragment playlistBottomDialogSheetFragment = new PlaylistBottomDialogSheetFragment();
        playlistBottomDialogSheetFragment.setPlaylist(playlist);
        Bundle arguments = new Bundle();
        arguments.putLong("Playlist_Id", playlist.getId());
        playlistBottomDialogSheetFragment.setArguments(arguments);
        return playlistBottomDialogSheetFragment;
    }

    /**
     * Opens a prompt filled with the current name, with the cursor after its last character. Save
     * with a non-empty entry renames the model, then the stored playlist, then the header title.
     * An empty entry changes nothing, though the prompt still closes, as alert buttons do by
     * default.
     */
    private void openEditDialog() {
        LayoutInflater li = LayoutInflater.from(getContext());
        View promptsView = li.inflate(R.layout.new_playlist, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        userInput.setText(playlist.getName());
        userInput.setFocusable(true);
        userInput.setSelection(playlist.getName().length());
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                if(!userInput.getText().toString().isEmpty()) {
                                    // The model's name is changed first because the repository
                                    // call and the title both read it back. When the caller passed
                                    // its own playlist object, that object is renamed too.
                                    playlist.setName(userInput.getText().toString());
                                    musicRepository.renamePlaylist(getContext(), playlist.getId(), playlist.getName());
                                    playlistTitle.setText(playlist.getName());
                                    // 100 makes the list reload; the sheet itself stays open,
                                    // showing the new title. A recreated sheet has no listener.
                                    if (dialogDismissListener != null)
                                        dialogDismissListener.dismissWithResult(Constant.PLAYLIST_UPDATED);
                                }

                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Asks before deleting. Yes deletes the playlist, reports PLAYLIST_UPDATED and closes the
     * sheet as well; No closes only this warning and leaves the sheet open.
     */
    private void openWarningDialog() {
        LayoutInflater li = LayoutInflater.from(getContext());
        View promptsView = li.inflate(R.layout.warning_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptsView);
        TextView warningTxt = (TextView) promptsView
                .findViewById(R.id.txt_warning);
        warningTxt.setText(getString(R.string.remove_playlist_warning));
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                musicRepository.deletePlaylist(getContext(), playlist.getId());
                                if (dialogDismissListener != null)
                                    dialogDismissListener.dismissWithResult(Constant.PLAYLIST_UPDATED);
                                // Qualified because a bare this here would be the click listener,
                                // not the sheet.
                                PlaylistBottomDialogSheetFragment.this.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The alert's buttons exist only once it is shown, so their text colour is set in the show
        // callback rather than right after create.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GRAY);
            }
        });
        alertDialog.show();
    }

    /**
     * Loads the cover into the thumbnail, with no_cover for a null uri (fallback) or a failed load
     * (error). The same uri goes to BitmapBlurWorker, which fills the blurred background.
     */
    private void setAlbumArt(Uri albumArtUri) {
        Glide.with(getContext())
                .load(albumArtUri)
                .fallback(R.drawable.no_cover)
                .error(R.drawable.no_cover)
                .into(trackThumb);

        new BitmapBlurWorker(getContext(), blurredImage).execute(albumArtUri);
    }

    /**
     * Runs after onCreateView, so the header views exist. Tracks are read here on the main thread,
     * and one pass both picks the cover and gathers the artists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Song> playlistTracks = musicRepository.findTracksByPlaylistId(getActivity(), playlist.getId());
        playlistTitle.setText(playlist.getName());
        Set<String> artistSet = new HashSet<>();
        boolean isThumbFilled = false;
        for(int i=0; i<playlistTracks.size(); i++) {
            Uri thumbUri = playlistTracks.get(i).getThumbnail();
            // Only the first track whose thumbnail passes isBitmapExist is loaded; once
            // isThumbFilled is set, later tracks are not checked.
            if(!isThumbFilled && BitmapBlurHelper.isBitmapExist(getContext(), thumbUri)) {
                setAlbumArt(thumbUri);
                isThumbFilled = true;
            }
            // The loop stops at a fifth artist, since new artists are added while the size is 0 to
            // 3; a repeated artist is passed over. The thumbnail search stops there too. With
            // artists A, B, A, C the set is {A, B, C}.
            if(artistSet.contains(playlistTracks.get(i).getArtist()) || artistSet.size() <= 3) {
                artistSet.add(playlistTracks.get(i).getArtist());
            } else {
                break;
            }
        }

        // When no cover is usable, including for an empty playlist, a null uri is passed, so the
        // thumbnail shows no_cover.
        if(!isThumbFilled) {
            setAlbumArt(null);
        }

        // Joins the artists with commas. index counts from 1 and the separator is skipped when it
        // equals the set size, so {A, B, C} gives "A, B, C" with no trailing comma, and an empty
        // set gives an empty line. HashSet order is unspecified, so names need not appear in
        // playlist order.
        int index = 1;
        String artists = "";
        for(String artist : artistSet) {
            artists += artist;
            if(artistSet.size() != index) {
                artists += ", ";
            }
            index++;
        }
        variousArtists.setText(artists);
    }

    /**
     * Dispatches on the tapped row's id. Rename and remove open their dialogs and keep the sheet
     * open. Add to queue only reports PLAYLIST_QUEUED and closes, leaving the queueing to the
     * listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rename_playlist:
                openEditDialog();
                break;
            case R.id.remove_playlist:
                openWarningDialog();
                break;
            case R.id.add_to_queue:
                if(dialogDismissListener != null) {
                    dialogDismissListener.dismissWithResult(Constant.PLAYLIST_QUEUED);
                }
                this.dismiss();
                break;

        }

    }

    /**
     * The repository is created before the lookup below, which uses it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicRepository = new MusicRepository();
        // A sheet the system recreates (rotation, process restore) gets no setPlaylist call.
        if (playlist == null && getArguments() != null) {
            playlist = musicRepository.findPlaylistById(getContext(), getArguments().getLong("Playlist_Id"));
        }
    }

    /**
     * All three action rows share this sheet as their click listener and are told apart by id in
     * onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.playlist_dialog_bottom_sheet, container, false);
        trackThumb = (ImageView) dialogView.findViewById(R.id.trackThumb);
        playlistTitle = (TextView) dialogView.findViewById(R.id.playlist_title);
        variousArtists = (TextView) dialogView.findViewById(R.id.various_artists);
        blurredImage = (ImageView) dialogView.findViewById(R.id.blurredImg);
        renamePlaylistLayout = (LinearLayout) dialogView.findViewById(R.id.rename_playlist);
        removePlaylistLayout = (LinearLayout) dialogView.findViewById(R.id.remove_playlist);
        addToQueueLayout = (LinearLayout) dialogView.findViewById(R.id.add_to_queue);
        renamePlaylistLayout.setOnClickListener(this);
        removePlaylistLayout.setOnClickListener(this);
        addToQueueLayout.setOnClickListener(this);

        // The active font comes from MusicApplication. When FontManager returns no typeface, the
        // layout keeps its own fonts.
        Typeface typeface = FontManager.getTypeface(getActivity(), ((MusicApplication) getActivity().getApplication()).getActiveFont());
        if (typeface != null) {
            FontChangeCrawler fontChanger = new FontChangeCrawler(typeface);
            fontChanger.replaceFonts((ViewGroup)dialogView);
        }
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

    /**
     * May be called after show(), because the listener is read only when a dialog button or a row
     * is tapped.
     */
    public void setOnDialogDismiss(OnDialogDismiss dialogDismiss) {
        this.dialogDismissListener = dialogDismiss;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Receives a Constant flag: PLAYLIST_UPDATED after a rename or delete, PLAYLIST_QUEUED for add
     * to queue.
     */
    public interface OnDialogDismiss {
        void dismissWithResult(int flag);
    }
}
