/*
 * Adapts a caller-owned list of Playlist objects for a RecyclerView, holding the list by
 * reference. Each PlaylistHolder looks up the name, track count and setting icon once, and applies
 * the typeface chosen by setActiveFont before the holder was built. onBindViewHolder fills the
 * texts from getName and getNumberOfSongs, then attaches handlers that forward to the listener
 * from setOnPlaylistClickListener.
 */
package free.musicplayer.droidx.musicloops.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.model.Playlist;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.Formatter;

import java.util.List;

/**
 * Binds one row per playlist: its name and track count. A tap on the row or on its setting icon
 * calls onRowClicked with the view tapped, so the listener tells them apart by id; a long press
 * calls onRowLongClicked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistHolder> {

    private Context mContext;
    private List<Playlist> playlists;
    /**
     * May stay null; taps then do nothing, and long presses are still consumed.
     */
    private PlaylistClickListener onPlaylistClickListener;

    private int activeFont;

    public class PlaylistHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView trackCountView;
        ImageView settingView;

        PlaylistHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            nameView = (TextView) itemView.findViewById(R.id.playlist_name);
            trackCountView = (TextView) itemView.findViewById(R.id.playlist_track_count);
            settingView = (ImageView) itemView.findViewById(R.id.playlist_setting);

            Typeface typeface = FontManager.getTypeface(mContext, activeFont);
            if(typeface != null) {
                nameView.setTypeface(typeface);
                trackCountView.setTypeface(typeface);
            }
        }
    }

    public interface PlaylistClickListener {
        void onRowLongClicked(View v, int position);
        void onRowClicked(View v, int position);
    }

    public PlaylistAdapter(Context mContext, List<Playlist> playlists) {
        this.mContext = mContext;
        this.playlists = playlists;
    }

    public void setOnPlaylistClickListener(PlaylistClickListener listener) {
        this.onPlaylistClickListener = listener;
    }

    @Override
    public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_row, parent, false);
        return new PlaylistHolder(row);
    }

    @Override
    public void onBindViewHolder(PlaylistHolder holder, int position) {
        // Captured by the handlers below, so a tap reports the index this row had when it was last
        // bound.
        final int pos = holder.getAdapterPosition();
        Playlist playlist = playlists.get(pos);
        holder.nameView.setText(playlist.getName());
        holder.trackCountView.setText(Formatter.formatSongsCount(playlist.getNumberOfSongs()));

        // One handler serves both views and passes on v, so the row and the setting icon report
        // the same position with different views.
        View.OnClickListener clickListener = v -> {
            if(onPlaylistClickListener != null) {
                onPlaylistClickListener.onRowClicked(v, pos);
            }
        };
        holder.settingView.setOnClickListener(clickListener);
        holder.itemView.setOnClickListener(clickListener);

        // Only the row itself takes long presses; returning true keeps the click from also firing.
        holder.itemView.setOnLongClickListener(v -> {
            if(onPlaylistClickListener != null) {
                onPlaylistClickListener.onRowLongClicked(v, pos);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // The list must not be null; its current size is read each time, so the caller must notify
        // the adapter after changing it.
        return playlists.size();
    }

    /**
     * Read only when a PlaylistHolder is constructed.
     */
    public void setActiveFont(int font) {
        activeFont = font;
    }
}
