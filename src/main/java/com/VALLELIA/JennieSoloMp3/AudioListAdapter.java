package com.VALLELIA.JennieSoloMp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title, with a mark on the track in play. A tap and a
 * long press on a row go to the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * The index is the row's adapter position, which can be RecyclerView.NO_POSITION (-1) when the
     * row has none.
     */
    public interface RowClickListener {

        void onPlaylistItemClick(int index);
    }

    public interface RowContextMenuListener {

        void populateContextMenuItem(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final RowClickListener clickListener;
    private final RowContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * A null playlist is allowed; the list then shows no rows.
     */
    public AudioListAdapter(Context context, RowClickListener clickListener, RowContextMenuListener contextMenuListener,
                            Playlist playlist, int rowLayoutRes) {

        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Rebinding every row moves the bold mark to the new playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {

        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of a row, or null. */
    public AudioItem getItem(int index) {

        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {

        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {

        AudioItem item = getItem(position);
        // Paused still counts as playing here, so the current track stays bold until the player
        // stops.
        boolean playing = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(View row) {

            super(row);
            title = row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {

            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

            contextMenuListener.populateContextMenuItem(menu, getAdapterPosition());
        }
    }
}
