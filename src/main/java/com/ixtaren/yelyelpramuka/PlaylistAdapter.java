/*
 * Shows each playlist track as a row with its title, description and an icon for the player's
 * state. The adapter reads rows, the current track and the player state from the Playlist it
 * holds, and setPlaylist swaps that playlist and redraws every row. Taps and long presses on a row
 * reach the two listeners given at construction, along with the row's adapter position.
 */
package com.ixtaren.yelyelpramuka;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and an icon showing the player's state on the current
 * track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null, and getItemCount then reports no rows, so onBindViewHolder is never asked for a
     * row.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can differ in length and order, so every row is rebound rather than a
        // range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 means no image: the current track shows the play icon while Preparing or Playing, the
        // pause icon while Paused, and none in any other state.
        int icon = 0;
        if (playlist.isCurrentTrack(position)) {
            if (playlist.playerState == AudioService.State.Playing || playlist.playerState == AudioService.State.Preparing) {
                icon = android.R.drawable.ic_media_play;
            }
            else if (playlist.playerState == AudioService.State.Paused) {
                icon = android.R.drawable.ic_media_pause;
            }
        }
        holder.stateIcon.setImageResource(icon);
        // INVISIBLE rather than GONE keeps the icon's space in the row when no icon is shown.
        holder.stateIcon.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Inner, not static, so its handlers can reach the adapter's listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TintableImageView stateIcon;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            stateIcon = itemView.findViewById(R.id.state_icon);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows later moves; it is
            // RecyclerView.NO_POSITION (-1) when the row no longer has one, and the listener gets
            // it unchecked.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
