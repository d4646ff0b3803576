/*
 * Binds a list of Playlist rows and routes taps on their per-row buttons to an OperationCallback.
 * getView reuses rows through an AlbumViewHolder stored as the row tag. Each row shows the
 * playlist name, a highlighted background when isShuffle is true, and remove and rename buttons
 * only in edit mode. onClick reads the Playlist stored in the tapped button's tag and calls
 * onPlaylistRemoved or onPlaylistUpdated. The list and the edit mode are read only while rows are
 * bound, so changes show after the list view rebinds.
 */
package com.privilia.mobile.android.zerodrive.adapter2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.listeners.queue.OperationCallback;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter implements View.OnClickListener{

	//listener
	private OperationCallback listener;
	
	// context
	private Context context;
	
	// data
	private ArrayList<Playlist> albums;
	
	/**
	 * Read only in getView, so toggling it changes the buttons only on rows bound afterwards.
	 */
	private boolean editMode = false;
	
	public AlbumAdapter(Context context){
		this.context = context;
	}
	
	//private methods
	private void notifyRemoveAlbum(Playlist album){
		
		if(listener != null){
			listener.onPlaylistRemoved(album);
		}
		
	}
	
	private void notifyRenameAlbum(Playlist album){
		
		if(listener != null){
			listener.onPlaylistUpdated(album);
		}
		
	}
	
	public void setListener(OperationCallback listener){
		this.listener = listener;
	}
	
	/**
	 * Stores the caller's list itself, so later changes the caller makes to it are seen by
	 * getCount and getView.
	 */
	public void setAlbums(ArrayList<Playlist> albums){
		this.albums = albums;
	}
	
	public void setEditMode(boolean editMode){
		this.editMode = editMode;
	}
	
	 @Override
    public int getCount() {
        // Before setAlbums is called the list is null, and reporting zero rows keeps the list view
        // from calling getItem or getView.
        return (albums == null) ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	
        AlbumViewHolder holder;
        
        // Listeners are attached only when a row is first inflated, because the adapter itself
        // serves as the listener for every row.
        if (view == null) {
        	
            view = StorageUtils.inflate(context, R.layout.album_item);
            
            holder = new AlbumViewHolder();
            
            holder.removeButton = (ImageView)view.findViewById(R.id.AlbumItemRemoveImageView);
            holder.renameButton = (ImageView)view.findViewById(R.id.AlbumItemRenameImageView);
            holder.trackCountView = (TextView)view.findViewById(R.id.AlbumItemTrackCountTextView);
            holder.nameView = (TextView)view.findViewById(R.id.AlbumItemNameTextView);
            holder.descriptionView = (TextView)view.findViewById(R.id.AlbumItemDescriptionTextView);
            
            holder.removeButton.setOnClickListener(this);
            holder.renameButton.setOnClickListener(this);
            
            view.setTag(holder);
            
        }else {
        	
        	 holder = (AlbumViewHolder)view.getTag();
        	
        }
        
        // No null check here, unlike getCount, since a row is requested only when the count is
        // above zero.
        Playlist album = albums.get(position);
        
        // Both branches set a background because a recycled row still carries the background of
        // the album it showed before.
        if(album.isShuffle()){
        	view.setBackgroundResource(R.drawable.background_album_item_selected);
        }else {
        	view.setBackgroundResource(R.drawable.background_album_item);
        }
        
        if(editMode){
        	holder.removeButton.setVisibility(View.VISIBLE);
        	holder.renameButton.setVisibility(View.VISIBLE);
        }else {
        	holder.removeButton.setVisibility(View.GONE);
        	holder.renameButton.setVisibility(View.GONE);
        }
        
        holder.nameView.setText(album.getName());
        
        // The track count and description are hidden on every bind; INVISIBLE keeps the
        // description's space while GONE drops the count's.
        holder.trackCountView.setVisibility(View.GONE);
        holder.descriptionView.setVisibility(View.INVISIBLE);
        
        // The tags are set again on every bind so that a recycled button reports the album now in
        // its row, not an earlier one.
        holder.removeButton.setTag(album);
        holder.renameButton.setTag(album);
        
        return view;
        
    }
	
	 @Override
	public void onClick(View view) {
		
		// The album comes from the tag set in getView; the view id then decides which callback
		// receives it.
		Playlist album = (Playlist) view.getTag();
        
        switch (view.getId()) {
        
            case R.id.AlbumItemRemoveImageView:
                notifyRemoveAlbum(album);
                break;
                
            case R.id.AlbumItemRenameImageView:
            	notifyRenameAlbum(album);
				break;

            default:
                break;
        
        }
        
		
	}
	
	// view holder for album view
    class AlbumViewHolder{
    	
    	ImageView removeButton;
    	ImageView renameButton;
    	TextView nameView;
		TextView descriptionView;
		TextView trackCountView;
    	
    }


}
