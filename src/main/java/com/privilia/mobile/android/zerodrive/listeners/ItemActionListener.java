package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.util21.d.AnimatedPanel;

/**
 * Each callback passes the AnimatedPanel concerned; clicks also pass its position.
 */
public interface ItemActionListener {
    void onViewAttached(AnimatedPanel view);

    void onItemClickAt(AnimatedPanel view, int position);

    void onItemToggled(AnimatedPanel view, boolean show);

    void onItemLongClick(AnimatedPanel view);
}
