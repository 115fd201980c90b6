/*
 * Shows a Playlist in a RecyclerView, building rows from the caller's rowLayout. A row layout with
 * a cache_state view also shows the track's download state and gets download entries in its
 * context menu; both come from the cache that AudioCacheService.getCache("audio_cache.dat")
 * returns. Each holder looks up its position only when a click or menu event arrives, so handlers
 * stay correct after rows are reused. setPlaylist swaps the data and redraws every row.
 */
package com.lantavel.eminembestsongtop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A section's playlist in its list: a row per track, with its title and description, the current
 * track marked. A tap on a row goes to the ItemClickListener; a long press opens the row's context
 * menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Null when rowLayout has no cache_state view, because findViewById returns null for a
         * missing id. The bind step and the menu both check for null here before doing any cache
         * work.
         */
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * A layout resource id chosen by the caller, so one adapter serves screens with and without
     * the cache state view.
     */
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so no row is ever bound without a playlist.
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
        // The adapter keeps no copy of the old list to compare with the new one, so every row is
        // rebound.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when there is no playlist or the position fails isValidIndex;
        // addDownloadItems depends on that null to skip such rows.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent but false lets the row take its layout params from the RecyclerView
        // without being attached, which RecyclerView does itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, because a recycled holder shows
                // other positions than the one it was created for.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The screen's entries are added first, so the download entries follow them in the
                // menu.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                // Rows that show a cache state offer the downloads; the other screens keep none.
                if (holder.cacheState != null) {
                    addDownloadItems(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed: RecyclerView binds only positions below getItemCount, which is
        // 0 with no playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state marks the current track for the row layout's drawables to show.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        if (holder.cacheState == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        // For example, a QUEUED track that is not yet available gets a visible "downloading"
        // label, and an available one gets "downloaded". When it is neither, the view is GONE, so
        // the text set after that is not shown.
        boolean downloading = cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
        holder.cacheState.setVisibility(cached.available || downloading ? View.VISIBLE : View.GONE);
        holder.cacheState.setText(cached.available ? R.string.cache_state_downloaded : R.string.cache_state_downloading);
    }

    /** A track's entry in the cache that every screen selects; an empty one while there is none. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * The row menu's download groups, which the screens' onContextItemSelected handle: for a
     * cacheable track that is no live stream, those that its cache state allows.
     */
    private void addDownloadItems(ContextMenu menu, int position) {
        // Looked up again from the position instead of the bound item, so a stale position gives
        // null and no entries.
        AudioItem item = getItem(position);
        if (item == null || !item.isCacheable()) {
            return;
        }
        CacheItem cached = cacheItem(item);
        CacheItem.CacheState state = cached.state;
        boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            // Each entry's group id (11 to 19) names the action and its item id carries the row
            // position, so the screen's handler can read both from the selected MenuItem.
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (!cached.available) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (state == CacheItem.CacheState.PAUSED) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Example: a PAUSED track whose download is available gets resume (15), stop (17), restart
        // (18) and delete (19). A DOWNLOADING track that is not yet available gets cancel (13) and
        // play (14).
        if (playing || state == CacheItem.CacheState.PAUSED) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cached.available) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
