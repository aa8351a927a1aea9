/*
 * Binds a Playlist to RecyclerView rows: each row's title comes from its AudioItem, and its status
 * text from an optional CacheStatusSource. Rows are inflated from the layout id passed in. Each
 * holder gets its click and context-menu listeners once, when it is created. Replacing the
 * playlist or the status source rebinds every row through notifyDataSetChanged.
 */
package com.mivorio.dev603083.app835057;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast screen's playlist: each shows its title, its state and stored position
 * from the cache. A tap goes to the screen's click listener; a long press opens the row's
 * context menu, which the screen's menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheStatusSource cacheStatusSource;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheStatusSource cacheStatusSource, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStatusSource = cacheStatusSource;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null leaves the rows without cache states. */
    public void setCacheStatusSource(CacheStatusSource cacheStatusSource) {
        this.cacheStatusSource = cacheStatusSource;
        notifyDataSetChanged();
    }

    /** The item of a row, or null for a position out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView add the row itself while the
        // parent's layout params still apply.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, not at bind time, so a row that has moved
                // reports where it is now; during a pending removal RecyclerView gives NO_POSITION
                // (-1), which is passed on as it is.
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        String status = "";
        // Without a source the status text stays empty, which also clears text left from an
        // earlier binding of this recycled holder.
        if (cacheStatusSource != null) {
            status = cacheStatusSource.getStatus(item.uri).getLabel(context);
            int storedPosition = cacheStatusSource.getPosition(item.uri);
            // Example: a label "Downloaded" and a stored position of 65000 ms give "Downloaded ·
            // 1:05"; an empty label gives just "1:05", and a position of 0 or less adds no time.
            if (storedPosition > 0) {
                status += (status.length() > 0 ? " · " : "") + TimeFormatter.formatMillis(storedPosition);
            }
        }
        holder.status.setText(status);
        // Activation is set on every bind, true or false, so a recycled row doesn't keep the
        // highlight of another item.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        /**
         * The two text views are looked up once per holder, so binding doesn't search the row
         * again.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            status = (TextView) row.findViewById(R.id.status_text);
        }
    }
}
