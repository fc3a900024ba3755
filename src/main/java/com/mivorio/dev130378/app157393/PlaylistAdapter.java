/*
 * Binds a Playlist to a RecyclerView: each row shows a track's title, and only the current track
 * shows an indicator whose image follows the playlist's player state. The adapter reads the
 * playlist directly and does not watch it, so after changing the current index or the player state
 * a caller must call setPlaylist or one of the notify methods for the rows to update.
 */
package com.mivorio.dev130378.app157393;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks by title and marks the current one (play or pause sign). A click on a
 * row goes to the click listener and a long press builds the row's context menu through the menu
 * listener, both with the row's index; the chosen item comes back to the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; counts and lookups then treat the list as empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new playlist can differ in size and in current index.
		notifyDataSetChanged();
	}

	/** The track at the index, or null if there is none. */
	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Only called for positions below getItemCount, so the playlist is non-null here.
		holder.title.setText(playlist.getItem(position).title);
		// INVISIBLE rather than GONE keeps the space, so titles stay aligned whether or not the
		// row is current.
		holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		// Pause sign while paused, play sign for every other state, Stopped included.
		holder.indicator.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final ImageView indicator;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title_text);
			indicator = (ImageView) row.findViewById(R.id.playing_indicator);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
			// updated; the listener receives it as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
