/*
 * Binds a Playlist to RecyclerView rows: each row shows an item's title and description, and a
 * marker view is visible only on the playlist's current index. Clicks and long-press context menus
 * go to the two listeners with the row's adapter position, and the owner looks the item up through
 * getItem. The playlist may be null, which shows an empty list; setPlaylist swaps it and redraws
 * every row.
 */
package com.mivorio.dev728034.app1046187;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, one per item in the screen's row layout: its title and description, and
 * a mark on the current item.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        /**
         * Fills the context menu of the row at position.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; it may be null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws all rows, since both the items and the current mark may differ in the new list.
        notifyDataSetChanged();
    }

    /**
     * The item at position, or null when there is none.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // With no playlist there are no rows, so onBindViewHolder never runs while playlist is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // getItem can give null for a position the playlist does not hold; the row then shows
        // empty text instead of failing.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // INVISIBLE keeps the marker's space in the layout, so current and other rows line up the
        // same.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final View current;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            // A long press opens the row's context menu, which the listener fills.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out again, and the listener receives that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Uses the same adapter position as a click, so it can also be -1.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
