/*
 * Binds each position of the current Playlist to a row inflated from the given layout. Each row
 * gets its title, or the URL when the title is empty, and its description, and the row at the
 * playlist's current index is marked selected. Click and context-menu listeners are set once per
 * row; when they fire they read the row's adapter position and hand it to the screen's listeners.
 * setPlaylist swaps the list and redraws every row.
 */
package com.welnerex.family;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the screen's row layout (title in text1, description in
 * text2), with the current track selected. A tap selects a track; a long press opens its
 * context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackRow> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface OnContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Looks up the two text views once per row, so binding doesn't search the view tree again.
     */
    static final class TrackRow extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackRow(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final OnTrackSelectedListener trackListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * When this is null, the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener trackListener, OnContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.trackListener = trackListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is done because the new playlist may differ in every row.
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
    public TrackRow onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackRow row = new TrackRow(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not captured when the row is
                // created, because a recycled row later shows a different track.
                trackListener.onTrackSelected(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(TrackRow row, int position) {
        AudioItem item = getItem(position);
        row.title.setText(item.title.length() > 0 ? item.title : item.url);
        row.description.setText(item.description);
        // Only the row at the playlist's current index is selected; every other row is cleared,
        // because recycled rows may still carry an old state.
        row.itemView.setSelected(position == playlist.getCurrentIndex());
    }
}
