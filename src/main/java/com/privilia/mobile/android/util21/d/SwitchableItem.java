/*
 * Item holding a list of entries, each with an id and image, of which one is selected and drawn.
 * selectedIndex is -1 until the first entry is added, which is then selected at once; select moves
 * the selection by id and refreshImage redraws it.
 */
package com.privilia.mobile.android.util21.d;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class SwitchableItem extends BaseItem
{
    protected ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
    protected int selectedIndex = -1;

    public SwitchableItem(int i, View view, ImageView imageView, TextView textView)
    {
        super(i, view, imageView, textView);
    }

    private ItemInfo findItemById(int i)
    {
        for (ItemInfo item : items)
        {
            if (item.getId() == i)
            {
                return item;
            }
        }
        return null;
    }

    public void select(int i)
    {
        ItemInfo item = findItemById(i);
        // Unknown ids leave the selection unchanged; with repeated ids the first matching entry
        // wins.
        if (item != null)
        {
            selectedIndex = items.indexOf(item);
            refreshImage();
        }
    }

    public void addItem(ItemInfo itemInfo)
    {
        // Null entries are ignored, and only the first added entry changes the selection.
        if (itemInfo != null)
        {
            items.add(itemInfo);
            if (selectedIndex == -1)
            {
                selectedIndex = 0;
                super.setImage(itemInfo.getImageRes());
            }
        }
    }

    protected void refreshImage()
    {
        // With no entries the item hides instead of reading index -1.
        if (items.size() == 0)
        {
            super.hide();
        }
        else
        {
            int index = selectedIndex;
            int imageRes = items.get(index).getImageRes();
            super.setImage(imageRes);
        }
    }

}
