/*
 * Binds a Playlist to a RecyclerView. The row count and each row's text come from the playlist at
 * bind time, the current row is activated and labelled with the playlist's player state, and taps
 * and long presses are passed by adapter position to the two listeners. Changes to the shared
 * playlist show only after setPlaylist or another notify call.
 */
package com.mivorio.dev137436.app214722;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView with the row layout a screen passes (ids row_title,
 * row_description and row_state). The current track is marked with the player's state; a tap
 * plays a row and a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface ListItemOwner {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final ListItemOwner owner;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ListItemOwner owner,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.owner = owner;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Null before a playlist is set and for positions out of range.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Zero rows until a playlist is set, so no row is bound without one.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A track without a title shows its uri.
        holder.title.setText(item.title != null ? item.title : item.uri);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Activated lets the row layout's background or text selectors mark the current track.
        holder.itemView.setActivated(current);
        // Zero means no label: rows that are not current, and a current track that is stopped or
        // in any other state, get an empty text, which also clears text left on a recycled row.
        int state = 0;
        if (current) {
            switch (playlist.playerState) {
            case Preparing:
                state = R.string.row_state_preparing;
                break;
            case Playing:
                state = R.string.row_state_playing;
                break;
            case Paused:
                state = R.string.row_state_paused;
                break;
            default:
                break;
            }
        }
        holder.state.setText(state == 0 ? "" : context.getString(state));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; it is passed on unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The owner fills the menu for the long-pressed position, which can likewise be
            // NO_POSITION.
            owner.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
