package com.mivorio.dev794332.app955967;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: one row per track with its title and description, the current
 * track's title in bold. A tap on a row goes to the {@link ItemClickListener}; a long press opens
 * the row's context menu, whose items the {@link ContextMenuListener} adds (the Activity's
 * {@code onContextItemSelected} then handles the choice).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told when a row is tapped. */
    public interface ItemClickListener {
        /** @param position the row's position, or a negative value if the row is gone */
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        /** @param position the row's position, or a negative value if the row is gone */
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
                           final ContextMenuListener contextMenuListener, final Playlist playlist,
                           final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist's size and current track may both differ.
        notifyDataSetChanged();
    }

    /** The track of the row, or null for an invalid position. */
    public AudioItem getItem(final int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row layout's own layout params apply.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not when the holder is made, because a holder
                // is reused for other rows. It is negative while the row is removed or its
                // position is pending.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Read at long-press time for the same reason as a tap, and negative on the same
                // terms.
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Set on every bind, both ways, because a recycled row may still be bold from the track it
        // showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        // GONE, not INVISIBLE, so a row without a description takes no space for it. It is set on
        // every bind for recycled rows.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
    }

    /** A row: the track's title and description. */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(final View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
