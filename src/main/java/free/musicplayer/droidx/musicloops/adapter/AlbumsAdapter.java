/*
 * Adapts a caller-owned list of Album objects for a RecyclerView grid, holding the list by
 * reference so edits show only after the caller notifies the adapter. onCreateViewHolder inflates
 * album_card and builds an AlbumHolder, which looks up its three views and applies the typeface
 * chosen through setActiveFont. onBindViewHolder then fills those views for one position and loads
 * the cover with Glide.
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
import free.musicplayer.droidx.musicloops.model.Album;
import free.musicplayer.droidx.musicloops.utils.FontManager;

import java.util.List;

/**
 * Binds one grid card per album: cover, title and artist. Taps are not handled here; the screens
 * put a RecyclerCardTouchListener on the RecyclerView instead.
 */
public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumHolder> {

    private Context mContext;
    private List<Album> albumList;

    private int activeFont;

    /**
     * Not static, so each holder reads the adapter's mContext and activeFont at the moment it is
     * built.
     */
    public class AlbumHolder extends RecyclerView.ViewHolder {

        ImageView thumb;
        TextView titleView;
        TextView artistView;

        AlbumHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.album_card_thumb);
            titleView = (TextView) itemView.findViewById(R.id.album_card_title);
            artistView = (TextView) itemView.findViewById(R.id.album_card_artist);

            // A null typeface, which FontManager returns for the default or an unknown setting,
            // leaves the layout's own fonts in place.
            Typeface typeface = FontManager.getTypeface(mContext, activeFont);
            if(typeface != null) {
                titleView.setTypeface(typeface);
                artistView.setTypeface(typeface);
            }
        }
    }

    public AlbumsAdapter(Context mContext, List<Album> albumList) {
        this.mContext = mContext;
        this.albumList = albumList;
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_card, parent, false);
        return new AlbumHolder(card);
    }

    @Override
    public void onBindViewHolder(AlbumHolder holder, int position) {
        Album album = albumList.get(position);
        holder.titleView.setText(album.getTitle());
        holder.artistView.setText(album.getArtist());

        // fallback covers a null thumbnail and error covers a failed load, so both show no_cover;
        // Glide replaces any earlier request on a recycled holder's image view.
        Glide.with(mContext)
                .load(album.getThumbnail())
                .fallback(R.drawable.no_cover)
                .error(R.drawable.no_cover)
                .into(holder.thumb);
    }

    @Override
    public int getItemCount() {
        return albumList.size();
    }

    /**
     * Read only when an AlbumHolder is constructed.
     */
    public void setActiveFont(int font) {
        activeFont = font;
    }
}
