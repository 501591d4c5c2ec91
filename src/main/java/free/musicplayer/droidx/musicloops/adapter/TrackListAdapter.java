/*
 * Binds a list of Song objects to track rows in a RecyclerView, showing the title, the artist, a
 * loop count badge and a Glide-loaded thumbnail for each row. Selection is kept in a
 * SparseBooleanArray keyed by adapter position. Toggling a selection redraws one row, and a
 * selected row swaps its thumbnail for the loading indicator when that indicator is enabled.
 * Theme, text size, font and the visibility of the setting and indicator views are plain flags,
 * read when a row is bound or a holder is built, so they take effect only on rows drawn after they
 * are set. Row clicks, long clicks and taps on the setting view all go to one
 * TrackRowClickListener along with the row position.
 */
package free.musicplayer.droidx.musicloops.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;

import free.musicplayer.droidx.musicloops.R;
import free.musicplayer.droidx.musicloops.model.Song;
import free.musicplayer.droidx.musicloops.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    private Context mContext;
    private List<Song> songList;
    /**
     * Holds only true entries, because toggling a row off deletes its key, so its size is the
     * count of selected rows.
     */
    private SparseBooleanArray selectedItems;
    private TrackRowClickListener onTrackRowClickListener;
    private int settingVisibility = View.VISIBLE;
    /**
     * Defaults to VISIBLE, so selected rows show the indicator unless setAviVisibility is called
     * with another value.
     */
    private int aviVisibility = View.VISIBLE;
    private boolean isLightTheme = false;
    private boolean isEnlargedText = false;

    /**
     * Read when each TrackHolder is built, so a font set after rows exist reaches only holders
     * created later.
     */
    private int activeFont;

    /**
     * Inner rather than static, because its constructor reads the adapter's context and active
     * font.
     */
    public class TrackHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView albumView;
        public ImageView thumb;
        public AVLoadingIndicatorView avi;
        TextView loopBadgeView;
        LinearLayout settingView;

        TrackHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            titleView = (TextView) itemView.findViewById(R.id.trackTitle);
            albumView = (TextView) itemView.findViewById(R.id.album);
            thumb = (ImageView) itemView.findViewById(R.id.trackThumb);
            loopBadgeView = (TextView) itemView.findViewById(R.id.loop_badge);
            settingView = (LinearLayout) itemView.findViewById(R.id.track_setting);
            avi = (AVLoadingIndicatorView) itemView.findViewById(R.id.avi);

            // A null typeface leaves the layout's own font in place.
            Typeface typeface = FontManager.getTypeface(mContext, activeFont);
            if(typeface != null) {
                titleView.setTypeface(typeface);
                albumView.setTypeface(typeface);
            }
        }
    }

    /**
     * Both methods receive the tapped view, which is either the whole row or its setting view, so
     * a receiver can tell the two apart.
     */
    public interface TrackRowClickListener {
        void onRowLongClicked(View v, int position);
        void onRowClicked(View v, int position);
    }

    public TrackListAdapter(Context mContext, List<Song> songList) {
        this.mContext = mContext;
        this.songList = songList;
        selectedItems = new SparseBooleanArray();
    }

    public void setOnTrackRowClickListener(TrackRowClickListener listener) {
        this.onTrackRowClickListener = listener;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_row, parent, false);
        return new TrackHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Captured once as a final value for the click lambdas below, which keep reporting this
        // position until the row is bound again.
        final int pos = holder.getAdapterPosition();
        //get song
        Song song = songList.get(pos);
        holder.titleView.setText(song.getTitle());
        holder.albumView.setText(song.getArtist());

        // Example: a loop count of 3 shows the badge with "3", while a count of 0 hides it with
        // GONE so it takes no space.
        if(song.getLoopCount() > 0) {
            holder.loopBadgeView.setVisibility(View.VISIBLE);
            holder.loopBadgeView.setText(String.valueOf(song.getLoopCount()));
        } else holder.loopBadgeView.setVisibility(View.GONE);

        // fallback covers a null thumbnail and error covers a failed load, and both show the same
        // audio-track icon.
        Glide.with(mContext)
                .load(song.getThumbnail())
                .fallback(R.drawable.ic_audiotrack_white_72dp)
                .error(R.drawable.ic_audiotrack_white_72dp)
                .into(holder.thumb);

        // change the row state to selected
        holder.itemView.setSelected(selectedItems.get(pos, false));

        if(isLightTheme) {
            holder.titleView.setTextColor(mContext.getResources().getColor(R.color.text_dark));
            holder.albumView.setTextColor(mContext.getResources().getColor(R.color.text_light_dark));
            holder.itemView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.selected_item_dark));
        }

        if(isEnlargedText) {
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.albumView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        // The animated indicator takes the thumbnail's place only when the row is selected and
        // indicators are enabled. INVISIBLE keeps the thumbnail's space, so the row layout does
        // not shift.
        if(selectedItems.get(pos, false) && aviVisibility == View.VISIBLE) {
            holder.avi.setVisibility(View.VISIBLE);
            holder.thumb.setVisibility(View.INVISIBLE);
        } else {
            holder.avi.setVisibility(View.INVISIBLE);
            holder.thumb.setVisibility(View.VISIBLE);
        }

        if(settingVisibility == View.GONE) {
            holder.settingView.setVisibility(View.GONE);
        } else {
            // A tap on the setting view calls onRowClicked with the setting view itself rather
            // than the row.
            holder.settingView.setOnClickListener(v -> {
                if(onTrackRowClickListener != null) {
                    onTrackRowClickListener.onRowClicked(v, pos);
                }
            });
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
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return songList.size();
    }

    public void setLightTheme(boolean lightTheme) {
        this.isLightTheme = lightTheme;
    }

    public void setTextEnlargeEnabled(boolean enabled) {
        this.isEnlargedText = enabled;
    }

    /**
     * Refills the list given to the constructor in place instead of replacing the reference, then
     * redraws every row.
     */
    public void swap(List<Song> list) {
        songList.clear();
        songList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Example: toggling position 4 twice first stores 4 as true and then deletes it, and each time
     * only that row is redrawn.
     */
    public void toggleSelection(int pos) {
        if(selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so positions come back in ascending order.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for(int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * At bind time only View.GONE is checked; any other value wires the setting view's click.
     */
    public void setSettingVisibility(int visibility) {
        settingVisibility = visibility;
    }

    public void setAviVisibility(int visibility) {
        aviVisibility = visibility;
    }

    public void setActiveFont(int font) {
        activeFont = font;
    }
}
