/*
 * Adapts the shared row binding to a list whose rows can open a strip of per-file action buttons.
 * getView builds an extended holder with nine action images and lets BaseFileAdapter.bindView fill
 * the common widgets. It then opens the strip for non-parent entries whose isSharedOrOffline
 * returns true, picking buttons from the bits of getFlags. Each shown button carries its file in
 * its tag. onClick reads that tag and the view ID and calls the DriveFileMenuListener; clicks it
 * does not match, such as the expand image, go to the base class.
 */
package com.privilia.mobile.android.zerodrive.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileMenuListener;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;

public class ListFileAdapter extends BaseFileAdapter implements View.OnClickListener {
    
    private boolean expandable = true;
    private DriveFileMenuListener actionListener;
    
    /**
     * Adds the action strip and its buttons to the common widgets; the holder is cast back from
     * the row's tag on reuse, so rows built here always carry this subtype.
     */
    class ExpandedViewHolder extends ViewHolder {
        LinearLayout expandLayout;
        ImageView launchView;
        ImageView expandShareView;
        ImageView copyView;
        ImageView moveView;
        ImageView renameView;
        ImageView deleteView;
        ImageView expandPlayView;
        ImageView infoView;
        ImageView printCodeView;
    }
    
    public ListFileAdapter(Context c, boolean e, boolean h, ArrayList<DriveFile> f) {
        super(c, e, h, f);
    }
    
    /**
     * Shows v and tags it with f only when every bit of flag is set in value; otherwise hides it
     * and clears the tag, so a reused button holds no earlier file. Example: value 5 with flag 4
     * gives 5 & 4 = 4, shown; with flag 2 it gives 0, hidden.
     */
    public static void setFlagVisible(View v, int value, int flag, DriveFile f) {
        if ((value & flag) == flag) {
            v.setVisibility(View.VISIBLE);
            v.setTag(f);
        } else {
            v.setVisibility(View.GONE);
            v.setTag(null);
        }
    }
    
    /**
     * Each notify helper does nothing until setActionListener supplies a listener; those taking an
     * anchor pass on the clicked button view.
     */
    private void notifyPlay(View anchor, DriveFile f) {
        if (actionListener != null) {
            actionListener.onFileMenuClick(anchor, f);
        }
    }
    
    private void notifyInfo(DriveFile f) {
        if (actionListener != null) {
            actionListener.onFileOpen(f);
        }
    }

    private void notifyCopy(View anchor, DriveFile f) {
        if (actionListener != null) {
            actionListener.onFileMoreClick(anchor, f);
        }
    }
    
    private void notifyShare(DriveFile f) {
        if (actionListener != null) {
            actionListener.onFileShare(f);
        }
    }
    
    private void notifyMove(View anchor, DriveFile f) {
        if (actionListener != null) {
            actionListener.onFileLongClick(anchor, f);
        }
    }
    
    private void notifyLaunch(DriveFile f) {
        if (actionListener != null) {
            actionListener.onFileInfo(f);
        }
    }
    
    private void notifyRename(DriveFile f) { 
        if (actionListener != null) {
            actionListener.onFileDelete(f);
        }
    }
    
    private void notifyDelete(DriveFile f) {
        if (actionListener != null) {
            actionListener.onFileRename(f);
        }
    }
    
    private void notifyPrintCode(DriveFile f) {
        if (actionListener != null) {
            actionListener.onFileStar(f);
        }
    }
    
    /**
     * May be replaced or set to null at any time; clicks that arrive while it is null are dropped.
     */
    public void setActionListener(DriveFileMenuListener listener) {
        actionListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExpandedViewHolder holder;
        
        if (convertView == null) {
            convertView = StorageUtils.inflate(context, R.layout.file_list_item);
            
            holder = new ExpandedViewHolder();
            holder.folderName = (TextView)convertView.findViewById(R.id.FileListItemFolderNameTextView);
            holder.fileName = (TextView)convertView.findViewById(R.id.FileListItemFileNameTextView);
            holder.sizeText = (TextView)convertView.findViewById(R.id.FileListItemSizeTextView);
            holder.modifiedText = (TextView)convertView.findViewById(R.id.FileListItemModifiedTextView);
            holder.countText = (TextView)convertView.findViewById(R.id.FileListItemCountTextView);
            holder.iconView = (ImageView)convertView.findViewById(R.id.FileListItemIconImageView);
            holder.expandView = (ImageView)convertView.findViewById(R.id.FileListItemExpendImageView);
            holder.playView = (ImageView)convertView.findViewById(R.id.FileListItemPlayImageView);
            // Expand taps come to this class's onClick, which passes them to the base class
            // because the list expand ID matches none of the action IDs.
            holder.expandView.setOnClickListener(this);
            holder.selectedLayout = (LinearLayout)convertView.findViewById(R.id.FileListItemSelectedLinearLayout);
            holder.selectedIcon = (ImageView)convertView.findViewById(R.id.FileListItemSelectedImageView);
            holder.shareView = (ImageView)convertView.findViewById(R.id.FileListItemShareImageView);
            
            holder.expandLayout = (LinearLayout)convertView.findViewById(R.id.FileListItemExpandLinearLayout);
            holder.launchView = (ImageView)convertView.findViewById(R.id.FileListItemExpandLaunchImageView);
            holder.expandShareView = (ImageView)convertView.findViewById(R.id.FileListItemExpandShareImageView);
            holder.copyView = (ImageView)convertView.findViewById(R.id.FileListItemExpandCopyImageView);
            holder.moveView = (ImageView)convertView.findViewById(R.id.FileListItemExpandMoveImageView);
            holder.renameView = (ImageView)convertView.findViewById(R.id.FileListItemExpandRenameImageView);
            holder.deleteView = (ImageView)convertView.findViewById(R.id.FileListItemExpandDeleteImageView);
            holder.expandPlayView = (ImageView)convertView.findViewById(R.id.FileListItemExpandPlayImageView);
            holder.infoView = (ImageView)convertView.findViewById(R.id.FileListItemExpandInfoImageView);
            holder.printCodeView = (ImageView)convertView.findViewById(R.id.FileListItemExpandPrintCodeImageView);
            // All nine buttons share this adapter as listener; onClick tells them apart by view
            // ID.
            holder.launchView.setOnClickListener(this);
            holder.expandShareView.setOnClickListener(this);
            holder.copyView.setOnClickListener(this);
            holder.moveView.setOnClickListener(this);
            holder.renameView.setOnClickListener(this);
            holder.deleteView.setOnClickListener(this);
            holder.expandPlayView.setOnClickListener(this);
            holder.infoView.setOnClickListener(this);
            holder.printCodeView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ExpandedViewHolder)convertView.getTag();
        }
        
        DriveFile item = files.get(position);
        // Base binding runs first; the lines below then set the expand image's drawable, which
        // bindView leaves alone.
        super.bindView(convertView, item, holder);
        // The parent entry, and every entry when not expandable, gets a closed strip and the
        // overflow icon. Otherwise isSharedOrOffline chooses between an open strip with the
        // expand-less icon and a closed one with expand-more.
        if (item != parentFolder && expandable) {
            if (item.isSharedOrOffline(editable)) {
                // Each action button is shown when its bit is set in the file's action flags
                int flags = item.getFlags(editable);
                holder.expandLayout.setVisibility(View.VISIBLE);
                setFlagVisible(holder.launchView, flags, 1, item);
                setFlagVisible(holder.expandShareView, flags, 2, item);
                setFlagVisible(holder.copyView, flags, 4, item);
                setFlagVisible(holder.moveView, flags, 8, item);
                setFlagVisible(holder.renameView, flags, 16, item);
                setFlagVisible(holder.deleteView, flags, 32, item);
                setFlagVisible(holder.expandPlayView, flags, 64, item);
                setFlagVisible(holder.infoView, flags, 128, item);
                setFlagVisible(holder.printCodeView, flags, 256, item);
                holder.expandView.setImageResource(R.drawable.ic_expand_less_white_48dp);
            } else {
                holder.expandLayout.setVisibility(View.GONE);
                holder.expandView.setImageResource(R.drawable.ic_expand_more_white_48dp);
            }
        } else {
            holder.expandLayout.setVisibility(View.GONE);
            holder.expandView.setImageResource(R.drawable.ic_action_overflow_96);
        }

        return convertView;
    }
  
    /**
     * Dispatches on the clicked view's ID, with the file taken from the tag setFlagVisible set;
     * any ID outside the action strip falls back to BaseFileAdapter.onClick.
     */
    @Override
    public void onClick(View v) {
        DriveFile f;
        
        f = (DriveFile)v.getTag();
        int id = v.getId();
        if (id == R.id.FileListItemExpandInfoImageView) {
            notifyInfo(f);
        } else if (id == R.id.FileListItemExpandLaunchImageView) {
            notifyLaunch(f);
        } else if (id == R.id.FileListItemExpandPlayImageView) {
            notifyPlay(v, f);
        } else if (id == R.id.FileListItemExpandShareImageView) {
            notifyShare(f);
        } else if (id == R.id.FileListItemExpandCopyImageView) {
            notifyCopy(v, f);
        } else if (id == R.id.FileListItemExpandMoveImageView) {
            notifyMove(v, f);
        } else if (id == R.id.FileListItemExpandRenameImageView) {
            notifyRename(f);
        } else if (id == R.id.FileListItemExpandDeleteImageView) {
            notifyDelete(f);
        } else if (id == R.id.FileListItemExpandPrintCodeImageView) {
            notifyPrintCode(f);
        } else {
            super.onClick(v);
        }
    }
}
