/*
 * Binds each RecyclerView row to the track at that position in the held Playlist. For the
 * playlist's current index, the row gets a bold title and a play or pause icon chosen from the
 * playlist's playbackState. Taps and long presses are not handled here. They are forwarded to the
 * two listener interfaces given to the constructor, together with the holder's adapter position.
 * setPlaylist swaps the data and redraws every row, and with no playlist the list is empty.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list: each shows its title, and the current track shows
 * whether it plays or is paused. A tap plays the row; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface PlaylistItemListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreatePlaylistContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null. getItem and getItemCount then return null and zero, so no rows are bound.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, PlaylistItemListener itemListener,
                            PlaylistContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An anonymous subclass, since RecyclerView.ViewHolder is abstract. The listeners below
        // capture the holder, so they read the row's position at tap time rather than the position
        // it was created for.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutResId, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can return NO_POSITION (-1) while the row is being removed or
                // rebound. The listener receives that value unchanged.
                itemListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreatePlaylistContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Uses playlist directly. This is safe because when playlist is null, getItemCount returns
        // zero and no row is bound.
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playbackState;

        TextView title = (TextView) holder.itemView.findViewById(R.id.audio_row_title);
        title.setText(item != null ? item.title : "");
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        ImageView indicator = (ImageView) holder.itemView.findViewById(R.id.audio_row_state);
        // The icon shows play for Preparing and Playing, and pause for Paused. A Stopped current
        // row keeps only its bold title.
        if (current && state != AudioService.PlaybackState.Stopped) {
            indicator.setImageResource(state == AudioService.PlaybackState.Paused ?
                    android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            indicator.setVisibility(View.VISIBLE);
        } else {
            // Hidden on every other row because recycled rows may still carry the icon of an
            // earlier current track. GONE lets the title take the freed space.
            indicator.setVisibility(View.GONE);
        }
    }
}
