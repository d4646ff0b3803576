/*
 * Item that steps through its entries on each click, wrapping to the first, and reports the new
 * entry's id and index to its listeners before updating the image. The image view is also passed
 * as the root view, so hiding the item hides the image itself.
 */
package com.privilia.mobile.android.util21.d;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CyclicItem extends SwitchableItem implements View.OnClickListener
{

    private ArrayList<CycleListener> listeners = new ArrayList<CycleListener>();

    public interface CycleListener
    {
        void onCycleChanged(CyclicItem item, int id, int index);
    }

    public CyclicItem(ImageView imageView)
    {
        this(0, imageView, null);
    }

    public CyclicItem(int i, ImageView imageView, TextView textView)
    {
        super(i, imageView, imageView, textView);
    }

    public void addListener(CycleListener cycleListener)
    {
        if (!listeners.contains(cycleListener))
            listeners.add(cycleListener);
    }

    protected void notifyChanged(CyclicItem item, int id, int selected)
    {
        for (CycleListener listener : listeners)
        {
            listener.onCycleChanged(item, id, selected);
        }
    }

    public void refresh()
    {
        // Needs at least one entry; with none, selectedIndex is -1 and items.get throws.
        notifyChanged(this, items.get(selectedIndex).getId(), selectedIndex);
    }

    // Advances to the next entry, wrapping around to the first one
    @Override
    public void onClick(View view)
    {
        // Example with three entries: index 2 becomes 3, reaches the size, and wraps to 0.
        selectedIndex++;
        if (selectedIndex >= items.size())
        {
            selectedIndex = 0;
        }
        // Listeners hear the change before the image switches.
        refresh();
        refreshImage();
    }
}
