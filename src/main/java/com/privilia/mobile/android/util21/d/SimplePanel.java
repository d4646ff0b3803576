/*
 * Concrete AnimatedPanel with no behavior of its own; destroy releases nothing.
 */
package com.privilia.mobile.android.util21.d;

import android.content.Context;
import android.view.View;

public class SimplePanel extends AnimatedPanel
{

    public SimplePanel(Context context, View view)
    {
        super(context, view);
    }

    @Override
    public void destroy()
    {
    }
}
