/*
 * Binds Track rows to a list view, with a file info panel, sync progress, a status image and add,
 * reorder, remove, rename and offline-play buttons. Which of these show depends on editMode,
 * playlistMode and the flags of each track. setTracks copies into an internal list, but getTracks
 * hands out that same list. Taps on the add, rename and offline buttons reach onClick, which reads
 * the Track from the button tag and calls the TrackActionListener. The offline button swaps the
 * disc number between 3 and 4 and rebinds. notifyDataSetChanged reloads the per-type flags from
 * AppConfig.settings before refreshing.
 */
package com.privilia.mobile.android.zerodrive.adapter2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.view.album.PlayFileInfoPanel;

import java.util.ArrayList;

public class TrackAdapter extends BaseAdapter implements View.OnClickListener{

	//track listener
    public interface TrackActionListener {
        /**
         * Each method is called from onClick through a helper that skips the call when no listener
         * is set.
         */
        void onAddTrack(Track track);
        void onRenameTrack(Track track);
        void onOfflineToggled(Track track);
        void onOfflineUnavailable(Track track);
    }

	// context
	private Context context;
	
	// ui
	private boolean editMode = false;
    /**
     * In playlist mode the rows change background, status image and text color, and the offline
     * button can show; the add button is hidden.
     */
    private boolean playlistMode = false;
	
	// status image provider
	private BitmapCache statusProvider;
	
	// data
	private ArrayList<Track> tracks = new ArrayList<Track>();

    //listener
    private TrackActionListener listener;

    // file setting
    private boolean typeThreeEnabled;
    /**
     * Each flag holds the negation of an AppConfig offline-play setting; when the flag for a
     * track's state is true, that row hides its offline button.
     */
    private boolean typeFourEnabled;
	
	public TrackAdapter(Context context){
		this.context = context;
        // Loaded here and again in every notifyDataSetChanged, so a settings change reaches the
        // rows only after a refresh.
        loadDisplayFlags();
	}

    /**
     * Loads display flags
     */
    private void loadDisplayFlags(){

        this.typeThreeEnabled = !AppConfig.settings.offlinePlayAudio;
        this.typeFourEnabled = !AppConfig.settings.offlinePlayVideo;

    }

    /**
     * Notifies listener of add track action
     *
     * @param track The track to be added
     */
    private void notifyAddTrack(Track track){
        if(listener != null){
            listener.onAddTrack(track);
        }
    }

    /**
     * Notifies listener of offline toggled action
     *
     * @param track The track to toggle
     */
    private void notifyOfflineToggled(Track track){
        if(listener != null){
            listener.onOfflineToggled(track);
        }
    }

    /**
     * Notifies listener of offline unavailable event
     *
     * @param track The track triggering event
     */
    private void notifyOfflineUnavailable(Track track){
        if(listener != null){
            listener.onOfflineUnavailable(track);
        }
    }

    /**
     * Notifies listener of rename event
     *
     * @param track The track being renamed
     */
    private void notifyRenameTrack(Track track){
        if(listener != null){
            listener.onRenameTrack(track);
        }
    }

	/**
     * Retrieves index of track located within item list
     *
     * @param track The track to find
     */
    public int indexOfTrack(Track track){
        // Uses the list's indexOf, so the match goes by Track.equals and the result is -1 when the
        // track is absent.
        return tracks.indexOf(track);
    }

    /**
     * Removes track at the specified position
     *
     * @param position The position of the track to remove
     * @return The track removed
     */
    public Track removeTrack(int position){
        // Changes only the list; the caller must call notifyDataSetChanged for the rows to follow.
        // An out-of-range position throws IndexOutOfBoundsException.
        return tracks.remove(position);
    }
	
	/**
	 * Retrieves tracks
	 * 
	 * @return Current tracks
	 */
	public ArrayList<Track> getTracks(){
		// Returns the internal list, not a copy, so the caller's edits change what the adapter
		// shows.
		return tracks;
	}
	
    /**
     * Moves track
     *
     * @param from The source index
     * @param to The destination index
     */
    public void moveTrack(int from, int to){

        // Out-of-range indices are ignored. The destination applies after the removal: from 0 to 2
        // on [A,B,C] removes A to give [B,C], then inserts at 2 to give [B,C,A].
        if (from < 0 || from >= tracks.size() || to < 0 || to >= tracks.size())
            return;

        Track track = tracks.get(from);
        tracks.remove(from);
        tracks.add(to, track);

    }

	/**
	 * Sets listener
	 * 
	 * @param listener The listener
	 */
	public void setListener(TrackActionListener listener){
		this.listener = listener;
	}
	
	/**
	 * Sets status provider
	 * 
	 * @param statusProvider The status provider
	 */
	public void setStatusProvider(BitmapCache statusProvider){
		this.statusProvider = statusProvider;
	}
	
	/**
	 * Sets tracks
	 * 
	 * @param tracks The input tracks
	 */
	public void setTracks(ArrayList<Track> tracks){
		// Copies the elements, so later changes to the caller's list do not reach the adapter.
		this.tracks.clear();
		this.tracks.addAll(tracks);
	}
	
	/**
	 * Sets edit mode
	 * 
	 * @param editMode The ui edit mode
	 */
	public void setEditMode(boolean editMode){
		this.editMode = editMode;
	}

    /**
     * Retrieves track at the specified position
     *
     * @return The track found at index
     */
    public Track getTrack(int position){
        return this.tracks.get(position);
    }

    /**
     * Sets playlist mode
     * @param playlistMode The playlist mode
     */
    public void setPlaylistMode(boolean playlistMode){
        this.playlistMode = playlistMode;
    }

	@Override
	public int getCount() {
		return (tracks == null)? 0 : tracks.size();
	}

	@Override
	public Object getItem(int position) {
		return getTrack(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TrackViewHolder holder;
		
		// view
		if(convertView == null){
			
			convertView = StorageUtils.inflate(context, R.layout.track_item);
			holder = new TrackViewHolder();
			
			// The panel takes the thumbnail cache current at inflation, so setStatusProvider
			// called after rows exist does not reach them.
			holder.fileInfo = new PlayFileInfoPanel(context, convertView.findViewById(R.id.TrackItemFileInfo));
			holder.fileInfo.setThumbnailCache(statusProvider);

            holder.addTrackButton = (ImageView)convertView.findViewById(R.id.TrackItemAddTrackImageView);
            // The add, rename and offline buttons get this adapter as listener; reorder and remove
            // get no listener here.
            holder.addTrackButton.setOnClickListener(this);

            holder.reorderButton = (ImageView)convertView.findViewById(R.id.TrackItemReorderImageView);

			holder.removeButton = (ImageView)convertView.findViewById(R.id.TrackItemRemoveImageView);
            holder.renameButton = (ImageView)convertView.findViewById(R.id.TrackItemRenameImageView);
            holder.renameButton.setOnClickListener(this);

            holder.offlinePlayButton = (ImageView)convertView.findViewById(R.id.TrackItemOfflinePlayImageView);
            holder.offlinePlayButton.setOnClickListener(this);
			
			holder.statusImage = (ImageView)convertView.findViewById(R.id.TrackItemStatusImageView);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.TrackItemPercentageProgressBar);
			// With a maximum of 100, the sync state is shown directly as a percentage.
			holder.progressBar.setMax(100);
			holder.percentageText = (TextView)convertView.findViewById(R.id.TracktemPercentageTextView);
			
			convertView.setTag(holder);
			
		}else{
			
			holder = (TrackViewHolder)convertView.getTag();
			
		}
		
		// bound
		Track track = tracks.get(position);

        // add track button
        holder.addTrackButton.setTag(track);

        // offline play button
        holder.offlinePlayButton.setTag(track);

        // The add button shows only outside both modes and only on rows that are not expanded.
        if(playlistMode || editMode || track.isExpanded()){
            holder.addTrackButton.setVisibility(View.GONE);
        }else {
            holder.addTrackButton.setVisibility(View.VISIBLE);
        }
		
		// background
		if(playlistMode){

            // pending sync, not pinned
            if(!track.isPinned() && track.isPendingSync()) {
                // An unpinned track pending sync takes precedence and gets the cancel image;
                // otherwise a synced track gets the playing background and no image.
                convertView.setBackgroundResource(R.drawable.background_player_list_item);
                holder.statusImage.setImageResource(R.drawable.cancel_96);
                holder.statusImage.setVisibility(View.VISIBLE);
            }else if(track.isSynced()) {
                convertView.setBackgroundResource(R.drawable.background_player_list_item_playing);
                holder.statusImage.setVisibility(View.GONE);
            } else {
                convertView.setBackgroundResource(R.drawable.background_player_list_item);
                holder.statusImage.setVisibility(View.GONE);
            }

        } else {
            // Outside playlist mode the background and the hidden status image are set on every
            // bind, clearing anything left by a recycled playlist row.
            convertView.setBackgroundResource(R.drawable.background_player_list_item);
            holder.statusImage.setVisibility(View.GONE);
        }
		
		// file info
		holder.fileInfo.setTrack(track);

        if(this.playlistMode){

            // In playlist mode, gray text marks tracks that are neither available nor pinned.
            if(track.isAvailable() || track.isPinned()){
                holder.fileInfo.setTextColor(Color.WHITE);
            }else {
                holder.fileInfo.setTextColor(Color.GRAY);
            }

        } else {
            holder.fileInfo.setTextColor(Color.WHITE);
        }
		
		// percent (-2: no progress, -1: indeterminate)
		if(track.getSyncState() == -2 || track.isOwned()){
			// A state of -2 or an owned track hides the progress; -1 gives an indeterminate bar.
			// Any other value is a percent, so 42 fills the bar to 42 of 100 and shows "42%".
			holder.progressBar.setVisibility(View.GONE);
			holder.percentageText.setVisibility(View.GONE);
		}else{
			
			if(track.getSyncState() == -1){
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setIndeterminate(true);
				holder.percentageText.setVisibility(View.GONE);
			}else{
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setIndeterminate(false);
				holder.progressBar.setProgress(track.getSyncState());
				holder.percentageText.setText(String.format("%d%%", track.getSyncState()));
				holder.percentageText.setVisibility(View.VISIBLE);
			}
			
		}
		
		// buttons
		if(editMode){

			// Expanded rows hide all edit buttons even in edit mode; rename shows only on group
			// headers.
			if(track.isExpanded()) {
                holder.reorderButton.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.GONE);
                holder.renameButton.setVisibility(View.GONE);
            } else {

                holder.reorderButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);

                // header?
                if(track.isGroupHeader()){
                    holder.renameButton.setVisibility(View.VISIBLE);
                    // The rename tag is set only on header rows, the only rows where the rename
                    // button is visible.
                    holder.renameButton.setTag(track);
                } else {
                    holder.renameButton.setVisibility(View.GONE);
                }

            }

        }else{
			holder.reorderButton.setVisibility(View.GONE);
			holder.removeButton.setVisibility(View.GONE);
            holder.renameButton.setVisibility(View.GONE);
		}

        boolean hasParent = track.getParentTrack() != null;
        boolean typeEnabled = false;

        // type flag by state
        switch (track.getState()){

            // Only states 3 and 4 pick a flag; any other state leaves typeEnabled false and so
            // does not hide the button.
            case 3:
                typeEnabled = this.typeThreeEnabled;
                break;

            case 4:
                typeEnabled = this.typeFourEnabled;
                break;

        }

        // hide offline play button?
        if(editMode || !hasParent || typeEnabled || track.getParentTrack().isTrashed() || track.isPinned()){
            // The !hasParent test comes before getParentTrack().isTrashed(), so short-circuiting
            // avoids dereferencing a null parent.
            holder.offlinePlayButton.setVisibility(View.GONE);
        }else {

            // The disc number picks the button: 2 hides it, and so does being outside playlist
            // mode. In playlist mode, when offline play is available, 3 shows the download icon, 4
            // shows the animated queue and any other value hides it; otherwise the cloud-off icon
            // shows.
            int discNumber = track.getDiscNumber();

            if(discNumber == 2){
                holder.offlinePlayButton.setVisibility(View.GONE);
            }else if(!playlistMode){
                holder.offlinePlayButton.setVisibility(View.GONE);
            } else {

                // Offline play counts as available only while the network is connected and the
                // parent track is pinned.
                boolean offlineAvailable = AppConfig.networkConnected && hasParent && track.getParentTrack().isPinned();

                if(offlineAvailable) {

                    // set image, visible
                    if(discNumber == 3) {
                        // Clears the background because a recycled button may still hold the queue
                        // animation set for disc number 4.
                        holder.offlinePlayButton.setBackgroundResource(0);
                        holder.offlinePlayButton.setImageResource(R.drawable.ic_cloud_download_white_48dp);
                        holder.offlinePlayButton.setVisibility(View.VISIBLE);
                    } else if(discNumber == 4) {
                        // The background is read back after it is set, so the animation started is
                        // the one just applied to this button.
                        holder.offlinePlayButton.setBackgroundResource(R.drawable.cloud_download_queue);
                        holder.offlinePlayButton.setVisibility(View.VISIBLE);
                        holder.offlinePlayButton.setImageResource(0);
                        ((AnimationDrawable)holder.offlinePlayButton.getBackground()).start();
                    } else {
                        holder.offlinePlayButton.setVisibility(View.GONE);
                    }

                } else {

                    // show offline unavailable image
                    holder.offlinePlayButton.setBackgroundResource(0);
                    // The background is cleared first so that only the cloud-off image shows.
                    holder.offlinePlayButton.setImageResource(R.drawable.ic_cloud_off_white_48dp);
                    holder.offlinePlayButton.setVisibility(View.VISIBLE);

                }

            }

        }

		return convertView;
	}

    @Override
    public void notifyDataSetChanged() {
        // Flags are reloaded before super, so the rows rebound by the refresh see the current
        // settings.
        loadDisplayFlags();
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {


        switch(view.getId()){

            case R.id.TrackItemAddTrackImageView:
                notifyAddTrack((Track)view.getTag());
                break;

            case R.id.TrackItemOfflinePlayImageView:

                // tagged track
                Track track = (Track)view.getTag();

                // The same availability test as in getView, so a tap matches the icon that was
                // shown.
                boolean offlineAvailable = AppConfig.networkConnected && track.getParentTrack() != null && track.getParentTrack().isPinned();

                // When offline play is available, disc number 4 becomes 3 and 3 becomes 4; any
                // other value returns with no notification.
                if(offlineAvailable){

                    // toggle between 3 and 4
                    if(track.getDiscNumber() == 4){
                        track.setDiscNumber(3);
                    } else if (track.getDiscNumber() == 3){
                        track.setDiscNumber(4);
                    } else {
                        return;
                    }

                    // The listener sees the new disc number before the rebind redraws the icon.
                    track.setLocked(false);

                    // notif
                    notifyOfflineToggled(track);
                    notifyDataSetChanged();

                } else {

                    // offline unavailable
                    if(AppConfig.networkConnected){
                        // While disconnected the tap does nothing; the listener hears about it
                        // only when connected but the parent is not pinned.
                        notifyOfflineUnavailable(track);
                    }

                }

                break;

            case R.id.TrackItemRenameImageView:
                notifyRenameTrack((Track)view.getTag());
                break;

        }

    }
	
	// view holder for track view
    class TrackViewHolder{
    	ImageView reorderButton;
    	ImageView removeButton;
        ImageView renameButton;
        ImageView addTrackButton;
        ImageView offlinePlayButton;
    	
    	PlayFileInfoPanel fileInfo;
    	
    	ImageView statusImage;
    	ProgressBar progressBar;
    	TextView percentageText;
    }

}
