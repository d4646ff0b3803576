/*
 * Item that can be enabled or disabled: enabled items forward clicks to their listeners, while
 * disabled ones drop clicks and show a dimmed icon. It keeps its own copy of the id and returns
 * that from getId.
 */
package com.privilia.mobile.android.util21.d;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FunctionItem extends BaseItem implements View.OnClickListener
{
    private ArrayList<ItemClickListener> listeners = new ArrayList<ItemClickListener>();
    /**
     * Set from the constructor id; the overridden getId returns this copy.
     */
    private int id2 = 0;
    private boolean enabled = true;

    public interface ItemClickListener
    {
        void onItemClick2(FunctionItem item, View view, boolean enabled);
    }

    public FunctionItem(int id, View view, ImageView imageView, TextView textView)
    {
        this(id, view, imageView, textView, true);
    }

    /**
     * The last flag sets the enabled state, which in turn sets the icon alpha.
     */
    public FunctionItem(int id, View view, ImageView imageView, TextView textView, boolean createListeners)
    {
        super(id, view, imageView, textView);
        this.id2 = id;
        setEnabled(createListeners);
    }

    // Disabled items are shown with a dimmed icon
    private void refreshAlpha()
    {
        // 255 is fully opaque; 80 leaves the icon faint.
        if (enabled) super.setAlpha(255);
        else super.setAlpha(80);
    }

    @Override
    public int getId()
    {
        return this.id2;
    }

    public void addListener(ItemClickListener listener)
    {
        // Listeners are deduplicated by equals.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    protected void notifyClick(FunctionItem functionItem, View view, boolean enabled)
    {
        for (ItemClickListener listener : listeners)
        {
            listener.onItemClick2(functionItem, view, enabled);
        }
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        refreshAlpha();
    }

    @Override
    public void onClick(View view)
    {
        // Clicks on a disabled item are dropped, so listeners always receive enabled as true.
        if (enabled)
            notifyClick(this, view, enabled);

    }
}
