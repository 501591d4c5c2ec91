/*
 * Shows a bottom sheet of actions for one song: open its album, edit its info, open a video, set
 * it as ringtone, hide it, give it a loop count, and add it to or remove it from a playlist.
 * getNewInstance stores the song and a map of which action rows to show, and both must be set
 * before the sheet is created because onCreate, onActivityCreated and every action read them.
 * onCreate builds and opens the repositories, onPause closes all three, and onResume reopens only
 * the loop and blacklist ones. onCreateView routes row taps to onClick, which runs the action by
 * view id and usually dismisses the sheet. The loop and playlist actions open their own dialogs,
 * and the fragment is also the picker's listener that keeps the total loop time label current.
 */
package free.musicplayer.droidx.musicloops.fragments;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import free.musicplayer.droidx.musicloops.MusicApplication;
import free.musicplayer.droidx.musicloops.MusicLoopService;
import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.activities.AlbumActivity;
import free.musicplayer.droidx.musicloops.activities.EditSongInfoActivity;
import free.musicplayer.droidx.musicloops.model.Album;
import free.musicplayer.droidx.musicloops.model.Loop;
import free.musicplayer.droidx.musicloops.model.MessageEvent;
import free.musicplayer.droidx.musicloops.model.Playlist;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.repositories.BlacklistTrackRepo;
import free.musicplayer.droidx.musicloops.repositories.Constant;
import free.musicplayer.droidx.musicloops.repositories.LoopRepository;
import free.musicplayer.droidx.musicloops.repositories.MusicRepository;
import free.musicplayer.droidx.musicloops.utils.BitmapBlurWorker;
import free.musicplayer.droidx.musicloops.utils.FontChangeCrawler;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TrackBottomDialogSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener, NumberPicker.OnValueChangeListener {
    /**
     * The track every action works on, set through setSong before the sheet is shown; the actions
     * read it without a null check.
     */
    Song song;
    LinearLayout viewAlbumLayout;
    LinearLayout editTrackInfoLayout;
    LinearLayout watchVideoLayout;
    LinearLayout setRingtoneLayout;
    LinearLayout hideFromPlayerLayout;
    LinearLayout addToLoopLayout;
    LinearLayout addToPlaylistLayout;
    LinearLayout removeFromPlaylistLayout;
    LinearLayout addLoopQueueLayout;
    LoopRepository loopRepository;
    MusicRepository musicRepository;
    BlacklistTrackRepo blacklistRepository;
    TextView titleView;
    TextView albumTitleView;
    TextView timeOnLoopView;
    ImageView thumbView;
    ImageView blurredImageView;
    /**
     * Keys are view ids of action rows, values say whether the row is shown; setVisibility applies
     * it, and rows whose id is not a key keep their layout visibility.
     */
    SparseBooleanArray itemVisibility;


    /**
     * Opens a dialog with a picker from 1 to 100 repetitions and a label showing the song's
     * duration times the count. Set stores the count and closes both the dialog and the sheet.
     * Cancel closes only the dialog, and the sheet stays open because onClick returns without
     * dismissing for this row.
     */
    private void addToLoop() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle("NumberPicker");
        dialog.setContentView(R.layout.loop_dialog);


        Button setButton = (Button) dialog.findViewById(R.id.setButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        // Kept in a field rather than a local because onValueChange, called by the picker, writes
        // to this label; it always points at the label of the most recently opened dialog.
        timeOnLoopView = (TextView) dialog.findViewById(R.id.time_on_loop);
        final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        numberPicker.setOnValueChangedListener(TrackBottomDialogSheetFragment.this);
        numberPicker.setMaxValue(100);
        // Raising the minimum to 1 also moves the picker's current value up to 1, so the first
        // label equals one play of the song.
        numberPicker.setMinValue(1);
        numberPicker.setWrapSelectorWheel(false);
        // Example: a 210000 ms song at the initial value 1 shows 210000 ms formatted;
        // onValueChange recomputes it on each turn of the wheel.
        String duration = Formatter.formatTimeFromMillis(song.getDuration() * numberPicker.getValue());
        timeOnLoopView.setText(duration);
        setButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setLoopCount replaces any loop the song already has rather than adding a second
                // one.
                setLoopCount(numberPicker.getValue());
                dialog.dismiss();
                // This second call closes the bottom sheet itself, which onClick left open for
                // this action.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A transparent window background leaves only the layout's own drawing visible around the
        // dialog content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }


    /**
     * Lists every playlist from the repository as a tapped row; tapping a row adds the song to
     * that playlist, shows a toast and closes the dialog without touching the sheet.
     */
    private void addToPlaylist() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.playlist_dialog);
        dialog.setTitle(getString(R.string.add_to_playlist));

        final List<Playlist> allPlaylists = musicRepository.findAllPlaylists(getContext());
        final LinearLayout parentLayout = (LinearLayout) dialog.findViewById(R.id.parent_layout);
        final LinearLayout newPlaylist = (LinearLayout) dialog.findViewById(R.id.new_playlist);
        LayoutInflater layoutInflater
                = LayoutInflater.from(getContext());
        for (final Playlist playlist : allPlaylists) {
            View view = layoutInflater.inflate(R.layout.add_to_playlist_row, parentLayout, false);
            // The playlist id is stored as the row's view id so the shared click handler can read
            // it back through v.getId() and widen it to long.
            view.setId((int) playlist.getId());
            TextView textView = (TextView) view.findViewById(R.id.pl_title);
            textView.setText(playlist.getName());
            parentLayout.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long id = v.getId();
                    // The id read from the tapped row picks the playlist, so every row can share
                    // this handler body.
                    musicRepository.addToPlaylist(v.getContext(), id, song.getId());
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.song_added), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        // Choosing "new playlist" closes this list and opens the name prompt. The song is then
        // added only from the prompt's OK button.
        newPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlertDialog(v, song.getId());
                dialog.dismiss();
            }
        });
    }

    /**
     * Copies the file at filePath to outputPath + fileNameEx, creating the output directory first;
     * outputPath must end with a separator because the two are joined directly. Failures are only
     * logged, so the caller cannot tell whether the copy happened.
     */
    private void copyFile(String filePath, String fileNameEx, String outputPath) {
        try {
            File outdir = new File(outputPath);
            if (!outdir.exists()) {
                outdir.mkdirs();
            }
            InputStream in = new FileInputStream(filePath);
            OutputStream out = new FileOutputStream(outputPath + fileNameEx);

            byte[] buffer = new byte[1024];
            int read;
            // read returns the number of bytes filled or -1 at end of file, and only that many
            // bytes are written, so a 2500-byte file goes out as 1024, 1024 and 452 bytes with no
            // padding.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            Log.e("tag", e.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Hands the song id to the edit screen under the "Song_Id" extra, which that screen uses to
     * find the track.
     */
    private void editTrackInfo() {
        Intent startEdit = new Intent(getActivity(), EditSongInfoActivity.class);
        startEdit.putExtra("Song_Id", song.getId());
        startActivity(startEdit);
    }

    /**
     * The song and visibility map are stored in fields, not in fragment arguments, so they are
     * only present on an instance built through this method.
     */
    public static TrackBottomDialogSheetFragment getNewInstance(Song song, SparseBooleanArray visibility) {
        TrackBottomDialogSheetFragment trackBottomDialogSheetFragment = new TrackBottomDialogSheetFragment();
        trackBottomDialogSheetFragment.setSong(song);
        trackBottomDialogSheetFragment.setItemVisibility(visibility);
        return trackBottomDialogSheetFragment;
    }

    /**
     * Passes the song's album id under the "Album_Id" extra for the album screen to load.
     */
    private void goToAlbum() {
        long albumId = song.getAlbumId();
        Intent openAlbumIntent = new Intent(getActivity(), AlbumActivity.class);
        openAlbumIntent.putExtra("Album_Id", albumId);
        startActivity(openAlbumIntent);
    }

    /**
     * Adds the song to the blacklist, then posts TRACK_HIDDEN so subscribers of the default bus
     * can react to the hidden track.
     */
    private void hideFromPlayer() {
        blacklistRepository.addToBlackList(song);
        EventBus.getDefault().post(new MessageEvent(MusicLoopService.TRACK_HIDDEN));
    }


    /**
     * Prompts for a new playlist name, prefilled with the default name. The dialog is not
     * cancelable, so only its two buttons close it. An empty name does nothing; otherwise the
     * playlist is created and the song added to it.
     */
    private void openAlertDialog(View v, final long songId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        LayoutInflater li = LayoutInflater.from(v.getContext());
        View promptsView = li.inflate(R.layout.new_playlist, null);

        builder.setView(promptsView);

        final EditText input = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        input.setText(v.getContext().getString(R.string.new_playlist));
        input.setFocusable(true);
        builder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // create the playlist from the entered name and add the song to it
                                if (!input.getText().toString().isEmpty()) {
                                    long createdId = musicRepository.createPlaylist(builder.getContext(), input.getText().toString());
                                    // -1 from createPlaylist is treated as failure, and then
                                    // neither the song is added nor the toast shown.
                                    if (createdId != -1) {
                                        musicRepository.addToPlaylist(builder.getContext(), createdId, songId);
                                        Toast.makeText(builder.getContext(), builder.getContext().getString(R.string.song_added), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        final AlertDialog alertDialog = builder.create();
        // getButton only returns the buttons once the dialog is shown, so their colours are set in
        // the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GRAY);
            }
        });
        alertDialog.show();
    }

    /**
     * Posts PLAYLIST_MODIFIED to subscribers of the default bus; this method makes no repository
     * call itself.
     */
    private void removeFromPlaylist() {
        EventBus.getDefault().post(new MessageEvent(Constant.PLAYLIST_MODIFIED));
    }

    /**
     * Keeps at most one loop per song: a song with a loop of 3 that is given 5 has the old loop
     * deleted and a new loop of 5 added.
     */
    private void setLoopCount(int loopCount) {
        if (loopRepository.getLoop(song.getId()) != null) loopRepository.deleteLoop(song.getId());
        Loop loop = new Loop();
        loop.setSongId(song.getId());
        loop.setLoopCount(loopCount);
        loopRepository.addLoop(loop);
    }

    /**
     * Copies the song to Ringtones/ring.mp3 on external storage, replaces any media row for that
     * path with one flagged as a ringtone, and makes it the default ringtone. Each call overwrites
     * the same file, so only the last copied song remains there. An error while setting the
     * default is swallowed, and the toast appears only when no error was thrown.
     */
    private void setRingtone() {
        copyFile(song.getSongFile().getPath(), "ring.mp3", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ringtones/");
        File ringtoneFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Ringtones/", "ring.mp3");
        ContentResolver contentResolver = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "ring");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
        values.put(MediaStore.Audio.Media.ARTIST, R.string.app_name);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
        // Deleting rows with this path before inserting keeps the media store from holding two
        // entries for the same file.
        contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=\"" + ringtoneFile.getAbsolutePath() + "\"", null);
        Uri newUri = contentResolver.insert(uri, values);

        try {
            RingtoneManager.setActualDefaultRingtoneUri(getActivity().getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(getContext(), "Ringtone successfully applied", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {

        }
    }

    /**
     * Flags the song's own media row as a ringtone and alarm, then, if a query by its id finds
     * exactly one row, writes that row's URI to the system ringtone setting. If the update is
     * unsupported it returns without a message.
     */
    private void setSongAsRingtone() {
        Context context = getContext();
        ContentResolver cr = context.getContentResolver();
        // The song's own item URI in the collection its id comes from, so the update and the
        // setting name this track alone.
        Uri newUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        String whereClause = "_id=?";
        try {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
            values.put(MediaStore.Audio.Media.IS_ALARM, "1");
            cr.update(newUri, values, null, null);
        } catch (UnsupportedOperationException e) {
            return;
        }
        try {
            Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.TITLE}, whereClause, new String[]{String.valueOf(song.getId())}, null);
            try {
                // A count of exactly one confirms the id is present in the store; otherwise
                // nothing is written and no toast appears.
                if (cursor != null && cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    Settings.System.putString(cr, Settings.System.RINGTONE, newUri.toString());
                    Toast.makeText(context, "Succesfully Set", Toast.LENGTH_SHORT).show();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            // Without the right to write system settings the ringtone stays as it was.
            Toast.makeText(context, "Ringtone not set", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Needs getView() to be non-null, so it runs from onActivityCreated after onCreateView. Each
     * key is a row's view id; a stored false hides the row with GONE, so it takes no space, and
     * true shows it.
     */
    private void setVisibility() {
        for (int i = 0; i < itemVisibility.size(); i++) {
           if (!itemVisibility.get(itemVisibility.keyAt(i), false))
                getView().findViewById(itemVisibility.keyAt(i)).setVisibility(View.GONE);
            else
                getView().findViewById(itemVisibility.keyAt(i)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a fixed web address with ACTION_VIEW, leaving it to whatever app handles the link.
     */
    private void watchOnYoutube() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=3AtDnEC4zak"));
        startActivity(intent);
    }

    /**
     * Fills the header once the view exists. The album title is set only when the album is found.
     * Glide shows no_cover when the thumbnail is null or fails to load. Then the visibility map is
     * applied.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Album album = musicRepository.findAlbumById(getActivity(), song.getAlbumId());
        if(album != null) albumTitleView.setText(album.getTitle());
        titleView.setText(song.getTitle());
        Glide.with(getContext()).load(song.getThumbnail())
                .fallback(R.drawable.no_cover)
                .error(R.drawable.no_cover)
                .into(thumbView);
        // THREAD_POOL_EXECUTOR lets the blur run beside other async tasks instead of waiting in
        // the default serial queue.
        new BitmapBlurWorker(getContext(),blurredImageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, song.getThumbnail());
        setVisibility();
    }

    /**
     * Runs the action for the tapped row, then dismisses the sheet. add_to_loop returns first, so
     * the sheet stays under the picker dialog until Set is pressed, and an unknown id also returns
     * without dismissing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_album:
                goToAlbum();
                break;
            case R.id.watch_video:
                watchOnYoutube();
                break;
            case R.id.hide_from_player:
                hideFromPlayer();
                break;
            case R.id.remove_from_playlist:
                removeFromPlaylist();
                break;
            case R.id.add_to_playlist:
                addToPlaylist();
                break;
            case R.id.edit_track_info:
                editTrackInfo();
                break;
            case R.id.add_to_loop:
                addToLoop();
                return;
            case R.id.set_ringtone:
                setSongAsRingtone();
                break;
            default:
                return;
        }
        dismiss();
    }

    /**
     * The repositories are built and opened here, where a context is available and before any view
     * code or action uses them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicRepository = new MusicRepository();
        blacklistRepository = new BlacklistTrackRepo(getContext());
        loopRepository = new LoopRepository(getContext());
        loopRepository.open();
        musicRepository.open(getContext());
        blacklistRepository.open();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.track_dialog_bottom_sheet, container, false);
        thumbView = (ImageView) view.findViewById(R.id.trackThumb);
        titleView = (TextView) view.findViewById(R.id.trackTitle);
        albumTitleView = (TextView) view.findViewById(R.id.album_title);
        blurredImageView = (ImageView) view.findViewById(R.id.blurredImg);
        viewAlbumLayout = (LinearLayout) view.findViewById(R.id.view_album);
        editTrackInfoLayout = (LinearLayout)view.findViewById(R.id.edit_track_info);
        watchVideoLayout = (LinearLayout)view.findViewById(R.id.watch_video);
        setRingtoneLayout = (LinearLayout)view.findViewById(R.id.set_ringtone);
        hideFromPlayerLayout = (LinearLayout)view.findViewById(R.id.hide_from_player);
        addToLoopLayout = (LinearLayout)view.findViewById(R.id.add_to_loop);
        addToPlaylistLayout = (LinearLayout)view.findViewById(R.id.add_to_playlist);
        removeFromPlaylistLayout = (LinearLayout)view.findViewById(R.id.remove_from_playlist);
        addLoopQueueLayout = (LinearLayout)view.findViewById(R.id.add_loop_queue);

        viewAlbumLayout.setOnClickListener(this);
        editTrackInfoLayout.setOnClickListener(this);
        watchVideoLayout.setOnClickListener(this);
        setRingtoneLayout.setOnClickListener(this);
        hideFromPlayerLayout.setOnClickListener(this);
        addToLoopLayout.setOnClickListener(this);
        addToPlaylistLayout.setOnClickListener(this);
        removeFromPlaylistLayout.setOnClickListener(this);

        // Uses the application's active font; the crawler swaps the font across the whole inflated
        // tree, and a null typeface leaves the layout's fonts unchanged.
        Typeface typeface = FontManager.getTypeface(getActivity(), ((MusicApplication)getActivity().getApplication()).getActiveFont());
        if (typeface != null) new FontChangeCrawler(typeface).replaceFonts((ViewGroup) view);
        return view;
    }

    /**
     * Closes all three repositories while the sheet is paused; onResume reopens only the loop and
     * blacklist repositories.
     */
    @Override
    public void onPause() {
        loopRepository.close();
        blacklistRepository.close();
        musicRepository.close();
        super.onPause();
    }

    @Override
    public void onResume() {
        loopRepository.open();
        blacklistRepository.open();
        super.onResume();
    }

    /**
     * Recomputes the total from the new value: to = 3 on a 210000 ms song gives 630000 ms
     * formatted into the current dialog's label.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int from, int to) {
        String duration = Formatter.formatTimeFromMillis(song.getDuration() * to);
        timeOnLoopView.setText(duration);
    }

    /**
     * Called by getNewInstance; the map must be set before onActivityCreated runs setVisibility.
     */
    public void setItemVisibility(SparseBooleanArray itemVisibility) {
        this.itemVisibility = itemVisibility;
    }

    /**
     * Called by getNewInstance; every action and the header read this song.
     */
    public void setSong(Song song) {
        this.song = song;
    }
}
