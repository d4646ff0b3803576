/*
 * Feeds a RecyclerView with one flat list that mixes a header row for each drive, the file rows of
 * each visible drive, and a trailing "search more" row for drives still pending. Files are held
 * per drive in filesByDrive, and rebuildItems flattens drives and that map into items, which
 * getItemCount, getItemViewType and onBindViewHolder all read by position. Each inflated row and
 * each action button sends its clicks back to the adapter, which reads the row position from the
 * view tag written during binding and looks up the DriveSource at that position. It then forwards
 * the event to ItemActionListener or DriveFileMenuListener. Display switches such as edit mode and
 * counts are only read while binding, so they reach rows already on screen only when those rows
 * are bound again.
 */
package com.privilia.mobile.android.zerodrive.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.DriveSource;
import com.privilia.mobile.android.zerodrive.listeners.DriveFileMenuListener;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as the click and long-click listener for every row and button it creates, so one handler
 * per kind of event serves all holders, and the view id plus the position tag tell them apart.
 */
public class DriveListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Holds the header row of one drive. The constructor fixes the background and hides the size
     * area once per holder, since drive binding only ever touches the name, icon and spinner.
     */
    public static class DriveViewHolder extends RecyclerView.ViewHolder {

        ImageView sourceImage;
        TextView nameText;
        ProgressBar progressBar;

        public DriveViewHolder(View itemView) {
            super(itemView);

            itemView.setBackgroundColor(0xff202020);

            progressBar = (ProgressBar) itemView.findViewById(R.id.DriveListItemAuthProgressBar);

            nameText = (TextView) itemView.findViewById(R.id.DriveListItemNameTextView);
            sourceImage = (ImageView) itemView.findViewById(R.id.DriveListItemSourceImageView);

            // Never made visible again anywhere in binding, so drive rows keep this area hidden
            // even after recycling.
            itemView.findViewById(R.id.DriveListItemSizeLinearLayout).setVisibility(View.GONE);
        }

    }

    /**
     * Caches every view a file row needs: the selection marker, the texts, the icon, and an
     * expandable bar of nine action buttons whose visibility, tags and listeners are set during
     * binding.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {

        LinearLayout selectedLayout;
        ImageView selectedImage;

        TextView pathText;
        TextView folderNameText;
        TextView fileNameText;

        ImageView iconImage;

        TextView sizeText;
        TextView modifiedText;

        ImageView expandImage;
        LinearLayout expandLayout;

        ImageView launchImage;
        ImageView shareImage;
        ImageView copyImage;
        ImageView moveImage;
        ImageView renameImage;
        ImageView deleteImage;
        ImageView playImage;
        ImageView infoImage;
        ImageView printCodeImage;

        public FileViewHolder(View itemView) {
            super(itemView);

            selectedLayout = (LinearLayout) itemView.findViewById(R.id.
                FileListItemSelectedLinearLayout);
            selectedImage = (ImageView) itemView.findViewById(R.id.FileListItemSelectedImageView);

            pathText = (TextView) itemView.findViewById(R.id.FileListItemPathTextView);
            folderNameText = (TextView) itemView.findViewById(R.id.FileListItemFolderNameTextView);
            fileNameText = (TextView) itemView.findViewById(R.id.FileListItemFileNameTextView);

            iconImage = (ImageView) itemView.findViewById(R.id.FileListItemIconImageView);

            sizeText = (TextView) itemView.findViewById(R.id.FileListItemSizeTextView);
            modifiedText = (TextView) itemView.findViewById(R.id.FileListItemModifiedTextView);

            expandImage = (ImageView) itemView.findViewById(R.id.
                    FileListItemExpendImageView);
            expandLayout = (LinearLayout) itemView.findViewById(R.id.
                FileListItemExpandLinearLayout);

            launchImage = (ImageView) itemView.findViewById(R.id.
                FileListItemExpandLaunchImageView);
            shareImage = (ImageView) itemView.findViewById(R.id.
                    FileListItemExpandShareImageView);
            copyImage = (ImageView) itemView.findViewById(R.id.
                FileListItemExpandCopyImageView);
            moveImage = (ImageView) itemView.findViewById(R.id.
                FileListItemExpandMoveImageView);
            renameImage = (ImageView) itemView.findViewById(R.id.
                FileListItemExpandRenameImageView);
            deleteImage = (ImageView) itemView.findViewById(R.id.
                FileListItemExpandDeleteImageView);
            playImage = (ImageView) itemView.findViewById(R.id.
                FileListItemExpandPlayImageView);
            infoImage = (ImageView) itemView.findViewById(R.id.
                FileListItemExpandInfoImageView);
            printCodeImage = (ImageView) itemView.findViewById(R.id.
                FileListItemExpandPrintCodeImageView);
        }

    }

    /**
     * Holds the row that follows a pending drive's files and switches between a "more" prompt and
     * a spinner with searching text.
     */
    public static class SearchMoreViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        TextView moreText;
        TextView searchingText;

        public SearchMoreViewHolder(View itemView) {
            super(itemView);

            progressBar = (ProgressBar) itemView.findViewById(R.id.SearchMoreItemSearchingProgressBar);

            moreText = (TextView) itemView.findViewById(R.id.SearchMoreItemMoreTextView);
            searchingText = (TextView) itemView.findViewById(R.id.SearchMoreItemSearchingTextView);
        }

    }

    /**
     * Receives row-level events. Every call goes through a dispatch method that drops the event
     * when no listener has been set.
     */
    public interface ItemActionListener {
        void onDriveClicked(View view, Drive drive);
        void onDriveLongClicked(View view, Drive drive);
        void onFileClicked(View view, DriveFile driveFile);
        void onFileLongClicked(View view, DriveFile driveFile);
        void onFileExpandToggled(View view, DriveFile driveFile);
    }

    /**
     * Passed to isSharedOrOffline, canAccess and getFlags, so it changes how the state of every
     * file row is read. It is fixed by the constructor and has no setter.
     */
    private boolean compact;
    /**
     * When true, file rows show the selection layout and hide the expand controls.
     */
    private boolean editMode;
    private ItemActionListener listener;
    /**
     * Receives the action-button events, separately from the row events sent to listener.
     */
    private DriveFileMenuListener fileListener;
    private boolean searchMode;
    /**
     * When true, pinned drive names get their file count appended.
     */
    private boolean showCounts;
    /**
     * The order of this list is the order of the header rows.
     */
    private ArrayList<Drive> drives = new ArrayList<Drive>();
    /**
     * Drive is the HashMap key, so Drive's equals and hashCode decide which drive a group of files
     * belongs to.
     */
    private HashMap<Drive, ArrayList<DriveFile>> filesByDrive = new HashMap<Drive, ArrayList<DriveFile>>();
    private Context context;
    /**
     * Flattened rows. Every adapter position and every position tag indexes into this list, which
     * rebuildItems refills in place.
     */
    private ArrayList<DriveSource> items = new ArrayList<DriveSource>();
    /**
     * Optional. While it is null, thumbnails are loaded again on every bind.
     */
    private BitmapCache bitmapCache;

    public DriveListAdapter2(Context context, boolean compact) {
        this.context = context;
        this.compact = compact;
    }

    /**
     * Appends one row per file into the given list, in stored order. A drive with no map entry or
     * an empty list adds nothing.
     */
    private void addDriveFiles(ArrayList<DriveSource> items, Drive drive) {
        ArrayList<DriveFile> driveFiles = filesByDrive.get(drive);
        if(driveFiles == null || driveFiles.isEmpty()) {
            return;
        }

        for(DriveFile driveFile : driveFiles) {
            items.add(new DriveSource(driveFile));
        }
    }

    /**
     * Pinned drives use the available color and may show a count. For example, a pinned drive
     * named Docs with 3 files and showCounts on reads "Docs (3 ...)" while pending and "Docs (3)"
     * otherwise. Unpinned drives show the bare name in the unavailable color with no spinner.
     */
    private void bindDriveViewHolder(DriveViewHolder holder, Drive drive) {
        String name = drive.getDisplayName(context);
        if(drive.isPinned()) {
            if(showCounts) {
                int fileCount = countFiles(drive);
                if(drive.isPending()) {
                    name = String.format("%s (%d ...)", name, fileCount);
                }
                else {
                    name = String.format("%s (%d)", name, fileCount);
                }
            }
            holder.nameText.setText(name);
            holder.nameText.setTextColor(context.getResources().getColor(
                    R.color.DriveItemNameAvailable));
            // The spinner marks a selected drive, and only pinned drives can show it.
            if(drive.isSelected()) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
            else {
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        else {
            holder.nameText.setText(name);
            holder.nameText.setTextColor(context.getResources().getColor(
                    R.color.DriveItemNameUnavailable));
            holder.progressBar.setVisibility(View.GONE);
        }
        // Set in both branches, so a recycled holder never keeps another drive's icon.
        holder.sourceImage.setImageResource(drive.getIconResId());
    }

    /**
     * Binds one file row in two layouts. Edit mode shows the selection marker and no actions.
     * Normal mode shows the expand arrow and, for accessible files, the action bar.
     */
    private void bindFileViewHolder(FileViewHolder holder, DriveFile driveFile, int position) {
        if (editMode) {
            holder.selectedLayout.setVisibility(View.VISIBLE);
            // The marker is fully opaque when isSharedOrOffline holds and dimmed to a quarter
            // alpha otherwise.
            if(driveFile.isSharedOrOffline(compact)) {
                holder.selectedImage.setAlpha(1.0f);
            }
            else {
                holder.selectedImage.setAlpha(0.25f);
            }
        } else {
            holder.selectedLayout.setVisibility(View.GONE);
        }

        // While selecting, both the arrow and the bar are hidden, so no action button can be
        // reached.
        if (editMode) {
            holder.expandImage.setVisibility(View.GONE);
            holder.expandLayout.setVisibility(View.GONE);
        }
        else {
            // The tag is the position at bind time, and onClick uses it to find this row's
            // DriveSource. It is only right while items is unchanged since the last bind.
            holder.expandImage.setTag(position);
            holder.expandImage.setOnClickListener(this);
            // canAccess alone decides whether the bar is open. An accessible file shows the "less"
            // arrow with the bar visible, and any other file shows the "more" arrow with the bar
            // hidden.
            if (driveFile.canAccess(compact)) {
                holder.expandImage.setImageResource(R.drawable.ic_expand_less_white_48dp);
                holder.expandLayout.setVisibility(View.VISIBLE);
                // Each action button is shown according to its bit in the file's flags
                int flags = driveFile.getFlags(compact);
                // The masks are consecutive powers of two from 1 to 256, one per button, so nine
                // bits of flags are consulted.
                ListFileAdapter.setFlagVisible(holder.launchImage, flags, 1,
                    driveFile);
                ListFileAdapter.setFlagVisible(holder.shareImage, flags, 2,
                    driveFile);
                ListFileAdapter.setFlagVisible(holder.copyImage, flags, 4,
                    driveFile);
                ListFileAdapter.setFlagVisible(holder.moveImage, flags, 8,
                    driveFile);
                ListFileAdapter.setFlagVisible(holder.renameImage, flags, 16,
                    driveFile);
                ListFileAdapter.setFlagVisible(holder.deleteImage, flags, 32,
                    driveFile);
                ListFileAdapter.setFlagVisible(holder.playImage, flags, 64,
                    driveFile);
                ListFileAdapter.setFlagVisible(holder.infoImage, flags, 128,
                    driveFile);
                ListFileAdapter.setFlagVisible(holder.printCodeImage, flags, 256,
                    driveFile);
                // Tags and listeners are written on every bind because holders are reused for
                // other positions.
                holder.launchImage.setTag(position);
                holder.shareImage.setTag(position);
                holder.copyImage.setTag(position);
                holder.moveImage.setTag(position);
                holder.renameImage.setTag(position);
                holder.deleteImage.setTag(position);
                holder.playImage.setTag(position);
                holder.infoImage.setTag(position);
                holder.printCodeImage.setTag(position);
                holder.launchImage.setOnClickListener(this);
                holder.shareImage.setOnClickListener(this);
                holder.copyImage.setOnClickListener(this);
                holder.moveImage.setOnClickListener(this);
                holder.renameImage.setOnClickListener(this);
                holder.deleteImage.setOnClickListener(this);
                holder.playImage.setOnClickListener(this);
                holder.infoImage.setOnClickListener(this);
                holder.printCodeImage.setOnClickListener(this);
            }
            else {
                holder.expandImage.setImageResource(R.drawable.ic_expand_more_white_48dp);
                holder.expandLayout.setVisibility(View.GONE);
            }
            // The arrow is visible outside edit mode whether or not the bar is open.
            holder.expandImage.setVisibility(View.VISIBLE);
        }

        if(TextUtils.isEmpty(driveFile.getIconUrl())) {
            holder.pathText.setVisibility(View.GONE);
        }
        else {
            holder.pathText.setVisibility(View.VISIBLE);
            holder.pathText.setText(driveFile.getIconUrl());
        }
        holder.fileNameText.setText(driveFile.getTitle());
        holder.sizeText.setText(StorageUtils.formatSize(driveFile.getModifiedTime()));
        holder.sizeText.setVisibility(View.VISIBLE);
        holder.modifiedText.setVisibility(View.VISIBLE);
        holder.modifiedText.setText(DateFormat.getDateFormat(context).format(new Date(driveFile.getSize())));

        // The cache is asked first when there is one. Only on a null result is the thumbnail
        // loaded, and a non-null result is stored back when a cache exists.
        Bitmap bitmap = null;
        if (bitmapCache != null) bitmap = bitmapCache.onFileUpdated(driveFile);

        if(bitmap == null) {
            bitmap = StorageUtils.loadThumbnail(driveFile);
            if(bitmap != null && bitmapCache != null) {
                bitmapCache.put(driveFile, bitmap);
            }
        }

        // With no bitmap, the file state picks a placeholder: 2 gives the photo icon, 3 the audio
        // track, 4 the movie, and any other value the description icon.
        if(bitmap == null) {
            switch(driveFile.getState()) {
                case 2: {
                    holder.iconImage.setImageResource(R.drawable.ic_photo_white_192);
                    break;
                }
                case 3: {
                    holder.iconImage.setImageResource(R.drawable.ic_audiotrack_white_192);
                    break;
                }
                case 4: {
                    holder.iconImage.setImageResource(R.drawable.ic_movie_white_192);
                    break;
                }
                default: {
                    holder.iconImage.setImageResource(R.drawable.ic_description_white_192);
                    break;
                }
            }
        }
        else {
            holder.iconImage.setImageBitmap(bitmap);
        }
        // Made visible on every bind, whichever source supplied the image.
        holder.iconImage.setVisibility(View.VISIBLE);
    }

    /**
     * A selected drive means its search is running, so the spinner and searching text show and the
     * "more" text hides. Otherwise the spinner becomes INVISIBLE rather than GONE, so it still
     * takes its layout space.
     */
    private void bindMoreViewHolder(SearchMoreViewHolder holder, Drive drive) {
        if(drive.isSelected()) {
            holder.moreText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.searchingText.setVisibility(View.VISIBLE);
        }
        else {
            holder.moreText.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.searchingText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 for a drive with no map entry.
     */
    private int countFiles(Drive drive) {
        ArrayList<DriveFile> driveFiles = filesByDrive.get(drive);
        return (driveFiles == null ? 0 : driveFiles.size());
    }

    /**
     * Like every dispatch method below, this forwards only while a listener is set, so events
     * before setListener are dropped silently.
     */
    private void dispatchDriveClick(View view, Drive drive) {
        if(listener != null) {
            listener.onDriveClicked(view, drive);
        }
    }

    private void dispatchDriveLongClick(View view, Drive drive) {
        if(listener != null) {
            listener.onDriveLongClicked(view, drive);
        }
    }

    private void dispatchFileClick(View view, DriveFile driveFile) {
        if(listener != null) {
            listener.onFileClicked(view, driveFile);
        }
    }

    /**
     * Like the other file-listener dispatches, this does nothing while setFileListener has not
     * been called.
     */
    private void dispatchFileCopy(View view, DriveFile dirFile) {
        if (fileListener != null) fileListener.onFileMoreClick(view, dirFile);
    }

    private void dispatchFileDelete(DriveFile dirFile) {
        if (fileListener != null) fileListener.onFileDelete(dirFile);
    }

    private void dispatchFileExpand(View view, DriveFile driveFile) {
        if (listener != null) {
            listener.onFileExpandToggled(view, driveFile);
        }
    }

    private void dispatchFileInfo(DriveFile driveFile) {
        if (fileListener != null) {
            fileListener.onFileOpen(driveFile);
        }
    }

    private void dispatchFileLaunch(DriveFile driveFile) {
        if (fileListener != null) {
            fileListener.onFileInfo(driveFile);
        }
    }

    private void dispatchFileLongClick(View view, DriveFile driveFile) {
        if(listener != null) {
            listener.onFileLongClicked(view, driveFile);
        }
    }

    private void dispatchFileMove(View view, DriveFile dirFile) {
        if (fileListener != null) fileListener.onFileLongClick(view, dirFile);
    }

    private void dispatchFilePlay(View view, DriveFile driveFile) {
        if (fileListener != null) {
            fileListener.onFileMenuClick(view, driveFile);
        }
    }

    private void dispatchFilePrintCode(DriveFile dirFile) {
        if (fileListener != null) fileListener.onFileStar(dirFile);
    }

    private void dispatchFileRename(DriveFile dirFile) {
        if (fileListener != null) fileListener.onFileRename(dirFile);
    }

    private void dispatchFileShare(DriveFile driveFile) {
        if (fileListener != null) {
            fileListener.onFileShare(driveFile);
        }
    }

    /**
     * Creates and registers an empty list on first use, so later additions go straight into the
     * map.
     */
    private ArrayList<DriveFile> getOrCreateFiles(Drive drive) {
        ArrayList<DriveFile> driveFiles = filesByDrive.get(drive);
        if(driveFiles == null) {
            driveFiles = new ArrayList<DriveFile>();
            filesByDrive.put(drive, driveFiles);
        }
        return driveFiles;
    }

    /**
     * Appends without filtering duplicates, so adding the same files twice doubles their rows. The
     * rows are then rebuilt.
     */
    public void addFiles(Drive drive, ArrayList<DriveFile> files) {
        ArrayList<DriveFile> driveFiles = getOrCreateFiles(drive);
        driveFiles.addAll(files);
        rebuildItems();
    }

    /**
     * Drops all files and resets each drive but keeps the drive list, so the rebuild re-creates
     * the header rows from drives.
     */
    public void clearAll() {
        filesByDrive.clear();
        for(Drive drive : drives) {
            drive.reset();
        }
        items.clear();
        rebuildItems();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 0: drive row, 1: file row, 2: "search more" row
    @Override
    public int getItemViewType(int position) {
        DriveSource item = items.get(position);
        // The isShared test comes first, so a row for which both isShared and hasDrive hold is
        // typed 2.
        return (item.isShared() ? 2 : item.hasDrive() ? 0 : 1);
    }

    /**
     * Returns a new list grouped by drive in HashMap order, not in drives order. It includes files
     * of drives that are not visible.
     */
    public ArrayList<DriveFile> getAllFiles() {
        ArrayList<DriveFile> files = new ArrayList<DriveFile> ();
        for(Drive drive : filesByDrive.keySet()) {
            ArrayList<DriveFile> driveFiles = filesByDrive.get(drive);
            files.addAll(driveFiles);
        }
        return files;
    }

    /**
     * Collects, across all drives in map order, the files for which isFavorite is true and
     * isDeleted is false.
     */
    public ArrayList<DriveFile> getSelectedFiles() {
        ArrayList<DriveFile> files = new ArrayList<DriveFile> ();
        for(Drive drive : filesByDrive.keySet()) {
            ArrayList<DriveFile> driveFiles = filesByDrive.get(drive);
            for(DriveFile file : driveFiles) {
                if(file.isFavorite() && !file.isDeleted()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * A position outside items, such as -1 or getItemCount(), gives false instead of throwing.
     */
    public boolean isDriveAt(int position) {
        return (position >= 0 && position < items.size() ? items.get(position).hasDrive() : false);
    }

    /**
     * Uses the same bounds check as isDriveAt, so a position out of range gives false.
     */
    public boolean isMoreAt(int position) {
        return (position >= 0 && position < items.size() ? items.get(position).isShared() : false);
    }

    /**
     * Unknown view types fall to the search-more layout. Every row gets match-parent width and
     * wrap-content height. Only file rows register a long-click listener, so onLongClick only ever
     * sees file rows.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch(viewType) {
            case 0: {
                View itemView = StorageUtils.inflate(context, R.layout.drive_list_item);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                itemView.setOnClickListener(this);
                holder = new DriveViewHolder(itemView);
                break;
            }
            case 1: {
                View itemView = StorageUtils.inflate(context, R.layout.file_list_item);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                holder = new FileViewHolder(itemView);
                break;
            }
            default: {
                View itemView = StorageUtils.inflate(context, R.layout.search_more_item);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));
                itemView.setOnClickListener(this);
                holder = new SearchMoreViewHolder(itemView);
                break;
            }
        }

        return holder;
    }

    /**
     * Chooses the binding by holder class rather than by position type. Each kind tags its
     * itemView with the position so whole-row clicks can find their item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DriveSource item = items.get(position);
        if(holder instanceof DriveViewHolder) {
            holder.itemView.setTag(position);
            bindDriveViewHolder((DriveViewHolder) holder, item.getDrive());
        }
        else if(holder instanceof FileViewHolder) {
            holder.itemView.setTag(position);
            bindFileViewHolder((FileViewHolder) holder, item.getDriveFile(), position);
        }
        else if(holder instanceof SearchMoreViewHolder) {
            holder.itemView.setTag(position);
            bindMoreViewHolder((SearchMoreViewHolder) holder, item.getDrive());
        }
    }

    /**
     * The tag is unboxed to an int. This relies on every view given this listener having been
     * tagged with a position during binding. The view id separates the action buttons and the
     * arrow from whole-row clicks.
     */
    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();
        DriveSource item = items.get(position);
        DriveFile driveFile = item.getDriveFile();
        switch (view.getId()) {
            case R.id.FileListItemExpendImageView: {
                dispatchFileExpand(view, driveFile);
                break;
            }
            case R.id.FileListItemExpandInfoImageView: {
                dispatchFileInfo(driveFile);
                break;
            }
            case R.id.FileListItemExpandLaunchImageView: {
                dispatchFileLaunch(driveFile);
                break;
            }
            case R.id.FileListItemExpandPlayImageView: {
                dispatchFilePlay(view, driveFile);
                break;
            }
            case R.id.FileListItemExpandShareImageView: {
                dispatchFileShare(driveFile);
                break;
            }
            case R.id.FileListItemExpandCopyImageView: {
                dispatchFileCopy(view, driveFile);
                break;
            }
            case R.id.FileListItemExpandMoveImageView: {
                dispatchFileMove(view, driveFile);
                break;
            }
            case R.id.FileListItemExpandRenameImageView: {
                dispatchFileRename(driveFile);
                break;
            }
            case R.id.FileListItemExpandDeleteImageView: {
                dispatchFileDelete(driveFile);
                break;
            }
            case R.id.FileListItemExpandPrintCodeImageView: {
                dispatchFilePrintCode(driveFile);
                break;
            }
            // Whole-row clicks land here. The row kind decides the listener call, tested in the
            // same order as getItemViewType.
            default: {
                if(item.isShared()) {
                    dispatchDriveLongClick(view, item.getDrive());
                }
                else if(item.hasDrive()) {
                    dispatchDriveClick(view, item.getDrive());
                }
                else {
                    dispatchFileClick(view, item.getDriveFile());
                }
                break;
            }
        }
    }

    /**
     * Only file rows register for long clicks, so the item at the tagged position is a file row.
     */
    @Override
    public boolean onLongClick(View view) {
        int position = (int) view.getTag();
        DriveSource item = items.get(position);
        dispatchFileLongClick(view, item.getDriveFile());
        // Consumed, so the same touch does not also deliver onClick when the finger lifts.
        return true;
    }

    /**
     * Removes only the map entry. items keeps that drive's file rows until rebuildItems runs.
     */
    public void removeDriveFiles(Drive drive) {
        filesByDrive.remove(drive);
    }

    /**
     * Matches by identity (==), not equals. In each list it removes the first match, then the
     * first matching file row in items. Each for-each loop breaks right after its removal, because
     * iterating further over the changed ArrayList would throw ConcurrentModificationException.
     */
    public void removeFile(DriveFile driveFile) {
        for(Drive drive : filesByDrive.keySet()) {
            ArrayList<DriveFile> driveFiles = filesByDrive.get(drive);
            for(DriveFile selectedFile : driveFiles) {
                if(selectedFile == driveFile) {
                    driveFiles.remove(selectedFile);
                    break;
                }
            }
        }
        for(DriveSource selectedItem : items) {
            if(!selectedItem.hasDrive() && !selectedItem.isShared()) {
                if(selectedItem.getDriveFile() == driveFile) {
                    items.remove(selectedItem);
                    break;
                }
            }
        }
    }

    /**
     * For example, drive A that is visible and pending with 2 files, followed by drive B that is
     * not visible with 5 files, gives A's header, A's 2 file rows, A's more row and B's header, 5
     * rows in all. The list is built locally and then copied, so the items field keeps the same
     * instance.
     */
    public void rebuildItems() {
        ArrayList<DriveSource> items = new ArrayList<DriveSource>();
        for(Drive drive : drives) {
            items.add(new DriveSource(drive, false));
            if(drive.isVisible()) {
                addDriveFiles(items, drive);
                if(drive.isPending()) {
                    items.add(new DriveSource(drive, true));
                }
            }
        }
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * Passing null turns caching off for later binds.
     */
    public void setBitmapCache(BitmapCache bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    /**
     * Replaces every drive with this single one and rebuilds the rows.
     */
    public void setDrive(Drive drive) {
        drives.clear();
        drives.add(drive);
        rebuildItems();
    }

    /**
     * Copies the elements, so later changes to the caller's list do not alter the rows.
     */
    public void setDrives(ArrayList<Drive> drives) {
        this.drives.clear();
        this.drives.addAll(drives);
        rebuildItems();
    }

    /**
     * Does not rebuild. It takes effect as rows are bound again.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setFileListener(DriveFileMenuListener listener) {
        this.fileListener = listener;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * Only affects pinned drive names, the next time their rows are bound.
     */
    public void setShowCounts(boolean showCounts) {
        this.showCounts = showCounts;
    }

}
