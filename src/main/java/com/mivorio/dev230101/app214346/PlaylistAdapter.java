/*
 * Binds a Playlist's items to RecyclerView rows and forwards row gestures to the two listeners
 * given at construction. The adapter reads straight through its current playlist, which may be
 * null and is then shown as an empty list. setPlaylist swaps that playlist and redraws every row.
 */
package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title, and its description where it has one. A tap on a row
 * calls OnItemSelectedListener.onItemSelected with the row's position; a long press opens a
 * context menu that ContextMenuListener.populateContextMenu fills, and whose choice reaches the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null; getItemCount then answers 0, so onBindViewHolder is never asked for a row of
     * it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener selectedListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Shows the given playlist in place of the current one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the new playlist may differ from the old one in size and
        // order throughout.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is always below getItemCount, so getItem finds an item here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // A recycled holder may still be showing an earlier row's description, so a blank one must
        // set GONE explicitly; GONE also frees the row's space.
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_item_title);
            description = itemView.findViewById(R.id.playlist_item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at tap time, which can differ from the
            // position it was bound at. It is RecyclerView.NO_POSITION (-1) while a data change is
            // pending, and that value is passed on unchanged.
            selectedListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read the same way as for a tap, so the listener may also get
            // NO_POSITION here.
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
