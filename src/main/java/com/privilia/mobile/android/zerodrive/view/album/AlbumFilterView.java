/*
 * Shows a list of albums narrowed by a keyword and passes list actions on to one OperationCallback
 * listener. The full list lives in albums. Each change to it or to the keyword goes through
 * applyFilter, which rebuilds filteredAlbums and hands it to the adapter, so click positions index
 * filteredAlbums. Adapter events arrive through the OperationCallback methods: a delete request
 * only opens a confirm dialog and onPositive does the removal, a rename request is forwarded as
 * onPlaylistUpdated, and a row click reaches the listener as onPlaylistAdded. After destroy the
 * lists are null, so no other method may be called.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.adapter2.AlbumAdapter;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.listeners.queue.OperationCallback;
import com.privilia.mobile.android.zerodrive.view.KeywordFilterView;

import java.util.ArrayList;
import java.util.Locale;

public class AlbumFilterView extends AnimatedPanel implements
		AdapterView.OnItemClickListener,OperationCallback , KeywordFilterView.KeywordListener{

	private AlbumAdapter adapter;

	private KeywordFilterView filterView;

	private ListView listView;

	private OperationCallback listener;

	private ArrayList<Playlist> albums =new ArrayList<>();

	private ArrayList<Playlist> filteredAlbums =new ArrayList<>();

	private boolean selectionMode=false;

	private Playlist selectedAlbum =null;

	private String filterText;

	/**
	 * The order matters: the adapter must exist before initViews attaches it to the list, and
	 * bindListeners needs both the filter view and the list view.
	 */
	public AlbumFilterView(Context context,View view){
		super(context ,view);
		initAdapter();
		initViews();
		bindListeners();
	}

	private void notifySelected(Playlist album){
		if(this.listener!=null){
			this.listener.onPlaylistAdded(album);
		}
	}

	private void initAdapter(){
		adapter =new AlbumAdapter(context);
	}


	@Override
	public void destroy() {
		this.filterView.destroy();
		this.filterView=null;
		this.adapter =null;
		this.listView =null;
		this.albums.clear();
		this.albums=null;
		this.filteredAlbums.clear();
		this.filteredAlbums=null;
		this.selectedAlbum=null;
	}

	private void notifyDeleted(Playlist album){
		if(this.listener!=null){
			this.listener.onPlaylistRemoved(album);
		}
	}

	private void initViews(){
		this.filterView =new KeywordFilterView(context ,view.findViewById(R.id.AlbumFilterFilterView) );
		this.listView =(ListView)view.findViewById(R.id.AlbumFilterListView);
		this.listView.setAdapter(adapter);
	}

	private void notifyRenamed(Playlist album){
		if(this.listener!=null){
			this.listener.onPlaylistUpdated(album);
		}
	}

	private void bindListeners(){
		this.filterView.setListener(this);
		this.adapter.setListener(this);
		this.listView.setOnItemClickListener(this);
	}

	/**
	 * Matching is a case-insensitive substring test on the album name in the default locale. With
	 * keyword "ro", the album "Road Trip" becomes "road trip" and is kept, while "Jazz" is
	 * dropped. A null or empty keyword keeps every album.
	 */
	private void applyFilter(){
		this.filteredAlbums.clear();
		if(TextUtils.isEmpty(filterText)){
			this.filteredAlbums.addAll(this.albums);
		}else{
            String filter = filterText.toLowerCase(Locale.getDefault());
			for(Playlist playlist:this.albums){				
				String title=playlist.getName().toLowerCase(Locale.getDefault());
				if(title.contains(filter)){
					this.filteredAlbums.add(playlist);
				}
			}
		}
		this.adapter.setAlbums(filteredAlbums);
		this.adapter.notifyDataSetChanged();
	}

	public void refresh(){
		applyFilter();
	}

	@Override
	public void onPositive(ConfirmDialog dialog, int tag) {
		// onPlaylistRemoved gave the dialog the album as its tag, so this is the album the user
		// confirmed.
		Playlist album = (Playlist)dialog.getTag();
		this.albums.remove(album);
		applyFilter();
		// The album leaves the list before the listener hears of it, so getAlbumCount already
		// reflects the deletion when the listener reacts.
		this.notifyDeleted(album);
	}


	public void setListener(OperationCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onPlaylistAdded(Playlist playlist) {	
	}

	@Override
	public void onKeyword(String keyword) {
		filterText=keyword.toLowerCase( Locale.getDefault());
		applyFilter();
	}

	/**
	 * The elements are copied into this view's own list, so later changes to the caller's list do
	 * not reach it.
	 */
	public void setAlbums(ArrayList<Playlist> albums){
		this.albums.clear();
		this.albums.addAll(albums);
		applyFilter();
	}

	public void setEditing(boolean editing){
		adapter.setEditMode(editing);
		adapter.notifyDataSetChanged();
	}

	public int getAlbumCount(){
		return this.albums.size();
	}

	@Override
	public void onPlaylistRemoved(Playlist playlist) {
		// A delete request from the adapter only asks for confirmation. The actual removal happens
		// in onPositive.
		super.showDialogWithResId(0,R.string.Delete,R.string.DeleteAlbumQustion, String.format(context.getResources().getString(R.string.DeleteAlbumDescription),playlist.getName()),playlist);
	}

	public void setSelectionMode(boolean selectionMode){
		this.selectionMode=selectionMode;
	}

	public int getFilteredCount(){
		return this.filteredAlbums.size();
	}

	@Override
	public void onPlaylistUpdated(Playlist playlist) {
		notifyRenamed(playlist);
	}

	/**
	 * The selection mark is cleared only in selection mode. The keyword is dropped in either mode,
	 * so the list shows every album again.
	 */
	public void reset(){
		if(selectionMode){
			if(this.selectedAlbum!=null){
				this.selectedAlbum.setShuffle(false);
			}
			this.selectedAlbum =null;
		}
		this.adapter.notifyDataSetChanged();
		this.filterText=null;
		applyFilter();
	}

	public void addAlbum(Playlist playlist){
		this.albums.add(playlist);
		applyFilter();
	}

	@Override
	public void showPanel(){
		applyFilter();
		super.showPanel();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		// The position comes from the adapter, which holds filteredAlbums, so it indexes the
		// filtered list and not albums.
		Playlist playlist = this.filteredAlbums.get(index);
		// The previously marked album loses its shuffle flag before the clicked one gets it, so
		// only one album is marked at a time.
		if(this.selectionMode){
			if(this.selectedAlbum != null){
				this.selectedAlbum.setShuffle(false);
			}
			this.selectedAlbum =playlist;
			this.selectedAlbum.setShuffle(true);
			this.adapter.notifyDataSetChanged();			
		}
		// This is reported in every mode, and the listener receives it as onPlaylistAdded.
		notifySelected(playlist);
	}
}
