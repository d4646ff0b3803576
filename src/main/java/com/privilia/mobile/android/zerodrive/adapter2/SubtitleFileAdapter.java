package com.privilia.mobile.android.zerodrive.adapter2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.view.album.FileSource;

import java.util.ArrayList;

/**
 * Subtitle file adapter
 */
public class SubtitleFileAdapter extends BaseAdapter {

    // context
    private Context context;

    // items backing the list view
    private ArrayList<FileSource> items = new ArrayList<>();

    // background color used
    private int normalBackgroundColor;
    /**
     * Background colour for rows in the drop-down, as opposed to the collapsed spinner view.
     */
    private int dropDownBackgroundColor;

    /**
     * Constructor
     *
     * @param context The context
     */
    public SubtitleFileAdapter(Context context) {
        this.context = context;
        // Both colours are read once here, so theme changes made later are not picked up.
        this.normalBackgroundColor = context.getResources().getColor(R.color.SubtitleFileItemViewBackground);
        this.dropDownBackgroundColor = context.getResources().getColor(R.color.SubtitleFileItemDropDownBackground);
    }

    /**
     * Binds view
     *
     * @param position The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type
     * @return View targeted for binding
     */
    private View bindView(int position, View convertView) {

        View result;
        SubtitleFileViewHolder viewHolder;

        // A fresh row is inflated and its holder attached as the tag. A recycled row reuses that
        // holder.
        if (convertView == null) {

            result = StorageUtils.inflate(context, R.layout.subtitle_file_item_view);

            viewHolder = new SubtitleFileViewHolder();
            viewHolder.container = (LinearLayout) result.findViewById(R.id.SubtitleFileItemFileLinearLayout);
            viewHolder.fileView = (TextView) result.findViewById(R.id.SubtitleFileItemFileTextView);
            viewHolder.nameView = (TextView) result.findViewById(R.id.SubtitleFileItemNameTextView);
            result.setTag(viewHolder);

        }else {

            viewHolder = (SubtitleFileViewHolder)convertView.getTag();
            result = convertView;

        }

        FileSource fileSource = items.get(position);

        // A file inside a zip shows two lines: the archive's file name and the entry name.
        // Otherwise only the file name is shown, and the container is hidden.
        if(fileSource.isFromZip()){

            // set zip file
            viewHolder.fileView.setText(fileSource.getFileName());

            // set file name
            viewHolder.nameView.setText(fileSource.getEntryName());

            // show container
            viewHolder.container.setVisibility(View.VISIBLE);

        }else {

            // set file name
            viewHolder.nameView.setText(fileSource.getFileName());

            // hide container
            viewHolder.container.setVisibility(View.GONE);

        }


        return result;

    }

    /**
     * Clears items
     */
    public void clearItems(){
        // Does not notify the list. The caller must call notifyDataSetChanged().
        items.clear();
    }

    /**
     * Sets items
     *
     * @param items The source files
     */
    public void setItems(ArrayList<FileSource> items){
        // Copies into the adapter's own list, so later changes to the argument have no effect. The
        // argument must not be null, and passing getItem's backing list itself would leave it
        // empty.
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The same binding serves both views. The background is set afterwards because a recycled
        // row may hold the other colour.
        View result = bindView(position, convertView);
        result.setBackgroundColor(dropDownBackgroundColor);
        return result;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = bindView(position, convertView);
        result.setBackgroundColor(normalBackgroundColor);
        return result;
    }


    /**
     * View holder
     */
    class SubtitleFileViewHolder {
        LinearLayout container;
        TextView fileView;
        TextView nameView;
    }

}
