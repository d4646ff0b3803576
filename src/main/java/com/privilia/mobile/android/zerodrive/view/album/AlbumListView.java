/*
 * Runs the album list screen: a header with action icons, an AlbumFilterView that holds the
 * albums, a prompt shown when there are none, and an input dialog for creating or renaming, all
 * backed by a LibraryDatabase. It listens to the filter view through OperationCallback. There
 * onPlaylistAdded means a row was chosen, onPlaylistRemoved means a confirmed delete and
 * onPlaylistUpdated means a rename request. It listens to the header through ItemActionListener.
 * Database writes happen here, after which the filter view's list is updated and refreshState
 * redraws the header icons and the prompt.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.util21.dialog.InputDialog;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Playlist;
import com.privilia.mobile.android.zerodrive.data.database.LibraryDatabase;
import com.privilia.mobile.android.zerodrive.listeners.ItemActionListener;
import com.privilia.mobile.android.zerodrive.listeners.queue.OperationCallback;
import com.privilia.mobile.android.zerodrive.view.BackTitleView;
import com.privilia.mobile.android.zerodrive.view.arcmenu.PromptView;

import java.util.ArrayList;

public class AlbumListView extends AnimatedPanel implements
		InputDialog.SubmitListener,OperationCallback, ItemActionListener {

	private ItemActionListener listener;

	private OperationCallback selectionListener;

	private BackTitleView header;

	private AlbumFilterView albumFilter;

	private PromptView promptMenu;

	private InputDialog dialog;

	private boolean editing;

	private Playlist selectedAlbum =null;

	private LibraryDatabase albumStore;

	/**
	 * initViews must run before bindListeners and refreshState, since both use the header and the
	 * filter view. refreshState comes last because the header icons depend on the albums just
	 * loaded.
	 */
	public AlbumListView(Context context,View view, LibraryDatabase store){
		super(context ,view);
		this.editing =false;	
		this.albumStore=store;
		initDialog();
		initViews();
		bindListeners();
		reloadAlbums();
		refreshState();
	}

	private void setEditing(boolean editing){
		this.editing = editing;
		albumFilter.setEditing(editing);
		updateHeader();
	}	

	private void notifyListener(){
		if(this.listener!=null){
			this.listener.onPanelClosed(this);
		}
	}

	private void notifySelection(Playlist album){
		if(this.selectionListener!=null){
			this.selectionListener.onPlaylistAdded(album);
		}
	}	

	/**
	 * A null album opens the dialog in create mode with an empty field. Otherwise the field is
	 * prefilled with the current name. The album is stored as the dialog tag, which onSubmit reads
	 * to choose between create and rename.
	 */
	private void showAlbumDialog(Playlist album){
		this.dialog.clearItems();
		if(album==null){
			this.dialog.setTitleRes(R.string.AlbumListCreateAlbum);
			this.dialog.addItem(0,null,null, null, InputType.TYPE_CLASS_TEXT);
		}else{
			this.dialog.setTitleRes(R.string.AlbumListRenameAlbum);
			this.dialog.addItem(0,null,album.getName(), null, InputType.TYPE_CLASS_TEXT);
		}
		this.dialog.setTag(album);
		this.dialog.show();		
	}

	@Override
	public void onTitleClick(AnimatedPanel child) {		
	}

	private void initDialog(){
		this.dialog=new InputDialog(context);
		this.dialog.setSubmitListener(this);
	}

	private void initViews(){
		this.header=new BackTitleView(context ,view.findViewById(R.id.AlbumListBackTitleView) );
		this.header.setTitleRes(R.string.AlbumList);
		this.header.setIcon(R.drawable.album_list_48dp);
		this.albumFilter =new AlbumFilterView(context,view.findViewById(R.id.AlbumListAlbumFilterView));
		this.albumFilter.setAlbums(albumStore.getAlbums());
		this.promptMenu=new PromptView(context,view.findViewById(R.id.AlbumListPrompLinearLayout));
		this.promptMenu.setPrompt(R.string.AlbumListPromptClick, R.drawable.new_album_48dp,R.string.AlbumListCreateAlbum);
		this.promptMenu.addItem(R.drawable.ic_edit_white_48dp ,R.string.AlbumListPromptEdit);
		this.promptMenu.addItem(R.drawable.new_album_48dp ,R.string.AlbumListPromptCreateNewAlbum);
	}

	private void bindListeners(){
		this.header.setListener(this);
		this.albumFilter.setListener(this);
	}

	/**
	 * Icon tags match the cases in onIconClick: 0 done, 1 edit, 2 new album. Edit is offered
	 * only when the filtered list is non-empty.
	 */
	private void updateHeader(){
		this.header.clearIcons();
		if(editing){
			this.header.addIcon(0,R.drawable.ic_done_white_48dp);
		}else{
			if(this.albumFilter.getFilteredCount()>0){
				this.header.addIcon(1,R.drawable.ic_edit_white_48dp);				
			}
			this.header.addIcon(2,R.drawable.new_album_48dp);
		}
	}

	/**
	 * This uses the total count, not the filtered one. With three albums and a keyword that
	 * matches none, the prompt stays hidden while updateHeader drops the edit icon.
	 */
	private void updatePrompt(){
		if(this.albumFilter.getAlbumCount()>0){
			this.promptMenu.hidePanel();
		}else{
			this.promptMenu.showPanel();
		}
	}

	private void refreshState(){
		updateHeader();
		updatePrompt();
	}

	public void refreshFilter(){
		this.albumFilter.refresh();
	}

	@Override
	public void onIconClick(AnimatedPanel view,int tag) {
		switch(tag){
		case 0:{
			setEditing(false);
			break;
		}
		case 1:{
			setEditing(true);
			break;
		}
		case 2:{
			showAlbumDialog(null);
			break;
		}
		}

	}


	@Override
	public void onRefreshClick(AnimatedPanel view, boolean checked) {		
	}

	public void setListener(ItemActionListener listener) {		
		this.listener = listener;		
	}

	public void setSelectionListener(OperationCallback listener) {		
		this.selectionListener =listener;
	}

	@Override
	public void onPlaylistAdded(Playlist playlist) {
		// While editing, row clicks select nothing and the selection listener is not called.
		if(!this.editing){
			this.selectedAlbum =playlist;
			this.notifySelection(playlist);
		}
	}


	public Playlist getSelectedAlbum() {		
		return this.selectedAlbum;
	}

	@Override
	public void onPanelClosed(AnimatedPanel view) {	
		notifyListener();
	}

	@Override
	public void onPlaylistRemoved(Playlist playlist) {
		// The filter view has already removed the album from its list, so the count below is the
		// number that remains. Deleting the last one leaves edit mode and shows the prompt again.
		albumStore.deleteAlbum(playlist);
		albumStore.deleteTracksOfAlbum(playlist.getId());
		if(this.albumFilter.getAlbumCount()==0){
			this.setEditing(false);
			this.refreshState();
		}
	}

	@Override
	public boolean isClosable() {
		// When editing, the call leaves edit mode and returns true. Otherwise it returns false and
		// changes nothing.
		boolean handled=false;
		if(this.editing){
			this.setEditing(false);
			handled=true;
		}
		return handled;
	}

	public void reloadAlbums(){
		this.albumFilter.setAlbums(albumStore.getAlbums());
		refreshState();
	}

	@Override
	public void onPlaylistUpdated(Playlist playlist) {
		showAlbumDialog(playlist);
	}

	@Override
	public void destroy() {
		this.header.setListener((ItemActionListener)null);
		this.header.destroy();
		this.header =null;
		this.albumFilter.setListener(null);
		this.albumFilter.destroy();
		this.albumFilter =null;
		this.promptMenu.destroy();
		this.promptMenu=null;
		this.dialog=null;
		this.albumStore=null;
	}

	@Override
	public void onSubmit(InputDialog dialog,
			ArrayList<InputDialog.InputResult> results) {
			 // An empty result list or a null value leaves everything unchanged. This method never
			 // dismisses the dialog itself.
			 if(results.size()!=0){
				 String title=results.get(0).getValue();
				 if(title!=null){
					 Playlist playlist=(Playlist)dialog.getTag();
					 // A null tag means the dialog was opened for a new album, which is saved with
					 // id -1 and appended to the filter view. Otherwise the tagged album is
					 // renamed in place and saved, and the filter runs again so the new name is
					 // matched against the keyword.
					 if(playlist ==null){						
						 playlist=new Playlist();
						 playlist.setId(-1L);
						 playlist.setName(title);
						 albumStore.saveAlbum(playlist);
						 this.albumFilter.addAlbum(playlist);
					 }else{
						 playlist.setName(title);
						 albumStore.saveAlbum(playlist);
						 this.albumFilter.refresh();
					 }
					 // This redraws the header and the prompt. For example, creating the first
					 // album hides the prompt.
					 this.refreshState();
				 }
			 }		
	}

}
