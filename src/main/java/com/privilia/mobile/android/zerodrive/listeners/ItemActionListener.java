/*
 * Forwards taps on an AnimatedPanel's title, its icon with a position, and its refresh control
 * with a show flag, plus the panel closing.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.util21.d.AnimatedPanel;

public interface ItemActionListener {
    void onTitleClick(AnimatedPanel view);

    void onIconClick(AnimatedPanel view, int position);

    void onRefreshClick(AnimatedPanel view, boolean show);

    void onPanelClosed(AnimatedPanel view);
}
