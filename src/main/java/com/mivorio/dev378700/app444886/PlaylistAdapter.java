/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout, one row per item index,
 * and checks the shared AudioCacheMap on each bind. Each row holder passes taps and context-menu
 * creation to the listeners given here, using the row's adapter position as the playlist index.
 * The adapter keeps no copy of the tracks, so changes to the playlist or its current index show
 * only once rows are rebound, for example through setPlaylist.
 */
package com.mivorio.dev378700.app444886;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist, a track each, with its title and description and whether the offline
 * cache has it; the current track's row is activated. A tap and a long press go to the screen's listeners with the track's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * A null playlist means an empty list: getItemCount returns 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current track's row is activated; with no current track (-1), no row is.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
        AudioCacheMap cache = AudioCacheMap.shared();
        // The marker is hidden when there is no shared cache or it has not downloaded the track's
        // uri.
        holder.cached.setVisibility((cache != null && cache.isDownloaded(item.uri)) ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View cached;

        /**
         * The row layout must hold views with the ids row_title, row_description and row_cached,
         * which the bind step writes to.
         */
        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            cached = view.findViewById(R.id.row_cached);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) for a row that is being
            // removed, and that value is passed on unchanged.
            if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
