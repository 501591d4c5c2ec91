/*
 * Adapts a caller-owned list of Artist objects for a RecyclerView of rows, holding the list by
 * reference. Each ArtistHolder is built once per inflated artist_row and takes its typeface from
 * activeFont at that time. onBindViewHolder fills the name, the formatted track count and a
 * picture, and reattaches click and long-click handlers. These handlers forward to the listener
 * from setOnTrackRowClickListener, which is read only when a tap happens, so it can be set or
 * replaced at any time.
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

import com.bumptech.glide.Glide;

import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.model.Artist;
import free.musicplayer.droidx.musicloops.utils.FontManager;
import free.musicplayer.droidx.musicloops.utils.Formatter;

import java.io.File;
import java.util.List;

/**
 * Binds one row per artist: the cached picture (a placeholder when there is none), the name and
 * the track count. Row taps and long presses go to the TrackRowClickListener.
 */
public class ArtistsAdapter extends RecyclerView.Adapter<ArtistsAdapter.ArtistHolder> {

    private Context mContext;
    private List<Artist> artistList;
    /**
     * Null until set; taps are then ignored, but long presses are still consumed.
     */
    private TrackRowClickListener onTrackRowClickListener;

    private int activeFont;

    public class ArtistHolder extends RecyclerView.ViewHolder {

        ImageView thumb;
        TextView nameView;
        TextView trackCountView;

        ArtistHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            thumb = (ImageView) itemView.findViewById(R.id.artist_thumb);
            nameView = (TextView) itemView.findViewById(R.id.artist_name);
            trackCountView = (TextView) itemView.findViewById(R.id.artist_track_count);

            Typeface typeface = FontManager.getTypeface(mContext, activeFont);
            if(typeface != null) {
                nameView.setTypeface(typeface);
                trackCountView.setTypeface(typeface);
            }
        }
    }

    public interface TrackRowClickListener {
        void onRowLongClicked(View v, int position);
        void onRowClicked(View v, int position);
    }

    public ArtistsAdapter(Context mContext, List<Artist> artistList) {
        this.mContext = mContext;
        this.artistList = artistList;
    }

    public void setOnTrackRowClickListener(TrackRowClickListener listener) {
        this.onTrackRowClickListener = listener;
    }

    @Override
    public ArtistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.artist_row, parent, false);
        return new ArtistHolder(row);
    }

    @Override
    public void onBindViewHolder(ArtistHolder holder, int position) {
        // Fixed here and captured by both handlers, so the listener gets the index this row had at
        // its last bind.
        final int pos = holder.getAdapterPosition();
        Artist artist = artistList.get(pos);
        holder.nameView.setText(artist.getArtist());
        holder.trackCountView.setText(Formatter.formatSongsCount(artist.getTrackCount()));

        // The picture is the file cached by the artist screen's Bio tab, once it exists.
        if(artist.getThumbFileName() != null && new File(artist.getThumbFileName()).exists()) {
            // If the cached file exists but does not decode, the placeholder is shown instead.
            Glide.with(mContext)
                    .load(new File(artist.getThumbFileName()))
                    .error(R.drawable.ic_audiotrack_white_72dp)
                    .into(holder.thumb);
        } else {
            // Loading the placeholder through Glide, rather than setting it directly, replaces any
            // picture request still pending for this recycled view.
            Glide.with(mContext)
                    .load(R.drawable.ic_audiotrack_white_72dp)
                    .into(holder.thumb);
        }

        holder.itemView.setOnClickListener(v -> {
            if(onTrackRowClickListener != null) {
                onTrackRowClickListener.onRowClicked(v, pos);
            }
        });

        holder.itemView.setOnLongClickListener(v -> {
            if(onTrackRowClickListener != null) {
                onTrackRowClickListener.onRowLongClicked(v, pos);
            }
            // Returning true consumes the long press, so the plain click handler does not also
            // fire.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // The list must not be null; its size is read on each call, so the caller must notify the
        // adapter after removing items.
        return artistList.size();
    }

    /**
     * Read only when an ArtistHolder is constructed.
     */
    public void setActiveFont(int font) {
        activeFont = font;
    }
}
