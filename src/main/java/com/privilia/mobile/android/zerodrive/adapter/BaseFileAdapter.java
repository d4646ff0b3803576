/*
 * Fills list and grid rows from a shared list of DriveFile entries. Subclasses inflate their own
 * layout, gather its widgets into a ViewHolder and call bindView for each row. bindView uses the
 * mode flags and the parentFolder reference to decide which widgets show. The setters take effect
 * on the next bind. A tap on an expand image comes back through onClick, which passes the file
 * stored in that view's tag to the OnExpandListener.
 */
package com.privilia.mobile.android.zerodrive.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;
import java.util.Date;

public abstract class BaseFileAdapter extends BaseAdapter implements View.OnClickListener {
	
	protected Context context;
	protected boolean editable;
	protected boolean hideDetails;
	protected ArrayList<DriveFile> files;
	
	/**
	 * Widget references for one row, kept in the row view's tag so a reused view needs no new
	 * lookups; bindView dereferences every field except photoLayout, so those must be set.
	 */
	class ViewHolder {
		RelativeLayout photoLayout;
		ImageView iconView;
		TextView folderName;
		TextView fileName;
		TextView sizeText;
		TextView modifiedText;
		TextView countText;
		ImageView expandView;
		ImageView playView;
		LinearLayout selectedLayout;
		ImageView selectedIcon;
		ImageView shareView;
	}

	public interface OnExpandListener {
		public void onExpand(DriveFile f, View v);
	}
	
	private OnExpandListener listener;
	/**
	 * The folder being shown, listed first as the entry that leads back up.
	 */
	protected DriveFile parentFolder;
	/**
	 * Optional; when null, every bind loads the thumbnail again through StorageUtils.
	 */
	private BitmapCache thumbnailCache;
	/**
	 * In bindView, selectionMode and readOnly take precedence over compactMode and hideDetails:
	 * either one hides the date, play, expand and selection widgets.
	 */
	private boolean compactMode = false;
	private boolean selectionMode = false;
	private boolean readOnly = false;
	
	/**
	 * The list is held by reference, so getCount and bindView see later changes to it once the
	 * adapter redraws.
	 */
	public BaseFileAdapter(Context c, boolean e, boolean h, ArrayList<DriveFile> f) {
	    super();
	    context = c;
	    editable = e;
	    hideDetails = h;
	    files = f;
	}

	private void notifyExpand(DriveFile f, View v) {
        if (listener != null) {
            listener.onExpand(f, v);
        }	    
	}
	
	/**
	 * Sets both content and visibility on every path because a reused view may still show another
	 * file's state.
	 */
	protected void bindView(View view, DriveFile item, ViewHolder holder) {
		holder.iconView.setTag(item);
		// Date text shows only in normal mode without hideDetails, for a non-parent entry whose
		// getSize value is non-zero; the play overlay is hidden on every path.
		if (selectionMode || readOnly) {
		    holder.modifiedText.setVisibility(View.INVISIBLE);
		    holder.playView.setVisibility(View.INVISIBLE);
		} else {
    		if (hideDetails) {
    		    holder.playView.setVisibility(View.INVISIBLE);
    		    holder.modifiedText.setVisibility(View.INVISIBLE);
    		} else {
    		    holder.playView.setVisibility(View.INVISIBLE);
    			if ((item == parentFolder) || item.getSize() == 0L) {
        			holder.modifiedText.setVisibility(View.INVISIBLE);
    			} else {
        			holder.modifiedText.setVisibility(View.VISIBLE);
        			holder.modifiedText.setText(DateFormat.getDateFormat(context).format(new Date(item.getSize())));
    			}
    		}
		}
		// Only the parent entry shows a count, and the parent itself is left out of it: with the
		// parent plus five entries, files.size() is 6 and count is 5, shown as "5" in selection or
		// read-only mode and as "n/5" otherwise, where n is the parent's getPosition value.
		if ((item == parentFolder)) {
		    int count = files.size() - 1;
		    if (selectionMode || readOnly) {
		        holder.countText.setText(String.valueOf(count));
		    } else {
    			int numFolders = item.getPosition();
    			holder.countText.setText(String.format("%d/%d", numFolders, count));
		    }
		    holder.countText.setVisibility(View.VISIBLE);
		} else {
		    holder.countText.setVisibility(View.GONE);
		}
		// The expand button is only offered for the parent folder entry,
		// or for any entry when the list holds items in normal mode.
		boolean hideExpand;
        if (selectionMode || readOnly) {
            hideExpand = true;
        } else {
    		if (hideDetails) {
    		    hideExpand = item != parentFolder;
    		} else {
    		    if (compactMode) {
        		    hideExpand = item != parentFolder;
    		    } else {
        		    hideExpand = item != parentFolder && files.size() == 0;
    		    }
    		}
        }
		// The tag is set only when the image is shown, and onClick reads it to find the file.
		if (hideExpand) {
			holder.expandView.setVisibility(View.GONE);
		} else {
			holder.expandView.setVisibility(View.VISIBLE);
			holder.expandView.setTag(item);
		}
		// Marker appears only for non-parent entries in compact normal mode; selected files are
		// fully opaque and the rest are dimmed to a quarter.
		if (!selectionMode && !readOnly && compactMode && item != parentFolder) {
			holder.selectedLayout.setVisibility(View.VISIBLE);
			if (item.isSelected()) {
				holder.selectedIcon.setAlpha(1.0f);
			} else {
				holder.selectedIcon.setAlpha(0.25f);
			}
		} else {
			holder.selectedLayout.setVisibility(View.GONE);
		}
		// Pinned entries show their title in the folder-name view and hide the size line; the
		// parent entry gets the undo icon.
		if (item.isPinned()) {
			holder.folderName.setText(item.getTitle());
			holder.folderName.setVisibility(View.VISIBLE);
			holder.fileName.setVisibility(View.GONE);
			holder.iconView.setVisibility(View.VISIBLE);
			holder.sizeText.setVisibility(View.GONE);
            if ((item == parentFolder)) {
    			holder.iconView.setImageResource(R.drawable.ic_undo_white_96);
            } else {
    			holder.iconView.setImageResource(R.drawable.ic_action_collection);
            }
		} else {
			holder.folderName.setVisibility(View.GONE);
			holder.fileName.setText(item.getTitle());
			holder.fileName.setVisibility(View.VISIBLE);
			holder.sizeText.setText(StorageUtils.formatSize(item.getModifiedTime()));
			holder.sizeText.setVisibility(View.VISIBLE);
			// Cache first through onFileUpdated, then loadThumbnail, storing a freshly loaded
			// bitmap when a cache is set; if both give null, a stock icon is used.
			Bitmap bitmap = null;
			if (thumbnailCache != null) {
				bitmap = thumbnailCache.onFileUpdated(item);
			}
			if (bitmap == null) {
				bitmap = StorageUtils.loadThumbnail(item);
				if ((thumbnailCache != null) && (bitmap != null)) {
					thumbnailCache.put(item, bitmap);
				}
			}
			if (bitmap == null) {
				// getState 2 gives the photo drawable, 4 the movie, 3 the audio track, and any
				// other value the document drawable.
				switch (item.getState()) {
					case 2:
						holder.iconView.setImageResource(R.drawable.ic_photo_white_192);
						break;
					case 4:
						holder.iconView.setImageResource(R.drawable.ic_movie_white_192);
						break;
					case 3:
						holder.iconView.setImageResource(R.drawable.ic_audiotrack_white_192);
						break;
					default:
						holder.iconView.setImageResource(R.drawable.ic_description_white_192);
						break;
				}
			} else {
				holder.iconView.setImageBitmap(bitmap);
			}
			holder.iconView.setVisibility(View.VISIBLE);
		}
		holder.shareView.setVisibility(View.GONE);
    }

	public void setOnExpandListener(OnExpandListener l) {
		listener = l;
	}
	
	public void setParentFolder(DriveFile folder) {
		parentFolder = folder;
	}

	public void setThumbnailCache(BitmapCache cache) {
		thumbnailCache = cache;
	}
	
	public void setCompactMode(boolean enabled) {
		compactMode = enabled;
	}
	
	public void setSelectionMode(boolean enabled) {
	    selectionMode = enabled;
	}
	
	public void setReadOnly(boolean enabled) {
	    readOnly = enabled;
	}
	
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    /**
     * Acts only on the expand image of either layout and ignores views with no tagged file;
     * ListFileAdapter passes its unmatched clicks here.
     */
    @Override
    public void onClick(View v) {
        DriveFile f;
        
        f = (DriveFile)v.getTag();
        if (f != null) {
            int id = v.getId();
            if (id == R.id.FileListItemExpendImageView || id == R.id.FileGridItemExpendImageView) {
                notifyExpand(f, v);
            }
        }
    }  	
}
