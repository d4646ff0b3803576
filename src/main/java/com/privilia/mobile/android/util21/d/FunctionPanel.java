/*
 * Builds a toolbar inside a given LinearLayout, split into left, center and right sections, and
 * adds image items to them. The constructor inflates one of four wrapper layouts, chosen by the
 * container's orientation and the mode, and keeps the three section layouts; addItem then inflates
 * an item view into a section and wraps it in a FunctionItem. A click on an item reaches this
 * panel through onItemClick2 and is passed on as the item's id to each ItemListener.
 * setItemChecked shows or hides an added item by id.
 */
package com.privilia.mobile.android.util21.d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.ResourceIds.LayoutIds;
import com.privilia.mobile.android.util21.ResourceIds.ViewIds;

import java.util.ArrayList;

public class FunctionPanel extends AnimatedPanel implements FunctionItem.ItemClickListener,
    CyclicItem.CycleListener
{
    private ArrayList<ItemListener> itemListeners = new ArrayList<ItemListener>();
    /**
     * Size for item views created afterwards; changing it doesn't resize items already added.
     */
    private int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private ArrayList<BaseItem> items = new ArrayList<BaseItem>();
    /**
     * Margins around each item, in pixels, as LinearLayout params take them.
     */
    private int marginLeft = 1;
    private int marginTop = 1;
    private int marginRight = 1;
    private int marginBottom = 1;
    private Context inflateContext;
    private LinearLayout container;
    /**
     * 0 selects a wrapper that fills the container along its orientation; any other value selects
     * a wrap-content wrapper.
     */
    private int mode = 0;
    private LinearLayout leftLayout;
    private LinearLayout centerLayout;
    private LinearLayout rightLayout;

    public FunctionPanel(Context context, LinearLayout container)
    {
        this(context, container, 0);
    }

    public FunctionPanel(Context context, LinearLayout container, int mode)
    {
        // The container becomes the panel's view, so show and hide act on the whole toolbar.
        super(context, container);
        this.inflateContext = context;
        this.container = container;
        this.mode = mode;
        // Runs in the constructor because addItem needs the three sections to exist.
        buildLayout();
    }

    private void buildLayout()
    {
        LinearLayout.LayoutParams params;
        ViewGroup layout;
        // Example: a vertical container with mode 0 gets the vertical fill-parent wrapper,
        // wrap-content wide and fill-parent tall.
        if (container.getOrientation() == LinearLayout.VERTICAL)
        {
            if (mode == 0)
            {
                layout = (ViewGroup) NumberParser.inflate(inflateContext,
                    LayoutIds.function_vertical_fill_parent_view);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            }
            else
            {
                layout = (ViewGroup) NumberParser.inflate(inflateContext,
                    LayoutIds.function_vertical_wrap_content_view);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }
        else
        {
            if (mode == 0)
            {
                layout = (ViewGroup) NumberParser.inflate(inflateContext,
                    LayoutIds.function_horizontal_fill_parent_view);
                // Horizontal with mode 0 spans the container's full width.
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            else
            {
                layout = (ViewGroup) NumberParser.inflate(inflateContext,
                    LayoutIds.function_horizontal_wrap_content_view);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }
        container.addView(layout, params);
        // Sections are looked up by id in the inflated wrapper, so each of the four wrapper
        // layouts must contain all three ids.
        leftLayout = (LinearLayout) layout.findViewById(ViewIds.FunctionViewLeftLinearLayout);
        centerLayout = (LinearLayout) layout.findViewById(ViewIds.FunctionViewCenterLinearLayout);
        rightLayout = (LinearLayout) layout.findViewById(ViewIds.FunctionViewRightLinearLayout);
    }

    private RelativeLayout createItemView(int section)
    {
        RelativeLayout itemLayout = (RelativeLayout) NumberParser
            .inflate(inflateContext, LayoutIds.function_view_item);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        itemParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        LinearLayout target = getSection(section);
        target.addView(itemLayout, itemParams);
        return itemLayout;
    }

    // 1 = center, 2 = left, anything else = right
    private LinearLayout getSection(int section)
    {
        LinearLayout target;
        switch (section)
        {
            case 1:
                target = centerLayout;
                break;
            case 2:
                target = leftLayout;
                break;
            default:
                target = rightLayout;
        }
        return target;
    }

    public void addItem(ItemInfo info, int section)
    {
        addItemWithVisibility(info, section, true);
    }

    private BaseItem findItem(int i) {
        for (BaseItem item : items) {
            // Both branches compare getId, which for a FunctionItem is its overridden version;
            // with repeated ids the first match wins.
            boolean match = (item instanceof SwitchableItem) ? ((SwitchableItem) item).getId() == i
                    : item.getId() == i;
            if (match) return item;
        }
        return null;
    }

    protected void notifyListeners(int imgId)
    {
        for (ItemListener listener : itemListeners)
        {
            listener.onChanged(imgId);
        }
    }

    public void setItemChecked(int imgId, boolean checked)
    {
        BaseItem item = findItem(imgId);
        if (item != null) {
            // Toggles the item's whole view; an unknown id is ignored.
            if (checked) item.show();
            else item.hide();
        }
    }

    public void addItemListener(ItemListener listener)
    {
        if (!itemListeners.contains(listener))
            itemListeners.add(listener);
    }

    @Override
    public void onItemClick2(FunctionItem item, View view, boolean enabled)
    {
        // Reports the FunctionItem's id; disabled items never get here because FunctionItem drops
        // their clicks.
        notifyListeners(item.getId());
    }

    @Override
    public void destroy()
    {
    }

    public interface ItemListener
    {
        void onChanged(int id);
    }

    public void addItemWithVisibility(ItemInfo info, int section, boolean visible) {
        RelativeLayout layout = createItemView(section);
        // A background resource of 0 or less leaves the inflated background as it is.
        if (info.getBackgroundRes() > 0)
            layout.setBackgroundResource(info.getBackgroundRes());
        // A hidden item is still kept in the list and can be shown later with setItemChecked.
        if (visible) layout.setVisibility(View.VISIBLE);
        else layout.setVisibility(View.GONE);

        // The item layout must contain these ids; the image view is used without a null check.
        ImageView itemImage = (ImageView) layout.findViewById(ViewIds.FunctionViewItemImageView);
        TextView itemText = (TextView) layout.findViewById(ViewIds.FunctionViewItemTextView);

        itemImage.setImageResource(info.getImageRes());
        // The four-argument constructor makes the item start enabled.
        FunctionItem item = new FunctionItem(info.getId(), layout, itemImage, itemText);
        // The panel hears the item's clicks and relays them as ItemListener events.
        item.addListener(this);
        items.add(item);
    }

    @Override
    public void onCycleChanged(CyclicItem item, int id, int index)
    {
        // Cycle changes are relayed the same way as clicks, using the new entry's id.
        notifyListeners(id);
    }

    public void setItemWidth(int itemWidth)
    {
        this.itemWidth = itemWidth;
    }

    public void setItemHeight(int itemHeight)
    {
        this.itemHeight = itemHeight;
    }
}
