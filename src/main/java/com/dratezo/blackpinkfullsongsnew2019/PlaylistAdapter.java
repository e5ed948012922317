/*
 * Reads each row straight from the Playlist it is given, including the current index and
 * playerState, and keeps no copy of its own. The screen must call setPlaylist to replace the list
 * or redraw the rows. Each ViewHolder passes a tap or a long press back with its adapter position.
 * On a long press, the screen's menu entries go in first, then addCacheEntries adds entries built
 * from the audio cache and the row's player state.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and a mark on the current track that shows whether
 * it plays. A tap plays the row; a long press opens its context menu (the screen's entries, then
 * the row's cache and player entries), whose choice reaches the screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  public interface ItemClickListener {
    void onItemClick(int track);
  }

  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int track);
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;

  PlaylistAdapter(Context context, ItemClickListener clickListener,
      ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  /**
   * Redraws every row, because the row count and the current row may both change.
   */
  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  // Null for an index outside the list.
  Object getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    // With no playlist there are no rows, so onBindViewHolder never reads a null playlist.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // Rows are reused, so a row that is not current must get its text cleared and a background of
    // 0 (transparent) set explicitly, or it would keep an earlier mark.
    boolean current = playlist.isCurrentIndex(position);
    holder.state.setText(current ? stateMark(playlist.playerState) : "");
    holder.itemView.setBackgroundColor(
        current ? ContextCompat.getColor(context, R.color.current_row) : 0);
  }

  /**
   * The row's cache and player entries, after the screen's own: groups 11 to 19 as the screens'
   * onContextItemSelected reads them, the item id being the row.
   */
  private void addCacheEntries(ContextMenu menu, int position) {
    AudioItem item = playlist.getItem(position);
    AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.CACHE_FILENAME);
    // When no cache is loaded, the row is treated as CacheItem.empty().
    CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    // Only the current row carries the player's state; every other row counts as Stopped.
    AudioService.PlaybackState state = playlist.isCurrentIndex(position)
        ? playlist.playerState : AudioService.PlaybackState.Stopped;
    boolean playing = state == AudioService.PlaybackState.Playing
        || state == AudioService.PlaybackState.Preparing;
    // Live streams and items that cannot be downloaded get no download entries. A queued or
    // downloading item gets only a cancel entry, and a cached one gets neither.
    if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
      if (cached.state == CacheItem.CacheState.QUEUED
          || cached.state == CacheItem.CacheState.DOWNLOADING) {
        menu.add(13, position, 0, R.string.cache_cancel_download);
      } else if (!cached.cached) {
        menu.add(11, position, 0, R.string.cache_download_and_play);
        menu.add(12, position, 0, R.string.cache_download);
      }
    }
    // Preparing counts as playing, so the menu offers pause rather than play.
    if (playing) {
      menu.add(16, position, 0, R.string.cache_pause);
    } else {
      menu.add(14, position, 0, R.string.cache_play);
    }
    if (playing || state == AudioService.PlaybackState.Paused) {
      menu.add(17, position, 0, R.string.cache_stop);
    }
    // A paused current track gets play (14), stop (17) and play from beginning (18). A row that is
    // not current and has progress > 0 gets play and play from beginning.
    if (playing || state == AudioService.PlaybackState.Paused || cached.progress > 0) {
      menu.add(18, position, 0, R.string.cache_play_from_beginning);
    }
    if (cached.cached) {
      menu.add(19, position, 0, R.string.cache_delete);
    }
  }

  /**
   * Playing, Paused and Preparing each have their own mark; any other state gets the default mark.
   */
  private static String stateMark(AudioService.PlaybackState state) {
    switch (state) {
      case Playing:
        return "\u25B6";
      case Paused:
        return "\u2016";
      case Preparing:
        return "\u2026";
      default:
        return "\u2022";
    }
  }

  class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final TextView state;

    ViewHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
      state = (TextView) row.findViewById(R.id.row_state);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // The position is NO_POSITION while the row is being removed or laid out again; such taps
      // are ignored.
      int position = getAdapterPosition();
      if (position != RecyclerView.NO_POSITION) {
        clickListener.onItemClick(position);
      }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
        ContextMenu.ContextMenuInfo menuInfo) {
      int position = getAdapterPosition();
      if (position != RecyclerView.NO_POSITION) {
        // The screen's entries are added before the cache entries, so they appear first in the
        // menu.
        menuListener.onCreateItemContextMenu(menu, position);
        addCacheEntries(menu, position);
      }
    }
  }
}
