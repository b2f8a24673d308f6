package lex.mexicomusic.biz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter for the tracks of a playlist. Each row shows the title, the description (hidden
 * when empty) and a state mark: the player's mark for the current track, otherwise the track's
 * mark in the shared audio cache.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the position of a tapped row. The position is -1 when the row is no longer in the
     * list.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Fills the context menu of a row, for the track at position.
     */
    public interface ContextMenuCreator {
        void onContextCreated(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener trackClickListener;
    private final ContextMenuCreator contextMenuCreator;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener,
            ContextMenuCreator contextMenuCreator, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or the same one after it changed, and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_list_item, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String description = item.description;
        holder.titleText.setText(item.title);
        if ((description != null) && (description.length() > 0)) {
            holder.descriptionText.setText(description);
            holder.descriptionText.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }
        int icon = getStateIcon(position, item);
        if (icon != 0) {
            holder.stateIcon.setImageResource(icon);
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else {
            holder.stateIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The current track shows play while the player is preparing or playing and pause while it is
     * paused. Any other track shows download while its cache entry is queued or downloading, and
     * download-done when its file is cached. 0 means no mark.
     */
    private int getStateIcon(int position, AudioItem item) {
        if (position == playlist.getCurrentIndex()) {
            if ((playlist.playerState == AudioService.PlayerState.Playing)
                    || (playlist.playerState == AudioService.PlayerState.Preparing)) {
                return android.R.drawable.ic_media_play;
            }
            if (playlist.playerState == AudioService.PlayerState.Paused) {
                return android.R.drawable.ic_media_pause;
            }
        }
        // The cache map exists only once the cache service has opened the shared file, which every
        // screen shares; the cache service keeps its map in the static table under this name.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cacheMap != null) && (item.uri != null)
                && cacheMap.contains(item.uri)) {
            CacheItem cacheItem = cacheMap.getItem(item.uri);
            if ((cacheItem.state == CacheItem.CacheState.QUEUED)
                    || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                return android.R.drawable.stat_sys_download;
            }
            if (cacheItem.cached) {
                return android.R.drawable.stat_sys_download_done;
            }
        }
        return 0;
    }

    /**
     * One row. A tap plays the track, and a long press opens the track's context menu.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView descriptionText;
        final ImageView stateIcon;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.track_title_text);
            descriptionText = (TextView) itemView.findViewById(R.id.track_description_text);
            stateIcon = (ImageView) itemView.findViewById(R.id.track_state_icon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackClickListener.onTrackClick(getAdapterPosition());
                }
            });
            // Registering the listener also makes the row long-clickable.
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view,
                        ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuCreator.onContextCreated(menu, getAdapterPosition());
                }
            });
        }
    }
}
