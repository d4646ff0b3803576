/*
 * List adapter that shows directories for the chooser. setFiles copies the entries,
 * setSelectedFile marks the parent row, and notifyDataSetChanged sorts with the comparator before
 * the list redraws. getView labels the root row with the separator, the selected row with
 * AppConstants.parentSeparatorPath and every other row by its file name, reusing convertView when
 * one is given.
 */
package com.privilia.mobile.android.util21.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.mobile.android.util21.AppConstants;
import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.ResourceIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<File> files = new ArrayList<File>();
    /**
     * The row treated as the parent entry, or null for none. It affects both sort order and
     * labels, so set it before notifyDataSetChanged.
     */
    private File selectedFile;
    private File rootDir = new File(AppConstants.separator);

    // Root first, then the selected (parent) entry, then by name ignoring case
    private Comparator<File> fileComparator = new Comparator<File>() {

        @Override
        public int compare(File file1, File file2) {
            return compareFiles(file1, file2);
        }

        // retval starts at -1, so a root file1 sorts first. Example: with /sdcard selected and the
        // files Music, alpha and the root, the order becomes root, /sdcard, alpha, Music, since
        // lowercase alpha sorts before music.
        private int compareFiles(File file1, File file2) {
            int retval = -1;
            if (!file1.getAbsolutePath().equals(rootDir.getAbsolutePath())) {
                if (file2.getAbsolutePath().equals(rootDir.getAbsolutePath())) {
                    retval = 1;
                } else if (selectedFile != null && file1.getAbsolutePath().equals(selectedFile.getAbsolutePath())) {
                    retval = -1;
                } else if (selectedFile != null && file2.getAbsolutePath().equals(selectedFile.getAbsolutePath())) {
                    retval = 1;
                } else {
                    retval = file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
            }
            return retval;
        }

    };

    public FileAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
    }

    /**
     * Copies the references into the adapter's own list, so later changes to the caller's list
     * don't reach the adapter until setFiles is called again.
     */
    public void setFiles(ArrayList<File> items) {
        files.clear();
        files.addAll(items);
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
        // Every row reports id 0; rows are looked up by position through getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout layout = null;
        if (convertView == null) {
            // A new row is inflated only when no recycled view is given; a recycled view is cast
            // to LinearLayout and reused.
            layout = (LinearLayout) NumberParser.inflate(
                    this.context, ResourceIds.LayoutIds.file_choose_item);
        } else {
            layout = (LinearLayout) convertView;
        }

        File file = files.get(position);

        TextView textView = (TextView) layout.findViewById(
                ResourceIds.ViewIds.FileChooseItemTextView);

        // The root is checked first, so when the selected parent is the root, that row still shows
        // the separator.
        if (file.getAbsolutePath().equals(rootDir.getAbsolutePath()))
            textView.setText(AppConstants.separator);
        else if (selectedFile != null && file.getAbsolutePath().equals(
                selectedFile.getAbsolutePath()))
            textView.setText(AppConstants.parentSeparatorPath);
        else
            textView.setText(file.getName());

        return layout;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting here keeps the list ordered after every update, using the selected file as it is
        // at the time of the call.
        Collections.sort(files, fileComparator);
        super.notifyDataSetChanged();
    }

}
